package com.jay.chatmc.client.toolkit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Word-wrapping + minimal inline-markdown layout.
 *
 * Supported markdown (very limited):
 *   **bold**  → segment flagged as bold (ignored inside code)
 *   `code`    → segment flagged as code
 *   \n        → hard line break
 *
 * Everything else is literal text.
 */
public final class NxText {

    /**
     * One run of text with the markdown state that was active when it was collected; "\n" segments
     * mark hard breaks.
     */
    public record Seg(String text, boolean bold, boolean code) {}

    private NxText() {}

    /**
     * Markers toggle state rather than pair up, so an unclosed ** or ` styles everything to the
     * end. Null or empty input gives an empty list.
     */
    public static List<Seg> parse(String raw) {
        List<Seg> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;

        StringBuilder buf = new StringBuilder();
        boolean bold = false;
        boolean code = false;
        int i = 0;
        int len = raw.length();
        while (i < len) {
            char c = raw.charAt(i);
            if (c == '\n') {
                flush(out, buf, bold, code);
                // A newline becomes its own segment so layout can break there; it carries the
                // current flags but layout ignores them.
                out.add(new Seg("\n", bold, code));
                i++;
                continue;
            }
            // The !code test keeps ** literal inside a code span. A lone * is plain text.
            if (c == '*' && i + 1 < len && raw.charAt(i + 1) == '*' && !code) {
                flush(out, buf, bold, code);
                bold = !bold;
                i += 2;
                continue;
            }
            if (c == '`') {
                flush(out, buf, bold, code);
                code = !code;
                i++;
                continue;
            }
            buf.append(c);
            i++;
        }
        flush(out, buf, bold, code);
        return out;
    }

    /**
     * Empty buffers are dropped, so adjacent markers such as "****" produce no empty segments.
     */
    private static void flush(List<Seg> out, StringBuilder buf, boolean bold, boolean code) {
        if (buf.length() > 0) {
            out.add(new Seg(buf.toString(), bold, code));
            buf.setLength(0);
        }
    }

    /**
     * Widths are measured in the custom font, which must match what the renderer draws with, or
     * wrapping will be off.
     */
    private static int getWidth(Font font, String text) {
        MutableComponent comp = Component.literal(text).withStyle(style -> style.withFont(NxGraphics.CUSTOM_FONT));
        return font.width(comp);
    }

    /**
     * Lay out (raw) text into lines of segments given the font and a max
     * pixel width. Wrap is at word boundaries; an unbreakable token longer than
     * maxWidth is hard-split by character.
     */
    public static List<List<Seg>> layout(String raw, Font font, int maxWidth) {
        List<List<Seg>> lines = new ArrayList<>();
        // A non-positive width yields no lines at all, not even an empty one.
        if (maxWidth <= 0) return lines;

        List<Seg> tokens = parse(raw);
        List<Seg> currentLine = new ArrayList<>();
        int currentWidth = 0;
        // Every whitespace piece is charged one space width, whatever its length, so runs of
        // spaces or tabs count as a single space.
        int spaceWidth = getWidth(font, " ");

        for (Seg seg : tokens) {
            if (seg.text().equals("\n")) {
                lines.add(currentLine);
                currentLine = new ArrayList<>();
                currentWidth = 0;
                continue;
            }

            List<Piece> pieces = splitPieces(seg.text());
            for (Piece piece : pieces) {
                if (piece.isSpace) {
                    // Whitespace piece: only emit a space if the line is non-empty
                    // AND the trailing space fits. Do not start a new line just
                    // because a trailing space overflowed — natural wrapping handles it.
                    if (!currentLine.isEmpty() && currentWidth + spaceWidth <= maxWidth) {
                        // A space is never placed at the start of a line, so wrapped lines do not
                        // begin indented.
                        currentLine.add(new Seg(piece.text, seg.bold(), seg.code()));
                        currentWidth += spaceWidth;
                    } else if (!currentLine.isEmpty()) {
                        // line full — swallow the trailing space
                    }
                    continue;
                }

                // Word piece
                int pw = getWidth(font, piece.text);
                if (currentWidth + pw <= maxWidth) {
                    currentLine.add(new Seg(piece.text, seg.bold(), seg.code()));
                    currentWidth += pw;
                    continue;
                }

                // Word doesn't fit on current line — wrap first
                if (!currentLine.isEmpty()) {
                    lines.add(currentLine);
                    currentLine = new ArrayList<>();
                    currentWidth = 0;
                }

                // Word itself may exceed maxWidth on its own → hard-split
                if (pw > maxWidth) {
                    StringBuilder chunk = new StringBuilder();
                    int chunkW = 0;
                    for (int ci = 0; ci < piece.text.length(); ci++) {
                        char ch = piece.text.charAt(ci);
                        int cw = getWidth(font, String.valueOf(ch));
                        // Character widths are summed one at a time, which can differ slightly
                        // from measuring the whole chunk at once.
                        if (chunkW + cw > maxWidth && chunk.length() > 0) {
                            currentLine.add(new Seg(chunk.toString(), seg.bold(), seg.code()));
                            lines.add(currentLine);
                            currentLine = new ArrayList<>();
                            chunk.setLength(0);
                            chunkW = 0;
                        }
                        chunk.append(ch);
                        chunkW += cw;
                    }
                    if (chunk.length() > 0) {
                        currentLine.add(new Seg(chunk.toString(), seg.bold(), seg.code()));
                        // The last chunk stays open so following pieces can continue on its line.
                        currentWidth = chunkW;
                    }
                } else {
                    currentLine.add(new Seg(piece.text, seg.bold(), seg.code()));
                    currentWidth = pw;
                }
            }
        }
        // The last line is always added, so text without a trailing newline still yields its final
        // line, possibly empty.
        lines.add(currentLine);
        // strip trailing empty line
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty() && raw != null && raw.endsWith("\n")) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    private record Piece(String text, boolean isSpace) {}

    /** Split text into alternating word / whitespace pieces. */
    private static List<Piece> splitPieces(String text) {
        List<Piece> out = new ArrayList<>();
        if (text.isEmpty()) return out;
        StringBuilder cur = new StringBuilder();
        boolean curSpace = Character.isWhitespace(text.charAt(0));
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean isSpace = Character.isWhitespace(c);
            if (i == 0) {
                cur.append(c);
                curSpace = isSpace;
                continue;
            }
            if (isSpace == curSpace) {
                cur.append(c);
            } else {
                out.add(new Piece(cur.toString(), curSpace));
                cur.setLength(0);
                cur.append(c);
                curSpace = isSpace;
            }
        }
        if (cur.length() > 0) out.add(new Piece(cur.toString(), curSpace));
        return out;
    }
}
