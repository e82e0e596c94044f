/*
 * Base for centered, windowed screens: init sizes and centers a window from the screen dimensions,
 * derives a body area and then calls buildUi so a subclass can fill the chrome, bodyWidgets and
 * scrollWidgets lists and optionally a scroll area. Rendering draws a dimmed backdrop, the window
 * frame and title, then body content under a 0.85 scale about the body's top-left corner, then
 * chrome unscaled, then open dropdown overlays. Every mouse handler maps pointer positions into
 * that scaled body space before dispatching, except for chrome, which sees raw coordinates. The
 * lists are emptied on each init and refilled by buildUi.
 */
package com.jay.chatmc.client.toolkit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public abstract class NxScreen extends Screen {

    /**
     * Window rectangle in screen pixels.
     */
    protected int windowX;
    protected int windowY;
    protected int windowW;
    protected int windowH;
    /**
     * The body origin is in screen pixels, but bodyW and bodyH are measured in the scaled body
     * space.
     */
    protected int bodyX;
    protected int bodyY;
    protected int bodyW;
    protected int bodyH;

    protected final List<NxWidget> chrome = new ArrayList<>();
    protected final List<NxWidget> bodyWidgets = new ArrayList<>();
    protected final List<NxWidget> scrollWidgets = new ArrayList<>();
    protected NxScrollArea scrollArea;

    private final Component title;

    protected NxScreen(Component title) {
        super(title);
        this.title = title;
    }

    protected Component windowTitle() {
        return title;
    }

    protected int windowCapWidth() { return 646; }

    protected int windowCapHeight() { return 476; }

    protected double windowWidthRatio() { return 0.663; }

    protected double windowHeightRatio() { return 0.663; }

    protected int windowMinWidth() { return 255; }

    protected int windowMinHeight() { return 170; }

    protected int titleBarHeight() { return 20; }

    protected abstract void buildUi();

    protected abstract void renderBody(NxGraphics g, int mouseX, int mouseY, float delta);

    @Override
    protected void init() {
        super.init();
        // Emptying every list first keeps a re-run of init, as on a window resize, from
        // duplicating widgets.
        clearWidgets();
        chrome.clear();
        bodyWidgets.clear();
        scrollWidgets.clear();
        scrollArea = null;

        // The usable area keeps an 8-pixel margin on each side but never drops below 120, so on a
        // tiny screen it may be larger than the screen itself.
        int availableW = Math.max(120, width - 16);
        int availableH = Math.max(120, height - 16);
        // Example on an 854x480 screen: 854 * 0.663 rounds to 566, under the 646 cap, and 480 *
        // 0.663 rounds to 318, under 476.
        int targetW = Math.min(windowCapWidth(), (int) Math.round(width * windowWidthRatio()));
        int targetH = Math.min(windowCapHeight(), (int) Math.round(height * windowHeightRatio()));
        // The lower bound is capped at the available size so it can't exceed the upper bound on
        // small screens; in the example 566 lies within 255..838 and 318 within 170..464, so both
        // stay and the window is centered at (144, 81).
        windowW = NxLayout.clamp(targetW, Math.min(windowMinWidth(), availableW), availableW);
        windowH = NxLayout.clamp(targetH, Math.min(windowMinHeight(), availableH), availableH);
        windowX = (width - windowW) / 2;
        windowY = (height - windowH) / 2;

        int tb = titleBarHeight();
        // One pixel is left for the border on the left, right and bottom, with the title bar
        // above; for the example window bodyW is 564 / 0.85, about 663.5, rounded to 664, and
        // bodyH is 297 / 0.85 rounded to 349.
        bodyX = windowX + 1;
        bodyY = windowY + tb;
        // The body is drawn at 0.85 scale, so its logical size is larger than the on-screen area.
        bodyW = (int) Math.round((windowW - 2) / 0.85);
        bodyH = (int) Math.round((windowH - tb - 1) / 0.85);

        // Called last so the subclass can place widgets using the finished window and body fields.
        buildUi();
    }

    protected void renderFrame(NxGraphics g, int mouseX, int mouseY, float delta) {
        g.fill(0, 0, width, height, NxPalette.BG_DIM);

        int tb = titleBarHeight();
        int radius = 8;
        g.shadow(windowX, windowY, windowW, windowH, radius, 6, NxPalette.SHADOW);
        g.fillRoundedRect(windowX, windowY, windowW, windowH, radius, NxPalette.WINDOW_BG);
        // This bar rounds all four corners; the plain rect after it covers the bar's bottom
        // radius, squaring the lower corners so only the top ones stay rounded.
        g.fillRoundedRect(windowX, windowY, windowW, tb, radius, NxPalette.TITLE_BAR_BG);
        g.rect(windowX, windowY + tb - radius, windowW, radius, NxPalette.TITLE_BAR_BG);
        // A 1-pixel divider along the bottom edge of the title bar.
        g.rect(windowX, windowY + tb - 1, windowW, 1, 0x334F9DFF);
        g.drawRoundedBorder(windowX, windowY, windowW, windowH, radius, 0x40FFFFFF);

        // Vertically centers the title within the bar, 12 pixels in from the left edge.
        g.text(windowTitle(), windowX + 12, windowY + (tb - g.fontHeight()) / 2, 0xFFE8EAED);

        // Scale the body around its top-left corner and map the mouse into body space.
        Matrix3x2fStack pose = g.gg().pose();
        pose.pushMatrix();
        pose.translate(bodyX, bodyY);
        pose.scale(0.85f, 0.85f);
        pose.translate(-bodyX, -bodyY);
        // Inverse of the pose: a body point p appears at bodyX + (p - bodyX) * 0.85, so the
        // pointer maps back by dividing; with bodyX 145, mouseX 400 becomes 145 + 255 / 0.85 =
        // 445.
        int scaledMouseX = (int) Math.round(bodyX + (mouseX - bodyX) / 0.85);
        int scaledMouseY = (int) Math.round(bodyY + (mouseY - bodyY) / 0.85);
        renderBody(g, scaledMouseX, scaledMouseY, delta);
        for (NxWidget w : bodyWidgets) w.render(g, scaledMouseX, scaledMouseY, delta);
        pose.popMatrix();
        // Chrome is drawn after the pop, at normal scale and with raw pointer coordinates, above
        // the body.
        for (NxWidget w : chrome) w.render(g, mouseX, mouseY, delta);
        // Open dropdown overlays are drawn last so they sit above everything else.
        pose.pushMatrix();
        pose.translate(bodyX, bodyY);
        pose.scale(0.85f, 0.85f);
        pose.translate(-bodyX, -bodyY);
        // Overlays from scrollWidgets come first, so an open dropdown in bodyWidgets paints over
        // one from the scroll list.
        for (NxWidget w : scrollWidgets) {
            if (w instanceof NxDropdown dd && dd.isOpen()) dd.renderOverlay(g, scaledMouseX, scaledMouseY, delta);
        }
        for (NxWidget w : bodyWidgets) {
            if (w instanceof NxDropdown dd && dd.isOpen()) dd.renderOverlay(g, scaledMouseX, scaledMouseY, delta);
        }
        pose.popMatrix();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        NxGraphics g = new NxGraphics(context, font);
        // The frame goes first, so whatever the base Screen draws lands on top of it.
        renderFrame(g, mouseX, mouseY, delta);
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean inside) {
        double mx = event.x(), my = event.y();
        int button = event.button();
        // Same body-space mapping as rendering, kept as doubles.
        double smx = bodyX + (mx - bodyX) / 0.85;
        double smy = bodyY + (my - bodyY) / 0.85;
        // Open dropdowns get the first chance at a click so a click on their overlay isn't taken
        // by a widget beneath; each list is walked from last to first.
        for (int i = scrollWidgets.size() - 1; i >= 0; i--) {
            NxWidget w = scrollWidgets.get(i);
            if (w instanceof NxDropdown dd && dd.isOpen() && dd.mouseClicked(smx, smy, button)) return true;
        }
        for (int i = bodyWidgets.size() - 1; i >= 0; i--) {
            NxWidget w = bodyWidgets.get(i);
            if (w instanceof NxDropdown dd && dd.isOpen() && dd.mouseClicked(smx, smy, button)) return true;
        }
        // Chrome is tested with unscaled coordinates because it is drawn outside the scale
        // transform.
        for (int i = chrome.size() - 1; i >= 0; i--) {
            if (chrome.get(i).mouseClicked(mx, my, button)) return true;
        }
        // The scroll area is tried before any content widget, so a click on its bar isn't passed
        // to the widgets underneath.
        if (scrollArea != null && scrollArea.mouseClicked(smx, smy, button)) return true;
        for (int i = scrollWidgets.size() - 1; i >= 0; i--) {
            if (scrollWidgets.get(i).mouseClicked(smx, smy, button)) return true;
        }
        for (int i = bodyWidgets.size() - 1; i >= 0; i--) {
            if (bodyWidgets.get(i).mouseClicked(smx, smy, button)) return true;
        }
        // Widgets registered with the base Screen receive body-space coordinates as well.
        return super.mouseClicked(new MouseButtonEvent(smx, smy, event.buttonInfo()), inside);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mx = event.x(), my = event.y();
        int button = event.button();
        double smx = bodyX + (mx - bodyX) / 0.85;
        double smy = bodyY + (my - bodyY) / 0.85;
        // Drag deltas are divided by 0.85 too so they stay in body units; chrome is never offered
        // drags.
        double sdragX = dragX / 0.85, sdragY = dragY / 0.85;
        if (scrollArea != null && scrollArea.mouseDragged(smx, smy, button, sdragX, sdragY)) return true;
        for (NxWidget w : scrollWidgets) {
            if (w.mouseDragged(smx, smy, button, sdragX, sdragY)) return true;
        }
        for (NxWidget w : bodyWidgets) {
            if (w.mouseDragged(smx, smy, button, sdragX, sdragY)) return true;
        }
        return super.mouseDragged(new MouseButtonEvent(smx, smy, event.buttonInfo()), sdragX, sdragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double mx = event.x(), my = event.y();
        int button = event.button();
        double smx = bodyX + (mx - bodyX) / 0.85;
        double smy = bodyY + (my - bodyY) / 0.85;
        // Every widget is told of the release, wherever the pointer is, so any drag state ends
        // even when the button is released away from it.
        if (scrollArea != null) scrollArea.mouseReleased();
        for (NxWidget w : scrollWidgets) w.mouseReleased(smx, smy, button);
        for (NxWidget w : bodyWidgets) w.mouseReleased(smx, smy, button);
        return super.mouseReleased(new MouseButtonEvent(smx, smy, event.buttonInfo()));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel goes to the scroll area regardless of pointer position; it consumes it only
        // when the content overflows, otherwise the base Screen handles it.
        if (scrollArea != null) {
            if (scrollArea.mouseScrolled(verticalAmount)) return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // The screen closes here before anything else sees the key.
        if (keyEvent.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(keyEvent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Advances the scroll animation and scrollbar fade, then each widget list in turn.
        if (scrollArea != null) scrollArea.tick();
        for (NxWidget w : scrollWidgets) w.tick();
        for (NxWidget w : bodyWidgets) w.tick();
        for (NxWidget w : chrome) w.tick();
    }

    protected void openScreen(Screen next) {
        minecraft.setScreenAndShow(next);
    }
}
