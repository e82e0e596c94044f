// Stand-in host: what the Forge-family loaders read from a mod file, shared by the Forge and NeoForge stand-ins:
// the first [[mods]] table of its mods.toml and the classes beside it.
package standin.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class ModsToml {
    private ModsToml() {
    }

    /** The key = "value" pairs of the first [[mods]] table. */
    public static Map<String, String> readFirstMod(URL toml) throws Exception {
        Map<String, String> values = new HashMap<>();
        String table = "";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                if (line.startsWith("[")) {
                    if (table.equals("[[mods]]")) {
                        break;
                    }
                    table = line;
                } else if (table.equals("[[mods]]") && line.contains("=")) {
                    String[] pair = line.split("=", 2);
                    // Unlike a real TOML parser, the value is taken as raw text, so a trailing #
                    // comment or single quotes stay in it.
                    values.put(pair[0].trim(), pair[1].trim().replaceAll("^\"|\"$", ""));
                }
            }
        }
        return values;
    }

    /** Every class of the mod file (directory or jar) that holds the META-INF toml, loaded without initialising it. */
    public static List<Class<?>> classesBeside(URL toml) throws Exception {
        URI uri = toml.toURI();
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
            }
        }
        Path root = Path.of(uri).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString();
                if (name.endsWith(".class") && !name.endsWith("module-info.class")) {
                    name = name.substring(0, name.length() - 6).replace(file.getFileSystem().getSeparator(), ".");
                    classes.add(Class.forName(name, false, Thread.currentThread().getContextClassLoader()));
                }
            }
        }
        return classes;
    }
}
