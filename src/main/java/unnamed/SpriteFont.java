/*
 * Draws bitmap text, measures it and wraps it into lines. The constructor turns per-glyph widths
 * into pixel offsets along one strip image and builds a char-to-glyph table for codes 0 to 254;
 * drawing, measuring and wrapping all go through that table and skip characters without a glyph.
 * Spacing is subtracted after every glyph, so a positive value tightens text and a negative one
 * widens it. When useSprites is true each glyph is drawn as its own image numbered from firstImage
 * instead of a slice of the strip.
 */
package unnamed;

public final class SpriteFont {
    private byte[] advances;
    private short[] offsets;
    private byte height;
    private short firstImage;
    private int spacing;
    /**
     * Entry c holds the position of character c in chars, or -1 when the font has no glyph for it.
     */
    private int[] glyphIndex = new int[255];
    private boolean useSprites;

    public SpriteFont(short firstImage, byte[] widths, byte height, char[] chars) {
        this.firstImage = firstImage;
        this.advances = widths;
        this.height = height;
        this.offsets = new short[widths.length];
        // Offsets are running sums of the earlier widths, e.g. widths 4, 5, 3 give offsets 0, 4,
        // 9.
        for (int i = 1; i < widths.length; i++) {
            this.offsets[i] += this.offsets[i - 1] + widths[i - 1];
        }
        for (int code = 0; code < this.glyphIndex.length; code++) {
            this.glyphIndex[code] = -1;
            // With duplicate characters the first position wins because of the break.
            for (int j = 0; j < chars.length; j++) {
                if (code == chars[j]) {
                    this.glyphIndex[code] = j;
                    break;
                }
            }
        }
    }

    public final void drawString(ImageSheet sheet, int x, int y, String text) {
        drawChars(sheet, x, y, text.toCharArray(), 0, text.length());
    }

    private void drawChars(ImageSheet sheet, int x, int y, char[] text, int start, int end) {
        // Each glyph passes its width, the font height and its negated strip offset to
        // drawImageClipped, then the pen moves by width minus spacing; unmapped characters draw
        // nothing and do not move the pen, and resetClip is called before and after the run.
        sheet.resetClip();
        for (int i = start; i < end; i++) {
            if (text[i] < this.glyphIndex.length && this.glyphIndex[text[i]] != -1) {
                if (this.useSprites) {
                    sheet.drawImageAt(this.firstImage + this.glyphIndex[text[i]], x, y);
                } else {
                    sheet.drawImageClipped(this.firstImage, x, y, this.advances[this.glyphIndex[text[i]]], this.height, -this.offsets[this.glyphIndex[text[i]]], 0);
                }
                x += this.advances[this.glyphIndex[text[i]]] - this.spacing;
            }
        }
        sheet.resetClip();
    }

    public final void drawAligned(ImageSheet sheet, int x, int y, String text, byte alignment) {
        drawAlignedChars(sheet, x, y, text.toCharArray(), 0, text.length(), alignment);
    }

    /**
     * Alignment 1 centres the text on x, 2 ends it at x, and any other value starts it at x.
     */
    private void drawAlignedChars(ImageSheet sheet, int x, int y, char[] text, int start, int end, byte alignment) {
        switch (alignment) {
            case 1:
                x -= measureChars(text, start, end) / 2;
                break;
            case 2:
                x -= measureChars(text, start, end);
                break;
        }
        drawChars(sheet, x, y, text, start, end);
    }

    /**
     * Characters outside the table or without a glyph count as zero width.
     */
    public final int charWidth(char c) {
        if (c < this.glyphIndex.length && this.glyphIndex[c] != -1) {
            return this.advances[this.glyphIndex[c]];
        }
        return 0;
    }

    public final int stringWidth(char[] text) {
        return measureChars(text, 0, text.length);
    }

    /**
     * Sums glyph widths, then subtracts spacing once per gap between characters of the whole
     * array, e.g. widths 4, 5, 3 with spacing 1 give 12 - 2 = 10.
     */
    private int measureChars(char[] text, int start, int count) {
        int width = 0;
        for (int i = start; i < count + start; i++) {
            int charWidth = charWidth(text[i]);
            if (charWidth != -1) {
                width += charWidth;
            }
        }
        if (text.length > 0) {
            width -= (text.length - 1) * this.spacing;
        }
        return width;
    }

    public final int stringWidth(String text) {
        return stringWidth(text.toCharArray());
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking after the last space where possible,
     * inside a word when no space is available, and always at a newline. The caller's array is
     * changed: each newline becomes a space that stays at the end of its line. E.g. "ab cd" with
     * one-pixel glyphs, spacing 0 and maxWidth 3 overflows at 'c', breaks after the space at index
     * 2, and gives "ab " and "cd".
     */
    public final String[] wrapText(char[] text, int maxWidth) {
        int[] breakIndices = new int[text.length];
        int lineCount = 0;
        int pos = 0;
        while (pos < text.length) {
            int lineWidth = 0;
            int lastSpace = 0;
            int i = pos;
            while (true) {
                if (i < text.length) {
                    if (text[i] == '\n') {
                        text[i] = ' ';
                        breakIndices[lineCount] = i + 1;
                        lineCount++;
                        pos = i + 1;
                        break;
                    }
                    // Each character adds its width minus spacing, so a trailing space also counts
                    // towards the line.
                    lineWidth += charWidth(text[i]) - this.spacing;
                    if (lineWidth > maxWidth) {
                        // The break falls just after the space, leaving it at the line's end; a
                        // space at the line's first position is never used as a break.
                        if (lastSpace > pos) {
                            breakIndices[lineCount] = lastSpace + 1;
                            lineCount++;
                            pos = lastSpace + 1;
                        } else {
                            // A single glyph wider than maxWidth still gets its own line, so each
                            // pass moves pos forward.
                            if (i == pos) {
                                i++;
                            }
                            breakIndices[lineCount] = i;
                            lineCount++;
                            pos = i;
                        }
                        break;
                    } else {
                        if (text[i] == ' ') {
                            lastSpace = i;
                        }
                        i++;
                    }
                } else {
                    break;
                }
            }
            // Scanning to the end of the text stops wrapping; the unbroken remainder is added as
            // the last line below.
            if (i == text.length) {
                break;
            }
        }
        // Adds the final line unless the text ended exactly at a break.
        if (pos != text.length) {
            breakIndices[lineCount] = text.length;
            lineCount++;
        }
        String[] lines = new String[lineCount];
        int lastBreak = 0;
        for (int line = 0; line < lineCount; line++) {
            int currentBreak = breakIndices[line];
            lines[line] = new String(text, lastBreak, currentBreak - lastBreak);
            lastBreak = currentBreak;
        }
        return lines;
    }

    public final void setSpacing(int spacing) {
        this.spacing = spacing;
    }
}
