// Stand-in for Forge's mod loading (FML) and its two event buses: reads META-INF/mods.toml, finds the @Mod class and
// the @Mod.EventBusSubscriber classes of that mod file, constructs the mod, and posts events to the static
// @SubscribeEvent methods of the mod bus or the game bus whose parameter type matches the event.
package standin.forge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus;
import net.minecraftforge.forgespi.language.IModInfo;

public final class ForgeLoader {
    public final String modId;
    public final String version;
    public final Object mod;
    private final Map<Bus, List<Method>> listeners = new EnumMap<>(Bus.class);

    private record ModInfo(String getModId, Object getVersion) implements IModInfo {
    }

    /** Loads the mod whose mods.toml is on the class path, as the given side would. */
    public ForgeLoader(Dist dist) throws Exception {
        URL toml = ForgeLoader.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) {
            throw new IllegalStateException("No META-INF/mods.toml on the class path");
        }
        Map<String, String> info = readFirstMod(toml);
        modId = info.get("modId");
        version = info.get("version");
        ModList.add(new ModContainer(new ModInfo(modId, version)));

        listeners.put(Bus.MOD, new ArrayList<>());
        listeners.put(Bus.FORGE, new ArrayList<>());
        Class<?> modClass = null;
        for (Class<?> type : classesBeside(toml)) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                modClass = type;
            }
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            // A subscriber limited to other sides is never loaded here.
            if (subscriber == null || (subscriber.value().length > 0 && !Arrays.asList(subscriber.value()).contains(dist))) {
                continue;
            }
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 1) {
                    listeners.get(subscriber.bus()).add(method);
                }
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No @Mod(\"" + modId + "\") class beside mods.toml");
        }
        mod = modClass.getDeclaredConstructor().newInstance();
    }

    /** Delivers the event to every listener on that bus that takes its type. */
    public void post(Bus bus, Object event) {
        for (Method method : listeners.get(bus)) {
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Listener " + method + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The key = "value" pairs of the first [[mods]] table. */
    private static Map<String, String> readFirstMod(URL toml) throws Exception {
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
                    values.put(pair[0].trim(), pair[1].trim().replaceAll("^\"|\"$", ""));
                }
            }
        }
        return values;
    }

    /** Every class of the mod file (directory or jar) that holds the mods.toml. */
    private static List<Class<?>> classesBeside(URL toml) throws Exception {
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
                    classes.add(Class.forName(name, false, ForgeLoader.class.getClassLoader()));
                }
            }
        }
        return classes;
    }
}
