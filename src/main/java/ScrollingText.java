/**
 * Draws text as 8x8 glyphs into an int pixel buffer, one text row per setText call, with a fade-in
 * effect. setText loads glyph offsets and starting levels for the next row, scrolling the buffer
 * up when the bottom is passed. animate is then called repeatedly to redraw that row until it
 * returns false.
 */
public class ScrollingText
{
     // Data
    public int[] pixels;
    public int[] font;
    public int width;
    public int height;
    public int[] glyphOffsets;
    public int[] levels;
    public int textRow;
    public int startColumn;
    public int columnCount;

    public ScrollingText(int[] pixels, int[] font, int width, int height)
    {
        this.pixels = pixels;
        this.font = font;
        this.width = width;
        this.height = height;
        glyphOffsets = new int[width / 8];
        levels = new int[width / 8];
        columnCount = 0;
        startColumn = 0;
        textRow = 0;
    }

    /**
     * Glyph pixels become grey at half the font pixel's red channel; empty pixels get a background
     * of half red, full green and full blue at the current level.
     */
    private void drawGlyph(int position, int fontOffset, int level) 
    {
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int pixel = this.font[fontOffset + y * 8 + x];
                if (pixel != 0)
                    pixels[position + y * width + x] =
                        ((pixel >> 1) & 0x00ff0000) +
                    (((pixel >> 1) & 0x00ff0000) >> 8) +
                    (((pixel >> 1) & 0x00ff0000) >> 16);
                else
                    pixels[position + y * width + x] =
                        (level >> 1 << 16) + (level << 8) + (level);
            }
        }
    }

    public boolean animate() 
    {
        if (columnCount <= 0) return false;
        if (startColumn >= columnCount) return false;

        // Each text row spans 8 scanlines and each column 8 pixels.
        int offset = textRow * 8 * width + startColumn * 8;

        for (int i = startColumn; i < columnCount; i++) {
            // Column i starts at 255+i, so it waits i calls before drawing, which staggers the
            // reveal left to right.
            if (levels[i] > 255) {
                levels[i]--;
            }
            else if (levels[i] < 0) {
                // A column whose level has dropped below zero is finished, so later calls skip it.
                startColumn = i + 1;
            }
            else {
                drawGlyph(offset, glyphOffsets[i], levels[i]);
                levels[i]-=8;
            }
            offset+=8;
        }
        return true;
    }

    public void scrollUp(int rows) 
    {
        // Moves the buffer up by rows*8 scanlines, then blanks the freed bottom band.
        System.arraycopy(pixels, rows * 8 * width, pixels, 0,
                width * height - rows * 8 * width);
        int offset = width * height - rows * 8 * width;
        int count = rows * width * 8;
        for (int i = 0; i < count; i++) {
            pixels[offset++] = 0;
        }
    }

    public void setText(String text) 
    {
        int length = text.length();
        char[] ch = text.toCharArray();
        int lightLevel = 255;
        if (length >= width / 8) length = width / 8;
        for (int i = 0; i < length; i++) {
            // Each glyph takes 64 font ints, starting at character 32; 'A' (65) maps to
            // 33*64=2112.
            glyphOffsets[i] = (ch[i] - 32) * 64;
            levels[i] = lightLevel++;
        }
        startColumn = 0;
        columnCount = length;
        // Incrementing before drawing means the first call fills text row 1, not row 0.
        textRow++;
        if (textRow >= height / 8) {
            textRow = height / 8 - 1;
            scrollUp(1);
        }
    }
}
