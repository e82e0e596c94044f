/*
 * Shows a scrollable settings screen for the chat assistant and turns each change into a chat
 * command sent to the server. The settings live in private static fields, so they outlast any one
 * screen instance. Each rebuild of the layout by method_25426 adds widgets at a base y offset and
 * adds text labels to their own list. updateWidgetPositions and the render method then shift both
 * lists by scrollOffset and clip them to a fixed viewport. Buttons and sliders send their command
 * at once. Name and prompt edits are sent on Enter or on close, and BYOK key, endpoint and model
 * edits are sent only on close, and only when they differ from the values captured at
 * construction.
 */
package com.jay.chatmc.fabric.client.gui;

import com.jay.chatmc.common.provider.ProviderType;
import com.jay.chatmc.fabric.client.NexaClientState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Simple GUI for Nexa configuration.
 * General controls: AI mode, chat, and other settings.
 */
public class NexaConfigScreen extends class_437 {
    
    /**
     * Screen that control returns to once method_25419 has sent any pending commands.
     */
    private final class_437 parent;
    /**
     * The settings below are private static, so only this class changes them and they keep their
     * values when the screen is closed and opened again. The defaults shown are used until the
     * player changes something.
     */
    private static String currentMode = "ask";
    private static int maxRequests = 10;
    private static int cooldown = 0;
    private static String customName = "Nexa";
    private static String customPrompt = "";
    private static boolean byokEnabled = false;
    private static int byokProviderIndex = 0;
    private static String byokApiKey = "";
    private static String byokEndpoint = "";
    private static String byokModel = "";
    private static boolean byokToolsEnabled = true;
    /**
     * Fixed provider order that byokProviderIndex indexes into; the provider button moves through
     * it in this order and wraps around.
     */
    private static final ProviderType[] PROVIDERS = ProviderType.values();
    private static final String DEFAULT_NAME = "Nexa";
    private static final String DEFAULT_PROMPT = "You are the player's witty Minecraft co-op partner. Keep replies short, playful, and collaborative.";
    
    // Scrollable widget storage
    private final List<ScrollableWidget> scrollableWidgets = new ArrayList<>();
    /**
     * baseY is the widget's offset from the top of the scrollable content, before MARGIN_Y and
     * scrollOffset are applied.
     */
    private record ScrollableWidget(class_339 widget, int baseY) {}
    /**
     * isSection picks the bold cyan header style over the plain grey label style when drawn.
     */
    private record LabelEntry(String text, int baseY, boolean isSection) {}
    private final List<LabelEntry> labels = new ArrayList<>();
    private class_4185 backButton;
    /**
     * Kept as fields because the Enter handler, the reset button and
     * applyNameChange/applyPromptChange all read or write these two fields after the layout is
     * built.
     */
    private class_342 customNameField;
    private class_342 customPromptField;
    
    // Layout constants
    private static final int MARGIN_X = 20;
    /**
     * Top of the scrollable viewport in screen pixels; content y 0 is drawn here when scrollOffset
     * is 0.
     */
    private static final int MARGIN_Y = 40;
    private static final int ELEMENT_HEIGHT = 20;
    private static final int ELEMENT_SPACING = 8;
    private static final int LABEL_WIDTH = 140;
    private static final int SECTION_SPACING = 25;
    
    // Scrolling
    private int scrollOffset = 0;
    /**
     * Height of all rows plus 10 pixels of padding; together with viewportHeight it sets the
     * scroll limit max(0, contentHeight - viewportHeight).
     */
    private int contentHeight = 0;
    private int viewportHeight = 0;
    /**
     * Content offset of the BYOK header. Nothing above it depends on BYOK state, so this value
     * stays the same across rebuilds, and the toggle handlers use it to keep the view anchored.
     */
    private int byokSectionY = 0;
    /**
     * These hold the BYOK values captured when the screen was created. Closing the screen sends a
     * command only for fields that differ from them.
     */
    private String initialByokApiKey = byokApiKey;
    private String initialByokEndpoint = byokEndpoint;
    private String initialByokModel = byokModel;
    
    /**
     * Only stores the parent; widgets are built later in method_25426.
     */
    public NexaConfigScreen(class_437 parent) {
        super(class_2561.method_43470("Nexa Configuration"));
        this.parent = parent;
    }
    
    /**
     * Static factory with the same effect as the constructor, for callers that want a method
     * reference.
     */
    public static class_437 createScreen(class_437 parent) {
        return new NexaConfigScreen(parent);
    }
    
    @Override
    protected void method_25426() {
        this.method_37067();
        // Clearing both lists lets this method run again from the BYOK and provider handlers
        // without stacking entries from the earlier layout.
        this.scrollableWidgets.clear();
        this.labels.clear();
        
        // Example: a width of 480 gives contentWidth 420, elementWidth min(220, 270) = 220, a
        // prompt field 270 wide, and controls starting at x 170 to the right of the 140-pixel
        // label column.
        int contentWidth = this.field_22789 - MARGIN_X * 2 - 20;
        int elementWidth = Math.min(220, contentWidth - LABEL_WIDTH - 10);
        int promptFieldWidth = contentWidth - LABEL_WIDTH - 10;
        int startX = MARGIN_X + LABEL_WIDTH + 10;
        int y = 0; // Start at 0, we'll offset everything
        
        // Calculate viewport height
        this.viewportHeight = this.field_22790 - MARGIN_Y - 60; // Leave room for back button
        
        // ═══════════════════════════════════════════════════
        // GENERAL SETTINGS SECTION
        // ═══════════════════════════════════════════════════
        labels.add(new LabelEntry("General", y, true));
        // A section header takes 18 pixels. Each control row then takes 20 plus 8, and the last
        // row of a section takes 20 plus 25.
        y += 18;
        
        // AI Mode
        labels.add(new LabelEntry("AI Mode:", y + 5, false));
        // Flips between the two mode strings, relabels itself and sends the new mode straight
        // away.
        class_4185 modeButton = class_4185.method_46430(
            class_2561.method_43470(currentMode.equals("ask") ? "Ask Before Acting" : "Autonomous"),
            b -> {
                currentMode = currentMode.equals("ask") ? "autonomous" : "ask";
                b.method_25355(class_2561.method_43470(currentMode.equals("ask") ? "Ask Before Acting" : "Autonomous"));
                sendCommand("nex-config mode " + currentMode);
            }
        ).method_46434(startX, 0, elementWidth, ELEMENT_HEIGHT).method_46431();
        this.method_37063(modeButton);
        // Widgets are created at y 0 and placed later; only this recorded baseY decides where each
        // one appears.
        scrollableWidgets.add(new ScrollableWidget(modeButton, y));
        y += ELEMENT_HEIGHT + ELEMENT_SPACING;
        
        // Chat History Clear
        labels.add(new LabelEntry("Chat History:", y + 5, false));
        class_4185 clearChatButton = class_4185.method_46430(
            class_2561.method_43470("Clear History"),
            b -> {
                sendCommand("nex-config clearchat");
                NexaClientState.MESSAGES.clear();
            }
        ).method_46434(startX, 0, elementWidth, ELEMENT_HEIGHT).method_46431();
        this.method_37063(clearChatButton);
        scrollableWidgets.add(new ScrollableWidget(clearChatButton, y));
        y += ELEMENT_HEIGHT + SECTION_SPACING;
        
        // ═══════════════════════════════════════════════════
        // LIMITS SETTINGS SECTION
        // ═══════════════════════════════════════════════════
        labels.add(new LabelEntry("Limits", y, true));
        y += 18;
        
        // Max Requests Slider
        labels.add(new LabelEntry("Per-Player Max:", y + 5, false));
        // Maps a slider position from 0 to 1 onto 1 to 15 requests. The initial position
        // (maxRequests - 1) / 14 is the inverse mapping.
        class_357 maxRequestsSlider = new class_357(
            startX, 0, elementWidth, ELEMENT_HEIGHT,
            class_2561.method_43470("Max Requests: " + maxRequests),
            (maxRequests - 1) / 14.0
        ) {
            @Override
            protected void method_25346() {
                // Example: a position of 0.5 gives 1 + (int) 7.0 = 8, and a position of 1.0 gives
                // 15. The cast truncates, so each value covers a band of positions.
                int value = 1 + (int)(this.field_22753 * 14.0);
                this.method_25355(class_2561.method_43470("Max Requests: " + value));
            }
            
            @Override
            protected void method_25344() {
                // Recomputes the value with the same formula as the label, so the stored and sent
                // number matches what the slider shows.
                maxRequests = 1 + (int)(this.field_22753 * 14.0);
                sendCommand("nex-config limits maxrequests " + maxRequests);
            }
        };
        this.method_37063(maxRequestsSlider);
        scrollableWidgets.add(new ScrollableWidget(maxRequestsSlider, y));
        y += ELEMENT_HEIGHT + ELEMENT_SPACING;
        
        // Cooldown Slider
        labels.add(new LabelEntry("Global Cooldown:", y + 5, false));
        // Covers 0 to 60 seconds. The initial position is capped at 1.0, so a stored cooldown
        // above 60 starts the slider at its right end.
        class_357 cooldownSlider = new class_357(
            startX, 0, elementWidth, ELEMENT_HEIGHT,
            class_2561.method_43470("Cooldown: " + cooldown + "s"),
            Math.min(cooldown / 60.0, 1.0)
        ) {
            @Override
            protected void method_25346() {
                // Example: a position of 0.25 gives (int) 15.0 = 15s; any position below 1/60
                // gives 0.
                int value = (int)(this.field_22753 * 60.0);
                this.method_25355(class_2561.method_43470("Cooldown: " + value + "s"));
            }
            
            @Override
            protected void method_25344() {
                cooldown = (int)(this.field_22753 * 60.0);
                sendCommand("nex-config limits cooldown " + cooldown);
            }
        };
        this.method_37063(cooldownSlider);
        scrollableWidgets.add(new ScrollableWidget(cooldownSlider, y));
        y += ELEMENT_HEIGHT + SECTION_SPACING;
        
        // ═══════════════════════════════════════════════════
        // CUSTOM PERSONALITY SECTION
        // ═══════════════════════════════════════════════════
        labels.add(new LabelEntry("Custom Personality", y, true));
        y += 18;
        
        // Name Field
        labels.add(new LabelEntry("AI Name:", y + 5, false));
        customNameField = new class_342(
            this.field_22793, startX, 0, elementWidth, ELEMENT_HEIGHT,
            class_2561.method_43470("AI Name")
        );
        // An empty customName is shown as the default name, so the field is never blank when the
        // screen opens.
        customNameField.method_1852(customName.isEmpty() ? DEFAULT_NAME : customName);
        customNameField.method_1880(32);
        this.method_37063(customNameField);
        scrollableWidgets.add(new ScrollableWidget(customNameField, y));
        y += ELEMENT_HEIGHT + ELEMENT_SPACING;
        
        // Prompt Field
        labels.add(new LabelEntry("Persona Prompt:", y + 5, false));
        customPromptField = new class_342(
            this.field_22793, startX, 0, promptFieldWidth, ELEMENT_HEIGHT,
            class_2561.method_43470("Persona Prompt")
        );
        customPromptField.method_1880(500);
        customPromptField.method_1852(customPrompt.isEmpty() ? DEFAULT_PROMPT : customPrompt);
        customPromptField.method_1870(false);
        this.method_37063(customPromptField);
        scrollableWidgets.add(new ScrollableWidget(customPromptField, y));
        y += ELEMENT_HEIGHT + ELEMENT_SPACING;
        
        // Reset Custom Button
        labels.add(new LabelEntry("Reset:", y + 5, false));
        // Resets both the stored values and the visible text. customPrompt becomes "" rather than
        // the default text, because "" is what means "use the default" everywhere else in this
        // class.
        class_4185 resetCustomButton = class_4185.method_46430(
            class_2561.method_43470("Reset to Defaults"),
            b -> {
                customName = DEFAULT_NAME;
                customPrompt = "";
                customNameField.method_1852(DEFAULT_NAME);
                customPromptField.method_1852(DEFAULT_PROMPT);
                sendCommand("nex-config custom reset");
            }
        ).method_46434(startX, 0, elementWidth, ELEMENT_HEIGHT).method_46431();
        this.method_37063(resetCustomButton);
        scrollableWidgets.add(new ScrollableWidget(resetCustomButton, y));
        y += ELEMENT_HEIGHT + SECTION_SPACING;
        
        // ═══════════════════════════════════════════════════
        // BYOK SECTION
        // ═══════════════════════════════════════════════════
        this.byokSectionY = y;
        labels.add(new LabelEntry("BYOK (Bring Your Own Key)", y, true));
        y += 18;
        
        // BYOK Enable Toggle - need to recreate entire GUI when toggled
        labels.add(new LabelEntry("BYOK Mode:", y + 5, false));
        class_4185 byokToggleButton = class_4185.method_46430(
            class_2561.method_43470(byokEnabled ? "Enabled" : "Disabled"),
            b -> {
                // The BYOK rows appear or disappear with this flag, so the whole layout is
                // rebuilt. The old scroll distance from the BYOK header is then restored and
                // clamped to the new content height. Example on a 270-high screen with BYOK off:
                // content 357, viewport 170, maxScroll 187. Turning BYOK on keeps scroll 187,
                // because byokSectionY stays 301. Turning it off again from 299 clamps back to
                // 187.
                byokEnabled = !byokEnabled;
                sendCommand("nex-byok toggle " + (byokEnabled ? "enable" : "disable"));
                int prevScroll = scrollOffset;
                int prevByok = byokSectionY;
                this.method_25426(); // Recalculate all positions with new byokEnabled state
                // Adjust scroll based on section delta to prevent jumping to top
                int relative = prevScroll - prevByok;
                this.scrollOffset = byokSectionY + relative;
                int maxScroll = Math.max(0, contentHeight - viewportHeight);
                if (scrollOffset > maxScroll) scrollOffset = maxScroll;
                if (scrollOffset < 0) scrollOffset = 0;
                updateWidgetPositions();
            }
        ).method_46434(startX, 0, elementWidth, ELEMENT_HEIGHT).method_46431();
        this.method_37063(byokToggleButton);
        scrollableWidgets.add(new ScrollableWidget(byokToggleButton, y));
        y += ELEMENT_HEIGHT + ELEMENT_SPACING;
        
        // Only show BYOK-specific settings if BYOK is enabled
        if (byokEnabled) {
            
            // Provider Dropdown - recreate on change to update endpoint/model fields
            labels.add(new LabelEntry("Provider:", y + 5, false));
            class_4185 providerButton = class_4185.method_46430(
                class_2561.method_43470(PROVIDERS[byokProviderIndex].displayName()),
                b -> {
                    // Advances to the next provider and wraps from the last index to 0. The
                    // rebuild that follows shows or hides the endpoint and tools rows for the new
                    // provider.
                    byokProviderIndex = (byokProviderIndex + 1) % PROVIDERS.length;
                    b.method_25355(class_2561.method_43470(PROVIDERS[byokProviderIndex].displayName()));
                    sendCommand("nex-byok provider " + PROVIDERS[byokProviderIndex].id());
                    // Recreate GUI to show new provider's endpoint/model fields
                    int prevScroll = scrollOffset;
                    int prevByok = byokSectionY;
                    this.method_25426();
                    int relative = prevScroll - prevByok;
                    this.scrollOffset = byokSectionY + relative;
                    int maxScroll = Math.max(0, contentHeight - viewportHeight);
                    if (scrollOffset > maxScroll) scrollOffset = maxScroll;
                    if (scrollOffset < 0) scrollOffset = 0;
                    updateWidgetPositions();
                }
            ).method_46434(startX, 0, elementWidth, ELEMENT_HEIGHT).method_46431();
            this.method_37063(providerButton);
            scrollableWidgets.add(new ScrollableWidget(providerButton, y));
            y += ELEMENT_HEIGHT + ELEMENT_SPACING;
            
            // API Key Field (no display of existing key for security)
            labels.add(new LabelEntry("API Key:", y + 5, false));
            class_342 apiKeyField = new class_342(
                this.field_22793, startX, 0, elementWidth, ELEMENT_HEIGHT,
                class_2561.method_43470("API Key")
            );
            // Don't display existing API key for security - show placeholder instead
            apiKeyField.method_1852(byokApiKey.isEmpty() ? "" : "••••••••");
            apiKeyField.method_1880(256);
            // Text that still equals the mask is ignored, so an untouched masked field never
            // overwrites the stored key. The mask is set before this listener is registered, so
            // building the field cannot fire it.
            apiKeyField.method_1863(text -> {
                // Only update if user actually typed something (not placeholder)
                if (!text.equals("••••••••")) {
                    byokApiKey = text;
                }
            });
            this.method_37063(apiKeyField);
            scrollableWidgets.add(new ScrollableWidget(apiKeyField, y));
            y += ELEMENT_HEIGHT + ELEMENT_SPACING;
            
            // Endpoint Field (only for providers that support custom endpoints)
            if (PROVIDERS[byokProviderIndex].allowCustomEndpoint()) {
                labels.add(new LabelEntry("Endpoint:", y + 5, false));
                class_342 endpointField = new class_342(
                    this.field_22793, startX, 0, elementWidth, ELEMENT_HEIGHT,
                    class_2561.method_43470("Endpoint")
                );
                // With no stored endpoint, OLLAMA and LMSTUDIO show their defaultEndpoint, CUSTOM
                // shows a blank field and any other provider shows "default". This is display text
                // only: byokEndpoint stays "" until the player edits the field.
                String displayedEndpoint = byokEndpoint.isEmpty()
                    ? (PROVIDERS[byokProviderIndex] == ProviderType.OLLAMA || PROVIDERS[byokProviderIndex] == ProviderType.LMSTUDIO)
                        ? PROVIDERS[byokProviderIndex].defaultEndpoint()
                        : (PROVIDERS[byokProviderIndex] == ProviderType.CUSTOM)
                            ? ""
                            : "default"
                    : byokEndpoint;
                endpointField.method_1852(displayedEndpoint);
                endpointField.method_1880(512);
                // Registered after the initial text is set, so only real edits reach byokEndpoint
                // and show up as a change when the screen closes.
                endpointField.method_1863(text -> byokEndpoint = text);
                this.method_37063(endpointField);
                scrollableWidgets.add(new ScrollableWidget(endpointField, y));
                y += ELEMENT_HEIGHT + ELEMENT_SPACING;
            }
            
            // Model Field (for custom/local providers we require user input, no silent defaults)
            labels.add(new LabelEntry("Model:", y + 5, false));
            class_342 modelField = new class_342(
                this.field_22793, startX, 0, elementWidth, ELEMENT_HEIGHT,
                class_2561.method_43470("Model")
            );
            // CUSTOM, OLLAMA and LMSTUDIO start blank so the player has to name a model. Other
            // providers show their default model, but byokModel stays empty until the field is
            // edited.
            String displayedModel = byokModel.isEmpty()
                ? (PROVIDERS[byokProviderIndex] == ProviderType.CUSTOM
                    || PROVIDERS[byokProviderIndex] == ProviderType.OLLAMA
                    || PROVIDERS[byokProviderIndex] == ProviderType.LMSTUDIO)
                    ? ""
                    : PROVIDERS[byokProviderIndex].getDefaultModel()
                : byokModel;
            modelField.method_1852(displayedModel);
            modelField.method_1880(128);
            modelField.method_1863(text -> byokModel = text);
            this.method_37063(modelField);
            scrollableWidgets.add(new ScrollableWidget(modelField, y));
            y += ELEMENT_HEIGHT + ELEMENT_SPACING;
            
            // Tools Toggle (only for providers that support custom endpoints)
            if (PROVIDERS[byokProviderIndex].allowCustomEndpoint()) {
                labels.add(new LabelEntry("Tools:", y + 5, false));
                // Shown under the same allowCustomEndpoint condition as the endpoint row. It sends
                // its command at once and needs no rebuild.
                class_4185 toolsToggleButton = class_4185.method_46430(
                    class_2561.method_43470(byokToolsEnabled ? "Enabled" : "Disabled"),
                    b -> {
                        byokToolsEnabled = !byokToolsEnabled;
                        b.method_25355(class_2561.method_43470(byokToolsEnabled ? "Enabled" : "Disabled"));
                        sendCommand("nex-byok tools " + (byokToolsEnabled ? "enable" : "disable"));
                    }
                ).method_46434(startX, 0, elementWidth, ELEMENT_HEIGHT).method_46431();
                this.method_37063(toolsToggleButton);
                scrollableWidgets.add(new ScrollableWidget(toolsToggleButton, y));
                y += ELEMENT_HEIGHT + ELEMENT_SPACING;
            }
            
            // Test Button
            labels.add(new LabelEntry("Test:", y + 5, false));
            // Sends the test command as it is; any pending key, endpoint or model edits are only
            // sent later, on close.
            class_4185 testButton = class_4185.method_46430(
                class_2561.method_43470("Test Connection"),
                b -> {
                    sendCommand("nex-byok test");
                }
            ).method_46434(startX, 0, elementWidth, ELEMENT_HEIGHT).method_46431();
            this.method_37063(testButton);
            scrollableWidgets.add(new ScrollableWidget(testButton, y));
            y += ELEMENT_HEIGHT + ELEMENT_SPACING;
        }
        
        // Store total content height
        this.contentHeight = y + 10;
        
        // Clamp scroll
        int maxScroll = Math.max(0, contentHeight - viewportHeight);
        // Needed because a rebuild after a resize or a BYOK change can shrink the content below
        // the current scroll position.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;
        
        // Back button (fixed position at bottom)
        int backButtonWidth = 80;
        // Placed 35 pixels above the bottom edge and left out of scrollableWidgets, so scrolling
        // never moves it.
        backButton = class_4185.method_46430(
            class_2561.method_43470("← Back"),
            b -> this.method_25419()
        ).method_46434(MARGIN_X, this.field_22790 - 35, backButtonWidth, 20).method_46431();
        this.method_37063(backButton);
        
        // Update positions based on scroll
        updateWidgetPositions();
    }
    
    /**
     * Places every scrollable widget at MARGIN_Y + baseY - scrollOffset. A widget is flagged
     * visible only if some part of its 20-pixel height falls between MARGIN_Y and 50 pixels above
     * the bottom. Both flags are set from that one test, and the render loop draws only widgets
     * whose field_22764 is set.
     */
    private void updateWidgetPositions() {
        int contentTop = MARGIN_Y;
        int contentBottom = this.field_22790 - 50;
        
        for (ScrollableWidget sw : scrollableWidgets) {
            // Example: baseY 301 with scrollOffset 187 puts the BYOK toggle at y 40 + 301 - 187 =
            // 154.
            int newY = contentTop + sw.baseY - scrollOffset;
            sw.widget.method_46419(newY);
            
            // Hide widgets outside visible area
            boolean visible = newY + ELEMENT_HEIGHT > contentTop && newY < contentBottom;
            sw.widget.field_22764 = visible;
            sw.widget.field_22763 = visible;
        }
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // These bounds must match updateWidgetPositions, or labels and widgets would be clipped by
        // different rules.
        int contentTop = MARGIN_Y;
        int contentBottom = this.field_22790 - 50;
        
        // Semi-transparent background panel
        context.method_25294(MARGIN_X - 5, contentTop - 5, this.field_22789 - MARGIN_X + 5, contentBottom + 5, 0x70000000);
        
        // Draw title
        context.method_27535(this.field_22793, 
            class_2561.method_43470("Nexa Configuration").method_27695(new class_124[]{class_124.field_1067, class_124.field_1075}), 
            MARGIN_X, 15, 0xFFFFFF);
        
        // Enable scissor for clipping content (title is outside this area)
        context.method_44379(MARGIN_X - 5, contentTop, this.field_22789 - MARGIN_X + 5, contentBottom);
        
        // Render labels (section headers + regular labels) - skip title and back button
        int labelX = MARGIN_X + 5;
        // These colours carry a full alpha byte, while the title is drawn with 0xFFFFFF.
        int labelColor = 0xFFDDDDDD;
        int sectionColor = 0xFF55FFFF;
        
        for (LabelEntry label : labels) {
            // Labels use the same offset formula as widgets. The visibility test allows about 12
            // pixels of text height rather than 20.
            int labelY = contentTop + label.baseY - scrollOffset;
            // Only render if visible in viewport
            if (labelY + 12 > contentTop && labelY < contentBottom) {
                if (label.isSection) {
                    context.method_27535(this.field_22793, 
                        class_2561.method_43470(label.text).method_27692(class_124.field_1067), 
                        labelX, labelY, sectionColor);
                } else {
                    context.method_27535(this.field_22793, 
                        class_2561.method_43470(label.text), 
                        labelX, labelY, labelColor);
                }
            }
        }
        
        // Render scrollable widgets (sliders, buttons, text fields)
        for (ScrollableWidget sw : scrollableWidgets) {
            // Widgets are drawn here, inside the clipped region, so a row that is half out of view
            // is cut at the viewport edge.
            if (sw.widget.field_22764) {
                sw.widget.method_25394(context, mouseX, mouseY, delta);
            }
        }
        
        // Clipping ends before the scroll bar and back button are drawn, because both lie outside
        // the content area.
        context.method_44380();
        
        // Draw scroll indicator if content is scrollable
        int maxScroll = Math.max(0, contentHeight - viewportHeight);
        if (maxScroll > 0) {
            int scrollBarX = this.field_22789 - MARGIN_X - 4;
            int scrollBarHeight = contentBottom - contentTop - 4;
            // The thumb is as tall as the visible share of the content, with a minimum of 20.
            // Example: viewport 170, content 400 and a bar of 176 give (int) 74.8 = 74. At
            // scrollOffset 115 of 230 the thumb top is 42 + (int)(0.5 * 102) = 93.
            int scrollThumbHeight = Math.max(20, (int)((float)viewportHeight / contentHeight * scrollBarHeight));
            int scrollThumbY = contentTop + 2 + (int)((float)scrollOffset / maxScroll * (scrollBarHeight - scrollThumbHeight));
            
            // Track
            context.method_25294(scrollBarX, contentTop + 2, scrollBarX + 3, contentBottom - 2, 0x40FFFFFF);
            // Thumb
            context.method_25294(scrollBarX, scrollThumbY, scrollBarX + 3, scrollThumbY + scrollThumbHeight, 0xAAFFFFFF);
        }
        
        // Always render back button on top (fixed position)
        backButton.method_25394(context, mouseX, mouseY, delta);
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Always returns true. Scrolling works anywhere on the screen, not only over the content
        // panel.
        int maxScroll = Math.max(0, contentHeight - viewportHeight);
        int scrollSpeed = 20;
        
        // Each scroll unit moves the content by 20 pixels. A positive verticalAmount lowers the
        // offset and shows content nearer the top.
        scrollOffset -= (int)(verticalAmount * scrollSpeed);
        if (scrollOffset < 0) scrollOffset = 0;
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        
        updateWidgetPositions();
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Handle Enter key specifically for text fields
        if (keyCode == 257) { // ENTER key
            // Enter commits only the field whose method_25370 check passes. The name field is
            // checked first, and only one field is applied per key press.
            if (customNameField != null && customNameField.method_25370()) {
                applyNameChange();
                return true;
            }
            if (customPromptField != null && customPromptField.method_25370()) {
                applyPromptChange();
                return true;
            }
        }
        
        // If ESC is pressed, apply pending text field values before closing
        if (keyCode == 256) { // ESC key
            // Goes through method_25419 rather than the parent's handling, so name, prompt and
            // BYOK edits are sent before the screen is left. Returning true keeps the parent from
            // acting on the key too.
            this.method_25419();
            return true;
        }
        
        // Pass other keys to parent
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Name and prompt are applied first, so their commands are sent before any BYOK commands.
        applyPendingChanges();
        
        // Apply BYOK changes if changed since the screen was built
        if (!initialByokApiKey.equals(byokApiKey) && !byokApiKey.isEmpty()) {
            // Sent only when changed and non-empty. Clearing the key field therefore never sends a
            // command, but it does leave byokApiKey empty for the next time the screen opens.
            sendCommand("nex-byok apikey " + byokApiKey);
        }
        // For CUSTOM, an empty endpoint is never sent. Every other provider sends "default" in
        // place of an empty value.
        if (!initialByokEndpoint.equals(byokEndpoint)) {
            if (PROVIDERS[byokProviderIndex] == ProviderType.CUSTOM) {
                if (!byokEndpoint.isEmpty()) {
                    sendCommand("nex-byok endpoint " + byokEndpoint);
                }
            } else {
                sendCommand("nex-byok endpoint " + (byokEndpoint.isEmpty() ? "default" : byokEndpoint));
            }
        }
        if (!initialByokModel.equals(byokModel)) {
            ProviderType provider = PROVIDERS[byokProviderIndex];
            // The three providers that require a typed model name send nothing when the model is
            // empty. The others fall back to their default model.
            boolean isLocalProvider = provider == ProviderType.CUSTOM
                || provider == ProviderType.OLLAMA
                || provider == ProviderType.LMSTUDIO;
            if (isLocalProvider) {
                if (!byokModel.isEmpty()) {
                    sendCommand("nex-byok model " + byokModel);
                }
            } else {
                sendCommand("nex-byok model " + (byokModel.isEmpty() ? provider.getDefaultModel() : byokModel));
            }
        }
        
        // Runs last, after every command has been sent.
        this.field_22787.method_1507(parent);
    }
    
    /**
     * Trims the typed name. Example: "  Steve " becomes "Steve"; if customName was "Nexa", it is
     * stored and sent. Empty text or the default name is stored and sent as DEFAULT_NAME only if a
     * custom name was active before. An unchanged name sends nothing, so repeated calls on Enter
     * and on close don't resend.
     */
    private void applyNameChange() {
        if (customNameField == null) return;
        String newName = customNameField.method_1882().trim();
        // An empty or default name reverts to DEFAULT_NAME, sending it only if a custom name was set.
        if (newName.isEmpty() || newName.equals(DEFAULT_NAME)) {
            if (!customName.equals(DEFAULT_NAME)) {
                customName = DEFAULT_NAME;
                sendCommand("nex-config custom name " + DEFAULT_NAME);
            }
            return;
        }
        if (!newName.equals(customName)) {
            customName = newName;
            sendCommand("nex-config custom name " + customName);
        }
    }

    /**
     * Compares trimmed text with the prompt currently in effect, so a field that still shows
     * DEFAULT_PROMPT with customPrompt empty sends nothing.
     */
    private void applyPromptChange() {
        if (customPromptField == null) return;
        String newPrompt = customPromptField.method_1882().trim();
        // Resolves an empty customPrompt to DEFAULT_PROMPT so the text shown in the field and the
        // stored value can be compared directly.
        String currentEffectivePrompt = customPrompt.isEmpty() ? DEFAULT_PROMPT : customPrompt;
        // Default or empty text clears customPrompt back to "", which means "use default". A
        // command is sent only if a custom prompt was set.
        if (newPrompt.equals(DEFAULT_PROMPT) || newPrompt.isEmpty()) {
            if (!customPrompt.isEmpty()) {
                customPrompt = "";
                sendCommand("nex-config custom reset");
                // The reset button treats "custom reset" as clearing the name too. The custom name
                // is therefore sent again here so that clearing the prompt alone keeps it.
                if (!customName.equals(DEFAULT_NAME)) {
                    sendCommand("nex-config custom name " + customName);
                }
            }
            return;
        }
        // Example: typing "Be terse" while customPrompt is empty stores "Be terse" and sends it
        // once; pressing Enter again with the same text sends nothing.
        if (!newPrompt.equals(currentEffectivePrompt)) {
            customPrompt = newPrompt;
            sendCommand("nex-config custom prompt " + customPrompt);
        }
    }

    /**
     * Name comes before prompt, because applyPromptChange may resend customName and so needs the
     * name applied first.
     */
    private void applyPendingChanges() {
        applyNameChange();
        applyPromptChange();
    }
    
    /**
     * Commands carry no leading slash. Static so that handlers in the slider subclasses and
     * lambdas can call it without a screen reference.
     */
    private static void sendCommand(String command) {
        class_310 client = class_310.method_1551();
        // If either check fails, the command is dropped with no retry or error. A change made
        // while either value is null is stored locally but never sent.
        if (client.field_1724 != null && client.method_1562() != null) {
            client.method_1562().method_45730(command);
        }
    }
    
    /**
     * Always answers false; nothing in this class changes that.
     */
    @Override
    public boolean method_25421() {
        return false;
    }
}
