/*
 * Renders strings from a BitmapFont in two steps. First it builds a strip of pixel columns in the
 * columns array, where each int is one column and bit n is row n. Then it draws each column's runs
 * of set bits as vertical lines. Every drawString overload ends in the eight-argument version,
 * which applies the style, alignment and 240 by 320 clipping. countLines and findBreak split text
 * into lines by pixel width, and for texts over 150 characters they share a cache keyed on the
 * string reference.
 */
package app;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    private int bufferSize;
    private int maxX;
    private int maxY;
    public int maxChars;
    /**
     * One int per strip column, bufferSize long, so a string spans at most 240 columns and a glyph
     * can use at most 32 rows.
     */
    private int[] columns;
    private int[] blankColumns;
    /**
     * String whose line split is held in cachedWidths; it is compared by reference, so an equal
     * but distinct string is worked out again.
     */
    String cachedText = null;
    /**
     * Index 0 holds the cached line count and index n the character length of line n, so up to 500
     * lines fit.
     */
    int[] cachedWidths = new int[501];

    /**
     * The drawable area is fixed at 240 by 320 and the strip at 240 columns.
     */
    public TextRenderer(int i, int j, int k, int l) {
        maxX = 240;
        maxY = 320;
        bufferSize = maxX;
        columns = new int[bufferSize];
        blankColumns = new int[bufferSize];
        for(int i1 = 0; i1 < bufferSize; i1++)
            blankColumns[i1] = 0;

        maxChars = bufferSize;
    }

    public final void drawString(Graphics g, BitmapFont font, String s, int i, int j, int k) {
        maxChars = bufferSize;
        drawString(g, s, font, i, j, k);
    }

    public final void drawString(Graphics g, BitmapFont font, String s, int i, int j, int k, int l) {
        font.color = l;
        maxChars = bufferSize;
        drawString(g, s, font, i, j, k);
    }

    /**
     * Always centres horizontally through flag 0x10000, with y and anchor passed on as the
     * horizontal and vertical positions.
     */
    public final void drawStringCentered(Graphics graphics, BitmapFont font, String s, int y, int anchor, int h) {
        maxChars = bufferSize;
        drawString(graphics, s, font, y, anchor, 0 | 0x10000);
    }

    public final void drawString(Graphics graphics, String s, BitmapFont font, int y, int anchor, int h) {
        if(s == null)
            return;
        drawString(graphics, s, font, y, anchor, h, 0, s.length());
    }

    public final void drawString(Graphics g, String s, BitmapFont font, int i, int j, int k,
                                int strStart, int strLength) {

        if(strLength == 0)
            return;

        // With shadow flag 0x100 and no 0x200, a recursive pass first draws the text plus its
        // offset copy in opaque black. That pass carries 0x200, so it does not recurse again. This
        // call then clears 0x100 and draws the text over it in the original colour, leaving only
        // the offset copy black.
        if((k & 0x100) > 0 && (k & 0x200) == 0) { // Shadow.
            int j2 = font.color;
            font.color = 0xFF000000;
            drawString(g, s, font, i, j, k | 0x200, strStart, strLength);
            k ^= 0x100;
            font.color = j2;
        }

        // Clears the strip left by the previous call, because the slow path ORs into it.
        System.arraycopy(blankColumns, 0, columns, 0, bufferSize);
        int fontHeight = font.height;
        int endIndex = strStart + strLength;
        int textWidth = 0;
        int index = strStart - 1;
        boolean rendered = false;

        // Fast path, taken only when no bold, line or shadow flag is set: glyph columns overwrite
        // the strip, with one blank column between glyphs.
        if((k & 0x7000100) == 0) {
            rendered = true;

            try {
                while(++index < endIndex) 
                    if((s.charAt(index)) >= 0x20 && s.charAt(index) < 0x100) {
                        int glyphIndex = s.charAt(index) - 0x20;
                        int glyphWidth = font.widths[glyphIndex];
                        int[] glyphData = font.glyphs[glyphIndex];

                        // Truncates a glyph that would run past the strip. Once textWidth exceeds
                        // bufferSize the width goes negative, arraycopy throws, and the catch
                        // below takes over.
                        if(textWidth + glyphWidth > bufferSize)
                            glyphWidth = bufferSize - textWidth;

                        System.arraycopy(glyphData, 0, columns, textWidth, glyphWidth);
                        textWidth += glyphWidth + 1;
                    }

            } catch(Exception exception1) {
                // Any exception here discards the partial strip and restarts the same characters
                // through the slow path.
                rendered = false;
                System.arraycopy(blankColumns, 0, columns, 0, bufferSize);
                textWidth = 0;
                index = strStart - 1;
            }
        }

        // Slow path: drawChar ORs each glyph into the strip, so bold and shadow copies can overlap
        // the main glyph; characters below 0x20 or above 0xFF take no space.
        if(!rendered)
            while(++index < endIndex) {
                char glyph;
                if((glyph = s.charAt(index)) >= 0x20 && glyph < 0x100) {
                    int lineWidth = drawChar(glyph, textWidth, 0, font);

                    if((k & 0x100) > 0) { // Shadow.
                        // The shadow copy sits one column right (two when bold) and one row lower,
                        // through drawChar's shift argument.
                        int k3 = textWidth + 1;
                        if((k & 0x1000000) > 0)
                            k3++;
                        drawChar(glyph, k3, 1, font);
                    }

                    // Bold repeats the glyph one column to the right, and the returned end makes
                    // this character one column wider.
                    if((k & 0x1000000) > 0) // Bold.
                        lineWidth = drawChar(glyph, textWidth + 1, 0, font);

                    // Sets one row across this character's columns from textWidth through
                    // lineWidth inclusive, so the lines of adjacent characters join.
                    if((k & 0x2000000) > 0) { // Line at row maxWidth.
                        int j4 = font.maxWidth + 0;
                        for(int j3 = textWidth; j3 <= lineWidth; j3++)
                            this.setPixel(j3, j4);
                    }

                    if((k & 0x4000000) > 0) { // Line at row maxWidth / 2.
                        int k4 = 0 + font.maxWidth / 2;
                        for(int k3 = textWidth; k3 <= lineWidth; k3++)
                            this.setPixel(k3, k4);
                    }

                    textWidth = lineWidth;
                }
            }

        // Alignment uses the full strip width, including the trailing blank column. For example,
        // glyphs of width 5 and 4 give 5+1+4+1 = 11, so centring at i = 120 moves i to 115.
        int i3 = textWidth;
        if((k & 0x10000) > 0) // Centered.
            i -= i3 / 2;

        if((k & 0x80000) > 0) // Right-aligned.
            i -= i3;

        if((k & 0x20000) > 0) // Vertically centered.
            j -= fontHeight / 2;

        // maxChars caps the drawn width in columns; every public overload resets it to bufferSize.
        if(textWidth > maxChars)
            textWidth = maxChars;

        if(i + textWidth < 0)
            return;

        if(i >= maxX)
            return;

        if(j + fontHeight < 0)
            return;

        if(j >= maxY)
            return;

        // First visible column and screen x where drawing starts.
        int col;
        int k1;
        // A negative x skips the first -i strip columns and starts drawing at screen x 0.
        if(i < 0) {
            col = -i;
            k1 = 0;
        } else {
            col = 0;
            k1 = i;
        }

        // Clips at the right edge. With negative i this limit exceeds maxX, but col starts at -i,
        // so at most maxX screen columns are drawn.
        if(i + textWidth > maxX)
            textWidth = maxX - i;

        g.setColor(font.color);
        if(textWidth > maxChars)
            textWidth = maxChars;

        // Only fontHeight rows from j down are scanned, so bits above the font height are not
        // drawn.
        int l3 = j + fontHeight;
        // Pre-decremented because the loop below pre-increments.
        col--;
        
        // Column loop - draw each column as vertical runs of set bits.
        while (++col < textWidth) 
        {
            int colData;
            int l = -1;
            int i4 = j;
            
            // Empty columns are skipped but still advance the screen x at k1++.
            if ((colData = columns[col]) != 0) 
            {
                // Walks the rows while shifting currentBit in step, with l marking the top of an
                // open run. For colData 0b0110 and j = 10, row 11 opens a run and row 13 closes it
                // with a line from 11 to 12. currentBit is then 16, which exceeds 6, so the scan
                // stops.
                for (int currentBit = 1; i4 < l3; i4++) 
                    if ((colData & currentBit) != 0)
                        {currentBit <<= 1; if (l == -1) l = i4; }
                    else 
                    if (l != -1) 
                    {
                        g.drawLine(k1, l, k1, i4 - 1);
                        l = -1;
                        if ((currentBit <<= 1) > colData) break;
                    } 
                    else 
                        currentBit <<= 1;

                // Closes a run that reaches the last scanned row.
                if (l != -1) g.drawLine(k1, l, k1, i4 - 1);
            }

            k1++;
        }
    }

    /**
     * ORs the glyph's columns, shifted down by shift rows, into the strip at pos, truncated at
     * bufferSize. Returns the position after the glyph plus one gap column.
     */
    private int drawChar(char c, int pos, int shift, BitmapFont font) {
        int index = c - 0x20;
        int glyphWidth = font.widths[index];
        int[] glyph = font.glyphs[index];

        if(pos + glyphWidth > bufferSize)
            glyphWidth = bufferSize - pos;

        int i = glyphWidth;
        while(--i >= 0) {
            int k1 = glyph[i] << shift;
            columns[i + pos] |= k1;
        }

        int l = glyphWidth + 1;
        return l + pos;
    }

    /**
     * Divides the first size by the line pitch; for example, 100 with height 12 and gap 2 gives
     * 100 / 14 = 7.
     */
    public static int rowsFor(BitmapFont font, int fontWidth, int gap) {
        return fontWidth / (font.height + gap);
    }

    /**
     * Counts lines by calling findBreak from each break until the string is used up. For texts
     * over 150 characters it stores the count and each line's length. A repeat call with the same
     * reference then returns at once, and findBreak reads the stored lengths.
     */
    public final int countLines(BitmapFont font, String text, int maxWidth) {
        int lineCount = 0;
        int breakPos = 0;
        boolean done = false;

        int textLen;
        if((textLen = text.length()) > 150 && cachedText == text)
            return cachedWidths[0];

        while(!done) {
            int prevBreak = breakPos;
            breakPos += findBreak(font, text, maxWidth, lineCount, breakPos);
            lineCount++;
            // lineCount is already incremented, so line n's length lands at index n and index 0 is
            // left for the count.
            if(textLen > 150)
                cachedWidths[lineCount] = breakPos - prevBreak;
            if(breakPos >= textLen)
                done = true;
        }

        if(textLen > 150) {
            cachedWidths[0] = lineCount;
            cachedText = text;
        }

        return lineCount;
    }

    /**
     * Returns how many characters from startPos form one line within maxWidth pixels, counting
     * glyph widths plus one pixel between characters. A line ends after its last fitting space,
     * breaks mid-word when no space fits, and keeps a newline with the line it ends.
     */
    public final int findBreak(BitmapFont font, String text, int maxWidth, int lineIndex, int startPos) {
        int i = 0;
        int j = -1;
        boolean lineBreak = false;

        // For the cached string the stored length is returned whatever font, maxWidth and startPos
        // are passed, so it matches only the font and width countLines used.
        if(text == cachedText)
            return cachedWidths[lineIndex + 1];

        int k1 = text.length();

        int index;
        for(index = 0; index < k1 - startPos; index++) {
            // A newline ends the line and is counted in it, unless a space has already overflowed;
            // then the newline starts the next line.
            if(text.charAt(index + startPos) == '\n' || text.charAt(index + startPos) == '\r') {
                if(lineBreak)
                    return index;
                else
                    return index + 1;
            }

            char c;
            int k;
            // Characters below 0x20 or at 0x100 and above are skipped and add no width.
            if((k = (c = text.charAt(index + startPos)) - 0x20) >= 0xe0 || k < 0)
                continue;

            i += font.widths[k];
            // Adds the one-pixel gap before every character except the line's first.
            if(index != 0)
                i++;

            // A space that fits becomes the break candidate. One that overflows defers the break
            // to the next non-space character, so trailing spaces stay on this line.
            if(c == ' ') {
                if(i >= maxWidth)
                    lineBreak = true;
                else
                    j = index;
            } else {
                if(lineBreak)
                    return index;

                // Example: on "ab cd" with letters of width 4, a space of 3 and maxWidth 20, the
                // running totals are 4, 9, 13 (space at index 2 recorded), 18 and 23. The overflow
                // at d returns 2 + 1 = 3, so the line is "ab ".
                if(i >= maxWidth) {
                    // A line holds at least one character, even one wider than maxWidth.
                    if(j == -1)
                        return Math.max(index, 1);

                    return j + 1;
                }
            }
        }

        return k1 - startPos;
    }

    /**
     * Sets bit j of strip column i, which is row j of that column.
     */
    private void setPixel(int i, int j) {
        if(i < bufferSize)
            columns[i] |= 1 << j;
    }
}
