// Stand-in for Minecraft's client: the one game window with its open screen, player, font and main render
// target. Tasks given to execute() run on the next tick; render() draws a plain world backdrop and the screen.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;

    public Screen screen;
    public LocalPlayer player;
    public final Font font = new Font();
    public final int guiWidth;
    public final int guiHeight;
    public final int guiScale;
    private final RenderTarget mainRenderTarget;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private List<GuiGraphicsExtractor.DrawnText> drawnTexts = List.of();

    /** The window is guiWidth x guiHeight GUI pixels, each guiScale real pixels square. */
    public Minecraft(int guiWidth, int guiHeight, int guiScale) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.guiScale = guiScale;
        this.mainRenderTarget = new RenderTarget(guiWidth * guiScale, guiHeight * guiScale);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void setScreenAndShow(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) old.removed();
        if (next != null) next.init(this, guiWidth, guiHeight);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /** Host side: one client tick, running the queued tasks and then the open screen's tick. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (screen != null) screen.tick();
    }

    /** Host side: draws one frame (sky, ground, then the open screen, the mouse away) into the render target. */
    public void render() {
        Graphics2D g = mainRenderTarget.image().createGraphics();
        int w = mainRenderTarget.width;
        int h = mainRenderTarget.height;
        g.setPaint(new GradientPaint(0, 0, new Color(0x6FA8FF), 0, h * 0.6f, new Color(0xBFD9FF)));
        g.fillRect(0, 0, w, h * 3 / 5);
        g.setColor(new Color(0x5D9B3A));
        g.fillRect(0, h * 3 / 5, w, h - h * 3 / 5);
        g.dispose();
        if (screen == null) {
            drawnTexts = List.of();
            return;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mainRenderTarget.image(), guiScale);
        screen.extractRenderState(graphics, -1, -1, 1f);
        graphics.close();
        drawnTexts = graphics.texts();
    }

    /** Host side: the texts of the last frame, with where they were drawn. */
    public List<GuiGraphicsExtractor.DrawnText> drawnTexts() {
        return drawnTexts;
    }
}
