/*
 * Draws a chat window over the shared NexaClientState and turns input into server commands. Each
 * frame, renderBody reads the message list, the thinking flag and any pending action. It lays out
 * message entries, caching them by message count and width, and draws them in a clipped scroll
 * panel. It then draws an optional approval card and the composer. Typed text is sent as a "nexa
 * <text>" command, and the card's buttons send confirm or cancel. Widgets are created at 0,0 in
 * buildUi and get their real bounds every frame in renderBody.
 */
package com.jay.chatmc.client.screen;

import com.jay.chatmc.client.state.NexaClientState;
import com.jay.chatmc.client.toolkit.NxButton;
import com.jay.chatmc.client.toolkit.NxGraphics;
import com.jay.chatmc.client.toolkit.NxIconButton;
import com.jay.chatmc.client.toolkit.NxLayout;
import com.jay.chatmc.client.toolkit.NxPalette;
import com.jay.chatmc.client.toolkit.NxScreen;
import com.jay.chatmc.client.toolkit.NxScrollArea;
import com.jay.chatmc.client.toolkit.NxText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The main Nexa chat window, with icon buttons, a structured pending-action card,
 * and a thinking indicator that rotates funny messages while the AI works.
 *
 * <p>It runs on the toolkit but carries its own pixel-exact geometry: the body is
 * a chat panel, a pending-action card appears above the composer, and the composer
 * is a rounded input field with a send button inside it.
 */
public final class NexaChatScreen extends NxScreen {

    /**
     * Cycled by index modulo the array length in buildEntries, one step per four seconds, so
     * entries can be added or removed without other changes.
     */
    private static final String[] THINKING_MESSAGES = {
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

    /**
     * Registered with addWidget for keys and focus but drawn by hand at the end of renderBody,
     * which also resets its position each frame.
     */
    private EditBox inputField;

    private NxIconButton configButton;
    private NxIconButton closeButton;
    private NxButton approveButton;
    private NxButton rejectButton;
    private NxIconButton sendButton;

    // animation / change tracking
    private int thinkingMessageIndex = 0;
    /**
     * Starts at 0, so on the first thinking frame the elapsed time exceeds 4000 and the index
     * advances at once; the first message shown is index 1.
     */
    private long lastThinkingSwitch = 0;
    /**
     * These three hold the previous frame's values; step 6 of renderBody compares against them to
     * decide whether to auto-scroll.
     */
    private int lastMessageCount = 0;
    private boolean wasThinking = false;
    private boolean hadPendingAction = false;

    // Message layout cache: rebuild only when message count or available width changes.
    // This keeps frame-by-frame rendering cheap while new messages (not hover/thinking) invalidate it.
    private final List<Entry> cachedMessageEntries = new ArrayList<>();
    /**
     * The -1 sentinels force a rebuild on the first buildEntries call, since a list size is never
     * -1.
     */
    private int cachedChatW = -1;
    private int cachedMessageCount = -1;
    /**
     * Sum of height plus gap over the cached entries; the thinking entry is added on top of it
     * each frame.
     */
    private int cachedBaseContentHeight = 0;

    /** A laid-out chat entry: wrapped lines and an estimate of vertical space consumed. */
    private record Entry(boolean isPlayer, boolean isAssistant, boolean isThinking,
                       boolean isSystem, int type, boolean grouped, String sender,
                       List<List<NxText.Seg>> lines, int height, int gap) {}

    /**
     * Per-frame list: the cached message entries plus an optional thinking entry, walked in order
     * by renderBody.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Total laid-out height; renderBody passes it to the scroll area with PADDING added as a
     * bottom margin.
     */
    private int contentHeight = 0;

    public NexaChatScreen() {
        super(Component.literal("Nexa"));
    }

    // ---- Window geometry: a roomy but content-fit minimum --------------------

    @Override protected int windowCapWidth() { return 600; }
    @Override protected int windowCapHeight() { return 380; }
    @Override protected double windowWidthRatio() { return 0.60; }
    @Override protected double windowHeightRatio() { return 0.62; }
    @Override protected int windowMinWidth() { return 280; }
    @Override protected int windowMinHeight() { return 190; }

    // ---- Construction ------------------------------------------------------------

    @Override
    protected void buildUi() {
        // Only created here; its viewport and content height are set every frame in renderBody.
        scrollArea = new NxScrollArea();

        // The composer is anchored to the bottom of the body; COMPOSER_H is 22 but the composer is
        // drawn 18 high, leaving 4px below it.
        int composerY = bodyY + bodyH - COMPOSER_H;
        int btnSize = 18; // 16 icon + 2 padding

        int composerX = bodyX + PADDING;
        int composerW = bodyW - PADDING * 2;

        // Borderless input placed inside the composer, left of the send button.
        int inputX = composerX + 4;
        int inputY = composerY + 5;
        // 4px left inset and 4px more right margin plus the 18px send slot; step 12 of renderBody
        // uses the same formula so resizes keep the field in place.
        int inputW = composerW - btnSize - 8;
        int inputH = 11; // just enough for text + padding inside the 18px composer
        inputField = new EditBox(font, inputX, inputY, inputW, inputH, Component.literal("Message"));
        // Caps typed text at 256 characters; the sent command is "nexa " followed by the trimmed
        // text.
        inputField.setMaxLength(256);
        inputField.setBordered(false); // strip vanilla background
        inputField.setHint(Component.literal("Ask Nexa anything\u2026"));
        addWidget(inputField); // keyboard input and focus
        setInitialFocus(inputField);

        // Placed at 0,0 because step 10 of renderBody sets its bounds inside the composer every
        // frame; the header and card buttons below work the same way.
        sendButton = new NxIconButton(0, 0, 16, NxIconButton.Icon.SEND, b -> sendMessage());
        sendButton.setAccent(true);
        bodyWidgets.add(sendButton);

        int iconSize = 16;
        closeButton = new NxIconButton(0, 0, iconSize, NxIconButton.Icon.CLOSE, b -> onClose());
        configButton = new NxIconButton(0, 0, iconSize, NxIconButton.Icon.GEAR, b -> openScreen(NexaConfigScreen.createScreen(this)));
        chrome.add(configButton);
        chrome.add(closeButton);

        // Fixed 48x12 size; their position and visibility come from step 11 of renderBody,
        // depending on whether a pending action exists.
        approveButton = new NxButton(0, 0, 48, 12, "Approve", NxButton.Variant.ACCENT, b -> confirmAction());
        rejectButton = new NxButton(0, 0, 48, 12, "Reject", NxButton.Variant.DANGER, b -> cancelAction());
        bodyWidgets.add(approveButton);
        bodyWidgets.add(rejectButton);
    }

    // ---- Actions ---------------------------------------------------------------------

    private void confirmAction() {
        // Sent without a leading slash; the pending action is cleared locally even when there is
        // no player, so the card disappears either way.
        if (minecraft.player != null) minecraft.player.connection.sendCommand("nexa confirm");
        NexaClientState.clearPendingAction();
    }

    private void cancelAction() {
        // Mirrors confirmAction with the cancel subcommand.
        if (minecraft.player != null) minecraft.player.connection.sendCommand("nexa cancel");
        NexaClientState.clearPendingAction();
    }

    private void sendMessage() {
        // Guards against Enter arriving before buildUi has created the field.
        if (inputField == null) return;
        String text = inputField.getValue().trim();
        if (text.isEmpty()) return;
        // While IS_THINKING is true the send is ignored and the text stays in the field, and step
        // 9 shows a wait hint; this screen only sets the flag and never clears it.
        if (NexaClientState.IS_THINKING.get()) return; // prevent rapid-send spam

        if (minecraft.player != null) {
            minecraft.player.connection.sendCommand("nexa " + text);
        }

        // Setting the flag makes the next frame append the thinking entry and auto-scroll, because
        // thinking flips from false to true.
        NexaClientState.IS_THINKING.set(true);
        inputField.setValue("");
    }

    // ---- Body rendering ----------------------------------------------------------------

    @Override
    protected void renderBody(NxGraphics g, int mouseX, int mouseY, float delta) {
        // Order matters here: the pending card decides the viewport height, and the viewport must
        // be set before content height and scrolling.
        int composerY = bodyY + bodyH - COMPOSER_H;

        // 1. Pending action card above composer
        boolean hasPending = updatePendingAction();
        // Card height plus a 6px gap; this shrinks the chat viewport from below.
        int actionH = hasPending ? (ACTION_H + 6) : 0;

        // 2. Chat viewport
        int chatX = bodyX + PADDING;
        int chatW = bodyW - PADDING * 2;
        int chatTop = bodyY + PADDING;
        // Leaves a 6px gap above the composer, or above the card when one is shown.
        int chatBottom = composerY - 6 - actionH;
        int chatH = chatBottom - chatTop;
        scrollArea.setViewport(chatX, chatTop, chatW, chatH);

        // 3. Header buttons positioned before any interaction
        int iconSize = 16;
        int gap = 6;
        // Close sits 8px from the window's right edge, vertically centered in the title bar, and
        // config sits 6px to its left; both are placed before any click can test them.
        closeButton.setBounds(windowX + windowW - iconSize - 8, windowY + (titleBarHeight() - iconSize) / 2, iconSize, iconSize);
        configButton.setBounds(closeButton.x - iconSize - gap, windowY + (titleBarHeight() - iconSize) / 2, iconSize, iconSize);

        // 4. Chat panel background
        g.fillRoundedRect(chatX, chatTop, chatW, chatH, 8, 0xFF0F1115);
        g.drawRoundedBorder(chatX, chatTop, chatW, chatH, 8, 0x22FFFFFF);

        // 5. Build entries from current messages (cached until message count changes)
        buildEntries(g, chatW);
        scrollArea.setContentHeight(contentHeight + PADDING);

        // 6. Auto-scroll when new messages/pending action arrive
        boolean thinking = NexaClientState.IS_THINKING.get();
        int msgCount = NexaClientState.MESSAGES.size();
        // Scrolls on any new message, on thinking starting, or on the card appearing or vanishing,
        // since each of these changes what sits at the bottom; hover and other redraws leave the
        // scroll alone.
        if (msgCount > lastMessageCount || (thinking && !wasThinking) || hasPending != hadPendingAction) {
            scrollArea.scrollToBottom();
        }
        // Updated only after the comparison above, so each change triggers exactly one scroll.
        lastMessageCount = msgCount;
        wasThinking = thinking;
        hadPendingAction = hasPending;

        // 7. Render message entries (clipped to chat area)
        g.scissor(chatX + 1, chatTop + 1, chatX + chatW - 1, chatTop + chatH - 1);
        // Equals the width buildEntries wraps to, since PADDING*5 is 20; for chatW 200 it is
        // min(180, 150) = 150.
        int bubbleMaxW = Math.min(chatW - 20, (int) (chatW * 0.75));
        // Starts at the top offset by the scroll amount; each renderEntry call returns the y for
        // the next entry.
        int y = chatTop + PADDING - scrollArea.scroll();
        for (Entry e : entries) y = renderEntry(g, e, chatX, chatW, bubbleMaxW, y);
        g.scissorEnd();

        // Empty-chat hint
        if (entries.isEmpty()) {
            String title = "Nexa";
            String subtitle = "Ask anything about your world.";
            int titleW = g.textWidth(title);
            int subtitleW = g.textWidth(subtitle);
            // Centers a block of two text lines with a 4px gap between them.
            int centerY = NxLayout.center(chatTop, chatH, g.fontHeight() * 2 + 4);
            g.text(title, NxLayout.center(chatX, chatW, titleW), centerY, 0xFF4F9DFF);
            g.text(subtitle, NxLayout.center(chatX, chatW, subtitleW),
                    centerY + g.fontHeight() + 4, 0xFF6B7280);
        }
        scrollArea.renderTrack(g, mouseX, mouseY);

        // 8. Pending action card
        if (hasPending) {
            var action = NexaClientState.PENDING_ACTION.get();
            // Same top as cardY in step 11, so the buttons land inside this card.
            renderActionCard(g, action, chatX, composerY - 6 - ACTION_H, chatW, ACTION_H);
        }

        // 9. Composer background + border + thinking overlay
        int composerX = bodyX + PADDING;
        int composerW = bodyW - PADDING * 2;
        int sendW = 18; // 16 icon + 2 padding

        g.fillRoundedRect(composerX, composerY, composerW, 18, 6, 0xFF1A1D24);
        // Amber border while waiting for a response.
        int composerBorderColor = NexaClientState.IS_THINKING.get() ? 0xFFFBBF24 : 0x22FFFFFF;
        g.drawRoundedBorder(composerX, composerY, composerW, 18, 6, composerBorderColor);

        // 10. Send button inside the composer
        sendButton.setBounds(composerX + composerW - sendW - 2, composerY + 1, 16, 16);

        // Shown just above the composer only when a send would be ignored, that is, while thinking
        // with text in the field.
        if (thinking && inputField != null && !inputField.getValue().isEmpty()) {
            String hint = "Wait for response\u2026";
            g.text(hint, composerX + 4, composerY - 12, 0xFFFBBF24);
        }

        // 11. Approve / Reject buttons inside the pending action card
        if (hasPending) {
            int cardY = composerY - 6 - ACTION_H;
            // Example: a card at y=100 puts the buttons at 128 to 140, clear of the progress bar
            // at y+h-5 = 143.
            int btnY = cardY + ACTION_H - 12 - 8; // card bottom, 8px visual padding
            // Centers the pair: approve ends 2px left of the centre and reject starts 2px right of
            // it, leaving a 4px gap.
            int approveX = chatX + chatW / 2 - 48 - PADDING / 2;
            int rejectX = chatX + chatW / 2 + PADDING / 2;
            approveButton.setBounds(approveX, btnY, 48, 12);
            rejectButton.setBounds(rejectX, btnY, 48, 12);
            approveButton.visible = true;
            rejectButton.visible = true;
            approveButton.active = true;
            rejectButton.active = true;
        } else {
            // Hidden buttons are skipped, so stale bounds cannot take clicks when there is no
            // card.
            approveButton.visible = false;
            rejectButton.visible = false;
        }

        // 12. Render the EditBox LAST with absolute coords.
        if (inputField != null) {
            // Drawn last so the field sits over the composer fill; its coordinates are recomputed
            // with the same offsets as buildUi.
            inputField.setX(composerX + 4);
            inputField.setY(composerY + 5);
            inputField.setWidth(composerW - sendW - 8);
            inputField.extractRenderState(g.gg(), mouseX, mouseY, delta);
        }
    }

    // ---- Pending action ----------------------------------------------------------------

    private boolean updatePendingAction() {
        // Clears an expired action from the shared state as a side effect, so the card vanishes
        // when its timer runs out and the change triggers auto-scroll.
        var pending = NexaClientState.PENDING_ACTION.get();
        if (pending != null && pending.isExpired()) {
            NexaClientState.clearPendingAction();
            pending = null;
        }
        return pending != null;
    }

    // ---- Entries (chat message bubbles) -------------------------------------------------

    private void buildEntries(NxGraphics g, int chatW) {
        int currentMsgCount = NexaClientState.MESSAGES.size();
        // Example: chatW 200 gives min(180, 150) = 150.
        int bubbleMaxW = Math.min(chatW - PADDING * 5, (int) (chatW * 0.75));

        // Rebuild cached message entries only when the log or available width changes
        if (cachedChatW != chatW || cachedMessageCount != currentMsgCount) {
            cachedMessageEntries.clear();
            cachedBaseContentHeight = 0;

            String prevSender = null;
            int prevType = -1;

            for (var msg : NexaClientState.MESSAGES) {
                // Type codes: 0 is player, 1 is assistant, and 2 or 3 are system; any other code
                // takes the bubble path with the assistant background.
                boolean isPlayer = msg.type() == 0;
                boolean isAssistant = msg.type() == 1;
                boolean isSystem = msg.type() == 2 || msg.type() == 3;

                // The bubble text width subtracts the same PADDING*2+2 that renderEntry adds back
                // when sizing the bubble, so wrapped lines always fit.
                int maxW = isSystem ? chatW - PADDING * 4 : bubbleMaxW - PADDING * 2 - 2;
                List<List<NxText.Seg>> lines = NxText.layout(msg.message(), font, maxW);
                int h;
                int gap;
                if (isSystem) {
                    // Example with lineHeight 9 and two lines: a system entry is 2*10+4 = 24 high;
                    // an ungrouped bubble is 20+6+8 = 34.
                    h = lines.size() * (font.lineHeight + 1) + PADDING;
                    gap = PADDING;
                } else {
                    // Grouped only when the sender is non-null and both sender and type match the
                    // previous non-system message; grouped bubbles drop the label space and use a
                    // 2px gap.
                    boolean grouped = msg.sender() != null && msg.sender().equals(prevSender) && msg.type() == prevType;
                    int senderSpace = grouped ? 0 : PADDING * 2;
                    h = lines.size() * (font.lineHeight + 1) + 6 + senderSpace;
                    gap = grouped ? 2 : PADDING;
                }

                // The grouped flag is recomputed here with the same test, also forced false for
                // system lines.
                cachedMessageEntries.add(new Entry(isPlayer, isAssistant, false, isSystem, msg.type(),
                        !isSystem && msg.sender() != null && msg.sender().equals(prevSender) && msg.type() == prevType,
                        msg.sender(), lines, h, gap));
                cachedBaseContentHeight += h + gap;

                // System lines reset prevSender, so the first bubble after one always shows its
                // sender label.
                prevSender = isSystem ? null : msg.sender();
                prevType = msg.type();
            }

            cachedChatW = chatW;
            cachedMessageCount = currentMsgCount;
        }

        // Build the frame list from cache + mutable thinking entry
        entries.clear();
        // Copies the cache each frame so the thinking entry can be appended without touching the
        // cached list.
        entries.addAll(cachedMessageEntries);
        contentHeight = cachedBaseContentHeight;

        // Thinking indicator
        if (NexaClientState.IS_THINKING.get()) {
            long time = System.currentTimeMillis();
            // Rotate message every 4 seconds
            if (time - lastThinkingSwitch > 4000) {
                thinkingMessageIndex = (thinkingMessageIndex + 1) % THINKING_MESSAGES.length;
                lastThinkingSwitch = time;
            }
            // Animated dots
            int dotCount = (int) ((time / 350) % 4);
            String dots = ".".repeat(dotCount);
            String text = "\u2726 " + THINKING_MESSAGES[thinkingMessageIndex] + dots;
            // Wrap the thinking text to the bubble width
            List<List<NxText.Seg>> lines = NxText.layout(text, font, bubbleMaxW - PADDING * 2 - 2);
            int h = lines.size() * (font.lineHeight + 1) + PADDING * 2;
            // Type 0 is irrelevant here because renderEntry checks isThinking first.
            entries.add(new Entry(false, false, true, false, 0, false, "", lines, h, 6));
            contentHeight += h + 6;
        }
    }

    /**
     * Draws one entry starting at y and returns y + height + gap, the top of the next entry; the
     * thinking, system and bubble cases are handled in that order.
     */
    private int renderEntry(NxGraphics g, Entry e, int chatX, int chatW, int bubbleMaxW, int y) {
        if (e.isThinking) {
            // Left-aligned, muted text
            int lineH = font.lineHeight + 1;
            int yy = y + 4;
            for (List<NxText.Seg> line : e.lines()) {
                g.styledLine(line, chatX + PADDING, yy, 0xFFA0A4AB);
                yy += lineH;
            }
            return y + e.height + e.gap;
        } else if (e.isSystem) {
            // Centered text - no bubble
            int lineH = font.lineHeight + 1;
            int yy = y + 2;
            // Type 3 is drawn red and type 2 green.
            int textColor = e.type == 3 ? 0xFFFF5C5C : e.type == 2 ? 0xFF4ADE80 : 0xFF6B7280;
            for (List<NxText.Seg> line : e.lines()) {
                int lineWidth = g.styledWidth(line);
                // Each wrapped line is centered on its own width.
                int lx = chatX + (chatW - lineWidth) / 2;
                g.styledLine(line, lx, yy, textColor);
                yy += lineH;
            }
            return y + e.height + e.gap;
        } else {
            // Chat bubble for player and Nexa
            int maxLineWidth = 0;
            for (List<NxText.Seg> line : e.lines()) maxLineWidth = Math.max(maxLineWidth, g.styledWidth(line));
            // Shrinks to the widest line; for example, a widest line of 60 gives min(150, 70) =
            // 70.
            int bubbleW = Math.min(bubbleMaxW, maxLineWidth + PADDING * 2 + 2);
            int bubbleH = e.lines().size() * (font.lineHeight + 1) + PADDING * 2;

            int bx;
            if (e.isPlayer) {
                // Player bubbles are right-aligned; all others are left-aligned.
                bx = chatX + chatW - PADDING - bubbleW;
            } else {
                bx = chatX + PADDING;
            }

            int bubbleY;

            if (e.grouped) {
                bubbleY = y;
            } else {
                String sender = e.sender();
                if (sender != null && !sender.isEmpty()) {
                    int senderColor = e.isPlayer ? 0xFF4F9DFF : e.isAssistant ? 0xFFA0A4AB : 0xFF6B7280;
                    int labelX = e.isPlayer ? bx + bubbleW - g.textWidth(sender) : bx;
                    g.text(sender, labelX, y, senderColor);
                }
                // The sender label takes 10px above the bubble; grouped bubbles start directly at
                // y instead.
                bubbleY = y + 10;
            }

            int bg = e.isPlayer ? NxPalette.BUBBLE_PLAYER : NxPalette.BUBBLE_ASSISTANT;
            g.fillRoundedRect(bx, bubbleY, bubbleW, bubbleH, 6, bg);

            int lineH = font.lineHeight + 1;
            int ty = bubbleY + PADDING;
            int textColor = 0xFFE8EAED;
            for (List<NxText.Seg> line : e.lines()) {
                g.styledLine(line, bx + PADDING, ty, textColor);
                ty += lineH;
            }
            return y + e.height + e.gap;
        }
    }

    /**
     * Card height, used in renderBody both to shrink the viewport and to place the buttons.
     */
    private static final int ACTION_H = 48;

    private void renderActionCard(NxGraphics g, NexaClientState.PendingAction action, int x, int y, int w, int h) {
        // Risk-level accent
        int accent = 0xFFFBBF24; // default warn
        // Matched by case-insensitive substring: high, critical or danger give red, then low or
        // info give green; anything else, including null, stays amber.
        String risk = action.riskLevel();
        if (risk != null) {
            String rl = risk.toLowerCase();
            if (rl.contains("high") || rl.contains("critical") || rl.contains("danger")) accent = 0xFFFF5C5C;
            else if (rl.contains("low") || rl.contains("info")) accent = 0xFF4ADE80;
        }

        g.roundedPanel(x, y, w, h, 8, 0xFF21252E, 0x40FFFFFF);

        // Left accent bar
        g.fillRoundedRect(x, y, 4, h, 4, accent);

        // Title
        String title = action.title();
        if (title == null || title.isEmpty()) title = "Approval Needed";
        g.text(title, x + PADDING * 2, y + PADDING, 0xFFFBBF24);

        // Timer badge
        int remaining = action.getRemainingSeconds();
        String timeText = remaining + "s";
        // At 5 seconds or less the timer is red, at 10 or less amber, otherwise green; the
        // progress bar uses the same colour.
        int timeColor = remaining <= 5 ? 0xFFFF5C5C : remaining <= 10 ? 0xFFFBBF24 : 0xFF4ADE80;
        g.text(timeText, x + w - PADDING * 2 - g.textWidth(timeText), y + PADDING, timeColor);

        // Summary
        if (action.summary() != null && !action.summary().isEmpty()) {
            // Cut to the card width minus two margins of PADDING*2 each.
            String summary = g.truncate(action.summary(), w - PADDING * 4);
            g.text(summary, x + PADDING * 2, y + PADDING * 4, 0xFFA0A4AB);
        }

        // Progress bar at the bottom
        float progress = action.timeoutSeconds() > 0 ? (float) remaining / action.timeoutSeconds() : 0;
        g.progressBar(x + PADDING * 2, y + h - 5, w - PADDING * 4, 2, progress, 0xFF0F1115, timeColor);
        // NOTE: approve/reject buttons positioned in renderBody()
    }

    /**
     * Enter is consumed even when sendMessage ignores it; the keypad Enter is a different GLFW key
     * and goes to the base screen.
     */
    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // Enter always sends and is consumed, so it never reaches the base screen.
        if (keyEvent.key() == GLFW.GLFW_KEY_ENTER) {
            sendMessage();
            return true;
        }
        return super.keyPressed(keyEvent);
    }

    // Layout tokens -------------------------------------------------------------

    private static final int COMPOSER_H = 22;
    /**
     * Base spacing unit; many offsets are multiples of it, such as PADDING*5 = 20 for the bubble
     * width margin.
     */
    private static final int PADDING = 4;
}
