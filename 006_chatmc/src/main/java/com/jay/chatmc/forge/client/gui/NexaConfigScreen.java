/*
 * Builds a scrollable settings screen whose controls edit static fields and send matching chat
 * commands through sendCommand. m_7856_ rebuilds every widget and label from those static values
 * and records each one's content-relative Y in scrollableWidgets or labels. updateWidgetPositions
 * and m_88315_ then shift those positions by scrollOffset and clip them to the viewport. Buttons
 * and sliders send their command at once, while the name and prompt fields apply on Enter or when
 * m_7379_ runs. The BYOK text fields are compared with a baseline taken on the first build and
 * sent only from m_7379_. The BYOK toggle and provider buttons call m_7856_ again to re-lay out
 * the conditional rows, keeping the scroll position relative to the BYOK section.
 */
package com.jay.chatmc.forge.client.gui;

import com.jay.chatmc.common.provider.ProviderType;
import com.jay.chatmc.forge.client.NexaClientState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Modern configuration screen with scrollable content.
 * + BYOK Features
 */
public class NexaConfigScreen extends Screen {
    
    // --- State Variable ---
    private final Screen parent;
    /**
     * Static, so these values outlive one screen instance and seed every build; m_7856_ reads only
     * these when choosing initial labels, slider positions and field text.
     */
    private static String currentMode = "ask";
    private static int maxRequests = 10;
    private static int cooldown = 0;
    private static String customName = "Nexa";
    private static String customPrompt = "";
    private static boolean autoMessagesEnabled = true;
    private static boolean byokEnabled = false;
    /**
     * Index into PROVIDERS; the provider button advances it modulo PROVIDERS.length, so within
     * this class it stays between 0 and length - 1.
     */
    private static int byokProviderIndex = 0;
    /**
     * Holds the key text as typed; the API key field shows a fixed mask instead of this value once
     * it is non-empty.
     */
    private static String byokApiKey = "";
    private static String byokEndpoint = "";
    private static String byokModel = "";
    private static boolean byokToolsEnabled = true;

    /**
     * Array order is the order the provider button cycles through.
     */
    private static final ProviderType[] PROVIDERS = ProviderType.values();

    private static final String DEFAULT_NAME = "Nexa";
    /**
     * Display-only fallback: an empty customPrompt means this default is in effect, and the prompt
     * logic stores an empty string rather than this text.
     */
    private static final String DEFAULT_PROMPT = "You are the player's witty Minecraft co-op partner. Keep replies short, playful, and collaborative.";

    // Widget tracking for scrolling (stores baseY for widget itself)
    private final List<ScrollableWidget> scrollableWidgets = new ArrayList<>();
    /**
     * Kept out of scrollableWidgets so it is never moved by scrolling; m_88315_ draws it
     * separately after the scrolled content.
     */
    private Button backButton;
    /**
     * Held as fields so the Enter handler and the apply methods can read them; both stay null
     * until m_7856_ has run once, hence the null checks there.
     */
    private EditBox customNameField;
    private EditBox customPromptField;
    
    // Layout constants
    private static final int MARGIN_X = 20;
    /**
     * Screen Y of the scroll viewport's top edge; every baseY is added to this.
     */
    private static final int MARGIN_Y = 40;
    private static final int ELEMENT_HEIGHT = 20;
    private static final int ELEMENT_SPACING = 8;
    private static final int LABEL_WIDTH = 140;
    /**
     * Used twice: after a section's last row (20 + 25 = 45 px) and, minus 7, as the 18 px gap
     * below a section header.
     */
    private static final int SECTION_SPACING = 25;
    
    /**
     * Pixels scrolled down; every writer clamps it to 0..max(0, contentHeight - viewportHeight).
     */
    private int scrollOffset = 0; 

    /**
     * Set at the end of m_7856_ to the final y plus 10, and compared with viewportHeight to find
     * the scroll range.
     */
    private int contentHeight = 0;
    private int viewportHeight = 0;
    /**
     * Content-relative Y of the BYOK header, the anchor used to restore the scroll position after
     * a rebuild.
     */
    private int byokSectionY = 0;

    // Track initial BYOK values so we only send commands when they change
    private String initialByokApiKey = "";
    /**
     * Instance fields, so each new screen takes its own baseline, while rebuilds inside one screen
     * keep the first one.
     */
    private String initialByokEndpoint = "";
    private String initialByokModel = "";
    private boolean byokBaselineTaken = false;

    /**
     * baseY is relative to the viewport top with no scrolling applied; the widget's own Y is
     * overwritten on each position update.
     */
    private record ScrollableWidget(AbstractWidget widget, int baseY) {}
    
    // Store all labels for rendering
    private record LabelEntry(String text, int baseY, boolean isSection) {}
    /**
     * Refilled on every m_7856_ call and drawn by m_88315_ using the same baseY-minus-scroll rule
     * as the widgets.
     */
    private final List<LabelEntry> labels = new ArrayList<>();
    
    public NexaConfigScreen(Screen parent) {
        super(Component.m_237113_("Nexa Configuration"));
        this.parent = parent;
    }
    
    public static Screen createScreen(Screen parent) {
        return new NexaConfigScreen(parent);
    }
    
    @Override
    protected void m_7856_() {
        // Both lists are cleared before rebuilding so a rebuild triggered from the BYOK or
        // provider button leaves no entries from the previous layout.
        this.m_169413_();
        this.scrollableWidgets.clear();
        this.labels.clear();
        
        // Calculate content area dimensions
        int contentWidth = this.f_96543_ - (MARGIN_X * 2) - 20;
        // Example with width 480: contentWidth = 480 - 40 - 20 = 420, elementWidth = min(220, 420
        // - 150) = 220, promptFieldWidth = 270.
        int elementWidth = Math.min(220, contentWidth - LABEL_WIDTH - 10);
        int promptFieldWidth = contentWidth - LABEL_WIDTH - 10;
        
        // Widget Y positions are relative to the top of the scroll viewport
        int startX = MARGIN_X + 10 + LABEL_WIDTH; // X for the element is 170
        // y grows by 28 per ordinary row (20 + 8) and by 45 after the last row of a section.
        int y = 0; // Start Y relative to the scroll container

        // Equals height - 100, 10 px less than the drawn area between MARGIN_Y and height - 50;
        // for height 240 that is 140 against 150.
        viewportHeight = this.f_96544_ - MARGIN_Y - 60;
        
        
        // --- General Section ---
        labels.add(new LabelEntry("General", y, true));
        // Section headers sit at y itself, while row labels use y + 5 so their text lines up
        // inside the 20 px widget beside them.
        y += SECTION_SPACING - 7;

        labels.add(new LabelEntry("AI Mode:", y + 5, false));
        // Built with Y 0 because updateWidgetPositions sets the real Y from the stored baseY
        // before anything is drawn.
        Button modeButton = Button.m_253074_(
            Component.m_237113_(currentMode.equals("ask") ? "Ask Before Acting" : "Autonomous"),
            button -> {
                // Flips between the two mode strings and relabels the button in place, so no
                // rebuild is needed.
                currentMode = currentMode.equals("ask") ? "autonomous" : "ask";
                button.m_93666_(Component.m_237113_(currentMode.equals("ask") ? "Ask Before Acting" : "Autonomous"));
                sendCommand("nex-config mode " + currentMode);
            })
            .m_252987_(startX, 0, elementWidth, ELEMENT_HEIGHT)
            .m_253136_();
        this.m_142416_(modeButton);
        this.scrollableWidgets.add(new ScrollableWidget(modeButton, y));
        y += ELEMENT_HEIGHT + ELEMENT_SPACING;
        
        labels.add(new LabelEntry("Chat History:", y + 5, false));
        Button clearChatButton = Button.m_253074_(
            Component.m_237113_("Clear History"),
            button -> {
                // Sends the clear command and also empties the locally held message list.
                sendCommand("nex-config clearchat");
                NexaClientState.MESSAGES.clear();
            })
            .m_252987_(startX, 0, elementWidth, ELEMENT_HEIGHT)
            .m_253136_();
        this.m_142416_(clearChatButton);
        this.scrollableWidgets.add(new ScrollableWidget(clearChatButton, y));
        y += ELEMENT_HEIGHT + ELEMENT_SPACING;
        
        labels.add(new LabelEntry("Auto Messages:", y + 5, false));
        Button autoMessagesButton = Button.m_253074_(
            Component.m_237113_(autoMessagesEnabled ? "ON" : "OFF"),
            button -> {
                autoMessagesEnabled = !autoMessagesEnabled;
                button.m_93666_(Component.m_237113_(autoMessagesEnabled ? "ON" : "OFF"));
                sendCommand("nex-config automessages " + (autoMessagesEnabled ? "enable" : "disable"));
            })
            .m_252987_(startX, 0, elementWidth, ELEMENT_HEIGHT)
            .m_253136_();
        this.m_142416_(autoMessagesButton);
        this.scrollableWidgets.add(new ScrollableWidget(autoMessagesButton, y));
        y += ELEMENT_HEIGHT + SECTION_SPACING;
        
        // --- Limits Section ---
        labels.add(new LabelEntry("Limits", y, true));
        y += SECTION_SPACING - 7;
        
        labels.add(new LabelEntry("Per-Player Max:", y + 5, false));
        // Maps maxRequests 1..15 onto the slider range 0..1 (1 → 0.0, 15 → 1.0); MaxRequestsSlider
        // applies the inverse 1 + (int)(value * 14).
        MaxRequestsSlider maxRequestsSlider = new MaxRequestsSlider(
            startX, 0, elementWidth, ELEMENT_HEIGHT,
            Component.m_237113_("Max Requests: " + maxRequests),
            (maxRequests - 1) / 14.0
        );
        this.m_142416_(maxRequestsSlider);
        this.scrollableWidgets.add(new ScrollableWidget(maxRequestsSlider, y));
        y += ELEMENT_HEIGHT + ELEMENT_SPACING;
        
        labels.add(new LabelEntry("Global Cooldown:", y + 5, false));
        // Maps 0..60 seconds onto 0..1, capped at 1.0 so a stored cooldown above 60 still gives a
        // valid slider position; for example 30 → 0.5.
        CooldownSlider cooldownSlider = new CooldownSlider(
            startX, 0, elementWidth, ELEMENT_HEIGHT,
            Component.m_237113_("Cooldown: " + cooldown + "s"),
            Math.min(cooldown / 60.0, 1.0)
        );
        this.m_142416_(cooldownSlider);
        this.scrollableWidgets.add(new ScrollableWidget(cooldownSlider, y));
        y += ELEMENT_HEIGHT + SECTION_SPACING;
        
        // --- Custom Personality Section ---
        labels.add(new LabelEntry("Custom Personality", y, true));
        y += SECTION_SPACING - 7;
        
        labels.add(new LabelEntry("AI Name:", y + 5, false));
        customNameField = new EditBox(this.f_96547_, startX, 0, elementWidth, ELEMENT_HEIGHT,
            Component.m_237113_("AI Name"));
        // An empty stored name shows DEFAULT_NAME, and applyNameChange treats that text as "no
        // custom name".
        customNameField.m_94144_(customName.isEmpty() ? DEFAULT_NAME : customName);
        customNameField.m_94199_(32);
        this.m_142416_(customNameField);
        this.scrollableWidgets.add(new ScrollableWidget(customNameField, y));
        y += ELEMENT_HEIGHT + ELEMENT_SPACING;
        
        labels.add(new LabelEntry("Persona Prompt:", y + 5, false));
        // Persona Prompt field uses wider width
        customPromptField = new EditBox(this.f_96547_, startX, 0, promptFieldWidth, ELEMENT_HEIGHT,
            Component.m_237113_("Persona Prompt"));
        customPromptField.m_94199_(500);
        // Shows DEFAULT_PROMPT when none is stored; applyPromptChange compares against the same
        // effective prompt, so leaving this text untouched sends nothing.
        customPromptField.m_94144_(customPrompt.isEmpty() ? DEFAULT_PROMPT : customPrompt);
        // Allows editing of the field.
        customPromptField.m_94198_(true);
        this.m_142416_(customPromptField);
        this.scrollableWidgets.add(new ScrollableWidget(customPromptField, y));
        y += ELEMENT_HEIGHT + ELEMENT_SPACING;
        
        labels.add(new LabelEntry("Reset:", y + 5, false));
        Button resetCustomButton = Button.m_253074_(
            Component.m_237113_("Reset to Defaults"),
            button -> {
                // Writing the defaults into both the static fields and the text fields means a
                // later applyNameChange or applyPromptChange sees no change and sends nothing
                // more.
                customName = DEFAULT_NAME;
                customPrompt = "";
                customNameField.m_94144_(DEFAULT_NAME);
                customPromptField.m_94144_(DEFAULT_PROMPT);
                sendCommand("nex-config custom reset");
            })
            .m_252987_(startX, 0, elementWidth, ELEMENT_HEIGHT)
            .m_253136_();
        this.m_142416_(resetCustomButton);
        this.scrollableWidgets.add(new ScrollableWidget(resetCustomButton, y));
        y += ELEMENT_HEIGHT + SECTION_SPACING;
        
        // --- BYOK Settings ---
        byokSectionY = y;
        labels.add(new LabelEntry("BYOK (Bring Your Own Key)", y, true));
        
        // Snapshot text field values on the first build only so we know what changed on close
        if (!byokBaselineTaken) {
            // Because this runs only once per instance, edits typed before a BYOK rebuild are
            // still compared against the values from when the screen opened.
            initialByokApiKey = byokApiKey;
            initialByokEndpoint = byokEndpoint;
            initialByokModel = byokModel;
            byokBaselineTaken = true;
        }

        y += SECTION_SPACING - 7;
        
        labels.add(new LabelEntry("BYOK Mode:", y + 5, false));
        Button byokToggleButton = Button.m_253074_(
            Component.m_237113_(byokEnabled ? "Enabled" : "Disabled"),
            button -> {
                // The flag is flipped and sent before rebuilding, so m_7856_ sees the new value
                // and adds or drops the conditional rows.
                byokEnabled = !byokEnabled;
                sendCommand("nex-byok toggle " + (byokEnabled ? "enable" : "disable"));
                // Example: scrolled to 200 with the BYOK header at 180 gives relative 20, so the
                // new offset is 180 + 20 = 200, then clamped if the content shrank.
                int prevScroll = scrollOffset;
                int prevByok = byokSectionY; // old BYOK section start position
                // Rebuilds every widget, including the button running this callback; m_7856_ also
                // clamps the old offset and positions widgets once before the restore below.
                m_7856_(); // rebuild layout since conditional widget changed
                // Preserve relative position in new layout
                int relative = prevScroll - prevByok;
                scrollOffset = byokSectionY + relative;
                int maxScroll = Math.max(0, contentHeight - viewportHeight);
                if (scrollOffset > maxScroll) scrollOffset = maxScroll;
                if (scrollOffset < 0) scrollOffset = 0;
                // Needed again because scrollOffset was changed after m_7856_ had already placed
                // the widgets.
                updateWidgetPositions();
            })
            .m_252987_(startX, 0, elementWidth, ELEMENT_HEIGHT)
            .m_253136_();
        this.m_142416_(byokToggleButton);
        this.scrollableWidgets.add(new ScrollableWidget(byokToggleButton, y));
        y += ELEMENT_HEIGHT + ELEMENT_SPACING;
        
        if (byokEnabled) {
            labels.add(new LabelEntry("Provider:", y + 5, false));
            Button providerButton = Button.m_253074_(
                Component.m_237113_(PROVIDERS[byokProviderIndex].displayName()),
                button -> {
                    // Wraps to the first provider after the last one.
                    byokProviderIndex = (byokProviderIndex + 1) % PROVIDERS.length;
                    button.m_93666_(Component.m_237113_(PROVIDERS[byokProviderIndex].displayName()));
                    // The rebuild that follows matters because the endpoint and tools rows depend
                    // on the chosen provider's allowCustomEndpoint().
                    sendCommand("nex-byok provider " + PROVIDERS[byokProviderIndex].id());
                    int prevScroll = scrollOffset;
                    int prevByok = byokSectionY;
                    m_7856_();
                    int relative = prevScroll - prevByok;
                    scrollOffset = byokSectionY + relative;
                    int maxScroll = Math.max(0, contentHeight - viewportHeight);
                    if (scrollOffset > maxScroll) scrollOffset = maxScroll;
                    if (scrollOffset < 0) scrollOffset = 0;
                    updateWidgetPositions();
                })
                .m_252987_(startX, 0, elementWidth, ELEMENT_HEIGHT)
                .m_253136_();
            this.m_142416_(providerButton);
            this.scrollableWidgets.add(new ScrollableWidget(providerButton, y));
            y += ELEMENT_HEIGHT + ELEMENT_SPACING;
            
            labels.add(new LabelEntry("API Key:", y + 5, false));
            EditBox apiKeyField = new EditBox(this.f_96547_, startX, 0, elementWidth, ELEMENT_HEIGHT,
                Component.m_237113_("API Key"));
            // A stored key is shown only as the mask; the listener ignores the exact mask text, so
            // an untouched field leaves byokApiKey as it was.
            apiKeyField.m_94144_(byokApiKey.isEmpty() ? "" : "••••••••");
            apiKeyField.m_94199_(256);
            apiKeyField.m_94151_(newValue -> {
                if (!newValue.equals("••••••••")) {
                    byokApiKey = newValue;
                }
            });
            this.m_142416_(apiKeyField);
            this.scrollableWidgets.add(new ScrollableWidget(apiKeyField, y));
            y += ELEMENT_HEIGHT + ELEMENT_SPACING;
            
            if (PROVIDERS[byokProviderIndex].allowCustomEndpoint()) {
                labels.add(new LabelEntry("Endpoint:", y + 5, false));
                EditBox endpointField = new EditBox(this.f_96547_, startX, 0, elementWidth, ELEMENT_HEIGHT,
                    Component.m_237113_("Endpoint"));
                // With no stored endpoint: OLLAMA and LMSTUDIO show their defaultEndpoint(),
                // CUSTOM shows an empty field, and other providers show the word "default".
                // byokEndpoint itself changes only when the listener sees an edit.
                String displayedEndpoint = byokEndpoint.isEmpty()
                    ? ((PROVIDERS[byokProviderIndex] == ProviderType.OLLAMA || PROVIDERS[byokProviderIndex] == ProviderType.LMSTUDIO)
                        ? PROVIDERS[byokProviderIndex].defaultEndpoint()
                        : (PROVIDERS[byokProviderIndex] == ProviderType.CUSTOM ? "" : "default"))
                    : byokEndpoint;
                endpointField.m_94144_(displayedEndpoint);
                endpointField.m_94199_(512);
                // Updates only the static value; the command is built and sent from m_7379_ if it
                // differs from the baseline.
                endpointField.m_94151_(newValue -> byokEndpoint = newValue);
                this.m_142416_(endpointField);
                this.scrollableWidgets.add(new ScrollableWidget(endpointField, y));
                y += ELEMENT_HEIGHT + ELEMENT_SPACING;
            }
            
            labels.add(new LabelEntry("Model:", y + 5, false));
            EditBox modelField = new EditBox(this.f_96547_, startX, 0, elementWidth, ELEMENT_HEIGHT,
                Component.m_237113_("Model"));
            // With no stored model, CUSTOM, OLLAMA and LMSTUDIO show an empty field and other
            // providers show getDefaultModel(), matching how m_7379_ picks a model for an empty
            // value.
            String displayedModel = byokModel.isEmpty()
                ? ((PROVIDERS[byokProviderIndex] == ProviderType.CUSTOM
                    || PROVIDERS[byokProviderIndex] == ProviderType.OLLAMA
                    || PROVIDERS[byokProviderIndex] == ProviderType.LMSTUDIO)
                    ? ""
                    : PROVIDERS[byokProviderIndex].getDefaultModel())
                : byokModel;
            modelField.m_94144_(displayedModel);
            modelField.m_94199_(128);
            modelField.m_94151_(newValue -> byokModel = newValue);
            this.m_142416_(modelField);
            this.scrollableWidgets.add(new ScrollableWidget(modelField, y));
            y += ELEMENT_HEIGHT + ELEMENT_SPACING;

            // Tools toggle — only for providers that support custom endpoints
            if (PROVIDERS[byokProviderIndex].allowCustomEndpoint()) {
                labels.add(new LabelEntry("Tools:", y + 5, false));
                Button toolsToggleButton = Button.m_253074_(
                    Component.m_237113_(byokToolsEnabled ? "Enabled" : "Disabled"),
                    button -> {
                        byokToolsEnabled = !byokToolsEnabled;
                        button.m_93666_(Component.m_237113_(byokToolsEnabled ? "Enabled" : "Disabled"));
                        sendCommand("nex-byok tools " + (byokToolsEnabled ? "enable" : "disable"));
                    })
                    .m_252987_(startX, 0, elementWidth, ELEMENT_HEIGHT)
                    .m_253136_();
                this.m_142416_(toolsToggleButton);
                this.scrollableWidgets.add(new ScrollableWidget(toolsToggleButton, y));
                y += ELEMENT_HEIGHT + ELEMENT_SPACING;
            }

            // Only sends the test command; any result has to come back some other way.
            labels.add(new LabelEntry("Test:", y + 5, false));
            Button testButton = Button.m_253074_(
                Component.m_237113_("Test Connection"),
                button -> sendCommand("nex-byok test"))
                .m_252987_(startX, 0, elementWidth, ELEMENT_HEIGHT)
                .m_253136_();
            this.m_142416_(testButton);
            this.scrollableWidgets.add(new ScrollableWidget(testButton, y));
            y += ELEMENT_HEIGHT + ELEMENT_SPACING;
        }
        
        // Calculate total content height
        contentHeight = y + 10;
        
        // Ensure scroll offset is still valid after rebuild
        int maxScroll = Math.max(0, contentHeight - viewportHeight);
        // Clamped here because disabling BYOK shrinks the content and can leave the old offset
        // past the new end.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;
        
        // --- Back Button (fixed at bottom) ---
        int backButtonWidth = 80;
        // Placed at height - 35, below the viewport's bottom at height - 50, and routed through
        // m_7379_ so pending edits are applied first.
        backButton = Button.m_253074_(
            Component.m_237113_("← Back"),
            button -> this.m_7379_())
            .m_252987_(MARGIN_X, this.f_96544_ - 35, backButtonWidth, ELEMENT_HEIGHT)
            .m_253136_();
        this.m_142416_(backButton);
        
        // Initial position update
        updateWidgetPositions();
    }
    
    /**
     * Updates widget visible Y positions based on scroll offset and visibility.
     */
    private void updateWidgetPositions() {
        // Must match the bounds m_88315_ uses for clipping and label culling, or widgets would be
        // clickable where they are not drawn.
        int contentTop = MARGIN_Y; // Top boundary of the scrollable area
        int contentBottom = this.f_96544_ - 50; // Bottom boundary of the scrollable area
        
        for (ScrollableWidget sw : scrollableWidgets) {
            // Y position relative to the viewport top, adjusted by scroll
            int newY = contentTop + sw.baseY - scrollOffset;
            // Example: baseY 46 with scrollOffset 30 gives 40 + 46 - 30 = 56.
            sw.widget.m_253211_(newY);
            
            // Widget is visible and active only if it overlaps the viewport.
            boolean visible = (newY + ELEMENT_HEIGHT > contentTop) && (newY < contentBottom);
            // Partly overlapping widgets count as visible, and the clipping in m_88315_ trims
            // their drawing; both flags are set together, and m_88315_ draws a widget only when
            // f_93624_ is true.
            sw.widget.f_93624_ = visible;
            sw.widget.f_93623_ = visible;
        }
    }
    
    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        int contentTop = MARGIN_Y;
        int contentBottom = this.f_96544_ - 50;
        
        // Semi-transparent background for content area
        context.m_280509_(MARGIN_X - 5, contentTop - 5, this.f_96543_ - MARGIN_X + 5, contentBottom + 5, 0x70000000);
        
        // Title
        context.m_280430_(this.f_96547_, 
            Component.m_237113_("Nexa Configuration").m_130944_(ChatFormatting.BOLD, ChatFormatting.AQUA), 
            MARGIN_X, 15, 0xFFFFFF, true);
        
        // Enable scissor for scrollable content
        context.m_280588_(MARGIN_X - 5, contentTop, this.f_96543_ - MARGIN_X + 5, contentBottom);
        
        // Render labels
        int labelX = MARGIN_X + 5;
        // ARGB colours with full alpha: light grey for row labels and cyan for section headers.
        int labelColor = 0xFFDDDDDD;
        int sectionColor = 0xFF55FFFF;
        
        // Labels are treated as 12 px tall for culling; ones outside the viewport are skipped.
        for (LabelEntry label : labels) {
            // Position relative to content area, adjusted by scroll
            int labelY = contentTop + label.baseY - scrollOffset;
            
            // Only render if visible
            if (labelY + 12 > contentTop && labelY < contentBottom) {
                if (label.isSection) {
                    context.m_280430_(this.f_96547_, 
                        Component.m_237113_(label.text).m_130940_(ChatFormatting.BOLD),
                        labelX, labelY, sectionColor, true);
                } else {
                    context.m_280430_(this.f_96547_, Component.m_237113_(label.text), labelX, labelY, labelColor, true);
                }
            }
        }
        
        // Render scrollable widgets
        for (ScrollableWidget sw : scrollableWidgets) {
            // Widgets are drawn here by hand inside the clipped region rather than in the fixed
            // layer where the back button is drawn.
            if (sw.widget.f_93624_) {
                sw.widget.m_88315_(context, mouseX, mouseY, delta);
            }
        }
        
        context.m_280618_();
        
        // Draw scroll indicators if needed
        int maxScroll = Math.max(0, contentHeight - viewportHeight);
        // The bar appears only when the content is taller than viewportHeight.
        if (maxScroll > 0) {
            // Scroll bar
            int scrollBarX = this.f_96543_ - MARGIN_X - 4;
            int scrollBarHeight = contentBottom - contentTop - 4;
            context.m_280509_(scrollBarX, contentTop + 2, scrollBarX + 3, contentBottom - 2, 0x40FFFFFF);
            
            // Thumb size is proportional and at least 20 px; with height 240 the bar is 146 px
            // tall, so viewport 140 over content 300 gives 140 / 300 * 146 ≈ 68.
            int thumbHeight = Math.max(20, (int)((float)viewportHeight / contentHeight * scrollBarHeight));
            // Thumb travel is the bar height minus the thumb (146 - 68 = 78 in the example),
            // scaled by scrollOffset / maxScroll; maxScroll > 0 here, so there is no division by
            // zero.
            int thumbY = contentTop + 2 + (int)((float)scrollOffset / maxScroll * (scrollBarHeight - thumbHeight));
            context.m_280509_(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbHeight, 0xAAFFFFFF);
        }
        
        // Render back button (not scrolled)
        backButton.m_88315_(context, mouseX, mouseY, delta);
    }
    
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel unit moves 20 px, and a positive vertical amount scrolls up by lowering the
        // offset; the event is always consumed.
        int maxScroll = Math.max(0, contentHeight - viewportHeight);
        
        // Apply scroll
        scrollOffset -= (int)(verticalAmount * 20);
        
        // Clamp scroll offset
        if (scrollOffset < 0) scrollOffset = 0;
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        
        updateWidgetPositions();
        return true;
    }
    
    @Override
    public boolean m_7933_(KeyEvent event) {
        // Handle Enter key for text fields
        if (event.f_412394_() == 257) { // GLFW_KEY_ENTER
            // Enter applies only the field that currently has focus and consumes the key;
            // otherwise it falls through to the default handling.
            if (customNameField != null && customNameField.m_93696_()) {
                applyNameChange();
                return true;
            }
            if (customPromptField != null && customPromptField.m_93696_()) {
                applyPromptChange();
                return true;
            }
        }
        
        // ESC key - go back
        if (event.f_412394_() == 256) { // GLFW_KEY_ESCAPE
            // ESC goes through m_7379_ so pending name, prompt and BYOK changes are sent before
            // leaving.
            this.m_7379_();
            return true;
        }
        
        return super.m_7933_(event);
    }
    
    /**
     * Order matters: name and prompt are applied first, then the BYOK fields are compared with the
     * baseline, and only then does m_91152_ switch back to the parent.
     */
    @Override
    public void m_7379_() {
        // Apply any pending changes before leaving
        applyPendingChanges();

        // Send BYOK text-field commands only if values changed.
        // Dropdowns (provider/toggle) and sliders already fire their own commands on change.

        if (!initialByokApiKey.equals(byokApiKey)) {
            if (!byokApiKey.isEmpty()) {
                sendCommand("nex-byok apikey " + byokApiKey);
            }
            // An emptied key sends no command
        }

        if (!initialByokEndpoint.equals(byokEndpoint)) {
            // Uses the provider selected at close time, not the one active when the endpoint was
            // typed.
            ProviderType provider = PROVIDERS[byokProviderIndex];
            // For CUSTOM an empty endpoint sends nothing, while built-in providers send the word
            // "default" instead.
            if (provider == ProviderType.CUSTOM) {
                if (!byokEndpoint.isEmpty()) {
                    sendCommand("nex-byok endpoint " + byokEndpoint);
                }
            } else {
                // Built-in provider: an empty field sends "default"
                sendCommand("nex-byok endpoint " + (byokEndpoint.isEmpty() ? "default" : byokEndpoint));
            }
        }

        if (!initialByokModel.equals(byokModel)) {
            ProviderType provider = PROVIDERS[byokProviderIndex];
            boolean isLocalProvider = (provider == ProviderType.CUSTOM
                    || provider == ProviderType.OLLAMA
                    || provider == ProviderType.LMSTUDIO);
            if (isLocalProvider) {
                // For local providers, only send when non-empty
                if (!byokModel.isEmpty()) {
                    sendCommand("nex-byok model " + byokModel);
                }
            } else {
                // Non-local providers never send an empty model: an emptied field sends the
                // provider's getDefaultModel().
                sendCommand("nex-byok model " + (byokModel.isEmpty() ? provider.getDefaultModel() : byokModel));
            }
        }

        this.f_96541_.m_91152_(parent);
    }
    
    /**
     * The input is trimmed, so "  Nexa " counts as the default; going back to the default sends
     * only when a custom name was stored, and an unchanged name sends nothing.
     */
    private void applyNameChange() {
        if (customNameField == null) return;
        String newName = customNameField.m_94155_().trim();
        
        // Going back to the default name sends it only if a custom name was set.
        if (newName.isEmpty() || newName.equals(DEFAULT_NAME)) {
            if (!customName.equals(DEFAULT_NAME)) {
                customName = DEFAULT_NAME;
                sendCommand("nex-config custom name " + DEFAULT_NAME);
            }
        } else if (!newName.equals(customName)) {
            customName = newName;
            sendCommand("nex-config custom name " + customName);
        }
    }
    
    private void applyPromptChange() {
        if (customPromptField == null) return;
        // Trimmed before comparing, so trailing spaces alone never count as a change.
        String newPrompt = customPromptField.m_94155_().trim();
        String currentEffectivePrompt = customPrompt.isEmpty() ? DEFAULT_PROMPT : customPrompt;
        
        // An empty or default prompt is stored as empty; if a custom prompt was set, a reset is
        // sent and any custom name is sent again.
        if (newPrompt.equals(DEFAULT_PROMPT) || newPrompt.isEmpty()) {
            if (!customPrompt.isEmpty()) {
                customPrompt = "";
                sendCommand("nex-config custom reset");
                if (!customName.equals(DEFAULT_NAME)) {
                    sendCommand("nex-config custom name " + customName);
                }
            }
        } else if (!newPrompt.equals(currentEffectivePrompt)) {
            customPrompt = newPrompt;
            sendCommand("nex-config custom prompt " + customPrompt);
        }
    }
    
    private void applyPendingChanges() {
        // Name goes first; if the prompt then resets, the reset branch sends the stored custom
        // name again after it.
        applyNameChange();
        applyPromptChange();
    }
    
    /**
     * Drops the command silently when f_91074_ or m_91403_() is null; nothing is queued or
     * retried.
     */
    private static void sendCommand(String command) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ != null && client.m_91403_() != null) {
            client.m_91403_().m_246623_(command);
        }
    }
    
    @Override
    public boolean m_7043_() {
        return false; // We handle ESC ourselves to apply pending changes
    }
    
    /**
     * Maps the slider value 0..1 to 1..15 with 1 + (int)(value * 14), so 0.5 gives 1 + 7 = 8, and
     * 15 is reached only at exactly 1.0.
     */
    private static class MaxRequestsSlider extends AbstractSliderButton {
        public MaxRequestsSlider(int x, int y, int width, int height, Component message, double value) {
            super(x, y, width, height, message, value);
            // Called here so the label shows the derived integer straight away, replacing the
            // message passed in.
            this.m_5695_();
        }
        @Override
        protected void m_5695_() {
            int val = 1 + (int)(f_93577_ * 14);
            this.m_93666_(Component.m_237113_("Max Requests: " + val));
        }
        @Override
        protected void m_5697_() {
            // Uses the same formula as the label, so the sent value always matches what is
            // displayed.
            maxRequests = 1 + (int)(f_93577_ * 14);
            sendCommand("nex-config limits maxrequests " + maxRequests);
        }
    }
    
    /**
     * Maps the slider value 0..1 to 0..60 seconds with (int)(value * 60), so 0.25 gives 15.
     */
    private static class CooldownSlider extends AbstractSliderButton {
        public CooldownSlider(int x, int y, int width, int height, Component message, double value) {
            super(x, y, width, height, message, value);
            this.m_5695_();
        }
        @Override
        protected void m_5695_() {
            int val = (int)(f_93577_ * 60);
            this.m_93666_(Component.m_237113_("Cooldown: " + val + "s"));
        }
        @Override
        protected void m_5697_() {
            // Writes the shared static cooldown directly, so the next rebuild starts the slider at
            // this value.
            cooldown = (int)(f_93577_ * 60);
            sendCommand("nex-config limits cooldown " + cooldown);
        }
    }
}
