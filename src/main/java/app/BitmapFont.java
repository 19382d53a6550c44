/*
 * Loads a bitmap font resource into per-character column arrays for characters 0x20 to 0xFF, and
 * measures strings with them. The constructor opens the resource, and load parses a header holding
 * height and baselineRow, then 224 glyph records. TextRenderer reads glyphs, widths, height, baselineRow
 * and color directly. When the resource is missing, every width is 0 and every glyph entry stays
 * null.
 */
package app;

import java.io.InputStream;

public final class BitmapFont {

    private InputStream stream;
    public int[][] glyphs;
    public int[] widths;
    public int extraSpacing;
    private int charSpacing;
    public int height;
    public int baselineRow;
    public int color;

    // Constructor. Loads the specified font resource.
    public BitmapFont(String path) {
        
        // Load the font file.
        try {
            // A failed lookup leaves stream null, which load treats as a font with no glyphs.
            stream = getClass().getResourceAsStream(path);
        } catch(Exception e) {};

        // Parse the font header and glyphs.
        load();
        try {
            stream.close();
        } catch(Exception e) {};
    } 

    private void load() {

        int byte1;
        int byte2;
        int byte3;
        int byte4;
        byte1 = 0;
        byte2 = 0;
        byte3 = 0;
        
        try {
            if(stream != null) {
                extraSpacing = 0;
                charSpacing = 0;
                color = 0xff000000;
                stream.read(); // Skipped header byte.
                stream.read(); // Skipped header byte.
                byte1 = stream.read();
                byte2 = stream.read();
                // Height and baselineRow are 16-bit little-endian values after two skipped bytes.
                height = (byte2 << 8) + byte1;

                byte3 = stream.read();
                byte4 = stream.read();
                baselineRow = (byte4 << 8) + byte3;
            }

        } catch(Exception exception) {}
        
        glyphs = new int[224][];
        widths = new int[224];
        
        // Glyph index.
        int glyphIndex = 0;
        
        // Load the glyphs.
        try {
            if(stream != null) {
                
                // Read all letter glyphs (32-255).
                for(glyphIndex = 0; glyphIndex < 224; glyphIndex++) {
                    // The top two bits give how many extra bytes follow the first in each column
                    // (0 to 3), and the low six bits give the width (0 to 63). For example, 0x45
                    // means width 5 with two bytes per column, so up to 16 rows.
                    int flag = stream.read();
                    int encoding = (flag & 0xc0) >> 6;
                    int width = flag & 0x3f;
                    widths[glyphIndex] = width;
                    
                    // Higher bytes of the column data.
                    int secondByte = 0;
                    int thirdByte = 0;
                    int fourthByte = 0;
                    int[] glyphData = new int[width];   // Width of the glyph.
                    int colIndex;
                    
                    // Read the columns of the glyph.
                    for(colIndex = 0; colIndex < width; colIndex++) {
                        byte1 = stream.read();
                        if(encoding > 0)
                            secondByte = stream.read();
                        
                        if(encoding > 1)
                            thirdByte = stream.read();
                        
                        if(encoding > 2)
                            fourthByte = stream.read();
                        
                        // The bytes combine little-endian into one column with bit n as row n. The
                        // upper bytes are read only when encoding asks for them, and encoding is
                        // fixed for the whole glyph.
                        glyphData[colIndex] = (fourthByte << 24) | (thirdByte << 16) | (secondByte << 8) | byte1;
                    }

                    // Store the glyph data.
                    glyphs[glyphIndex] = glyphData;
                }
            }

        } catch(Exception exception1) {}
    }

    // Queries the font data to get the width of the string in pixels.
    public final int measure(String text, int parameters) {
        
        // Check for no string.
        if(text == null) 
            return 0;

        // String length.
        int textLength = text.length();

        // Return empty strings.
        if(textLength == 0) 
            return 0;
        
        // charSpacing is a shared field overwritten on every call: 1 column, or 2 when bold flag
        // 0x1000000 is set, matching bold's extra column in TextRenderer.
        charSpacing = 1;

        // Check how letters should be spaced.
        if((parameters & 0x1000000) != 0)
            charSpacing = 2;
        
        int width = 0;
        
        // Go through each letter of the string.
        for(int charIndex = 0; charIndex < textLength; charIndex++) {
            // Characters below 0x20 or above 0xFF add nothing.
            int glyphIndex = text.charAt(charIndex) - 32;

            // Check if valid glyph index.
            if(glyphIndex >= 0 && glyphIndex < 224)
                
                // Add the width of the glyph.
                width += widths[glyphIndex] + charSpacing;
        }

        // Add space after last glyph.
        width += charSpacing;
        // Example: "AB" with widths 5 and 4 measures 5+1+4+1+1 = 12, one more than the strip width
        // TextRenderer gets for the same string.
        return width;
    }

    // Number of leading characters of text whose glyphs fit in maxWidth pixels.
    public final int fitIndex(String text, int maxWidth) {
        int width = 0;
        for(int i = 0; i < text.length(); i++) {
            int glyphIndex = text.charAt(i) - 32;
            if(glyphIndex >= 0 && glyphIndex < 224)
                width += widths[glyphIndex] + 1;
            if(width > maxWidth)
                return i;
        }
        return text.length();
    }
}
