/*
 * Draws BitmapFont text by first building a column buffer: one int per pixel column, where bit n
 * means row n below y. Each column's runs of set bits are then drawn as vertical lines, clipped to
 * width by height. renderString fills the buffer either by copying glyph columns directly or, when
 * the align word carries shadow or extra-row flags, by ORing glyphs through drawGlyph. It also
 * shifts x and y for centering or right alignment. drawLines wraps text with wrapLength and
 * countLines, caching per-line character counts for strings over 150 characters.
 */
package unnamed;

import app.BitmapFont;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{

    /**
     * bufferLength caps how many columns one string can occupy. blankColumns stays all zero and is
     * copied over columnBits to clear it.
     */
    public TextRenderer( int width, int height, int maxCharWidth, int reserved )
    {
        this.width = width;
        this.height = height;
        bufferLength = maxCharWidth;
        columnBits = new int[ bufferLength ];
        blankColumns = new int[ bufferLength ];
        for( int i = 0; i < bufferLength; i++ )
        {
            blankColumns[ i ] = 0;
        }
        clipWidth = maxCharWidth;
    }

    /**
     * Arguments pass on by position: drawX becomes drawString's x, drawY its y and textFlags its
     * align flags.
     */
    public final void draw( Graphics g, BitmapFont f, String text, int drawX, int drawY, int textFlags )
    {
        clipWidth = bufferLength;
        drawString( g, text, f, drawX, drawY, textFlags );
    }

    public final void drawColored( Graphics g, BitmapFont f, String text, int drawX, int drawY, int textFlags, int fontColor )
    {
        f.color = fontColor;
        clipWidth = bufferLength;
        drawString( g, text, f, drawX, drawY, textFlags );
    }

    public final void drawLimited( Graphics g, BitmapFont f, String text, int drawX, int drawY, int textFlags, int clipWidth )
    {
        this.clipWidth = clipWidth;
        drawString( g, text, f, drawX, drawY, textFlags );
    }

    /**
     * Same positional passing as draw. Adding 0x10000 makes renderString center the text
     * horizontally on the first value.
     */
    public final void drawCentered( Graphics g, BitmapFont f, String text, int drawX, int drawY, int textFlags )
    {
        clipWidth = bufferLength;
        drawString( g, text, f, drawX, drawY, textFlags | 0x10000 );
    }

    public final void drawWrapped( Graphics g, BitmapFont f, String text, int drawX, int drawY, int maxLineWidth, int skippedLines, int lineLimit, int textFlags )
    {
        drawLines( g, f, text, drawX, drawY, maxLineWidth, skippedLines, lineLimit, textFlags );
    }

    public final void drawBlock( Graphics g, BitmapFont f, String text, int drawX, int drawY, int maxLineWidth, int areaHeight, int skippedLines, int textFlags, boolean option )
    {
        // drawLines receives skippedLines as is and areaHeight / f.height as lineLimit. For
        // example, 60 / 12 draws at most 5 lines.
        drawLines( g, f, text, drawX, drawY, maxLineWidth, skippedLines, areaHeight / f.height, textFlags );
    }

    private void drawString( Graphics g, String text, BitmapFont font, int x, int y, int align )
    {
        if( text == null )
        {
            return;
        }
        renderString( g, text, font, x, y, align, 0, text.length() );
    }

    private void renderString( Graphics g, String text, BitmapFont font, int x, int y, int align, int startIndex, int length )
    {
        int textWidth;
        if( length == 0 )
        {
            return;
        }
        // draw the shadow pass in black first
        if( ( align & 0x100 ) > 0 && ( align & 0x200 ) == 0 )
        {
            int savedColor = font.color;
            font.color = 0xFF000000;
            renderString( g, text, font, x, y, align | 0x200, startIndex, length );
            align = align ^ 0x100;
            font.color = savedColor;
        }
        // Clearing is needed because packGlyph ORs into the buffer, so old columns would otherwise
        // be drawn again.
        System.arraycopy( blankColumns, 0, columnBits, 0, bufferLength );
        textWidth = 0;
        int lineHeight = font.height;
        int endIndex = startIndex + length;
        byte fastPath = 0;
        int i = startIndex;
        // The direct copy is used only when no shadow or 0x1000000, 0x2000000 or 0x4000000 flag is
        // set. A glyph crossing bufferLength is cut. Example: with bufferLength 100 and textWidth
        // 98, a 5-wide glyph copies 2 columns, and the next glyph's negative length throws. That
        // exception restarts the string on the drawGlyph path.
        if( ( align & 0x7000100 ) == 0 )
        {
            fastPath = 1;
            try
            {
                while( i < endIndex )
                {
                    char ch = text.charAt( i );
                    if( ch >= 32 && ch < 255 )
                    {
                        int idx = ch - 32;
                        int glyphW = font.widths[ idx ];
                        int[] glyphBits = font.glyphs[ idx ];
                        if( textWidth + glyphW > bufferLength )
                        {
                            glyphW = bufferLength - textWidth;
                        }
                        System.arraycopy( glyphBits, 0, columnBits, textWidth, glyphW );
                        textWidth = textWidth + glyphW + 1 + font.extraSpacing;
                    }
                    i++;
                }
            }
            catch( Exception e )
            {
                fastPath = 0;
                System.arraycopy( blankColumns, 0, columnBits, 0, bufferLength );
                textWidth = 0;
                i = startIndex;
            }
        }
        if( fastPath == 0 )
        {
            while( i < endIndex )
            {
                char ch = text.charAt( i );
                if( ch >= 32 && ch < 255 )
                {
                    textWidth = drawGlyph( ch, textWidth, 0, font, align );
                }
                i++;
            }
        }
        // Example: text 40 wide with 0x10000 at x 100 starts at 80, and with 0x80000 it starts at
        // 60.
        if( ( align & 0x10000 ) > 0 )
        {
            x -= textWidth / 2;
        }
        if( ( align & 0x80000 ) > 0 )
        {
            x -= textWidth;
        }
        if( ( align & 0x20000 ) > 0 )
        {
            y -= lineHeight / 2;
        }
        if( textWidth > clipWidth )
        {
            textWidth = clipWidth;
        }
        // Text wholly outside width by height is skipped before any drawing.
        if( x + textWidth < 0 )
        {
            return;
        }
        if( x >= width )
        {
            return;
        }
        if( y + lineHeight < 0 )
        {
            return;
        }
        if( y >= height )
        {
            return;
        }
        int startCol;
        int destX;
        // A negative x skips the first -x buffer columns and starts drawing at screen column 0.
        if( x < 0 )
        {
            startCol = -x;
            destX = 0;
        }
        else
        {
            startCol = 0;
            destX = x;
        }
        if( x + textWidth > width )
        {
            textWidth = width - x;
        }
        g.setColor( font.color );
        if( textWidth > clipWidth )
        {
            textWidth = clipWidth;
        }
        int endY = y + lineHeight;
        int bit;
        // each column is a bit mask, drawn as vertical line runs
        for( i = startCol - 1; ++i < textWidth; destX++ )
        {
            int colBits = columnBits[ i ];
            if( colBits == 0 )
            {
                continue; // skip
            }
            bit = 1;
            int runStart = -1;
            int py;
            for( py = y; py < endY; py++ )
            {
                if( ( colBits & bit ) != 0 )
                {
                    bit <<= 1;
                    if( runStart == -1 )
                    {
                        runStart = py;
                    }
                }
                else
                {
                    bit <<= 1;
                    if( runStart != -1 )
                    {
                        g.drawLine( destX, runStart, destX, py - 1 );
                        runStart = -1;
                        if( bit > colBits )
                        {
                            break;
                        }
                    }
                }
            }
            if( runStart != -1 )
            {
                g.drawLine( destX, runStart, destX, py - 1 );
            }
        }
    }

    /**
     * Returns the next free column. 0x1000000 ORs a second copy one column right, and the return
     * value then moves past that copy. 0x2000000 and 0x4000000 set one row, at baseline and at
     * half baseline, from x through the returned column.
     */
    private int drawGlyph( char ch, int x, int y, BitmapFont font, int align )
    {
        int nextX;
        if( ( align & 0x100 ) > 0 )
        {
            int shadowX = x;
            int shadowY = y;
            shadowX++;
            if( ( align & 0x1000000 ) > 0 )
            {
                shadowX++;
            }
            shadowY++;
            packGlyph( ch, shadowX, shadowY, font );
        }
        nextX = packGlyph( ch, x, y, font );
        int baseline = font.baselineRow;
        if( ( align & 0x1000000 ) > 0 )
        {
            nextX = packGlyph( ch, x + 1, y, font );
        }
        if( ( align & 0x2000000 ) > 0 )
        {
            int row = y + baseline;
            for( int col = x; col <= nextX; col++ )
            {
                setBit( col, row );
            }
        }
        if( ( align & 0x4000000 ) > 0 )
        {
            int row = y + baseline / 2;
            for( int col = x; col <= nextX; col++ )
            {
                setBit( col, row );
            }
        }
        return nextX;
    }

    /**
     * The shift left by yOffset moves the glyph down that many rows. The returned column counts
     * the full width even when the glyph was cut. Example: width 5, extraSpacing 1, xOffset 10
     * returns 17.
     */
    private int packGlyph( char ch, int xOffset, int yOffset, BitmapFont font )
    {
        int idx = ch - 32;
        int glyphW = font.widths[ idx ];
        int[] glyphBits = font.glyphs[ idx ];
        if( xOffset + glyphW > bufferLength )
        {
            glyphW = bufferLength - xOffset;
        }
        int n = glyphW;
        while( --n >= 0 )
        {
            int bits = glyphBits[ n ] << yOffset;
            int cb = columnBits[ n + xOffset ];
            cb |= bits;
            columnBits[ n + xOffset ] = cb;
        }
        return xOffset + ( glyphW + 1 + font.extraSpacing );
    }

    public static int breakIndex( BitmapFont font, String text, int maxWidth )
    {
        return font.fitIndex( text, maxWidth );
    }

    /**
     * Example: height 100, font height 10, spacing 2 gives 100 / 12 = 8 lines.
     */
    public static int linesFitting( BitmapFont bf, int height, int spacing )
    {
        return height / ( bf.height + spacing );
    }

    /**
     * The first skippedLines wrapped lines are skipped, and at most lineLimit after them are
     * drawn, each bf.height apart from y, using textFlags as align flags. clipWidth stays at
     * lineWidth after the call.
     */
    private void drawLines( Graphics g, BitmapFont bf, String str, int x, int y, int lineWidth, int skippedLines, int lineLimit, int textFlags )
    {
        int lineCount = countLines( bf, str, lineWidth );
        if( lineCount - skippedLines < lineLimit )
        {
            lineLimit = lineCount - skippedLines;
        }
        int charOffset = 0;
        int lineH = bf.height;
        int startLine = 0;
        // For a long cached string, the skipped lines' lengths are summed from cachedLineLengths[1]
        // onward instead of being re-wrapped. Example: skippedLines 2 adds entries 1 and 2.
        if( str.length() > 150 && str == cachedText )
        {
            startLine = skippedLines;
            for( int k = 1, K = skippedLines + 1; k < K; k++ )
            {
                charOffset += cachedLineLengths[ k ];
            }
        }
        clipWidth = lineWidth;
        for( int line = startLine; line < skippedLines + lineLimit; line++ )
        {
            int count = wrapLength( bf, str, lineWidth, line, charOffset );
            if( line < skippedLines )
            {
                charOffset += count;
            }
            else
            {
                renderString( g, str, bf, x, y + lineH * ( line - skippedLines ), textFlags, charOffset, count );
                charOffset += count;
            }
        }
    }

    /**
     * Calls wrapLength until the offset reaches the end, so an empty string still counts as one
     * line. For strings over 150 characters, line k's character count goes to cachedLineLengths[k], the
     * total to [0], and the string reference to cachedText. The cache is keyed only by that
     * reference, not by font or width.
     */
    public final int countLines( BitmapFont font, String text, int lineWidth )
    {
        int lines = 0;
        int offset = 0;
        boolean done = false;
        int strLen = text.length();
        if( strLen > 150 && cachedText == text )
        {
            return cachedLineLengths[ 0 ];
        }
        while( !done )
        {
            int lastOffset = offset;
            offset += wrapLength( font, text, lineWidth, lines, offset );
            lines++;
            if( strLen > 150 )
            {
                cachedLineLengths[ lines ] = offset - lastOffset;
            }
            if( offset >= strLen )
            {
                done = true;
            }
        }
        if( strLen > 150 )
        {
            cachedLineLengths[ 0 ] = lines;
            cachedText = text;
        }
        return lines;
    }

    /**
     * Counts characters from offset whose glyph widths, plus one column between characters, stay
     * under lineWidth. A newline or carriage return ends the line and is counted in it, while
     * characters outside 32 to 254 add no width. On overflow, the line breaks after the last space
     * that fit, or before the overflowing character if there was none (after it when it is the
     * line's first). Example: widths 4, space 3,
     * limit 20, text "ab cd" returns 3.
     */
    private int wrapLength( BitmapFont font, String text, int lineWidth, int lineNumber, int offset )
    {
        char ch;
        int runWidth = 0;
        int lastSpace = -1;
        boolean terminateOnSpace = false;
        if( text == cachedText )
        {
            return cachedLineLengths[ 1 + lineNumber ];
        }
        int charCount = 0;
        int strLen = text.length();
        while( charCount < strLen - offset )
        {
            ch = text.charAt( charCount + offset );
            int idx = ch - 32;
            if( ch == '\n' || ch == '\r' )
            {
                if( terminateOnSpace )
                {
                    return charCount;
                }
                return charCount + 1;
            }
            if( idx >= 223 || idx < 0 )
            {
                charCount++;
                continue; // skip
            }
            runWidth += font.widths[ idx ];
            if( charCount != 0 )
            {
                runWidth++;
            }
            if( ch == ' ' )
            {
                if( runWidth >= lineWidth )
                {
                    terminateOnSpace = true;
                }
                else
                {
                    lastSpace = charCount;
                }
            }
            else
            {
                if( terminateOnSpace )
                {
                    return charCount;
                }
                if( runWidth >= lineWidth )
                {
                    // A line holds at least one character, even one wider than lineWidth.
                    if( lastSpace == -1 )
                    {
                        return Math.max( charCount, 1 );
                    }
                    return lastSpace + 1;
                }
            }
            charCount++;
        }
        return strLen - offset;
    }

    /**
     * Java masks the shift count, so y is taken modulo 32.
     */
    private void setBit( int x, int y )
    {
        // The row runs through the gap column after the last glyph, which may lie past the buffer.
        if( x >= bufferLength )
        {
            return;
        }
        int cb = columnBits[ x ];
        cb |= 1 << y;
        columnBits[ x ] = cb;
    }

    public int width, height;
    public int clipWidth;
    public int bufferLength;
    private int[] columnBits;
    private int[] blankColumns;
    /**
     * Compared by reference, so an equal string built separately misses the cache.
     */
    public String cachedText = null;
    public int[] cachedLineLengths = new int[ 501 ];

}
