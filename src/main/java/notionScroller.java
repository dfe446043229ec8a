/*
 * Keeps a bitmap of upward-scrolling text drawn from an 8-pixel-wide glyph table. On every second
 * call, step() shifts all rows up by one and fills the bottom row from the current glyph row of
 * one text line. Each glyph row is drawn on two such calls.
 */
import java.applet.Applet;

public class notionScroller extends Bitmap
{
  public static byte[] fontData;
  public char[] text;
  public boolean tickToggle = false, stepToggle = false, finished = false;
  public int textOffset, charPhase;

  public notionScroller(Applet applet, String font, String text, int width, int height) {
    fontData = GlyphSheet.glyphData;

    pixelData = new int[width*height];   // Destination

    this.width = width;
    this.height = height;

    this.text = new char[ text.length() ];

    text.getChars(0, text.length(), this.text, 0);
    textOffset=0;
    charPhase = 0;
  }

  public final boolean isFinished() {
    return finished;
  }

  // Advances the scroller on every second call
  public void step() {
    tickToggle = !tickToggle;
    if( tickToggle ) {
      this.shiftRows();
      stepToggle = !stepToggle;

      if( stepToggle ) charPhase++;
      if( charPhase >= 8 ) {
        charPhase = 0;
        textOffset += width / 8;
        // Text is read in lines of width / 8 characters. When the next full line would run past
        // the end, the offset wraps to 0 and finished is set.
        if( textOffset > text.length - width/8 )
        {
          textOffset = 0;
          finished = true;
        }
      }
      int pixelIndex = (height - 1) * width;

      // For each column
      for( int column = 0; column < width / 8; column++ ) {
        // Read char, lookup pixel data
        int glyphOffset = Math.max(0, Math.min(760, (text[ textOffset + column] - 32) * 8));
        // Characters are offset from space (32) and clamped to glyph offsets 0..760, which is 96
        // glyphs. Set bits become 0x7f7f7f, and clear bits become 0.
        int glyphBits = fontData[ glyphOffset+charPhase ];

        for( int bit = 0; bit < 8; bit++ ) {
          if( (glyphBits & 0x80) != 0 )
            pixelData[ pixelIndex ] = 0x7f7f7f;
          else
            pixelData[ pixelIndex ] = 0;
          glyphBits <<= 1;
          pixelIndex++;
        }
      }
    }
  }

  private void shiftRows() {
    // Shift all rows up
    System.arraycopy(pixelData, width, pixelData, 0, width * height - width);
  }
}
