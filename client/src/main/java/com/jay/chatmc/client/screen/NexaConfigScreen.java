/*
 * Client settings screen with four tabs (General, Limits, Personality, BYOK) whose widgets are
 * rebuilt by buildUi on every init, so any tab switch or BYOK change that calls init recreates the
 * whole body. Settings live in static fields so they outlast the screen instance, and every change
 * goes out as a command string through NexaClientState.configSender. Toggles, dropdowns, sliders
 * and buttons send at once, while the name, prompt and BYOK text fields are committed on Enter or
 * in onClose. buildUi records each scrollable widget's unscrolled Y, and renderBody draws labels
 * at matching offsets and shifts widgets by the scroll offset each frame.
 */
package com.jay.chatmc.client.screen;

import com.jay.chatmc.client.state.NexaClientState;
import com.jay.chatmc.client.toolkit.NxButton;
import com.jay.chatmc.client.toolkit.NxDropdown;
import com.jay.chatmc.client.toolkit.NxGraphics;
import com.jay.chatmc.client.toolkit.NxIconButton;
import com.jay.chatmc.client.toolkit.NxPalette;
import com.jay.chatmc.client.toolkit.NxScreen;
import com.jay.chatmc.client.toolkit.NxScrollArea;
import com.jay.chatmc.client.toolkit.NxSlider;
import com.jay.chatmc.client.toolkit.NxToggle;
import com.jay.chatmc.client.toolkit.NxTooltip;
import com.jay.chatmc.client.toolkit.NxWidget;
import com.jay.chatmc.common.provider.ProviderType;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * In-game client settings screen with tabbed, scrollable content.
 */
public final class NexaConfigScreen extends NxScreen {

    /**
     * Width of the left tab rail; the content card, field column and viewport all start after it.
     */
    private static final int RAIL_W = 65;
    private static final int ROW_H = 20;
    /**
     * Width reserved for row labels; fieldX, fieldW and the tooltip hover box all depend on it.
     */
    private static final int LABEL_W = 95;

    private final Screen parent;

    /**
     * Declaration order must match the names array in buildUi, since tab buttons are stacked by
     * ordinal.
     */
    private enum ConfigTab { GENERAL, LIMITS, PERSONALITY, BYOK }

    // Persisted state (survives screen instances)
    private static String currentMode = "ask";
    /**
     * Kept in 1..15 by the Limits slider mapping.
     */
    private static int maxRequests = 10;
    /**
     * Cooldown in seconds, 0..60 through the slider.
     */
    private static int cooldown = 0;

    /**
     * An empty value is displayed as DEFAULT_NAME in the name field.
     */
    private static String customName = "Nexa";
    /**
     * Empty means the default prompt is in effect; applyPromptChange compares against the
     * effective prompt, not this raw value.
     */
    private static String customPrompt = "";
    private static boolean autoMessagesEnabled = true;

    // BYOK persistent state.
    private static boolean byokEnabled = false;
    /**
     * Index into PROVIDERS, used without bounds checks in buildByokTab, renderBody and onClose.
     */
    private static int byokProviderIndex = 0;
    private static String byokApiKey = "";
    private static String byokEndpoint = "";
    private static String byokModel = "";
    private static boolean byokToolsEnabled = true;
    /**
     * Static, so the Show/Hide choice persists across screen instances as well as across rebuilds.
     */
    private static boolean revealApiKey = false;
    private static final ProviderType[] PROVIDERS = ProviderType.values();

    private static final String DEFAULT_NAME = "Nexa";
    private static final String DEFAULT_PROMPT =
            "You are the player's witty Minecraft co-op partner. Keep replies short, playful, and collaborative.";

    /**
     * Per-instance tab; each tab button sets it and calls init, so the screen reopens on General.
     */
    private ConfigTab currentTab = ConfigTab.GENERAL;
    private EditBox nameField;
    private MultiLineEditBox promptField;
    private EditBox apiKeyField;
    private EditBox endpointField;
    private EditBox modelField;
    /**
     * Values of the BYOK text settings when the BYOK tab was first built in this instance; onClose
     * sends only fields that differ from them.
     */
    private String initialByokApiKey = "";
    private String initialByokEndpoint = "";
    private String initialByokModel = "";
    /**
     * Guards the baselines so rebuilds triggered by the toggle, provider dropdown or Show button
     * keep the original values.
     */
    private boolean byokBaselineTaken;

    /**
     * Unscrolled Y of each scrollable widget, keyed by object identity; renderBody subtracts the
     * scroll offset from these values every frame.
     */
    private final Map<Object, Integer> widgetInitialY = new IdentityHashMap<>();
    /**
     * Vanilla edit widgets registered only for input through addWidget; renderBody draws them
     * itself inside the scissor so they scroll with the content.
     */
    private final List<AbstractWidget> editBoxes = new ArrayList<>();
    private NxIconButton closeButton;
    /**
     * Set by drawLabelWithDesc during renderBody and drawn in extractRenderState after super, so
     * the tooltip appears above everything else.
     */
    private String tooltipText;
    private int tooltipX;
    private int tooltipY;
    /**
     * Lowest Y used by the current tab's widgets; each tab builder sets it and buildUi turns it
     * into the scroll content height.
     */
    private int contentBottom;

    public NexaConfigScreen(Screen parent) {
        super(Component.literal("Nexa — Settings"));
        this.parent = parent;
    }

    /**
     * Paired with removed, which clears the flag again when the screen goes away.
     */
    @Override
    public void init() {
        // Suppress chat feedback while this screen is open.
        NexaClientState.suppressFeedback = true;
        super.init();
    }

    @Override
    public void removed() {
        NexaClientState.suppressFeedback = false;
        super.removed();
    }

    public static Screen createScreen(Screen parent) {
        return new NexaConfigScreen(parent);
    }

    @Override protected int windowCapWidth() { return 560; }
    @Override protected int windowCapHeight() { return 360; }
    @Override protected double windowWidthRatio() { return 0.62; }
    @Override protected double windowHeightRatio() { return 0.62; }
    @Override protected int windowMinWidth() { return 300; }
    @Override protected int windowMinHeight() { return 180; }

    /**
     * Clears the per-build maps first because init runs again on every tab switch and BYOK change,
     * and stale widgets would otherwise be repositioned and drawn.
     */
    @Override
    protected void buildUi() {
        widgetInitialY.clear();
        editBoxes.clear();

        int iconSize = 16;
        // Created at the origin; renderBody sets its real bounds each frame from the window
        // position.
        closeButton = new NxIconButton(0, 0, iconSize, NxIconButton.Icon.CLOSE, b -> onClose());
        chrome.add(closeButton);

        // Content card geometry, recomputed identically in renderBody; the viewport is inset 1 px
        // and starts 20 px down, below the section header and the divider drawn at cy + 19.
        int cx = bodyX + RAIL_W + 4;
        int cy = bodyY + 4;
        int cw = bodyW - RAIL_W - 8;
        int ch = bodyH - 8;
        scrollArea = new NxScrollArea();
        scrollArea.setViewport(cx + 1, cy + 20, cw - 2, ch - 21);

        ConfigTab[] tabs = ConfigTab.values();
        String[] names = {"General", "Limits", "Personality", "BYOK"};
        int tabY = bodyY + 9;
        int tabH = 14;
        // Buttons are stacked 16 px apart (14 high plus a 2 px gap), e.g. the third tab sits at
        // bodyY + 9 + 32.
        for (int i = 0; i < tabs.length; i++) {
            ConfigTab t = tabs[i];
            NxButton.Variant v = (t == currentTab) ? NxButton.Variant.ACCENT : NxButton.Variant.NORMAL;
            NxButton btn = new NxButton(bodyX + 6, tabY + i * (tabH + 2), RAIL_W - 8, tabH, names[i], v,
                    b -> { currentTab = t; init(); });
            bodyWidgets.add(btn);
        }

        // Reset before the switch so a tab builder that never assigns it would give zero content
        // height.
        contentBottom = contentTop();
        switch (currentTab) {
            case GENERAL -> buildGeneralTab();
            case LIMITS -> buildLimitsTab();
            case PERSONALITY -> buildPersonalityTab();
            case BYOK -> buildByokTab();
        }
        // The 8 px adds bottom padding; e.g. General uses rows of 24, 24 and 20, so the height is
        // 68 + 8 = 76.
        scrollArea.setContentHeight(contentBottom - contentTop() + 8);
    }

    // ===== Scrollable Widget Helpers =====
    private <T extends NxWidget> T addScrollableWidget(T widget) {
        scrollWidgets.add(widget);
        widgetInitialY.put(widget, widget.y);
        return widget;
    }

    /**
     * Registers a vanilla widget for input only and lists it in editBoxes, which renderBody draws
     * and scrolls by hand.
     */
    private <T extends AbstractWidget> T addScrollableField(T widget) {
        addWidget(widget);
        editBoxes.add(widget);
        widgetInitialY.put(widget, widget.getY());
        return widget;
    }

    // ===== General Tab =====
    private void buildGeneralTab() {
        int fx = fieldX();
        int fw = fieldW();
        int y = contentTop();

        String[] modes = {"Ask Before Acting", "Autonomous"};
        // Any stored mode other than "ask" selects the Autonomous entry.
        int initialMode = currentMode.equals("ask") ? 0 : 1;
        NxDropdown modeDropdown = new NxDropdown(fx, y, fw, 14, modes, initialMode, (idx, val) -> {
            currentMode = idx == 0 ? "ask" : "autonomous";
            sendCommand("nex-config mode " + currentMode);
        });
        addScrollableWidget(modeDropdown);
        // Rows advance by ROW_H + 4 = 24, the same step renderBody uses for the labels.
        y += ROW_H + 4;

        // Toggle is right-aligned, 28 px in from the end of the field column.
        NxToggle autoToggle = new NxToggle(fx + fw - 28, y + 1, autoMessagesEnabled, v -> {
            autoMessagesEnabled = v;
            sendCommand("nex-config automessages " + (v ? "enable" : "disable"));
        });
        addScrollableWidget(autoToggle);
        y += ROW_H + 4;

        NxButton clearBtn = new NxButton(fx, y, fw, 14, "Clear Chat History", NxButton.Variant.DANGER, b -> {
            sendCommand("nex-config clearchat");
            // Clears the local message list as well as sending the server-side command.
            NexaClientState.MESSAGES.clear();
        });
        addScrollableWidget(clearBtn);
        y += 20;

        contentBottom = y;
    }

    // ===== Limits Tab =====
    private void buildLimitsTab() {
        int fx = fieldX();
        int fw = fieldW();
        int y = contentTop();

        // Slider position 0..1 maps to 1..15 with 14 steps; e.g. maxRequests 10 starts at 9/14 ≈
        // 0.643, and round(0.643 × 14) = 9 gives back 10.
        NxSlider maxSlider = new NxSlider(fx, y + 3, fw, true,
                (maxRequests - 1) / 14.0,
                v -> { maxRequests = 1 + (int) Math.round(v * 14); sendCommand("nex-config limits maxrequests " + maxRequests); },
                v -> String.valueOf(1 + (int) Math.round(v * 14)),
                1.0 / 14.0);
        addScrollableWidget(maxSlider);
        y += ROW_H + 4;

        // Position is seconds / 60, capped at 1.0; e.g. 45 s starts at 0.75 and round(0.75 × 60)
        // reads back as "45s".
        NxSlider cdSlider = new NxSlider(fx, y + 3, fw, true,
                Math.min(cooldown / 60.0, 1.0),
                v -> { cooldown = (int) Math.round(v * 60); sendCommand("nex-config limits cooldown " + cooldown); },
                v -> (int) Math.round(v * 60) + "s",
                1.0 / 60.0);
        addScrollableWidget(cdSlider);
        y += ROW_H + 4;

        contentBottom = y;
    }

    // ===== Personality Tab =====
    private void buildPersonalityTab() {
        int fx = fieldX();
        int fw = fieldW();
        int y = contentTop();

        nameField = new EditBox(font, fx, y + 2, fw, 11, Component.literal("AI Name"));
        nameField.setMaxLength(32);
        nameField.setBordered(false);
        // An empty stored name is shown as the default, so applyNameChange sees the default and
        // sends nothing.
        nameField.setValue(customName.isEmpty() ? DEFAULT_NAME : customName);
        addScrollableField(nameField);
        y += ROW_H + 4;

        // Built without a position, so X and Y are set afterwards; the 45 px height sits inside
        // the 49 px frame drawn in renderBody.
        promptField = new MultiLineEditBox.Builder().setShowBackground(false).setShowDecorations(false)
                .build(font, fw, 45, null);
        promptField.setX(fx);
        promptField.setY(y + 2);
        promptField.setCharacterLimit(500);
        promptField.setValue(customPrompt.isEmpty() ? DEFAULT_PROMPT : customPrompt);
        addScrollableField(promptField);
        // The 57 px step covers the taller prompt box and must match the y += 57 in renderBody.
        y += 57;

        // Updating the fields as well as the statics means the later applyNameChange and
        // applyPromptChange on close see default values and send nothing more.
        NxButton resetBtn = new NxButton(fx, y, fw, 14, "Reset to Defaults", NxButton.Variant.NORMAL, b -> {
            customName = DEFAULT_NAME;
            customPrompt = "";
            if (nameField != null) nameField.setValue(DEFAULT_NAME);
            if (promptField != null) promptField.setValue(DEFAULT_PROMPT);
            sendCommand("nex-config custom reset");
        });
        addScrollableWidget(resetBtn);
        y += 20;

        contentBottom = y;
    }

    // ===== BYOK Tab =====
    private void buildByokTab() {
        int fx = fieldX();
        int fw = fieldW();
        int y = contentTop();

        // Baselines are taken once per screen instance so rebuilds do not reset them; onClose
        // sends a value only when it differs from its baseline.
        if (!byokBaselineTaken) {
            byokBaselineTaken = true;
            initialByokApiKey = byokApiKey;
            initialByokEndpoint = byokEndpoint;
            initialByokModel = byokModel;
        }

        // Read once per build; the provider dropdown calls init, so this is refreshed whenever the
        // index changes.
        ProviderType provider = PROVIDERS[byokProviderIndex];

        NxToggle byokToggle = new NxToggle(fx + fw - 28, y + 1, byokEnabled, v -> {
            byokEnabled = v;
            sendCommand("nex-byok toggle " + (v ? "enable" : "disable"));
            // Rebuild so the provider, key, model and test rows appear or disappear with the
            // toggle.
            init();
        });
        addScrollableWidget(byokToggle);
        y += ROW_H + 4;

        // With BYOK off only the toggle row exists, matching the hint text renderBody draws.
        if (!byokEnabled) { contentBottom = y; return; }
        // Extra 4 px gap under the toggle, mirrored by renderBody.
        y += 4;

        String[] providerNames = new String[PROVIDERS.length];
        for (int i = 0; i < PROVIDERS.length; i++)
            providerNames[i] = PROVIDERS[i].displayName();
        NxDropdown providerDropdown = new NxDropdown(fx, y, fw, 14, providerNames, byokProviderIndex, (idx, val) -> {
            byokProviderIndex = idx;
            sendCommand("nex-byok provider " + PROVIDERS[idx].id());
            // Rebuild because the endpoint and tools rows and the default endpoint and model
            // depend on the provider.
            init();
        });
        addScrollableWidget(providerDropdown);
        y += ROW_H + 4;

        // The key field is fw − 56 wide, leaving a 6 px gap before the 50 px Show/Hide button;
        // renderBody frames it with the same fw − 56.
        int revealW = 50;
        apiKeyField = new EditBox(font, fx, y + 2, fw - revealW - 6, 11, Component.literal("API Key"));
        apiKeyField.setMaxLength(256);
        apiKeyField.setBordered(false);
        // When hidden, any stored key is shown as a fixed mask, and an empty key as an empty
        // field.
        apiKeyField.setValue(byokApiKey.isEmpty() ? "" :
                (revealApiKey ? byokApiKey : "••••••••"));
        // While revealed the text is stored as typed; while hidden the unchanged mask is ignored
        // and other text has its bullet characters stripped, e.g. appending "abc" to the mask
        // stores "abc".
        apiKeyField.setResponder(newValue -> {
            if (revealApiKey || !newValue.equals("••••••••"))
                byokApiKey = revealApiKey ? newValue : newValue.replace("•", "");
        });
        addScrollableField(apiKeyField);

        NxButton revealBtn = new NxButton(fx + fw - revealW, y, revealW, 14,
                revealApiKey ? "Hide" : "Show", NxButton.Variant.NORMAL, b -> {
            // Rebuild so the field is refilled with either the raw key or the mask.
            revealApiKey = !revealApiKey;
            init();
        });
        addScrollableWidget(revealBtn);
        y += ROW_H + 4;

        // The endpoint row exists only for providers that allow a custom endpoint; renderBody and
        // onClose follow the same check.
        if (provider.allowCustomEndpoint()) {
            endpointField = new EditBox(font, fx, y + 2, fw, 11, Component.literal("Endpoint"));
            endpointField.setMaxLength(512);
            endpointField.setBordered(false);
            // An empty endpoint shows the provider's default for the two non-CUSTOM providers
            // named here, a blank field for CUSTOM, and the word "default" otherwise.
            String displayed = byokEndpoint.isEmpty()
                    ? (provider == ProviderType.OLLAMA || provider == ProviderType.LMSTUDIO
                       ? provider.defaultEndpoint()
                       : provider == ProviderType.CUSTOM ? "" : "default")
                    : byokEndpoint;
            endpointField.setValue(displayed);
            // Set after setValue, so the prefilled text is not written back until the user edits
            // the field.
            endpointField.setResponder(newValue -> byokEndpoint = newValue);
            addScrollableField(endpointField);
            y += ROW_H + 4;
        }

        modelField = new EditBox(font, fx, y + 2, fw, 11, Component.literal("Model"));
        modelField.setMaxLength(128);
        modelField.setBordered(false);
        // An empty model shows blank for the local group (CUSTOM and the two others) and the
        // provider's default model for the rest.
        String displayedModel = byokModel.isEmpty()
                ? (provider == ProviderType.CUSTOM || provider == ProviderType.OLLAMA || provider == ProviderType.LMSTUDIO
                   ? ""
                   : provider.getDefaultModel())
                : byokModel;
        modelField.setValue(displayedModel);
        modelField.setResponder(newValue -> byokModel = newValue);
        addScrollableField(modelField);
        y += ROW_H + 4;

        // Tools toggle only for custom-endpoint providers; the 4 px gap in the else branch keeps
        // the Test row aligned with renderBody.
        if (provider.allowCustomEndpoint()) {
            NxToggle toolsToggle = new NxToggle(fx + fw - 28, y + 1, byokToolsEnabled, v -> {
                byokToolsEnabled = v;
                sendCommand("nex-byok tools " + (v ? "enable" : "disable"));
            });
            addScrollableWidget(toolsToggle);
            y += ROW_H + 4;
        } else {
            y += 4;
        }

        NxButton testBtn = new NxButton(fx, y, fw, 14, "Test Connection", NxButton.Variant.ACCENT,
                b -> sendCommand("nex-byok test"));
        addScrollableWidget(testBtn);
        y += 20;

        contentBottom = y;
    }

    /**
     * Field column starts after the rail and the label column, plus 8 px padding.
     */
    private int fieldX() { return bodyX + RAIL_W + LABEL_W + 8; }
    /**
     * Never narrower than 120 px; e.g. bodyW 400 gives 400 − 65 − 95 − 24 = 216.
     */
    private int fieldW() { return Math.max(120, bodyW - RAIL_W - LABEL_W - 24); }
    /**
     * First row sits 30 px below the body top, 26 px below the card top, clear of the header and
     * divider.
     */
    private int contentTop() { return bodyY + 30; }

    @Override
    protected void renderBody(NxGraphics g, int mouseX, int mouseY, float delta) {
        // Cleared every frame, so a tooltip shows only while a described label is hovered.
        tooltipText = null;

        g.fillRoundedRect(bodyX + 4, bodyY + 4, RAIL_W - 4, bodyH - 8, 8, NxPalette.TAB_RAIL);
        g.drawRoundedBorder(bodyX + 4, bodyY + 4, RAIL_W - 4, bodyH - 8, 8, 0x22FFFFFF);

        int iconSize = 16;
        // Pins the close button 8 px from the window's right edge, vertically centred in the title
        // bar.
        closeButton.setBounds(windowX + windowW - iconSize - 8, windowY + (titleBarHeight() - iconSize) / 2, iconSize, iconSize);

        int cx = bodyX + RAIL_W + 4;
        int cy = bodyY + 4;
        int cw = bodyW - RAIL_W - 8;
        int ch = bodyH - 8;
        g.fillRoundedRect(cx, cy, cw, ch, 8, 0xFF1A1D24);
        g.drawRoundedBorder(cx, cy, cw, ch, 8, 0x22FFFFFF);
        String section = switch (currentTab) {
            case GENERAL -> "General";
            case LIMITS -> "Limits";
            case PERSONALITY -> "Custom Personality";
            case BYOK -> "BYOK (Bring Your Own Key)";
        };
        int labelX = cx + 12;
        g.text(section, labelX, cy + 8, 0xFF4F9DFF);
        g.divider(cx + 8, cy + 19, cw - 16, 0x22FFFFFF);

        int fx = fieldX();
        int fw = fieldW();
        // No scroll offset until buildUi has created the scroll area.
        int scrollOffset = scrollArea != null ? scrollArea.scroll() : 0;

        // Clips to the same rectangle as the scroll viewport, so widgets scrolled out of view are
        // hidden.
        g.scissor(cx + 1, cy + 20, cx + cw - 1, cy + ch - 1);

        // Label positions repeat the Y steps of the tab builders; changing a row height in one
        // place requires the same change in the other.
        switch (currentTab) {
            case GENERAL -> {
                int y = contentTop() - scrollOffset;
                drawLabelWithDesc(g, "AI Mode", "Controls action confirmation behavior", labelX, y, mouseX, mouseY); y += ROW_H + 4;
                drawLabelWithDesc(g, "Auto Messages", "Allow Nexa to send messages unprompted", labelX, y, mouseX, mouseY); y += ROW_H + 4;
                drawLabel(g, "Chat History", labelX, y);
            }
            case LIMITS -> {
                int y = contentTop() - scrollOffset;
                drawLabelWithDesc(g, "Max Requests", "Per-player limit per session", labelX, y, mouseX, mouseY); y += ROW_H + 4;
                drawLabelWithDesc(g, "Cooldown", "Delay between consecutive requests", labelX, y, mouseX, mouseY);
            }
            case PERSONALITY -> {
                int y = contentTop() - scrollOffset;
                drawLabel(g, "AI Name", labelX, y);
                drawFieldFrame(g, fx, y, fw, nameField != null && nameField.isFocused()); y += ROW_H + 4;
                drawLabel(g, "Persona Prompt", labelX, y);
                drawFieldFrame(g, fx, y, fw, 49, promptField != null && promptField.isFocused()); y += 57;
                drawLabel(g, "Reset", labelX, y);
            }
            case BYOK -> {
                int y = contentTop() - scrollOffset;
                drawLabelWithDesc(g, "BYOK Mode", "Use your own API key", labelX, y, mouseX, mouseY); y += ROW_H + 4;
                if (!byokEnabled) {
                    g.text("Enable BYOK to configure your own AI provider.", labelX, y + 4, 0xFF6B7280);
                    // Exits the switch so the BYOK rows below are not labelled while BYOK is off.
                    break;
                }
                y += 4;
                drawLabel(g, "Provider", labelX, y); y += ROW_H + 4;
                drawLabel(g, "API Key", labelX, y);
                drawFieldFrame(g, fx, y, fw - 56, apiKeyField != null && apiKeyField.isFocused()); y += ROW_H + 4;
                ProviderType provider = PROVIDERS[byokProviderIndex];
                if (provider.allowCustomEndpoint()) {
                    drawLabel(g, "Endpoint", labelX, y);
                    drawFieldFrame(g, fx, y, fw, endpointField != null && endpointField.isFocused()); y += ROW_H + 4;
                }
                drawLabel(g, "Model", labelX, y);
                drawFieldFrame(g, fx, y, fw, modelField != null && modelField.isFocused()); y += ROW_H + 4;
                if (provider.allowCustomEndpoint()) {
                    drawLabel(g, "Tools", labelX, y); y += ROW_H + 4;
                } else { y += 4; }
                drawLabel(g, "Test", labelX, y);
            }
        }

        // Y is recomputed from the recorded start every frame, so any other change to a widget's y
        // is overwritten before drawing.
        for (NxWidget w : scrollWidgets) {
            if (widgetInitialY.containsKey(w)) w.y = widgetInitialY.get(w) - scrollOffset;
            w.render(g, mouseX, mouseY, delta);
        }
        for (AbstractWidget eb : editBoxes) {
            if (widgetInitialY.containsKey(eb)) eb.setY(widgetInitialY.get(eb) - scrollOffset);
            // Drawn here rather than through the screen's renderables, since addScrollableField
            // only registers them for input.
            eb.extractRenderState(g.gg(), mouseX, mouseY, delta);
        }

        g.scissorEnd();

        if (scrollArea != null) {
            // Track drawn after the scissor ends, so it is not clipped by the viewport.
            scrollArea.renderTrack(g, mouseX, mouseY);
        }
    }

    private void drawLabel(NxGraphics g, String text, int x, int y) {
        g.text(text, x, y + 4, 0xFFA0A4AB);
    }

    private void drawLabelWithDesc(NxGraphics g, String text, String desc, int x, int y,
                                   int mouseX, int mouseY) {
        g.text(text, x, y + 4, 0xFFA0A4AB);
        // Hover box width is max(70, LABEL_W) = 95 px, covering the whole label column.
        int labelEndX = x + Math.max(70, LABEL_W);
        // The box spans the row's 20 px height from its top; the tooltip anchors at the mouse X
        // and the row top.
        if (mouseX >= x && mouseX < labelEndX && mouseY >= y && mouseY < y + ROW_H) {
            tooltipText = desc;
            tooltipX = mouseX;
            tooltipY = y;
        }
    }

    private void drawFieldFrame(NxGraphics g, int x, int y, int w, boolean focused) {
        drawFieldFrame(g, x, y, w, 15, focused);
    }

    /**
     * The frame extends 3 px past the field on each side; the five-argument overload uses a height
     * of 15.
     */
    private void drawFieldFrame(NxGraphics g, int x, int y, int w, int h, boolean focused) {
        g.fillRoundedRect(x - 3, y, w + 6, h, 4, 0xFF0F1115);
        if (focused) {
            g.drawRoundedBorder(x - 3, y, w + 6, h, 4, 0xFF4F9DFF);
        } else {
            g.drawRoundedBorder(x - 3, y, w + 6, h, 4, 0x22FFFFFF);
        }
    }

    /**
     * Returning true consumes Enter, so the focused field, including the multi-line prompt, never
     * receives it through super.
     */
    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // Enter commits the focused name or prompt field at once instead of waiting for close.
        if (keyEvent.key() == GLFW.GLFW_KEY_ENTER) {
            if (nameField != null && nameField.isFocused()) { applyNameChange(); return true; }
            if (promptField != null && promptField.isFocused()) { applyPromptChange(); return true; }
        }
        return super.keyPressed(keyEvent);
    }

    /**
     * Commits the name and prompt, then the BYOK text fields against their baselines, and only
     * then returns to the parent screen.
     */
    @Override
    public void onClose() {
        applyNameChange();
        applyPromptChange();

        ProviderType provider = PROVIDERS[byokProviderIndex];
        // An empty key is never sent, even if it changed.
        if (!initialByokApiKey.equals(byokApiKey) && !byokApiKey.isEmpty())
            sendCommand("nex-byok apikey " + byokApiKey);
        if (!initialByokEndpoint.equals(byokEndpoint)) {
            // CUSTOM sends only a non-empty endpoint; other providers send the literal "default"
            // when the field was cleared.
            if (provider == ProviderType.CUSTOM) {
                if (!byokEndpoint.isEmpty())
                    sendCommand("nex-byok endpoint " + byokEndpoint);
            } else {
                sendCommand("nex-byok endpoint " + (byokEndpoint.isEmpty() ? "default" : byokEndpoint));
            }
        }
        if (!initialByokModel.equals(byokModel)) {
            // The local group sends only a non-empty model; other providers fall back to their
            // default model name.
            boolean isLocal = provider == ProviderType.CUSTOM || provider == ProviderType.OLLAMA || provider == ProviderType.LMSTUDIO;
            if (isLocal) {
                if (!byokModel.isEmpty())
                    sendCommand("nex-byok model " + byokModel);
            } else {
                sendCommand("nex-byok model " + (byokModel.isEmpty() ? provider.getDefaultModel() : byokModel));
            }
        }

        minecraft.setScreenAndShow(parent);
    }

    /**
     * Trims before comparing, e.g. "  Bob " becomes "Bob" and is sent only if it differs from
     * customName.
     */
    private void applyNameChange() {
        if (nameField == null) return;
        String newName = nameField.getValue().trim();
        // A blank name or one equal to the default means "use default"; the local value is reset
        // and the default name is sent.
        if (!newName.isEmpty() && !newName.equals(DEFAULT_NAME)) {
            if (!newName.equals(customName)) {
                customName = newName;
                sendCommand("nex-config custom name " + customName);
            }
        } else if (!customName.equals(DEFAULT_NAME)) {
            customName = DEFAULT_NAME;
            sendCommand("nex-config custom name " + customName);
        }
    }

    /**
     * The effective prompt is the default when customPrompt is empty, so an untouched default
     * prompt sends nothing.
     */
    private void applyPromptChange() {
        if (promptField == null) return;
        String newPrompt = promptField.getValue().trim();
        String currentEffective = customPrompt.isEmpty() ? DEFAULT_PROMPT : customPrompt;
        // A blank prompt or one equal to the default clears the custom prompt and sends a reset,
        // re-sending any custom name; other text is sent only when it differs from the current
        // effective prompt.
        if (newPrompt.equals(DEFAULT_PROMPT) || newPrompt.isEmpty()) {
            if (!customPrompt.isEmpty()) {
                customPrompt = "";
                sendCommand("nex-config custom reset");
                if (!customName.equals(DEFAULT_NAME)) sendCommand("nex-config custom name " + customName);
            }
        } else if (!newPrompt.equals(currentEffective)) {
            // Stores the trimmed text, so leading and trailing whitespace is never sent.
            customPrompt = newPrompt;
            sendCommand("nex-config custom prompt " + customPrompt);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The tooltip is drawn after super so it sits above the body and all widgets.
        super.extractRenderState(context, mouseX, mouseY, delta);
        if (tooltipText != null) {
            NxGraphics g = new NxGraphics(context, font);
            NxTooltip.render(g, tooltipText, tooltipX, tooltipY, width, height);
        }
    }

    /**
     * Single exit point for every setting change; the screen only updates its own statics and
     * forwards the command string.
     */
    private static void sendCommand(String command) {
        NexaClientState.configSender.accept(command);
    }
}
