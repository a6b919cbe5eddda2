// Stand-in for the SMS payment SDK: measures text and draws it wrapped and scrolled on the
// purchase screen.
package app.sms.common;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps by character (Chinese text has no spaces) and at '\n'. Lines are indented by margin from
 * x and wrapped to width - margin, so no line goes past x + width.
 */
public class TextLayout {

    /** Pixel width of s in f; 0 for null. */
    public static int measureText(String s, Font f) {
        if (s == null) {
            return 0;
        }
        if (f == null) {
            f = Font.getDefaultFont();
        }
        return f.stringWidth(s);
    }

    /**
     * Draws the lines that fit between y and height (the bottom of the text area, which the
     * purchase canvas computes as the screen less its footer and a margin), starting at line scroll (clamped so the window never
     * runs past the last line), in the current colour. Returns {number of lines, number of lines
     * still below the window}; null text draws nothing and returns {0, 0}.
     */
    public static int[] drawWrappedText(Graphics g, String text, Font font, int width, int height,
            int scroll, int x, int y, int margin) {
        int[] result = new int[2];
        if (text == null) {
            return result;
        }
        if (font == null) {
            font = Font.getDefaultFont();
        }
        Vector lines = wrap(text, font, width - margin);
        int count = lines.size();
        int lineHeight = font.getHeight();
        int visible = (height - y) / lineHeight;
        if (visible < 1) {
            visible = 1;
        }
        int maxScroll = count - visible;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }
        if (scroll < 0) {
            scroll = 0;
        }

        g.setFont(font);
        int end = scroll + visible;
        if (end > count) {
            end = count;
        }
        for (int i = scroll; i < end; i++) {
            g.drawString((String) lines.elementAt(i), x + margin, y + (i - scroll) * lineHeight,
                    Graphics.TOP | Graphics.LEFT);
        }

        result[0] = count;
        result[1] = count - end;
        return result;
    }

    /**
     * Splits text into lines no wider than width; a line always takes at least one character, so
     * a very narrow width still makes progress. '\r' is ignored.
     */
    static Vector wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            if (line.length() > 0 && lineWidth + w > width) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
        }
        lines.addElement(line.toString());
        return lines;
    }
}
