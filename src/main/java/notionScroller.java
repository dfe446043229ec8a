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
        if( textOffset > text.length - width/8 )
        {
          textOffset = 0;
          finished = true;
        }
      }
      int i1 = (height - 1) * width;

      // For each column
      for( int j1 = 0; j1 < width / 8; j1++ ) {
        // Read char, lookup pixel data
        int k1 = Math.max(0, Math.min(760, (text[ textOffset + j1] - 32) * 8));
        int l1 = fontData[ k1+charPhase ];

        for( int i2 = 0; i2 < 8; i2++ ) {
          if( (l1 & 0x80) != 0 )
            pixelData[ i1 ] = 0x7f7f7f;
          else
            pixelData[ i1 ] = 0;
          l1 <<= 1;
          i1++;
        }
      }
    }
  }

  private void shiftRows() {
    // Shift all rows up
    System.arraycopy(pixelData, width, pixelData, 0, width * height - width);
  }
}
