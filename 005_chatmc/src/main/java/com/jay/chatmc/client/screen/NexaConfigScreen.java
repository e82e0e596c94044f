package com.jay.chatmc.client.screen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jay.chatmc.client.state.NexaClientState;
import com.jay.chatmc.client.toolkit.NxButton;
import com.jay.chatmc.client.toolkit.NxDropdown;
import com.jay.chatmc.client.toolkit.NxGraphics;
import com.jay.chatmc.client.toolkit.NxIconButton;
import com.jay.chatmc.client.toolkit.NxScreen;
import com.jay.chatmc.client.toolkit.NxScrollArea;
import com.jay.chatmc.client.toolkit.NxSlider;
import com.jay.chatmc.client.toolkit.NxToggle;
import com.jay.chatmc.client.toolkit.NxTooltip;
import com.jay.chatmc.client.toolkit.NxWidget;
import com.jay.chatmc.common.ai.byok.ByokProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side settings UI for Nexa, styled as a {@link NxScreen} modal.
 * Tabs: General, Limits, Personality, BYOK.
 *
 * <p>Scroll-aware widgets (buttons, sliders, toggles, dropdowns) use
 * {@link NxWidget} for absolute-coordinate rendering while edit-boxes
 * use vanilla {@link AbstractWidget}. Both are repositioned every frame
 * via {@code y = initialY - scrollOffset}.
 */
public final class NexaConfigScreen extends NxScreen {

    private static final int RAIL_W  = 65;
    private static final int ROW_H   = 20;
    private static final int LABEL_W = 95;

    private final Screen parent;

    private enum ConfigTab { GENERAL, LIMITS, PERSONALITY, BYOK }

    // ── Static persistent state (survives screen open/close) ────────
    private static String currentMode      = "ask";
    private static int    maxRequests      = 10;
    private static int    cooldown         = 0;
    private static String customName       = "Nexa";
    private static String customPrompt     = "";
    private static boolean autoMessagesEnabled = true;

    /** BYOK: id of the active provider ("proxy" until something else is saved). */
    private static String byokProvider = "proxy";
    /** BYOK: model override per provider id; absent key = provider default. */
    private static final Map<String, String> byokModelOverrides = new HashMap<>();
    /** BYOK: reasoning-effort override per provider id; absent key = provider default. */
    private static final Map<String, String> byokThinkingOverrides = new HashMap<>();
    /** BYOK: reasoning-effort text for the active provider (effective). */
    private static String byokThinking    = "minimal";
    /** BYOK: custom base URL (only applies to "custom"). */
    private static String byokBaseUrl     = "";
    /** BYOK: custom mode (only applies to "custom"). */
    private static String byokMode        = "chat";
    /** BYOK: provider ids that have a key saved on the server (never the secret). */
    private static final Set<String> byokKeysSaved = new HashSet<>();

    private static final String DEFAULT_NAME   = "Nexa";
    private static final String DEFAULT_PROMPT =
            "You are the player's witty Minecraft co-op partner. Keep replies short, playful, and collaborative.";

    private ConfigTab currentTab = ConfigTab.GENERAL;
    /** Ask the server for the saved BYOK provider + key hints once per screen instance. */
    private boolean requestedByokSync;

    /** The currently-open settings screen, so server round-trips can refresh it live. */
    private static NexaConfigScreen openInstance;

    // Vanilla edit boxes (not NxWidget — handled separately in render)
    private EditBox           nameField;
    private MultiLineEditBox  promptField;
    private EditBox           byokKeyField;
    private EditBox           byokModelField;
    private EditBox           byokBaseUrlField;
    private EditBox           byokThinkingField;

    // Track each widget's initial Y position (captured at build time)
    // for scroll-aware repositioning every frame.
    // IdentityHashMap — widgets must be tracked by reference, not equals/hashCode.
    private final Map<Object, Integer> widgetInitialY = new IdentityHashMap<>();

    private final List<AbstractWidget> editBoxes = new ArrayList<>();
    private NxIconButton closeButton;
    private String tooltipText;
    private int tooltipX, tooltipY;
    private int contentBottom;

    public NexaConfigScreen(Screen parent) {
        super(Component.literal("Nexa — Settings"));
        this.parent = parent;
    }

    @Override
    public void init() {
        // Suppress general chat feedback while the settings screen is open.
        com.jay.chatmc.client.state.NexaClientState.suppressFeedback = true;
        super.init();
        // Server round-trips reach this screen through openInstance. removed() clears it only if
        // it still points to this instance, so a newer screen's registration is not wiped.
        openInstance = this;
        // The status request is sent only once per screen instance. init() also runs on every tab
        // switch, resize and server refresh, and without this flag each rebuild would send another
        // request.
        if (!requestedByokSync) {
            requestedByokSync = true;
            sendCommand("nex-config byok status");
        }
    }

    @Override
    public void removed() {
        com.jay.chatmc.client.state.NexaClientState.suppressFeedback = false;
        // The identity check matters when another instance has already registered itself: clearing
        // the field unconditionally would stop that screen from receiving live refreshes.
        if (openInstance == this) openInstance = null;
        super.removed();
    }

    public static net.minecraft.client.gui.screens.Screen createScreen(net.minecraft.client.gui.screens.Screen parent) {
        return new NexaConfigScreen(parent);
    }

    @Override protected int windowCapWidth()  { return 560; }
    @Override protected int windowCapHeight() { return 360; }
    @Override protected double windowWidthRatio()  { return 0.62; }
    @Override protected double windowHeightRatio() { return 0.62; }
    @Override protected int windowMinWidth()  { return 300; }
    @Override protected int windowMinHeight() { return 180; }

    @Override
    protected void buildUi() {
        // buildUi runs on every init(), so the tracking collections are emptied first. Otherwise
        // stale widgets from the previous build would stay registered and keep being repositioned
        // and rendered.
        widgetInitialY.clear();
        editBoxes.clear();

        // ── Chrome: close button on title bar ──
        int cs = 16;
        closeButton = new NxIconButton(0, 0, cs, NxIconButton.Icon.CLOSE, b -> onClose());
        chrome.add(closeButton);

        // ── Content area (right of rail) — viewport for scroll ────
        int cx = bodyX + RAIL_W + 4;
        int cy = bodyY + 4;
        int cw = bodyW - RAIL_W - 8;
        int ch = bodyH - 8;
        scrollArea = new NxScrollArea();
        // The viewport starts 20 px below the content top, so the heading and its divider at cy +
        // 19 are never scrolled. This matches the scissor rectangle in renderBody.
        scrollArea.setViewport(cx + 1, cy + 20, cw - 2, ch - 21);  // below separator

        // ── Side-rail navigation ────────
        ConfigTab[] tabs = ConfigTab.values();
        String[] names = {"General", "Limits", "Personality", "BYOK"};
        int tabY = bodyY + 9;
        int tabH = 14;
        for (int i = 0; i < tabs.length; i++) {
            final ConfigTab t = tabs[i];
            NxButton.Variant v = (t == currentTab) ? NxButton.Variant.ACCENT : NxButton.Variant.NORMAL;
            var btn = new NxButton(bodyX + 6, tabY + i * (tabH + 2), RAIL_W - 8, tabH,
                    names[i], v, b -> {
                // All three pending edits are flushed before the tab changes, because init()
                // rebuilds the UI and replaces the edit boxes, discarding any uncommitted text.
                applyNameChange();
                applyPromptChange();
                applyByokFieldChanges();
                currentTab = t;
                // init() re-runs buildUi through the superclass, so the rail buttons are recreated
                // with the new tab drawn in the accent variant.
                init();
            });
            bodyWidgets.add(btn);  // tabs NOT scrolled
        }

        // This is a fallback so the height comes out as 8 if a builder never sets contentBottom.
        contentBottom = contentTop();
        switch (currentTab) {
            case GENERAL     -> buildGeneralTab();
            case LIMITS      -> buildLimitsTab();
            case PERSONALITY -> buildPersonalityTab();
            case BYOK        -> buildByokTab();
        }
        // Set scroll content height based on actual content
        scrollArea.setContentHeight(contentBottom - contentTop() + 8);
    }

    /** Register a scroll-aware widget, tracking its initial Y. */
    private <T extends NxWidget> T addScrollableWidget(T widget) {
        scrollWidgets.add(widget);
        widgetInitialY.put(widget, widget.y);  // IdentityHashMap — by reference, not hashCode
        return widget;
    }

    /** Register a scroll-aware edit-box, tracking its initial Y. */
    private <T extends AbstractWidget> T addScrollableField(T widget) {
        addWidget(widget);
        editBoxes.add(widget);
        widgetInitialY.put(widget, widget.getY());  // IdentityHashMap — by reference
        return widget;
    }

    // ── Tab builders (populate scroll-aware widget list) ───────────────

    private void buildGeneralTab() {
        int fx = fieldX(), fw = fieldW();
        int y = contentTop();

        // AI Mode dropdown
        String[] modes = {"Ask Before Acting", "Autonomous"};
        // Any stored mode other than "ask" selects "Autonomous".
        int initialMode = currentMode.equals("ask") ? 0 : 1;
        NxDropdown modeDropdown = new NxDropdown(fx, y, fw, 14, modes, initialMode,
                (idx, val) -> {
                    currentMode = (idx == 0) ? "ask" : "autonomous";
                    sendCommand("nex-config mode " + currentMode);
                });
        addScrollableWidget(modeDropdown);
        y += 24;

        // Auto Messages toggle
        var autoToggle = new NxToggle(fx + fw - 28, y + 1, autoMessagesEnabled, v -> {
            autoMessagesEnabled = v;
            sendCommand("nex-config automessages " + (v ? "enable" : "disable"));
        });
        addScrollableWidget(autoToggle);
        y += 24;

        // Clear Chat button — danger variant
        var clearBtn = new NxButton(fx, y, fw, 14, "Clear Chat History", NxButton.Variant.DANGER, b -> {
            sendCommand("nex-config clearchat");
            com.jay.chatmc.client.state.NexaClientState.MESSAGES.clear();
        });
        addScrollableWidget(clearBtn);
        y += ROW_H;

        contentBottom = y;
    }

    private void buildLimitsTab() {
        int fx = fieldX(), fw = fieldW();
        int y = contentTop();

        // Max Requests slider — integer 1..15, default = 10
        NxSlider maxSlider = new NxSlider(fx, y + 3, fw, true,
                (maxRequests - 1) / 14.0,
                v -> {
                    // Rounding snaps the slider position to the nearest whole count, so
                    // maxRequests always stays between 1 and 15.
                    maxRequests = 1 + (int) Math.round(v * 14);
                    sendCommand("nex-config limits maxrequests " + maxRequests);
                },
                v -> String.valueOf(1 + (int) Math.round(v * 14)),
                1.0 / 14.0);
        addScrollableWidget(maxSlider);
        y += 24;

        // Cooldown slider — step 1s, 0..60s
        NxSlider cdSlider = new NxSlider(fx, y + 3, fw, true,
                Math.min(cooldown / 60.0, 1), v -> {
                    cooldown = (int) Math.round(v * 60);
                    sendCommand("nex-config limits cooldown " + cooldown);
                },
                v -> ((int) Math.round(v * 60)) + "s",
                1.0 / 60.0);
        addScrollableWidget(cdSlider);
        y += 24;

        contentBottom = y;
    }

    private void buildPersonalityTab() {
        int fx = fieldX(), fw = fieldW();
        int y = contentTop();

        // AI Name edit box (edit boxes handled separately, not in scrollWidgets)
        nameField = new EditBox(font, fx, y + 2, fw, 11,
                Component.literal("AI Name"));
        nameField.setMaxLength(32);
        nameField.setBordered(false);
        // An empty stored name shows DEFAULT_NAME. The field limits input to 32 characters.
        nameField.setValue(customName.isEmpty() ? DEFAULT_NAME : customName);
        addScrollableField(nameField);
        y += 24;

        // Persona Prompt multi-line box
        promptField = new MultiLineEditBox.Builder()
                .setShowBackground(false)
                .setShowDecorations(false)
                .build(font, fw, 45, null);
        promptField.setX(fx);
        promptField.setY(y + 2);
        promptField.setCharacterLimit(500);
        // An empty customPrompt means the default is in use, so the field shows DEFAULT_PROMPT
        // instead of an empty box.
        promptField.setValue(customPrompt.isEmpty() ? DEFAULT_PROMPT : customPrompt);
        addScrollableField(promptField);
        // This advance is the box height of 45 plus 12 px. renderBody advances by the same 57, so
        // labels and fields stay aligned.
        y += 57;  // 45 + overhead

        // Reset button — normal variant
        var resetBtn = new NxButton(fx, y, fw, 14, "Reset to Defaults", NxButton.Variant.NORMAL, b -> {
            customName   = DEFAULT_NAME;
            // An empty customPrompt is how this class stores the default prompt, so the reset
            // keeps it empty and the box shows DEFAULT_PROMPT.
            customPrompt = "";
            if (nameField   != null) nameField.setValue(DEFAULT_NAME);
            if (promptField != null) promptField.setValue(DEFAULT_PROMPT);
            sendCommand("nex-config custom reset");
        });
        addScrollableWidget(resetBtn);
        y += ROW_H;

        contentBottom = y;
    }

    // ── BYOK tab ────────────────────────────────────────────────────

    private static final String[] BYOK_IDS   = {"proxy", "gemini", "ollama", "groq", "custom"};
    private static final String[] BYOK_NAMES = {"Proxy (default)", "Gemini", "Ollama Cloud", "Groq", "Custom"};

    private static int byokIndex(String id) {
        for (int i = 0; i < BYOK_IDS.length; i++) if (BYOK_IDS[i].equals(id)) return i;
        // An unknown id falls back to index 0, which is proxy, so the dropdown always has a valid
        // selection.
        return 0;
    }

    /** Default model for a provider, sourced from the registry. */
    private static String byokDefaultModel(String providerId) {
        ByokProvider p = ByokProvider.parse(providerId);
        return (p != null && p.defaultModel() != null) ? p.defaultModel() : "";
    }

    /** Effective thinking text: the user's override if set, else the provider default. */
    private static String effectiveByokThinking() {
        String override = byokThinkingOverrides.get(byokProvider);
        if (override != null) return override;
        ByokProvider p = ByokProvider.parse(byokProvider);
        return (p != null && p.defaultThinking() != null) ? p.defaultThinking() : "";
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Label hint for the reasoning row, driven by the provider's levels. */
    private static String byokThinkingHint() {
        ByokProvider p = ByokProvider.parse(byokProvider);
        if (p == null) return "Reasoning effort";
        // Custom accepts free text, so the hint reflects that and lists no levels.
        if (p == ByokProvider.CUSTOM) return "Free text your endpoint accepts (blank = omit)";
        return "Reasoning effort: " + p.thinkingHint() + " (lowest by default)";
    }

    /** Effective model for the active provider: the user's override if set, else the default. */
    private static String effectiveByokModel() {
        String override = byokModelOverrides.get(byokProvider);
        // A blank override counts as having no override, so the provider default is used.
        if (override != null && !override.isBlank()) return override;
        return byokDefaultModel(byokProvider);
    }

    /** True when the provider is using its default model (no explicit override). */
    private static boolean byokModelIsDefault() {
        String override = byokModelOverrides.get(byokProvider);
        return override == null || override.isBlank();
    }

    /**
     * Applies the BYOK state JSON reported by the server. Updates the local
     * mirror and refreshes the open screen so the tab reflects the truth.
     */
    public static void applyServerState(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("provider")) {
                String p = root.get("provider").getAsString();
                // A provider id the registry does not recognise is ignored, and the previous
                // selection is kept.
                if (ByokProvider.parse(p) != null) byokProvider = p;
            }
            // Each set or map is cleared before it is refilled, so the packet replaces the local
            // mirror instead of merging with it. A section missing from the packet leaves that
            // collection empty.
            byokKeysSaved.clear();
            if (root.has("keys") && root.get("keys").isJsonObject()) {
                for (var e : root.getAsJsonObject("keys").entrySet()) {
                    // A single malformed entry is skipped on its own, so it does not discard the
                    // other entries.
                    try { if (e.getValue().getAsBoolean()) byokKeysSaved.add(e.getKey()); }
                    catch (Exception ignored) {}
                }
            }
            byokModelOverrides.clear();
            if (root.has("models") && root.get("models").isJsonObject()) {
                for (var e : root.getAsJsonObject("models").entrySet()) {
                    try {
                        String m = e.getValue().getAsString();
                        if (m != null && !m.isBlank()) byokModelOverrides.put(e.getKey(), m);
                    } catch (Exception ignored) {}
                }
            }
            // Thinking overrides — keep only values the provider accepts, so an
            // unknown value falls back to the default.
            byokThinkingOverrides.clear();
            if (root.has("thinking") && root.get("thinking").isJsonObject()) {
                for (var e : root.getAsJsonObject("thinking").entrySet()) {
                    try {
                        String t = e.getValue().getAsString();
                        ByokProvider p = ByokProvider.parse(e.getKey());
                        // PROXY and unknown ids never get a thinking override. A value the
                        // provider rejects is dropped, so effectiveByokThinking falls back to the
                        // provider default. Stored values are trimmed and lowercased.
                        if (p != null && p != ByokProvider.PROXY && t != null
                                && p.validThinking(t.trim())) {
                            byokThinkingOverrides.put(e.getKey(), t.trim().toLowerCase(Locale.ROOT));
                        }
                    } catch (Exception ignored) {}
                }
            }
            // This runs after the overrides are rebuilt, so the active provider's effective value
            // comes from this packet's data.
            byokThinking = effectiveByokThinking();
            if (root.has("baseUrl")) byokBaseUrl = root.get("baseUrl").getAsString();
            if (root.has("mode"))    byokMode    = root.get("mode").getAsString();
        } catch (Exception ignored) {
            // Any parse failure returns here, before the screen refresh. Fields assigned before
            // the failure keep their new values.
            return; // never let a malformed state packet break the game
        }
        try {
            // The refresh runs only if the parse succeeded and a screen is open. It rebuilds the
            // widgets from the updated static state.
            if (openInstance != null) openInstance.init();
        } catch (Exception ignored) {
            // screen refresh is best-effort
        }
    }


    private void buildByokTab() {
        int fx = fieldX(), fw = fieldW();
        int y = contentTop();

        // The fields are reset first because the proxy branch returns early. Without this, field
        // objects from an earlier build would still be non-null and would be read by
        // applyByokFieldChanges and keyPressed.
        byokKeyField       = null;
        byokModelField     = null;
        byokBaseUrlField   = null;
        byokThinkingField  = null;

        // Provider dropdown — switching providers rebuilds the tab
        NxDropdown providerDropdown = new NxDropdown(fx, y, fw, 14, BYOK_NAMES, byokIndex(byokProvider),
                (idx, val) -> {
                    // The flush must run before byokProvider changes, because
                    // applyByokFieldChanges writes under the current byokProvider id; reversing
                    // the order would store the typed key, model or thinking text under the newly
                    // selected provider.
                    applyByokFieldChanges();   // flush any pending typing into the OLD provider first
                    byokProvider = BYOK_IDS[idx];
                    // Recomputed from the new provider's override map entry, or its registry
                    // default when it has none, so the previous provider's reasoning text never
                    // carries over.
                    byokThinking = effectiveByokThinking();   // the new provider's own saved/default
                    sendCommand("nex-config byok provider " + byokProvider);
                    // init() rebuilds the whole UI, and buildByokTab nulls and recreates the BYOK
                    // fields, so the row set matches the new provider (proxy shows no rows, custom
                    // adds base URL and mode).
                    init(); // rebuild so the rows below match the new provider
                });
        addScrollableWidget(providerDropdown);
        y += 24;

        // This row count must match the BYOK branch in renderBody, which stops at the same point
        // for proxy.
        if ("proxy".equals(byokProvider)) {
            contentBottom = y; // proxy needs no configuration
            return;
        }

        boolean keySaved = byokKeysSaved.contains(byokProvider);

        // API key — saved per provider; the field itself always starts empty
        byokKeyField = new EditBox(font, fx, y + 2, fw, 11,
                Component.literal(keySaved ? "Saved ✓ — paste new key to replace" : "Paste API key"));
        byokKeyField.setMaxLength(256);
        byokKeyField.setBordered(false);
        // Saved keys are never sent back by the server; only byokKeysSaved marks which providers
        // have one.
        byokKeyField.setValue(""); // secrets are never pre-filled here
        byokKeyField.setHint(Component.literal(keySaved
                ? "Saved ✓ — paste new key to replace" : "Paste API key"));
        addScrollableField(byokKeyField);
        y += 24;

        // Model — free-text, always (defaults to the provider's default model)
        String effModel = effectiveByokModel();
        byokModelField = new EditBox(font, fx, y + 2, fw, 11,
                Component.literal(effModel.isEmpty() ? "Type model id" : effModel));
        byokModelField.setMaxLength(128);
        byokModelField.setBordered(false);
        byokModelField.setValue(effModel);
        addScrollableField(byokModelField);
        y += 24;

        // Reasoning effort — a validated dropdown for providers that declare levels,
        // a free-text box (custom) for everything else.
        ByokProvider thinkingProvider = ByokProvider.parse(byokProvider);
        String[] thinkingLevels = thinkingProvider == null ? null : thinkingProvider.thinkingLevels();
        if (thinkingLevels != null) {
            String[] thinkingNames = new String[thinkingLevels.length];
            for (int i = 0; i < thinkingLevels.length; i++) thinkingNames[i] = capitalize(thinkingLevels[i]);
            String current = effectiveByokThinking();
            int initialThinking = 0;
            for (int i = 0; i < thinkingLevels.length; i++) {
                // If the current value is not one of the levels, the dropdown shows the first
                // level.
                if (thinkingLevels[i].equals(current)) { initialThinking = i; break; }
            }
            final String[] levelIds = thinkingLevels;
            NxDropdown thinkingDropdown = new NxDropdown(fx, y, fw, 14, thinkingNames, initialThinking,
                    (idx, val) -> {
                        byokThinking = levelIds[idx];
                        byokThinkingOverrides.put(byokProvider, byokThinking);
                        // A level picked here is stored and sent at once, unlike the text fields,
                        // which wait for a commit key, a tab switch or closing the screen.
                        NexaClientState.configSender.accept("nex-config byok thinking " + byokProvider + " " + byokThinking);
                    });
            addScrollableWidget(thinkingDropdown);
        } else {
            String current = effectiveByokThinking();
            byokThinkingField = new EditBox(font, fx, y + 2, fw, 11,
                    Component.literal(current.isEmpty() ? "Blank = omit parameter" : current));
            byokThinkingField.setMaxLength(64);
            byokThinkingField.setBordered(false);
            byokThinkingField.setValue(current);
            addScrollableField(byokThinkingField);
        }
        y += 24;

        if (!"custom".equals(byokProvider)) {
            contentBottom = y;
            return;
        }

        // Custom base URL
        byokBaseUrlField = new EditBox(font, fx, y + 2, fw, 11,
                Component.literal("Custom base URL"));
        byokBaseUrlField.setMaxLength(256);
        byokBaseUrlField.setBordered(false);
        byokBaseUrlField.setValue(byokBaseUrl);
        addScrollableField(byokBaseUrlField);
        y += 24;

        // Custom mode — dropdown
        String[] modeNames = {"Chat Completions", "Responses"};
        String[] modeIds   = {"chat", "responses"};
        // Any mode other than "responses" shows "Chat Completions".
        int initialMode = "responses".equals(byokMode) ? 1 : 0;
        NxDropdown modeDropdown = new NxDropdown(fx, y, fw, 14, modeNames, initialMode, (idx, val) -> {
            byokMode = modeIds[idx];
            sendCommand("nex-config byok mode " + byokMode);
        });
        addScrollableWidget(modeDropdown);
        y += ROW_H;

        contentBottom = y;
    }

    // ── Layout helpers ─────────────────────────────────────────────────

    private int fieldX() { return bodyX + RAIL_W + LABEL_W + 8; }
    /**
     * The field width has a floor of 120 px. On narrow windows fields can therefore extend past
     * the content area and are clipped by the scissor.
     */
    private int fieldW() { return Math.max(120, bodyW - RAIL_W - LABEL_W - 24); }
    /**
     * The content starts 30 px below the body top, which is below the heading and its divider.
     */
    private int contentTop() { return bodyY + 30; }

    // ── Rendering ──────────────────────────────────────────────────────

    @Override
    protected void renderBody(NxGraphics g, int mouseX, int mouseY, float delta) {
        // The tooltip is cleared every frame, so it disappears once no label is hovered. It is
        // drawn later in extractRenderState, on top of everything else.
        tooltipText = null; // reset each frame — hovered labels set it
        // Rail column background
        g.fillRoundedRect(bodyX + 4, bodyY + 4,
                RAIL_W - 4, bodyH - 8,
                8, -15526631);
        g.drawRoundedBorder(bodyX + 4, bodyY + 4,
                RAIL_W - 4, bodyH - 8,
                8, 587202559);

        // Reposition close button on each frame for resized windows.
        int cs = 16;
        closeButton.setBounds(windowX + windowW - cs - 8,
                windowY + (titleBarHeight() - cs) / 2, cs, cs);

        // Content area background (rounded)
        int cx = bodyX + RAIL_W + 4;
        int cy = bodyY + 4;
        int cw = bodyW - RAIL_W - 8;
        int ch = bodyH - 8;
        g.fillRoundedRect(cx, cy, cw, ch, 8, -15065820);
        g.drawRoundedBorder(cx, cy, cw, ch, 8, 587202559);

        // Section title
        String section = switch (currentTab) {
            case GENERAL     -> "General";
            case LIMITS      -> "Limits";
            case PERSONALITY -> "Custom Personality";
            case BYOK        -> "Bring Your Own Key";
        };
        int labelX = cx + 12;
        g.text(section, labelX, cy + 8, -11559425);
        g.divider(cx + 8, cy + 19, cw - 16, 587202559);  // separator under heading

        int fx = fieldX(), fw = fieldW();
        // With no scroll area the offset is 0, so the widgets stay at their build positions.
        int scrollOffset = (scrollArea != null) ? scrollArea.scroll() : 0;

        // ── Content labels + field frames (shifted by scrollOffset, clipped by scissor) ──
        g.scissor(cx + 1, cy + 20, cx + cw - 1, cy + ch - 1);

        // The row offsets here (24, 57, 24…) must mirror the tab builders exactly, or labels drift
        // away from their widgets.
        switch (currentTab) {
            case GENERAL -> {
                int y = contentTop() - scrollOffset;
                drawLabelWithDesc(g, "AI Mode", "Controls action confirmation behavior", labelX, y, mouseX, mouseY);
                y += 24;
                drawLabelWithDesc(g, "Auto Messages", "Allow Nexa to send messages unprompted", labelX, y, mouseX, mouseY);
                y += 24;
                drawLabel(g, "Chat History", labelX, y);
            }
            case LIMITS -> {
                int y = contentTop() - scrollOffset;
                drawLabelWithDesc(g, "Max Requests", "Per-player limit per session", labelX, y, mouseX, mouseY);
                y += 24;
                drawLabelWithDesc(g, "Cooldown", "Delay between consecutive requests", labelX, y, mouseX, mouseY);
            }
            case PERSONALITY -> {
                int y = contentTop() - scrollOffset;
                drawLabel(g, "AI Name", labelX, y);
                drawFieldFrame(g, fx, y, fw, nameField != null && nameField.isFocused());
                y += 24;
                drawLabel(g, "Persona Prompt", labelX, y);
                drawFieldFrame(g, fx, y, fw, 49, promptField != null && promptField.isFocused());
                y += 57;
                drawLabel(g, "Reset", labelX, y);
            }
            case BYOK -> {
                int y = contentTop() - scrollOffset;

                // Provider — dropdown sits in the field, no separate caption
                drawLabelWithDesc(g, "Provider",
                        "Proxy = default shared key; others use your own key", labelX, y, mouseX, mouseY);
                y += 24;

                // The proxy row count and the custom-only rows must mirror buildByokTab's early
                // returns.
                if ("proxy".equals(byokProvider)) break; // proxy needs no configuration

                // API key — saved per provider
                boolean keySaved = byokKeysSaved.contains(byokProvider);
                drawLabelWithDesc(g, keySaved ? "API Key ✓" : "API Key",
                        keySaved ? "Key saved for this provider — paste a new one to replace"
                                 : "Saved for the selected provider (operators only)",
                        labelX, y, mouseX, mouseY);
                drawFieldFrame(g, fx, y, fw, byokKeyField != null && byokKeyField.isFocused());
                y += 24;

                // Model — always free text, defaulted to the provider's model
                drawLabelWithDesc(g, "Model",
                        byokModelIsDefault() && !effectiveByokModel().isEmpty()
                                ? "Provider default — edit to override" : "Custom model — edit to change",
                        labelX, y, mouseX, mouseY);
                drawFieldFrame(g, fx, y, fw, byokModelField != null && byokModelField.isFocused());
                y += 24;

                // Reasoning — dropdown for declared levels, free text only for custom
                drawLabelWithDesc(g, "Thinking", byokThinkingHint(), labelX, y, mouseX, mouseY);
                // Only custom uses a text box here; other providers get a dropdown, which draws
                // its own frame.
                if ("custom".equals(byokProvider))
                    drawFieldFrame(g, fx, y, fw, byokThinkingField != null && byokThinkingField.isFocused());
                y += 24;

                // Base URL + mode — custom provider only
                if (!"custom".equals(byokProvider)) break;
                drawLabelWithDesc(g, "Base URL", "Custom provider endpoint", labelX, y, mouseX, mouseY);
                drawFieldFrame(g, fx, y, fw, byokBaseUrlField != null && byokBaseUrlField.isFocused());
                y += 24;
                drawLabelWithDesc(g, "Mode", "Custom provider API style", labelX, y, mouseX, mouseY);
            }
        }

        // ── Scroll-aware widgets — adjust Y by scrollOffset ─────────
        for (NxWidget w : scrollWidgets) {
            // Widgets with no recorded Y are rendered where they are and are not shifted by
            // scrolling.
            if (widgetInitialY.containsKey(w)) {
                w.y = widgetInitialY.get(w) - scrollOffset;
            }
            w.render(g, mouseX, mouseY, delta);
        }

        // Vanilla edit boxes — reposition by scrollOffset before each render
        for (AbstractWidget eb : editBoxes) {
            if (widgetInitialY.containsKey(eb)) {
                eb.setY(widgetInitialY.get(eb) - scrollOffset);
            }
            eb.extractRenderState(g.gg(), mouseX, mouseY, delta);
        }

        g.scissorEnd();

        if (scrollArea != null) scrollArea.renderTrack(g, mouseX, mouseY);
    }

    private void drawLabel(NxGraphics g, String text, int x, int y) {
        g.text(text, x, y + 4, -6249301);
    }

    private void drawLabelWithDesc(NxGraphics g, String text, String desc, int x, int y,
                                    int mouseX, int mouseY) {
        g.text(text, x, y + 4, -6249301);
        // Check hover against label text area only
        int labelEndX = x + Math.max(70, LABEL_W);
        // Hover is tested against a 70–95 px label column, one ROW_H tall. The last label hovered
        // in a frame wins.
        if (mouseX >= x && mouseX < labelEndX && mouseY >= y && mouseY < y + ROW_H) {
            tooltipText = desc;
            tooltipX = mouseX;
            tooltipY = y;
        }
    }

    private void drawFieldFrame(NxGraphics g, int x, int y, int w, boolean focused) {
        drawFieldFrame(g, x, y, w, 15, focused);
    }

    private void drawFieldFrame(NxGraphics g, int x, int y, int w, int h, boolean focused) {
        g.fillRoundedRect(x - 3, y, w + 6, h, 4, -15789803);
        if (focused) {
            g.drawRoundedBorder(x - 3, y, w + 6, h, 4, -11559425);
        } else {
            g.drawRoundedBorder(x - 3, y, w + 6, h, 4, 587202559);
        }
    }

    /**
     * Commit keys apply the focused edit-box's value instead of passing
     * the key on to the screen.
     */
    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // Only these two key codes commit a focused field; any other key, or a commit key with no
        // tracked field focused, falls through to the superclass. Each branch returns true so the
        // key is consumed and not passed on.
        if (keyEvent.key() == GLFW.GLFW_KEY_ENTER || keyEvent.key() == GLFW.GLFW_KEY_KP_ENTER) {
            if (nameField   != null && nameField.isFocused())   { applyNameChange();   return true; }
            if (promptField != null && promptField.isFocused())  { applyPromptChange(); return true; }
            if (byokKeyField  != null && byokKeyField.isFocused())  { applyByokFieldChanges(); return true; }
            if (byokModelField != null && byokModelField.isFocused()) { applyByokFieldChanges(); return true; }
            if (byokBaseUrlField != null && byokBaseUrlField.isFocused()) { applyByokFieldChanges(); return true; }
            if (byokThinkingField != null && byokThinkingField.isFocused()) { applyByokFieldChanges(); return true; }
        }
        return super.keyPressed(keyEvent);
    }

    @Override
    public void onClose() {
        applyNameChange();
        applyPromptChange();
        applyByokFieldChanges();
        // Pending edits are flushed before switching screens, because removed() follows and the
        // fields are lost after that.
        minecraft.setScreenAndShow(parent);
    }

    /** Single source of truth for name persistence — called from tab switch, close and commit keys. */
    private void applyNameChange() {
        if (nameField == null) return;
        String newName = nameField.getValue().trim();
        // A blank name or the default name resets customName, and the server is told only if it changed.
        if (newName.isEmpty() || newName.equals(DEFAULT_NAME)) {
            if (!customName.equals(DEFAULT_NAME)) {
                customName = DEFAULT_NAME;
                sendCommand("nex-config custom name " + DEFAULT_NAME);
            }
        } else if (!newName.equals(customName)) {
            customName = newName;
            // A command is sent only when the name actually changed, so repeated commits do not
            // resend it.
            sendCommand("nex-config custom name " + customName);
        }
    }

    /** Single source of truth for prompt persistence — same call sites. */
    private void applyPromptChange() {
        if (promptField == null) return;
        String newPrompt = promptField.getValue().trim();
        // The comparison uses the effective prompt, so an unchanged default never gets sent as a
        // custom prompt.
        String currentEffective = customPrompt.isEmpty() ? DEFAULT_PROMPT : customPrompt;
        // Clearing the box or typing the default text restores the default; if a custom prompt was
        // set, a reset is sent and any custom name is sent again.
        if (newPrompt.equals(DEFAULT_PROMPT) || newPrompt.isEmpty()) {
            if (!customPrompt.isEmpty()) {
                customPrompt = "";  // user cleared it back to default
                sendCommand("nex-config custom reset");
                if (!customName.equals(DEFAULT_NAME)) sendCommand("nex-config custom name " + customName);
            }
        } else if (!newPrompt.equals(currentEffective)) {
            customPrompt = newPrompt;
            sendCommand("nex-config custom prompt " + customPrompt);
        }
    }

    private void applyByokFieldChanges() {
        if (byokKeyField != null) {
            String newKey = byokKeyField.getValue().trim();
            // An empty field means the key is left unchanged. After a key is sent, the field is
            // emptied, so a second commit cannot resend it.
            if (!newKey.isEmpty() && !"proxy".equals(byokProvider)) {
                sendCommand("nex-config byok key " + byokProvider + " " + newKey);
                byokKeysSaved.add(byokProvider);
                byokKeyField.setValue("");
                byokKeyField.setHint(Component.literal("Saved ✓ — paste new key to replace"));
            }
        }
        if (byokModelField != null) {
            String newModel = byokModelField.getValue().trim();
            if (newModel.isEmpty()) {
                // A blank model field is refilled with the effective model, and no override is
                // stored or sent.
                byokModelField.setValue(effectiveByokModel()); // never leave it blank — restore the default
            } else if (!newModel.equals(effectiveByokModel()) && !"proxy".equals(byokProvider)) {
                byokModelOverrides.put(byokProvider, newModel);
                sendCommand("nex-config byok model " + byokProvider + " " + newModel);
            }
        }
        if (byokBaseUrlField != null) {
            String newBaseUrl = byokBaseUrlField.getValue().trim();
            // A blank base URL is ignored, so the stored URL can never be cleared from this field.
            if (!newBaseUrl.equals(byokBaseUrl) && !newBaseUrl.isEmpty()) {
                byokBaseUrl = newBaseUrl;
                sendCommand("nex-config byok baseurl " + byokBaseUrl);
            }
        }
        // Only the custom provider uses free-text thinking. An empty value is stored as an
        // override and sent as a literal pair of quotes so the argument is not dropped.
        if (byokThinkingField != null && "custom".equals(byokProvider)) {
            String newThinking = byokThinkingField.getValue().trim();
            if (!newThinking.equals(effectiveByokThinking())) {
                // Free text, normalized to lowercase. Empty = omit.
                byokThinking = newThinking.toLowerCase(Locale.ROOT);
                byokThinkingOverrides.put(byokProvider, byokThinking);
                NexaClientState.configSender.accept("nex-config byok thinking custom "
                        + (byokThinking.isEmpty() ? "\"\"" : byokThinking));
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        if (tooltipText != null) {
            NxGraphics g = new NxGraphics(context, font);
            NxTooltip.render(g, tooltipText, tooltipX, tooltipY, width, height);
        }
    }

    private static void sendCommand(String command) {
        NexaClientState.configSender.accept(command);
    }
}
