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
    public int maxColumns;
    /**
     * One int per strip column, bufferSize long, so a string spans at most 240 columns and a glyph
     * can use at most 32 rows.
     */
    private int[] columns;
    private int[] blankColumns;
    /**
     * String whose line split is held in cachedLineLengths; it is compared by reference, so an equal
     * but distinct string is worked out again.
     */
    String cachedText = null;
    /**
     * Index 0 holds the cached line count and index n the character length of line n, so up to 500
     * lines fit.
     */
    int[] cachedLineLengths = new int[501];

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

        maxColumns = bufferSize;
    }

    public final void drawString(Graphics g, BitmapFont font, String s, int drawX, int drawY, int textFlags) {
        maxColumns = bufferSize;
        drawString(g, s, font, drawX, drawY, textFlags);
    }

    public final void drawString(Graphics g, BitmapFont font, String s, int drawX, int drawY, int textFlags, int fontColor) {
        font.color = fontColor;
        maxColumns = bufferSize;
        drawString(g, s, font, drawX, drawY, textFlags);
    }

    /**
     * Always centres horizontally through flag 0x10000, with drawX and drawY passed on as the
     * horizontal and vertical positions.
     */
    public final void drawStringCentered(Graphics graphics, BitmapFont font, String s, int drawX, int drawY, int textFlags) {
        maxColumns = bufferSize;
        drawString(graphics, s, font, drawX, drawY, 0x10000);
    }

    public final void drawString(Graphics graphics, String s, BitmapFont font, int drawX, int drawY, int textFlags) {
        if(s == null)
            return;
        drawString(graphics, s, font, drawX, drawY, textFlags, 0, s.length());
    }

    public final void drawString(Graphics g, String s, BitmapFont font, int drawX, int drawY, int textFlags,
                                int strStart, int strLength) {

        if(strLength == 0)
            return;

        // With shadow flag 0x100 and no 0x200, a recursive pass first draws the text plus its
        // offset copy in opaque black. That pass carries 0x200, so it does not recurse again. This
        // call then clears 0x100 and draws the text over it in the original colour, leaving only
        // the offset copy black.
        if((textFlags & 0x100) > 0 && (textFlags & 0x200) == 0) { // Shadow.
            int previousColor = font.color;
            font.color = 0xFF000000;
            drawString(g, s, font, drawX, drawY, textFlags | 0x200, strStart, strLength);
            textFlags ^= 0x100;
            font.color = previousColor;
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
        if((textFlags & 0x7000100) == 0) {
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

                    if((textFlags & 0x100) > 0) { // Shadow.
                        // The shadow copy sits one column right (two when bold) and one row lower,
                        // through drawChar's shift argument.
                        int shadowCol = textWidth + 1;
                        if((textFlags & 0x1000000) > 0)
                            shadowCol++;
                        drawChar(glyph, shadowCol, 1, font);
                    }

                    // Bold repeats the glyph one column to the right, and the returned end makes
                    // this character one column wider.
                    if((textFlags & 0x1000000) > 0) // Bold.
                        lineWidth = drawChar(glyph, textWidth + 1, 0, font);

                    // Sets one row across this character's columns from textWidth through
                    // lineWidth inclusive, so the lines of adjacent characters join.
                    if((textFlags & 0x2000000) > 0) { // Line at row baselineRow.
                        int underlineRow = font.baselineRow;
                        for(int glyphCol = textWidth; glyphCol <= lineWidth; glyphCol++)
                            this.setPixel(glyphCol, underlineRow);
                    }

                    if((textFlags & 0x4000000) > 0) { // Line at row baselineRow / 2.
                        int strikeRow = font.baselineRow / 2;
                        for(int glyphCol = textWidth; glyphCol <= lineWidth; glyphCol++)
                            this.setPixel(glyphCol, strikeRow);
                    }

                    textWidth = lineWidth;
                }
            }

        // Alignment uses the full strip width, including the trailing blank column. For example,
        // glyphs of width 5 and 4 give 5+1+4+1 = 11, so centring at drawX = 120 moves drawX to 115.
        if((textFlags & 0x10000) > 0) // Centered.
            drawX -= textWidth / 2;

        if((textFlags & 0x80000) > 0) // Right-aligned.
            drawX -= textWidth;

        if((textFlags & 0x20000) > 0) // Vertically centered.
            drawY -= fontHeight / 2;

        // maxColumns caps the drawn width in columns; every public overload resets it to bufferSize.
        if(textWidth > maxColumns)
            textWidth = maxColumns;

        if(drawX + textWidth < 0)
            return;

        if(drawX >= maxX)
            return;

        if(drawY + fontHeight < 0)
            return;

        if(drawY >= maxY)
            return;

        // First visible column and screen x where drawing starts.
        int col;
        int screenX;
        // A negative x skips the first -drawX strip columns and starts drawing at screen x 0.
        if(drawX < 0) {
            col = -drawX;
            screenX = 0;
        } else {
            col = 0;
            screenX = drawX;
        }

        // Clips at the right edge. With negative drawX this limit exceeds maxX, but col starts at
        // -drawX, so at most maxX screen columns are drawn.
        if(drawX + textWidth > maxX)
            textWidth = maxX - drawX;

        g.setColor(font.color);
        if(textWidth > maxColumns)
            textWidth = maxColumns;

        // Only fontHeight rows from drawY down are scanned, so bits above the font height are not
        // drawn.
        int endRow = drawY + fontHeight;
        // Pre-decremented because the loop below pre-increments.
        col--;
        
        // Column loop - draw each column as vertical runs of set bits.
        while (++col < textWidth) 
        {
            int colData;
            int runTop = -1;
            int scanRow = drawY;
            
            // Empty columns are skipped but still advance the screen x at screenX++.
            if ((colData = columns[col]) != 0) 
            {
                // Walks the rows while shifting currentBit in step, with runTop marking the top of
                // an open run. For colData 0b0110 and drawY = 10, row 11 opens a run and row 13
                // closes it with a line from 11 to 12. currentBit is then 16, which exceeds 6, so
                // the scan stops.
                for (int currentBit = 1; scanRow < endRow; scanRow++) 
                    if ((colData & currentBit) != 0)
                        {currentBit <<= 1; if (runTop == -1) runTop = scanRow; }
                    else 
                    if (runTop != -1) 
                    {
                        g.drawLine(screenX, runTop, screenX, scanRow - 1);
                        runTop = -1;
                        if ((currentBit <<= 1) > colData) break;
                    } 
                    else 
                        currentBit <<= 1;

                // Closes a run that reaches the last scanned row.
                if (runTop != -1) g.drawLine(screenX, runTop, screenX, scanRow - 1);
            }

            screenX++;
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
            columns[i + pos] |= glyph[i] << shift;
        }

        return glyphWidth + 1 + pos;
    }

    /**
     * Divides the first size by the line pitch; for example, 100 with height 12 and gap 2 gives
     * 100 / 14 = 7.
     */
    public static int rowsFor(BitmapFont font, int areaHeight, int gap) {
        return areaHeight / (font.height + gap);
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
            return cachedLineLengths[0];

        while(!done) {
            int prevBreak = breakPos;
            breakPos += findBreak(font, text, maxWidth, lineCount, breakPos);
            lineCount++;
            // lineCount is already incremented, so line n's length lands at index n and index 0 is
            // left for the count.
            if(textLen > 150)
                cachedLineLengths[lineCount] = breakPos - prevBreak;
            if(breakPos >= textLen)
                done = true;
        }

        if(textLen > 150) {
            cachedLineLengths[0] = lineCount;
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
        int runWidth = 0;
        int lastSpace = -1;
        boolean lineBreak = false;

        // For the cached string the stored length is returned whatever font, maxWidth and startPos
        // are passed, so it matches only the font and width countLines used.
        if(text == cachedText)
            return cachedLineLengths[lineIndex + 1];

        int totalLen = text.length();

        int index;
        for(index = 0; index < totalLen - startPos; index++) {
            // A newline ends the line and is counted in it, unless a space has already overflowed;
            // then the newline starts the next line.
            if(text.charAt(index + startPos) == '\n' || text.charAt(index + startPos) == '\r') {
                if(lineBreak)
                    return index;
                else
                    return index + 1;
            }

            char c;
            int glyphIdx;
            // Characters below 0x20 or at 0x100 and above are skipped and add no width.
            if((glyphIdx = (c = text.charAt(index + startPos)) - 0x20) >= 0xe0 || glyphIdx < 0)
                continue;

            runWidth += font.widths[glyphIdx];
            // Adds the one-pixel gap before every character except the line's first.
            if(index != 0)
                runWidth++;

            // A space that fits becomes the break candidate. One that overflows defers the break
            // to the next non-space character, so trailing spaces stay on this line.
            if(c == ' ') {
                if(runWidth >= maxWidth)
                    lineBreak = true;
                else
                    lastSpace = index;
            } else {
                if(lineBreak)
                    return index;

                // Example: on "ab cd" with letters of width 4, a space of 3 and maxWidth 20, the
                // running totals are 4, 9, 13 (space at index 2 recorded), 18 and 23. The overflow
                // at d returns 2 + 1 = 3, so the line is "ab ".
                if(runWidth >= maxWidth) {
                    // A line holds at least one character, even one wider than maxWidth.
                    if(lastSpace == -1)
                        return Math.max(index, 1);

                    return lastSpace + 1;
                }
            }
        }

        return totalLen - startPos;
    }

    /**
     * Sets bit pixelRow of strip column pixelCol, which is row pixelRow of that column.
     */
    private void setPixel(int pixelCol, int pixelRow) {
        if(pixelCol < bufferSize)
            columns[pixelCol] |= 1 << pixelRow;
    }
}
