/*
 * Wraps one entry of GameStrings.texts into lines that fit a pixel width, then draws them as a
 * block that scrolls up and down, using one small system font. setText calls wrapText, which
 * returns the wrapped lines and leaves the line total in the static lineCount. setText copies that
 * total into maxScroll. The scroll methods keep scrollOffset between 0 and maxScroll, and draw
 * passes the offset to drawFrom. The static font metrics, and lineCount itself, are shared by
 * every instance, so the most recent wrap by any pager is what height() reports.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public String[] lines;
    public static int lineHeight;
    public static int charWidth;
    private int gap = 0;
    public int maxScroll;
    public int width;
    public int scrollOffset = 0;
    private int textIndex;
    /**
     * Set by wrapText: the number of lines built, plus 8 when more than 3 were built or when
     * wrapping ended in an exception.
     */
    public static int lineCount;
    public char[][] lineBuffers;

    public TextPager() throws Exception {

    }

    /**
     * Draws v as decimal text in black with its top edge at y; TOP is ORed in, so callers pass
     * only the horizontal anchor bits.
     */
    public static void drawNumber(Graphics g, int v, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString("" + v, x, y, anchor | Graphics.TOP);
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        this.drawFrom(g, x, y, this.scrollOffset, anchor);
    }

    /**
     * Draws the text 6 px right of x and 1 px above y in the shared font, then leaves the colour
     * set to yellow for whatever is drawn next.
     */
    public static void drawText(Graphics g, int textIndex, int x, int y, int anchor) {
        g.setColor(0);
        g.setFont(font);
        g.drawString(GameStrings.texts[textIndex], x + 6, y - 1, anchor + Graphics.TOP);
        g.setColor(0xFFFF00);
    }

    public final void drawFrom(Graphics g, int x, int y, int scrollOffset, int anchor) {
        g.setColor(0);
        g.setFont(font);
        int row = 0;
        while (row < this.lines.length) {
            // Rows are lineHeight apart, but each scroll unit moves the block up a fixed 11 px;
            // with lineHeight 12, row 2 at scrollOffset 3 lands at y + 24 - 33 = y - 9. Padding
            // rows are "" and draw nothing.
            g.drawString(this.lines[row], x, y + lineHeight * row - scrollOffset * 11, anchor + Graphics.TOP);
            ++row;
        }
    }

    /**
     * Clears entries from through from + n - 1, so lineBuffers must be non-null and hold at least
     * from + n entries; the gc request then lets the cleared buffers be reclaimed.
     */
    public final void release(int from, int n) throws Exception {
        int row = from;
        while (row < from + n) {
            this.lineBuffers[row] = null;
            ++row;
        }
        Runtime.getRuntime().gc();
    }

    public static int lineHeight() {
        return lineHeight;
    }

    public final int height() {
        // Gaps fall only between rows, so k rows take k heights plus k - 1 gaps; with gap 0, 5
        // rows of 12 px give 60.
        return lineCount * (lineHeight + this.gap) - this.gap;
    }

    // Splits text into at most 40 lines no wider than maxWidth; unused slots are "".
    private static String[] wrapText(String text, Font font, int maxWidth, String breakChars) {
        int prevCharCount;
        // A 41st line throws, and the catch returns the 40 lines already built.
        String[] result = new String[40];
        StringBuffer lineBuffer = new StringBuffer();
        String remaining = text;
        prevCharCount = 1;
        int charCount = 0;
        int lineCount = 0;
        try {
            while (!remaining.equals("")) {
                int pos;
                // If a newline lies past index 0 and the text before it is at least maxWidth wide,
                // pos is forced to -1 so the line is cut by width instead. Otherwise pos is the
                // newline index, or -1 when there is none. A newline at index 0 gives an empty
                // line.
                charCount = pos = remaining.indexOf("\n") > 0 && font.stringWidth(remaining.substring(0, remaining.indexOf("\n") - 1)) >= maxWidth ? -1 : remaining.indexOf("\n");
                if (pos == -1) {
                    int breakPos;
                    // The search starts from the previous line's length; if the rest of the text
                    // is shorter than that, the whole rest becomes the line without any width
                    // check.
                    if (prevCharCount > remaining.length()) {
                        charCount = remaining.length();
                    } else {
                        charCount = prevCharCount;
                        // Steps down one character while the prefix is too wide, or up while one
                        // more would still fit. With 6 px characters, maxWidth 50 and a start of
                        // 10 (60 px), it stops at 8 (48 px, while 9 would be 54).
                        int increment = font.stringWidth(remaining.substring(0, charCount)) > maxWidth ? -1 : 1;
                        if (charCount < remaining.length()) {
                            while (font.stringWidth(remaining.substring(0, charCount)) > maxWidth || font.stringWidth(remaining.substring(0, charCount + 1)) <= maxWidth) {
                                charCount += increment;
                                if (charCount == remaining.length()) break;
                            }
                        }
                    }
                    // With break characters given, the cut backs up to just after the last one; if
                    // none occurs before the cut, the width-based cut stands. setText passes "",
                    // so it skips this step.
                    if (!breakChars.equals("")) {
                        breakPos = charCount;
                        if (charCount < remaining.length()) {
                            while (breakChars.indexOf(remaining.substring(charCount - 1, charCount)) == -1) {
                                if (--charCount == 0) {
                                    charCount = breakPos;
                                    break;
                                }
                            }
                        }
                    }
                }
                prevCharCount = charCount;
                lineBuffer.append(remaining.substring(0, charCount));
                if (charCount == remaining.length()) {
                    remaining = "";
                } else {
                    remaining = remaining.substring(charCount);
                    // The newline is consumed here so that it does not begin the next line.
                    if (remaining.substring(0, 1).equals("\n")) {
                        lineBuffer.append("");
                        remaining = remaining.substring(1);
                    }
                }
                result[lineCount] = new String(lineBuffer);
                lineBuffer.delete(0, charCount);
                ++lineCount;
            }
            // Fills the unused slots with "" so that drawFrom can draw all 40 entries.
            if (lineCount < 40) {
                int idx = lineCount;
                while (idx < 40) {
                    result[idx] = "";
                    ++idx;
                }
            }
            // Five lines give a lineCount of 13; three lines give exactly 3.
            if (lineCount > 3) {
                TextPager.lineCount = lineCount + 8;
            } else {
                TextPager.lineCount = lineCount;
            }
        } catch (Exception exception) {
            // Any exception lands here; if it comes before the padding step, the slots after the
            // last built line stay null.
            TextPager.lineCount = lineCount + 8;
            System.out.println("getSubsection:" + exception);
        }
        return result;
    }

    public final void scrollDown(int amount) {
        this.scrollOffset += amount;
        // Only the upper bound is checked here.
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        }
    }

    public final void scrollUp(int amount) {
        this.scrollOffset -= amount;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    public final void setText(int textIndex, int width, int scrollOffset) {
        this.textIndex = textIndex;
        this.width = width;
        if (this.lines != null) {
            this.lines = null;
        }
        // With no break characters, lines end only at the width limit or at a newline.
        this.lines = TextPager.wrapText(GameStrings.texts[this.textIndex], font, this.width, "");
        // Reads the static total that the wrapText call above has just set.
        this.maxScroll = lineCount;
    }

    public final void scrollTo(int scrollOffset) {
        this.scrollOffset = scrollOffset;
        // Clamps at both ends, unlike scrollDown and scrollUp, which each check one bound.
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        } else if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    static {
        // Both metrics are measured once, when the class loads, from the shared font.
        charWidth = font.stringWidth("\u4e00");
        lineHeight = font.getHeight();
    }
}
