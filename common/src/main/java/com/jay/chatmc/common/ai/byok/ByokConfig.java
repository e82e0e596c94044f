package com.jay.chatmc.common.ai.byok;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Locale;
import java.util.Set;

/**
 * Disk-backed BYO-key state: which provider is active and each BYO provider's
 * key, model, thinking level, and (for CUSTOM) base URL + API mode. Lives at
 * {@code ByokConfig.defaultFile()}. Keys and models persist across provider
 * switches — switching is a {@link #setActive(ByokProvider)} call, not a re-entry.
 *
 * <p>Threading: instance accessors and mutators are {@code synchronized} on this instance.
 */
public final class ByokConfig {
    public static final String FILE_NAME = "chatmc_byok.json";

    private static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setPrettyPrinting()
            .create();

    /** Persisted per-provider knobs; only {@link #baseUrl} and {@link #mode} are CUSTOM-only. */
    public static class ProviderSlot {
        @Expose public String apiKey = "";
        @Expose public String model = "";
        @Expose public String thinking = "";
        @Expose public String baseUrl = "";
        /** CUSTOM only: {@code "chat"} or {@code "responses"}. */
        @Expose public String mode = "chat";
    }

    /**
     * New or unreadable files start on PROXY, which isActive() treats as BYO-key off.
     */
    @Expose private String activeProvider = ByokProvider.PROXY.id();
    @Expose private ProviderSlot gemini = new ProviderSlot();
    @Expose private ProviderSlot ollama = new ProviderSlot();
    @Expose private ProviderSlot groq = new ProviderSlot();
    @Expose private ProviderSlot custom = new ProviderSlot();

    /**
     * Not exposed, so never serialized; set only by load(), and save() is a no-op while it is
     * null.
     */
    private transient Path backingFile;

    private ByokConfig() {
    }

    /** Default location under config/nexa. Honors NEXA_BYOK_FILE / -Dnexa.byok.file overrides. */
    public static Path defaultFile() {
        String override = System.getenv("NEXA_BYOK_FILE");
        if (override == null || override.isBlank()) {
            override = System.getProperty("nexa.byok.file");
        }
        if (override != null && !override.isBlank()) {
            return Paths.get(override.trim());
        }
        return Paths.get("config", "nexa", FILE_NAME);
    }

    /** Loads (or creates empty, defaulted to {@link ByokProvider#PROXY}) the config at the default path. */
    public static ByokConfig loadDefault() {
        return load(defaultFile());
    }

    /** Loads (or creates empty, defaulted to {@link ByokProvider#PROXY}) the config backed by {@code file}. */
    public static ByokConfig load(Path file) {
        ByokConfig config = null;
        // A missing file is not an error; defaults are created and written out below.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                config = GSON.fromJson(reader, ByokConfig.class);
            } catch (IOException | JsonParseException e) {
                System.err.println("Failed to read " + file + ": " + e.getMessage());
                try {
                    // The backup name is fixed to FILE_NAME even when the file is overridden to
                    // another name, and it overwrites any earlier backup.
                    Path backup = file.resolveSibling(FILE_NAME + ".corrupted");
                    Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
                    System.err.println("Saved corrupted backup of BYOK config to " + backup);
                } catch (IOException backupEx) {
                    System.err.println("Failed to backup corrupted BYOK config: " + backupEx.getMessage());
                }
            }
        }
        if (config == null) {
            config = new ByokConfig();
        }
        config.ensureDefaults();
        config.backingFile = file;
        // Saving right after load rewrites the file with normalized defaults, which also replaces
        // a corrupted file once its backup is taken.
        config.save();
        return config;
    }

    private void ensureDefaults() {
        if (ByokProvider.parse(activeProvider) == null) {
            activeProvider = ByokProvider.PROXY.id();
        }
        // Gson leaves fields absent from the JSON, or given as null, null, so every slot and
        // string is refilled here before any accessor dereferences it.
        if (gemini == null) gemini = new ProviderSlot();
        if (ollama == null) ollama = new ProviderSlot();
        if (groq == null) groq = new ProviderSlot();
        if (custom == null) custom = new ProviderSlot();
        for (ByokProvider p : new ByokProvider[]{ByokProvider.GEMINI, ByokProvider.OLLAMA,
                ByokProvider.GROQ, ByokProvider.CUSTOM}) {
            ProviderSlot s = slot(p);
            if (s.apiKey == null) s.apiKey = "";
            if (s.model == null) s.model = "";
            // Thinking is always stored lowercased and trimmed; a null becomes "".
            String thinking = normalizeThinking(s.thinking);
            // Out-of-vocabulary values are reset to the provider default.
            if (p == ByokProvider.CUSTOM) {
                // No vocabulary for a custom model — accept anything, like baseUrl.
                s.thinking = thinking;
            } else if (p.validThinking(thinking)) {
                s.thinking = thinking;
            } else {
                s.thinking = p.defaultThinking();
            }
        }
        if (custom.baseUrl == null) custom.baseUrl = "";
        // Any mode other than "responses" in any case, including null, becomes "chat".
        if (!"responses".equalsIgnoreCase(custom.mode)) custom.mode = "chat";
        else custom.mode = "responses";
    }

    public synchronized void save() {
        if (backingFile == null) return;
        try {
            Path parent = backingFile.getParent();
            if (parent != null) Files.createDirectories(parent);
            // Written to a sibling temp file then moved atomically, so a crash mid-write leaves
            // the previous file intact; this throws if the filesystem cannot move atomically, and
            // the save is then only logged.
            Path tmp = backingFile.resolveSibling(FILE_NAME + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp)) {
                GSON.toJson(this, writer);
            }
            Files.move(tmp, backingFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Permissions are set after the move, so the file briefly has default permissions.
            restrictToOwner(backingFile);
        } catch (IOException e) {
            System.err.println("Failed to save BYOK config to " + backingFile + ": " + e.getMessage());
        }
    }

    /** Best-effort chmod 600: keys live in this file. No-op where POSIX perms are unsupported. */
    private static void restrictToOwner(Path file) {
        try {
            Files.setPosixFilePermissions(file, Set.of(
                    PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException | IOException ignored) {
            // Non-POSIX filesystem or permission failure — file stays umask-default.
        }
    }

    // ─── Active provider ─────────────────────────────────────────────────────

    public synchronized ByokProvider active() {
        ByokProvider p = ByokProvider.parse(activeProvider);
        return p == null ? ByokProvider.PROXY : p;
    }

    public synchronized void setActive(ByokProvider provider) {
        this.activeProvider = provider == null ? ByokProvider.PROXY.id() : provider.id();
        save();
    }

    // ─── Per-provider knobs & resolved effective values ──────────────────────

    /** Effective model: the configured override, else the provider default, else "". */
    public synchronized String model(ByokProvider provider) {
        // Relies on ensureDefaults having made model non-null; a blank override falls back to the
        // provider default.
        String m = slot(provider).model.trim();
        if (!m.isEmpty()) return m;
        String def = provider.defaultModel();
        return def == null ? "" : def;
    }

    /** Raw stored API key; empty means unset. */
    public synchronized String apiKey(ByokProvider provider) {
        return slot(provider).apiKey;
    }

    /** Stored thinking level, normalized to lowercase (may be blank). */
    public synchronized String thinking(ByokProvider provider) {
        return normalizeThinking(slot(provider).thinking);
    }

    /** Effective base URL: the user-supplied URL for CUSTOM, else the provider's fixed one. */
    public synchronized String baseUrl(ByokProvider provider) {
        if (provider == ByokProvider.CUSTOM) {
            return custom.baseUrl == null ? "" : custom.baseUrl.trim();
        }
        return provider.fixedBaseUrl();
    }

    /** CUSTOM only: true → Responses API, false → chat completions. */
    public synchronized boolean customResponsesMode() {
        return "responses".equalsIgnoreCase(custom.mode);
    }

    public synchronized void setApiKey(ByokProvider provider, String key) {
        slot(provider).apiKey = key == null ? "" : key.trim();
        save();
    }

    public synchronized void setModel(ByokProvider provider, String model) {
        slot(provider).model = model == null ? "" : model.trim();
        save();
    }

    public synchronized boolean setThinking(ByokProvider provider, String level) {
        // PROXY has no slot and slot() would fall back to CUSTOM's, so it is refused here.
        if (provider == null || provider == ByokProvider.PROXY) return false;
        String v = normalizeThinking(level);
        // Reject values the provider doesn't accept.
        if (!provider.validThinking(v)) return false;
        slot(provider).thinking = v;
        save();
        return true;
    }

    public synchronized void setBaseUrl(String baseUrl) {
        // Trailing slashes are stripped.
        custom.baseUrl = baseUrl == null ? "" : baseUrl.trim().replaceAll("/+$", "");
        save();
    }

    /** @return false if {@code mode} isn't "chat"/"completions" or "responses". */
    public synchronized boolean setCustomMode(String mode) {
        if ("responses".equalsIgnoreCase(mode)) {
            custom.mode = "responses";
        } else if ("chat".equalsIgnoreCase(mode) || "completions".equalsIgnoreCase(mode)) {
            custom.mode = "chat";
        } else {
            return false;
        }
        save();
        return true;
    }

    /**
     * True when the active provider is a BYO-key mode and has enough config to
     * send a request: a non-blank model, plus a non-blank base URL for CUSTOM
     * or a non-blank API key for the other providers.
     */
    public synchronized boolean isActive() {
        ByokProvider p = active();
        if (p == ByokProvider.PROXY) return false;
        if (p == ByokProvider.CUSTOM) {
            // CUSTOM needs no key, so keyless local endpoints count as active.
            return !model(p).isBlank() && !baseUrl(p).isBlank();
        }
        if (apiKey(p).isBlank()) return false;
        return !model(p).isBlank();
    }

    /** Masked key for display: {@code "… wxyz"} from the last 4 chars, {@code "unset"} if blank. */
    public synchronized String maskedKey(ByokProvider provider) {
        String key = apiKey(provider).trim();
        if (key.isEmpty()) return "unset";
        // Keys of 4 characters or fewer are shown whole.
        String tail = key.length() <= 4 ? key : key.substring(key.length() - 4);
        return "… " + tail;
    }

    public Path file() {
        return backingFile;
    }

    // ─── Sync ────────────────────────────────────────────────────────────────

    /**
     * Sync snapshot: keys are reported as set/unset only (never key material);
     * models, thinking levels, the custom base URL and mode as plain strings.
     */
    public synchronized String toSyncJson() {
        JsonObject root = new JsonObject();
        root.addProperty("provider", active().id());
        JsonObject keys = new JsonObject();
        JsonObject models = new JsonObject();
        JsonObject thinking = new JsonObject();
        for (ByokProvider p : new ByokProvider[]{ByokProvider.GEMINI, ByokProvider.OLLAMA,
                ByokProvider.GROQ, ByokProvider.CUSTOM}) {
            ProviderSlot s = slot(p);
            // Only a boolean per provider is emitted, so key material never leaves through sync.
            keys.addProperty(p.id(), s.apiKey != null && !s.apiKey.isBlank());
            models.addProperty(p.id(), s.model == null ? "" : s.model);
            thinking.addProperty(p.id(), normalizeThinking(s.thinking));
        }
        root.add("keys", keys);
        root.add("models", models);
        root.add("thinking", thinking);
        root.addProperty("baseUrl", custom.baseUrl == null ? "" : custom.baseUrl);
        root.addProperty("mode", customResponsesMode() ? "responses" : "chat");
        return GSON.toJson(root);
    }

    private ProviderSlot slot(ByokProvider provider) {
        return switch (provider) {
            case GEMINI -> gemini;
            case OLLAMA -> ollama;
            case GROQ -> groq;
            case CUSTOM -> custom;
            // Providers without their own knobs fall back to the custom slot.
            default -> custom;
        };
    }

    private static String normalizeThinking(String level) {
        return level == null ? "" : level.trim().toLowerCase(Locale.ROOT);
    }
}
