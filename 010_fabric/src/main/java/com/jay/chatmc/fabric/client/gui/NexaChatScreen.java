/*
 * Draws a scrollable chat window over NexaClientState. On every frame it rebuilds the message list
 * into wrapped lines and appends an animated thinking line while IS_THINKING is set. While an
 * unexpired pending action exists, it also shows an approval panel with Approve and Reject
 * buttons. Text in the input field is sent as a "nexa " command on key code 257, and the buttons
 * send "nexa confirm" or "nexa cancel". The scroll position, the rotating thinking phrase, and the
 * last-seen message count, thinking flag and pending flag carry over between frames and decide
 * when to jump to the bottom.
 */
package com.jay.chatmc.fabric.client.gui;

import com.jay.chatmc.fabric.client.NexaClientState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class NexaChatScreen extends class_437 {
    private class_342 inputField;
    private class_4185 configButton;
    private class_4185 approveButton;
    private class_4185 rejectButton;
    /**
     * Pixels scrolled down from the top of the content; wheel input can push it past either end,
     * and method_25394 clamps it to 0..maxScroll every frame.
     */
    private double scrollOffset = 0;
    
    private static final String[] THINKING_MESSAGES = new String[] {
        "Nexa is pondering",
        "Nexa is consulting ancient blocks",
        "Nexa is asking the Ender Dragon",
        "Nexa is mining for wisdom",
        "Nexa is crafting a response",
        "Nexa is brewing thoughts",
        "Nexa is exploring data caves",
        "Nexa is enchanting words",
        "Nexa is smelting ideas",
        "Nexa is decoding redstone",
        "Nexa is checking recipes",
        "Nexa is wandering memories",
        "Nexa is summoning knowledge",
        "Nexa is loading brain chunks"
    };
    private int thinkingMessageIndex = 0;
    /**
     * Starts at 0, so the first thinking frame finds more than 4000 ms elapsed and advances the
     * index at once; the first phrase shown is therefore entry 1.
     */
    private long lastThinkingSwitch = 0;
    
    private static final int MARGIN_X = 20;
    private static final int MARGIN_Y = 30;
    private static final int INPUT_HEIGHT = 20;
    /**
     * Height reserved above the input while the approval panel is shown; the panel covers exactly
     * this band, from chatBottom down to 5 pixels above the input.
     */
    private static final int ACTION_PANEL_HEIGHT = 50;

    private record RenderLine(String text, int color, boolean isThinking) {}

    /**
     * These hold the previous frame's values; comparing them with the current ones detects a new
     * message, a fresh thinking state, or the panel appearing or vanishing, and each of these
     * scrolls to the bottom.
     */
    private int lastMessageCount = 0;
    private boolean wasThinking = false;
    private boolean hadPendingAction = false;

    public NexaChatScreen() {
        super(class_2561.method_43470("Nexa AI Chat"));
    }

    @Override
    protected void method_25426() {
        int inputWidth = field_22789 - MARGIN_X * 2;
        // Example: if field_22790 is 240, the input sits at y = 240 - 30 - 20 = 190.
        int inputY = field_22790 - MARGIN_Y - INPUT_HEIGHT;
        
        inputField = new class_342(field_22793, MARGIN_X, inputY, inputWidth, INPUT_HEIGHT, class_2561.method_43470("Message"));
        // Input is limited so that, with the "nexa " prefix added, the command stays within 256 characters.
        inputField.method_1880(256 - "nexa ".length());
        inputField.method_1858(true);
        
        this.method_37063(inputField);
        this.method_48265(inputField);
        
        // Config button in top right corner
        int configBtnWidth = 50;
        this.configButton = class_4185.method_46430(class_2561.method_43470("Config"), btn -> {
            this.field_22787.method_1507(NexaConfigScreen.createScreen(this));
        }).method_46434(field_22789 - MARGIN_X - configBtnWidth, 5, configBtnWidth, 20).method_46431();
        this.method_37063(configButton);
        
        // Approval buttons (hidden by default)
        int buttonWidth = 70;
        int buttonSpacing = 8;
        // With ACTION_PANEL_HEIGHT at 50, the buttons sit 24 pixels above the input, inside the
        // panel band and below its title and summary rows.
        int buttonsY = inputY - ACTION_PANEL_HEIGHT + 26;
        int centerX = field_22789 / 2;
        
        // Approve starts at centerX - 74 and Reject at centerX + 4, which leaves an 8 pixel gap
        // centred on the screen; both stay hidden until updateApprovalButtonsVisibility finds an
        // unexpired action.
        this.approveButton = class_4185.method_46430(class_2561.method_43470("✓ Approve"), btn -> {
            // Acts only when field_1724 is present; the local pending action is cleared right
            // after sending, without waiting for a cleared payload to arrive.
            if (field_22787.field_1724 != null) {
                field_22787.field_1724.field_3944.method_45730("nexa confirm");
                NexaClientState.clearPendingAction();
            }
        }).method_46434(centerX - buttonWidth - buttonSpacing / 2, buttonsY, buttonWidth, 20).method_46431();
        
        this.rejectButton = class_4185.method_46430(class_2561.method_43470("✗ Reject"), btn -> {
            if (field_22787.field_1724 != null) {
                field_22787.field_1724.field_3944.method_45730("nexa cancel");
                NexaClientState.clearPendingAction();
            }
        }).method_46434(centerX + buttonSpacing / 2, buttonsY, buttonWidth, 20).method_46431();
        
        this.method_37063(approveButton);
        this.method_37063(rejectButton);
        updateApprovalButtonsVisibility();
    }
    
    private void updateApprovalButtonsVisibility() {
        NexaClientState.PendingAction pending = NexaClientState.PENDING_ACTION.get();
        // An expired action counts as absent here, even before method_25394 removes it from shared
        // state.
        boolean hasPending = pending != null && !pending.isExpired();
        approveButton.field_22764 = hasPending;
        rejectButton.field_22764 = hasPending;
    }

    private void sendMessage() {
        String text = inputField.method_1882().trim();
        // Blank input is ignored. While a reply is awaited, the text is kept in the field instead
        // of being sent, so it can go out once IS_THINKING clears.
        if (!text.isEmpty()) {
            if (NexaClientState.IS_THINKING.get()) {
                return;
            }
            
            this.field_22787.field_1724.field_3944.method_45730("nexa " + text);
            // Thinking is set locally as soon as the command goes out; it clears only when a type
            // 1 chat payload arrives.
            NexaClientState.IS_THINKING.set(true);
            inputField.method_1852("");
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Runs every frame so the buttons follow the pending action, which the receivers can
        // change while the screen is open.
        updateApprovalButtonsVisibility();
        
        NexaClientState.PendingAction pendingAction = NexaClientState.PENDING_ACTION.get();
        boolean hasPendingAction = pendingAction != null && !pendingAction.isExpired();
        
        // Expiry is caught here and the action is removed from shared state, so the panel and
        // buttons disappear on the frame the action runs out.
        if (pendingAction != null && pendingAction.isExpired()) {
            NexaClientState.clearPendingAction();
            pendingAction = null;
            hasPendingAction = false;
        }
        
        int actionPanelSpace = hasPendingAction ? ACTION_PANEL_HEIGHT : 0;
        // Example: with field_22790 at 240, chatBottom is 240 - 30 - 20 - 5 = 185 without a
        // pending action and 135 with one, leaving room for the panel.
        int chatBottom = field_22790 - MARGIN_Y - INPUT_HEIGHT - 5 - actionPanelSpace;
        int chatTop = MARGIN_Y;
        int chatWidth = field_22789 - MARGIN_X * 2 - 10;
        
        context.method_25294(MARGIN_X, chatTop, field_22789 - MARGIN_X, chatBottom, 0x70000000);
        
        context.method_27535(this.field_22793, 
            class_2561.method_43470("Nexa AI").method_27695(new class_124[]{class_124.field_1067, class_124.field_1075}), 
            MARGIN_X + 5, chatTop - 12, 0xFFFFFF);
        
        if (hasPendingAction) {
            renderActionApprovalPanel(context, pendingAction, chatBottom);
        }
        
        var messages = NexaClientState.MESSAGES;
        int lineHeight = 12;
        int chatHeight = chatBottom - chatTop - 10;
        
        List<RenderLine> allLines = new ArrayList<>();
        
        // Content is rebuilt from scratch each frame, so wrapping follows the current chatWidth
        // and picks up any message added since the last frame.
        for (int i = 0; i < messages.size(); i++) {
            var msg = messages.get(i);
            // Type 0 gets light grey and a "> " prefix, type 1 gets cyan, and any other type gets
            // a darker grey.
            int color = msg.type() == 0 ? 0xFFDDDDDD : (msg.type() == 1 ? 0xFF55FFFF : 0xFFAAAAAA);
            String prefix = msg.type() == 0 ? "> " : "";
            List<String> wrappedLines = wrapText(prefix + msg.message(), chatWidth);
            for (String line : wrappedLines) {
                allLines.add(new RenderLine(line, color, false));
            }
            // An empty spacer line after each message takes up one line of height but is never
            // drawn.
            allLines.add(new RenderLine("", 0, false));
        }
        
        boolean isThinking = NexaClientState.IS_THINKING.get();
        if (isThinking) {
            long time = System.currentTimeMillis();
            
            // The phrase changes once more than 4 seconds have passed and wraps around the 14
            // entries.
            if (time - lastThinkingSwitch > 4000) {
                thinkingMessageIndex = (thinkingMessageIndex + 1) % THINKING_MESSAGES.length;
                lastThinkingSwitch = time;
            }
            
            // time / 350 % 4 yields 0 to 3 dots, so the ellipsis cycles every 1.4 seconds.
            int dotCount = (int)((time / 350) % 4);
            String dots = ".".repeat(dotCount);
            String thinkingText = "✦ " + THINKING_MESSAGES[thinkingMessageIndex] + dots;
            
            List<String> wrappedThinking = wrapText(thinkingText, chatWidth);
            for (String line : wrappedThinking) {
                allLines.add(new RenderLine(line, 0xFF55FFFF, true));
            }
            allLines.add(new RenderLine("", 0, false));
        }
        
        int totalContentHeight = allLines.size() * lineHeight;
        // Example: 20 lines give 240 pixels; with chatTop 30 and chatBottom 185, chatHeight is 145
        // and maxScroll is 95. Content shorter than chatHeight gives 0, which disables scrolling
        // and the scroll bar.
        int maxScroll = Math.max(0, totalContentHeight - chatHeight);
        
        // Jumping to maxScroll shows the newest line. This happens only on these transitions, so a
        // user who has scrolled up keeps that position otherwise.
        if (messages.size() > lastMessageCount || (isThinking && !wasThinking) || (hasPendingAction != hadPendingAction)) {
            scrollOffset = maxScroll;
        }
        lastMessageCount = messages.size();
        wasThinking = isThinking;
        hadPendingAction = hasPendingAction;
        
        // Clamping after the jump also undoes wheel movement past either end and handles maxScroll
        // shrinking between frames.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;
        
        // Line drawing is enclosed between method_44379, given the chat rectangle, and
        // method_44380; the two calls must stay paired around the loop.
        context.method_44379(MARGIN_X, chatTop, field_22789 - MARGIN_X, chatBottom);
        
        int y = chatTop + 5 - (int)scrollOffset;
        
        for (RenderLine line : allLines) {
            // A line is drawn only if part of its 12 pixel height overlaps chatTop..chatBottom;
            // empty lines are never drawn but still advance y.
            if (y + lineHeight > chatTop && y < chatBottom && !line.text.isEmpty()) {
                context.method_27535(this.field_22793, class_2561.method_43470(line.text), MARGIN_X + 5, y, line.color);
            }
            y += lineHeight;
        }
        
        context.method_44380();
        
        if (maxScroll > 0) {
            int trackX = field_22789 - MARGIN_X - 4;
            context.method_25294(trackX, chatTop + 2, trackX + 2, chatBottom - 2, 0x20FFFFFF);
            
            // Thumb length follows the visible share of the content and never drops below 20
            // pixels. Example: 145 / 240 of a 151 pixel track is 91, so the thumb travels over the
            // remaining 60 pixels as scrollOffset goes from 0 to 95.
            int thumbHeight = Math.max(20, (int)((float)chatHeight / totalContentHeight * (chatBottom - chatTop - 4)));
            int thumbY = chatTop + 2 + (int)((float)scrollOffset / maxScroll * (chatBottom - chatTop - 4 - thumbHeight));
            context.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbHeight, 0x80FFFFFF);
        }
        
        if (messages.isEmpty() && !isThinking) {
            context.method_27535(this.field_22793, 
                class_2561.method_43470("Ask Nexa anything...").method_27695(new class_124[]{class_124.field_1080, class_124.field_1056}), 
                MARGIN_X + 5, chatTop + 10, 0xFF888888);
        }
        
        // The hint appears only while a reply is awaited and the field holds text that sendMessage
        // would refuse to send.
        if (isThinking && inputField != null && !inputField.method_1882().isEmpty()) {
            int hintY = field_22790 - MARGIN_Y - INPUT_HEIGHT - 15 - actionPanelSpace;
            context.method_27535(this.field_22793, 
                class_2561.method_43470("⏳ Wait for response...").method_27695(new class_124[]{class_124.field_1054, class_124.field_1056}), 
                MARGIN_X + 5, hintY, 0xFFFFAA00);
        }
        
        super.method_25394(context, mouseX, mouseY, delta);
    }
    
    private void renderActionApprovalPanel(class_332 context, NexaClientState.PendingAction action, int panelTop) {
        // panelTop is chatBottom, which was raised by ACTION_PANEL_HEIGHT, so the panel spans that
        // 50 pixel band. The title row sits at +8, the summary at +20 and the buttons at +31.
        int panelBottom = field_22790 - MARGIN_Y - INPUT_HEIGHT - 5;
        int panelLeft = MARGIN_X;
        int panelRight = field_22789 - MARGIN_X;
        
        context.method_25294(panelLeft, panelTop + 2, panelRight, panelBottom, 0x90332200);
        context.method_25294(panelLeft, panelTop + 2, panelRight, panelTop + 4, 0xFFFF8800);
        
        String titleText = "⚠ " + (action.title().isEmpty() ? "Approval Needed" : action.title());
        context.method_27535(this.field_22793, 
            class_2561.method_43470(titleText).method_27695(new class_124[]{class_124.field_1065, class_124.field_1067}), 
            panelLeft + 6, panelTop + 8, 0xFFFFAA00);
        
        int remaining = action.getRemainingSeconds();
        String timeText = remaining + "s";
        // The countdown turns orange at 10 seconds or less and red at 5 or less; its text is
        // right-aligned 6 pixels inside the panel edge.
        int timeColor = remaining <= 5 ? 0xFFFF5555 : (remaining <= 10 ? 0xFFFFAA00 : 0xFF55FF55);
        int timeWidth = this.field_22793.method_1727(timeText);
        context.method_27535(this.field_22793, 
            class_2561.method_43470(timeText), 
            panelRight - 6 - timeWidth, panelTop + 8, timeColor);
        
        if (!action.summary().isEmpty()) {
            int maxSummaryWidth = panelRight - panelLeft - 16;
            String summary = action.summary();
            if (this.field_22793.method_1727(summary) > maxSummaryWidth) {
                // Characters are removed one at a time until the text plus "..." fits, but at
                // least 10 characters are kept, so a narrow panel can still overflow.
                while (this.field_22793.method_1727(summary + "...") > maxSummaryWidth && summary.length() > 10) {
                    summary = summary.substring(0, summary.length() - 1);
                }
                summary = summary + "...";
            }
            context.method_27535(this.field_22793, 
                class_2561.method_43470(summary), 
                panelLeft + 6, panelTop + 20, 0xFFCCCCCC);
        }
    }

    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        
        // Null or empty text yields an empty list, so nothing is added for it apart from the
        // caller's spacer.
        if (text == null || text.isEmpty()) {
            return lines;
        }
        
        // Splitting on newlines keeps interior blank lines as empty entries, while String.split
        // drops trailing empty ones.
        String[] paragraphs = text.split("\n");
        
        for (String paragraph : paragraphs) {
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            
            StringBuilder currentLine = new StringBuilder();
            // Words are split on single spaces, so runs of spaces produce empty words that add
            // extra spaces to the line.
            String[] words = paragraph.split(" ");
            
            for (String word : words) {
                String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
                int testWidth = this.field_22793.method_1727(testLine);
                
                if (testWidth <= maxWidth) {
                    if (currentLine.length() > 0) {
                        currentLine.append(" ");
                    }
                    currentLine.append(word);
                } else {
                    // A word that does not fit starts a new line. A word wider than maxWidth on
                    // its own is kept whole and overflows, because words are never broken.
                    if (currentLine.length() > 0) {
                        lines.add(currentLine.toString());
                        currentLine = new StringBuilder(word);
                    } else {
                        lines.add(word);
                    }
                }
            }
            
            if (currentLine.length() > 0) {
                lines.add(currentLine.toString());
            }
        }
        
        return lines;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel unit moves 15 pixels, and a positive amount moves toward older lines; limits
        // are applied on the next render.
        scrollOffset -= verticalAmount * 15;
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key code 257 sends the input and consumes the event; every other key goes to the
        // superclass.
        if (keyCode == 257) {
            sendMessage();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
