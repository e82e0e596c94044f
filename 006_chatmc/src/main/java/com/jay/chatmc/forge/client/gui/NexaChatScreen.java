/*
 * Renders a chat panel from the shared NexaClientState lists and flags. Each m_88315_ call
 * flattens MESSAGES, plus an animated thinking line while IS_THINKING is set, into wrapped and
 * coloured rows, then scrolls and clips them. While an unexpired PendingAction exists, it also
 * shows an approval panel with a countdown. Typed text goes out as a "nexa " command and sets
 * IS_THINKING, which blocks further sends until that flag is reset. Approve and Reject send "nexa
 * confirm" or "nexa cancel" and clear the pending action. m_88315_ reads approveButton and
 * rejectButton, so m_7856_ must have created them first.
 */
package com.jay.chatmc.forge.client.gui;

import com.jay.chatmc.forge.client.NexaClientState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Custom chat screen for Nexa AI with scrollable messages and themed UI.
 */
public class NexaChatScreen extends Screen {

  private EditBox inputField;
  private Button configButton;
  private Button approveButton;
  private Button rejectButton;
  /**
   * Pixels scrolled down from the top of the content. The scroll handler can push it out of range,
   * and the next render clamps it to between 0 and maxScroll.
   */
  private double scrollOffset = 0;
  private static final String[] THINKING_MESSAGES = {
      "Nexa is pondering", "Nexa is consulting ancient blocks", "Nexa is asking the Ender Dragon",
      "Nexa is mining for wisdom", "Nexa is crafting a response", "Nexa is brewing thoughts",
      "Nexa is exploring data caves", "Nexa is enchanting words", "Nexa is smelting ideas",
      "Nexa is decoding redstone", "Nexa is checking recipes", "Nexa is wandering memories",
      "Nexa is summoning knowledge", "Nexa is loading brain chunks"
  };
  /**
   * Both start at 0, so the first thinking frame switches at once (time minus 0 is over 4000) and
   * shows index 1 before index 0.
   */
  private int thinkingMessageIndex = 0;
  private long lastThinkingSwitch = 0;

  // Layout constants
  private static final int MARGIN_X = 20;
  private static final int MARGIN_Y = 30;
  private static final int INPUT_HEIGHT = 20;
  /**
   * Vertical space taken from the chat area while a pending action is shown, so the chat bottom
   * moves up by 50 pixels.
   */
  private static final int ACTION_PANEL_HEIGHT = 50;

  /** Helper record to store a rendered line with its color */
  private record RenderLine(String text, int color, boolean isThinking) {
  }

  /**
   * Values from the previous frame, compared each render to detect new messages, the start of
   * thinking or the approval panel toggling, each of which triggers auto-scroll to the bottom.
   */
  private int lastMessageCount = 0;
  private boolean wasThinking = false;
  private boolean hadPendingAction = false;

  public NexaChatScreen() {
    super(Component.m_237113_("Nexa AI Chat"));
  }

  @Override
  protected void m_7856_() {
    // The 40 equals two MARGIN_X, so the box spans the same horizontal range as the chat
    // background.
    int inputWidth = this.f_96543_ - 40;
    int inputY = this.f_96544_ - MARGIN_Y - INPUT_HEIGHT;

    // Input field
    this.inputField = new EditBox(this.f_96547_, MARGIN_X, inputY, inputWidth, 20, Component.m_237113_("Message"));
    this.inputField.m_94199_(256);
    this.inputField.m_94182_(true);
    this.m_142416_(this.inputField);
    this.m_264313_(this.inputField);

    // Config button at top-right
    int configBtnWidth = 50;
    // Passes this screen to NexaConfigScreen.createScreen and switches to the screen it returns.
    this.configButton = Button.m_253074_(Component.m_237113_("Config"), button -> {
      this.f_96541_.m_91152_(NexaConfigScreen.createScreen(this));
    }).m_252987_(this.f_96543_ - MARGIN_X - configBtnWidth, 5, configBtnWidth, 20).m_253136_();
    this.m_142416_(this.configButton);

    // Approve/Reject buttons
    int buttonWidth = 70;
    int buttonSpacing = 8;
    // Puts the buttons 26 pixels below the top of the approval panel, which starts
    // ACTION_PANEL_HEIGHT above the input area; for f_96544_ = 240 that is y = 166.
    int buttonsY = this.f_96544_ - MARGIN_Y - INPUT_HEIGHT - ACTION_PANEL_HEIGHT + 26;
    // Approve ends 4 pixels left of centerX and Reject starts 4 pixels right of it, leaving an
    // 8-pixel gap that is centred.
    int centerX = this.f_96543_ / 2;

    // Approve button
    this.approveButton = Button.m_253074_(Component.m_237113_("✓ Approve"), button -> {
      // When f_91074_ is null nothing is sent and the pending action stays, so the panel remains
      // until it is handled or times out.
      if (this.f_96541_.f_91074_ != null) {
        this.f_96541_.f_91074_.f_108617_.m_246623_("nexa confirm");
        NexaClientState.clearPendingAction();
      }
    }).m_252987_(centerX - buttonWidth - buttonSpacing / 2, buttonsY, buttonWidth, 20).m_253136_();

    // Reject button
    this.rejectButton = Button.m_253074_(Component.m_237113_("✗ Reject"), button -> {
      if (this.f_96541_.f_91074_ != null) {
        this.f_96541_.f_91074_.f_108617_.m_246623_("nexa cancel");
        NexaClientState.clearPendingAction();
      }
    }).m_252987_(centerX + buttonSpacing / 2, buttonsY, buttonWidth, 20).m_253136_();

    this.m_142416_(this.approveButton);
    this.m_142416_(this.rejectButton);

    // Initially hide buttons
    updateApprovalButtonsVisibility();
  }

  /**
   * Runs on every render as well as at setup, so the buttons hide in the same frame that the
   * countdown reaches zero.
   */
  private void updateApprovalButtonsVisibility() {
    NexaClientState.PendingAction pending = NexaClientState.PENDING_ACTION.get();
    boolean hasPending = pending != null && !pending.isExpired();
    this.approveButton.f_93624_ = hasPending;
    this.rejectButton.f_93624_ = hasPending;
  }

  /**
   * Whitespace-only input is ignored. While thinking, the method returns without clearing the
   * field, so the text stays and the render shows the wait hint.
   */
  private void sendMessage() {
    String text = this.inputField.m_94155_().trim();
    if (!text.isEmpty()) {
      if (NexaClientState.IS_THINKING.get()) {
        return;
      }
      this.f_96541_.f_91074_.f_108617_.m_246623_("nexa " + text);
      // Nothing in this class resets the flag; the next send waits until other code sets it back
      // to false.
      NexaClientState.IS_THINKING.set(true);
      this.inputField.m_94144_("");
    }
  }

  @Override
  public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
    updateApprovalButtonsVisibility();

    // Check for pending action and update layout
    NexaClientState.PendingAction pendingAction = NexaClientState.PENDING_ACTION.get();
    boolean hasPendingAction = pendingAction != null && !pendingAction.isExpired();

    // Auto-clear expired pending actions
    if (pendingAction != null && pendingAction.isExpired()) {
      NexaClientState.clearPendingAction();
      pendingAction = null;
      hasPendingAction = false;
    }

    // Calculate layout - adjust chat area if action panel is visible
    int actionPanelSpace = hasPendingAction ? ACTION_PANEL_HEIGHT : 0;
    // Example: with f_96544_ = 240 and no pending action, chatBottom = 240 - 30 - 20 - 5 = 185;
    // with the panel it is 135.
    int chatBottom = this.f_96544_ - MARGIN_Y - INPUT_HEIGHT - 5 - actionPanelSpace;
    int chatTop = MARGIN_Y;
    int chatWidth = this.f_96543_ - MARGIN_X * 2 - 10;

    // Background panel for the whole chat area
    context.m_280509_(MARGIN_X, chatTop, this.f_96543_ - MARGIN_X, chatBottom, 0x70000000);

    // Header label
    context.m_280430_(this.f_96547_,
        Component.m_237113_("Nexa AI").m_130944_(ChatFormatting.BOLD, ChatFormatting.AQUA),
        MARGIN_X + 5, chatTop - 12, 0xFFFFFF, true);

    // Render action approval panel if pending
    if (hasPendingAction) {
      renderActionApprovalPanel(context, pendingAction, chatBottom);
    }

    List<NexaClientState.ChatMessage> messages = NexaClientState.MESSAGES;
    int lineHeight = 12;
    // Subtracts 10 for the 5-pixel padding at the top and the matching space at the bottom of the
    // visible text area.
    int chatHeight = chatBottom - chatTop - 10;

    // Process all messages into lines
    List<RenderLine> allLines = new ArrayList<>();

    // Each message becomes its wrapped rows followed by an empty spacer row. Empty rows still take
    // 12 pixels but draw nothing.
    for (int i = 0; i < messages.size(); i++) {
      NexaClientState.ChatMessage msg = messages.get(i);

      // Color based on type: 0=user, 1=assistant, anything else=system
      int color;
      if (msg.type() == 0) {
        color = 0xFFDDDDDD; // User - lighter gray
      } else if (msg.type() == 1) {
        color = 0xFF55FFFF; // Assistant - cyan
      } else {
        color = 0xFFAAAAAA; // System - gray
      }

      // Add spacing indicator for user messages
      String prefix = msg.type() == 0 ? "> " : "";
      // Rows wrap at chatWidth, which is f_96543_ minus 50, leaving room for the text inset and
      // the scrollbar.
      List<String> wrappedLines = wrapText(prefix + msg.message(), chatWidth);

      for (String line : wrappedLines) {
        allLines.add(new RenderLine(line, color, false));
      }

      // Add blank line between messages
      allLines.add(new RenderLine("", 0, false));
    }

    // Add thinking indicator if active
    boolean isThinking = NexaClientState.IS_THINKING.get();
    if (isThinking) {
      long time = System.currentTimeMillis();
      // The phrase advances every 4000 ms and wraps to index 0 after the last of the 14 entries.
      if (time - lastThinkingSwitch > 4000) {
        thinkingMessageIndex = (thinkingMessageIndex + 1) % THINKING_MESSAGES.length;
        lastThinkingSwitch = time;
      }
      // time / 350 mod 4 gives 0 to 3 dots, a full cycle every 1.4 seconds.
      int dotCount = (int) ((time / 350) % 4);
      String dots = ".".repeat(dotCount);
      String thinkingText = "✦ " + THINKING_MESSAGES[thinkingMessageIndex] + dots;
      List<String> wrappedThinking = wrapText(thinkingText, chatWidth);
      for (String line : wrappedThinking) {
        allLines.add(new RenderLine(line, 0xFFAAAAAA, true));
      }
      allLines.add(new RenderLine("", 0, false));
    }

    // Calculate total content height
    int totalContentHeight = allLines.size() * lineHeight;
    // Example: 30 rows × 12 = 360 pixels of content in a 150-pixel area gives maxScroll = 210.
    // Content shorter than the area gives 0.
    int maxScroll = Math.max(0, totalContentHeight - chatHeight);

    // Auto-scroll to bottom when new content added
    if (messages.size() > lastMessageCount ||
        (isThinking && !wasThinking) ||
        (hasPendingAction != hadPendingAction)) {
      scrollOffset = maxScroll;
    }

    lastMessageCount = messages.size();
    wasThinking = isThinking;
    hadPendingAction = hasPendingAction;

    if (scrollOffset > maxScroll)
      scrollOffset = maxScroll;
    if (scrollOffset < 0)
      scrollOffset = 0;

    // Enable scissor for clipping chat content
    context.m_280588_(MARGIN_X, chatTop, this.f_96543_ - MARGIN_X, chatBottom);

    // Render lines
    int y = chatTop + 5 - (int) scrollOffset;
    for (RenderLine line : allLines) {
      // Skips rows lying wholly outside the area. Rows that partly overlap are drawn and cut by
      // the scissor region.
      if (y + lineHeight > chatTop && y < chatBottom) {
        if (!line.text().isEmpty()) {
          context.m_280430_(this.f_96547_, Component.m_237113_(line.text()), MARGIN_X + 5, y, line.color(), true);
        }
      }
      y += lineHeight;
    }

    context.m_280618_();

    // Draw scrollbar if needed
    if (maxScroll > 0) {
      int scrollbarX = this.f_96543_ - MARGIN_X - 4;
      int scrollbarHeight = chatBottom - chatTop - 4;
      context.m_280509_(scrollbarX, chatTop + 2, scrollbarX + 2, chatBottom - 2, 0x20FFFFFF);

      // Example: chatHeight 150, content 360 and scrollbarHeight 156 give a thumb of 65 pixels,
      // with a minimum of 20. The maxScroll > 0 guard keeps both divisions off zero.
      int thumbHeight = Math.max(20, (int) ((float) chatHeight / totalContentHeight * scrollbarHeight));
      // At scrollOffset 105 of 210, the thumb sits halfway through the 91 spare pixels, at chatTop
      // + 2 + 45.
      int thumbY = chatTop + 2 + (int) ((float) scrollOffset / maxScroll * (scrollbarHeight - thumbHeight));
      context.m_280509_(scrollbarX, thumbY, scrollbarX + 2, thumbY + thumbHeight, 0x80FFFFFF);
    }

    // Empty state message
    if (messages.isEmpty() && !isThinking) {
      context.m_280430_(this.f_96547_,
          Component.m_237113_("Ask Nexa anything...").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
          MARGIN_X + 5, chatTop + 10, 0xFF888888, true);
    }

    // Render "wait for response" warning above input
    if (isThinking && this.inputField != null && !this.inputField.m_94155_().isEmpty()) {
      // Sits 15 pixels above the input row and moves up with the approval panel so it does not
      // overlap it.
      int hintY = this.f_96544_ - MARGIN_Y - INPUT_HEIGHT - 15 - actionPanelSpace;
      context.m_280430_(this.f_96547_,
          Component.m_237113_("⏳ Wait for response...").m_130944_(ChatFormatting.YELLOW, ChatFormatting.ITALIC),
          MARGIN_X + 5, hintY, 0xFFFFAA00, true);
    }

    // Render widgets (including input field and buttons)
    super.m_88315_(context, mouseX, mouseY, delta);
  }

  /**
   * Renders the action approval panel above the input field.
   */
  private void renderActionApprovalPanel(GuiGraphics context, NexaClientState.PendingAction action, int panelTop) {
    // The bottom is fixed just above the input area while the top is the caller's chatBottom, so
    // the panel fills exactly the space freed by actionPanelSpace.
    int panelBottom = this.f_96544_ - MARGIN_Y - INPUT_HEIGHT - 5;
    int panelLeft = MARGIN_X;
    int panelRight = this.f_96543_ - MARGIN_X;

    // Background panel
    context.m_280509_(panelLeft, panelTop + 2, panelRight, panelBottom, 0x90332200);

    // Top border accent
    context.m_280509_(panelLeft, panelTop + 2, panelRight, panelTop + 4, 0xFFFF8800);

    // Title and countdown
    String titleText = "⚠ " + (action.title().isEmpty() ? "Approval Needed" : action.title());
    context.m_280430_(this.f_96547_,
        Component.m_237113_(titleText).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
        panelLeft + 6, panelTop + 8, 0xFFFFAA00, true);

    // Countdown timer
    int remaining = action.getRemainingSeconds();
    String timeText = remaining + "s";
    // Red at 5 seconds or less, orange at 10 or less, otherwise green.
    int timeColor = remaining <= 5 ? 0xFFFF5555 : (remaining <= 10 ? 0xFFFFAA00 : 0xFF55FF55);
    // Measures the text width so the countdown ends 6 pixels from the panel's right edge.
    int timeWidth = this.f_96547_.m_92895_(timeText);
    context.m_280430_(this.f_96547_, Component.m_237113_(timeText), panelRight - 6 - timeWidth, panelTop + 8, timeColor,
        true);

    // Summary (truncate if too long)
    if (!action.summary().isEmpty()) {
      int maxSummaryWidth = panelRight - panelLeft - 16;
      String summary = action.summary();
      if (this.f_96547_.m_92895_(summary) > maxSummaryWidth) {
        // Drops one character at a time until the text plus "..." fits. It stops at 10 characters,
        // so on a very narrow panel the result can still be wider than the limit.
        while (this.f_96547_.m_92895_(summary + "...") > maxSummaryWidth && summary.length() > 10) {
          summary = summary.substring(0, summary.length() - 1);
        }
        summary = summary + "...";
      }
      context.m_280430_(this.f_96547_, Component.m_237113_(summary), panelLeft + 6, panelTop + 20, 0xFFCCCCCC, true);
    }
  }

  /**
   * Splits on newlines, then fills each row greedily with space-separated words measured by the
   * font. A word wider than maxWidth gets a row of its own and is never broken. Null or empty
   * input yields no rows, and blank paragraphs yield empty rows.
   */
  private List<String> wrapText(String text, int maxWidth) {
    List<String> lines = new ArrayList<>();
    if (text == null || text.isEmpty())
      return lines;

    String[] paragraphs = text.split("\n");
    for (String paragraph : paragraphs) {
      if (paragraph.isEmpty()) {
        lines.add("");
        continue;
      }

      StringBuilder currentLine = new StringBuilder();
      String[] words = paragraph.split(" ");

      for (String word : words) {
        String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
        int testWidth = this.f_96547_.m_92895_(testLine);

        if (testWidth <= maxWidth) {
          if (currentLine.length() > 0)
            currentLine.append(" ");
          currentLine.append(word);
        } else {
          // Flushes the full row and starts the next one with the word that did not fit.
          if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
            currentLine = new StringBuilder(word);
          } else {
            // Only reached when the row is empty, meaning the word alone is too wide; it is
            // emitted as-is and currentLine stays empty.
            lines.add(word);
          }
        }
      }

      if (currentLine.length() > 0)
        lines.add(currentLine.toString());
    }

    return lines;
  }

  @Override
  public boolean m_6050_(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
    // 15 pixels per unit, with positive amounts moving toward the top. The value is not clamped
    // here; the next render clamps it.
    scrollOffset -= verticalAmount * 15;
    return true;
  }

  @Override
  public boolean m_7933_(KeyEvent event) {
    if (event.f_412394_() == 257) { // GLFW.GLFW_KEY_ENTER
      sendMessage();
      return true;
    }
    // Keys other than Enter go to the superclass, which lets the focused input field receive
    // typing.
    return super.m_7933_(event);
  }

  @Override
  public boolean m_7043_() {
    return false;
  }
}
