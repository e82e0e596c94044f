/*
 * Pins down the toolkit's layout behaviour with plain JUnit checks: text wrapping and markdown
 * flags, ellipsis truncation, slider snapping and change reporting, eased scrolling within content
 * bounds, and clamp and centre arithmetic. Each test builds its widget directly and drives it with
 * mouse or tick calls, with no screen around it.
 */
package com.jay.chatmc.client.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

import org.junit.jupiter.api.Test;

/** The layout rules the chat and config screens rest on; the stand-in font is 6 px a character. */
class ToolkitRulesTest {
    private final Font font = new Font();

    /**
     * Joins each laid-out line's segments back into one string, so assertions compare plain text
     * however markdown split a line into segments.
     */
    private static List<String> lines(List<List<NxText.Seg>> laidOut) {
        List<String> out = new ArrayList<>();
        for (List<NxText.Seg> line : laidOut) {
            StringBuilder sb = new StringBuilder();
            for (NxText.Seg seg : line) sb.append(seg.text());
            out.add(sb.toString());
        }
        return out;
    }

    @Test
    void textWrapsAtWordsSplitsLongWordsAndKeepsMarkdownFlags() {
        // "hello world" is 11 characters, 66 px, so it exactly fills the width and must stay
        // whole; "again" wraps, and the space between the two lines appears in neither.
        assertEquals(List.of("hello world", "again"), lines(NxText.layout("hello world again", font, 66)));
        // A 24 px width holds 4 characters, so a word with no break point is cut into 4, 4 and 2
        // characters.
        assertEquals(List.of("abcd", "efgh", "ij"), lines(NxText.layout("abcdefghij", font, 24)));
        // The trailing newline must not produce an empty third line.
        assertEquals(List.of("one", "two"), lines(NxText.layout("one\ntwo\n", font, 100)));
        // The ** and backtick markers are expected to be dropped from the text and turned into
        // bold and code flags on the segments.
        List<NxText.Seg> segs = NxText.layout("run **now** `cmd`", font, 200).get(0);
        assertTrue(segs.stream().anyMatch(s -> s.text().equals("now") && s.bold()));
        assertTrue(segs.stream().anyMatch(s -> s.text().equals("cmd") && s.code()));
        assertTrue(NxText.layout("anything", font, 0).isEmpty());
    }

    @Test
    void truncateKeepsWhatFitsBeforeTheEllipsis() {
        NxGraphics g = new NxGraphics(null, font);
        assertEquals("short", g.truncate("short", 30));
        // 30 px holds 5 characters; the ellipsis takes one, leaving 4 characters plus "…". "short"
        // is exactly 5 characters, so it comes back unchanged.
        assertEquals("abcd…", g.truncate("abcdefghij", 30));
        assertEquals("…", g.truncate("abcdefghij", 6));
        assertEquals("", g.truncate(null, 30));
    }

    @Test
    void sliderSnapsToItsStepAndReportsOnlyChanges() {
        List<Double> changes = new ArrayList<>();
        // Track from x=2 to x=142: 140 px for values 0..1 in steps of 1/14 (10 px each).
        NxSlider slider = new NxSlider(0, 0, 144, true, 0.0, changes::add, v -> "", 1.0 / 14.0);
        // The click lands 73 px into the 140 px track, 0.521; the nearest step is 7/14 at 70 px,
        // and the click is consumed.
        assertTrue(slider.mouseClicked(2 + 73, 5, 0));
        assertEquals(7.0 / 14.0, slider.value(), 1e-9);
        slider.mouseReleased(0, 0, 0);
        // 71 px also snaps to 7/14, so this click reports no change; the drag far past the end
        // then clamps to 1.0, leaving exactly two reported values.
        slider.mouseClicked(2 + 71, 5, 0);
        slider.mouseDragged(500, 5, 0, 0, 0);
        // Reported values are rounded to fourteenths so floating-point error in the step
        // arithmetic doesn't fail the comparison.
        assertEquals(List.of(7.0 / 14.0, 1.0), changes.stream().map(v -> Math.round(v * 14) / 14.0).toList());
        assertFalse(slider.mouseClicked(2 + 73, 40, 0));
        // 0.52 / 0.25 = 2.08, which rounds to 2, and 2 × 0.25 = 0.5.
        assertEquals(0.5, NxLayout.snapToStep(0.52, 0.25));
    }

    @Test
    void scrollStaysWithinContentAndEasesToItsTarget() {
        NxScrollArea area = new NxScrollArea();
        area.setViewport(0, 0, 100, 100);
        area.setContentHeight(80);
        // With 80 px of content in a 100 px viewport there is nothing to scroll, so the wheel
        // event is refused.
        assertFalse(area.mouseScrolled(-1));
        area.setContentHeight(250);
        area.scrollToBottom();
        // Maximum scroll is 250 − 100 = 150, and scrollToBottom reaches it with no ticks.
        assertEquals(150, area.scroll());
        area.mouseScrolled(1);
        for (int i = 0; i < 40; i++) area.tick();
        // One upward notch eases 16 px, from 150 to 134, over the ticks.
        assertEquals(134, area.scroll());
        area.setContentHeight(120);
        // Shrinking content to 120 lowers the maximum to 20, and the position is clamped at once.
        assertEquals(20, area.scroll());
        area.mouseScrolled(100);
        for (int i = 0; i < 40; i++) area.tick();
        assertEquals(0, area.scroll());
    }

    @Test
    void clampPrefersTheUpperBoundWhenBoundsCross() {
        assertEquals(5, NxLayout.clamp(9, 0, 5));
        // With crossed bounds, max(0, 0) = 0, then min(0, −1) = −1.
        assertEquals(-1, NxLayout.clamp(0, 0, -1));
        // 10 + (20 − 10) / 2 = 15.
        assertEquals(15, NxLayout.center(10, 20, 10));
    }
}
