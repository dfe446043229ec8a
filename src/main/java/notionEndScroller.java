/*
 * Shows a closing picture with scrolling text blended over it, in three stages run by run(). First
 * the picture fades in from white over a fixed time window. Next it keeps redrawing until the
 * scroller reports that all of its text has gone by. Last, the bare picture darkens to black in 51
 * steps. Each frame, drawFrame() copies the picture into the shared screen buffer, advances the
 * scroller and adds its bitmap on top, and every stage calls applet.drawOverlay() after each
 * frame.
 */
import java.awt.Image;

// End picture with scroll text
public class notionEndScroller
{
  public Bitmap endImage;
  public notionScroller scroller;
  public DemoCanvas applet;
  public Clock timer;
  public ScreenBuffer screen;
  /**
   * scrollY is used as the left x coordinate at which the scroller bitmap is drawn.
   */
  public int scrollX, scrollY;
  /**
   * clipWidth and clipHeight are the limits tested by the right and bottom clipping checks in
   * drawSprite.
   */
  public int clipWidth,clipHeight;
  public int fullWidth,fullHeight;

  public notionEndScroller( DemoCanvas applet, ScreenBuffer screen, Clock timer )
  {
    this.applet = applet;
    this.screen = screen;
    this.timer = timer;

    init();
  }

  public Image loadImage (String filename)
  {
    Image image = applet.loadImage( filename );
    return image;
  }

  public void init()
  {
    this.scrollX = 0;
    this.clipWidth = 640;
    this.clipHeight = 240;
    this.fullWidth = 640;
    this.fullHeight = 240;


    // The picture's pixels are later copied straight over the start of the screen array, so its
    // pixel count must not exceed the screen's.
    endImage = new Bitmap(loadImage("data/end.jpg"));
    // The scroller is 320 by 240 and reads the text in lines of 320 / 8 = 40 characters.
    scroller = new notionScroller( applet, "data/font.bin",
                                "                                                                                You know what they say : Sometimes they do come back...                                                                                                                                                 After 9 months of silence we decided to join the world of Javademos again. This is our contribution to the Party 9, heldin Denmark 27th-29th of December 1999.                                                                                             Greetings to :                                                                    Lanternix                               Maple                                   Quartz                                  Velocity                                orb                                     Tempo Orchards                          Cobalt                                  The Party crew                                                                      and :                                                                       Wanderer/Arc                            Ms.Tide                                 volt/orb                                Borax                                   Gizmo/ArtHive                           Zep/ArtHive                             Ivar Lindqvist Berg                     Drifter/Kaleido                         Iceberg/Quartz                          Pippa/orb                               qzr/orb                                 Lars Fjellbak                           Sprocket/ArtHive                        Nebula/KPQ                                                                                                               Visit us at                                                         www.arthive.example/ftp/misc/bo/bo.html                                                                                               NOTION                                                                            by                                                                         BINARY OTTERS                                                                   Code : Quarry                          Gfx : Pixel Fox                     Music : Rumble / Tempo O.                                                                                       The last Binary Otters production in    this millenium. See you in Y2K..                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                        ", 320, 240 );

    // 240 + 20 = 260 is the scroller's left edge, so its 320 columns cover x = 260 to 579 of the
    // 640-wide picture.
    scrollY = 240+20;


  }


  private void drawFrame()
  {
    // The picture is restored every frame because drawSprite adds into the screen; without this
    // the scroller's brightness would build up from frame to frame.
    System.arraycopy( this.endImage.pixelData, 0, this.screen.pixelArray, 0, endImage.pixelData.length );
    scroller.step();
    drawSprite( scrollY, 0, scroller );
  }

  public void run()
  {
    // Fade in
    int startTime = 250000;
    int endTime = 251000;
    // If the timer is already past endTime, the fade-in loop is skipped entirely.
    int old = timer.elapsed();

    int fade  = 0;
    int time = old;
    // Maps the 1000-unit window onto 0..255.
    float scale = 255f/(float)(endTime-startTime);

    while( time < endTime ){
      drawFrame();
      fade =  (int)((time-startTime) * scale);
      if( fade < 0 )        fade = 0;
      else  if( fade > 255 ) fade = 255;
      // The value is inverted so the added color starts at 255, which saturates to white, and
      // falls to 0. For example, time = 250500 gives fade 127, so 128 is added to each channel.
      fade = 255 - fade;

      int bPixel,maxpixel;
      int fadeColor = (fade << 16) + (fade << 8) + (fade);
      int[] screenPixels = this.screen.pixelArray;
      int len = screenPixels.length;

      // Clearing each channel's low bit means the sum of two channels can carry only into the
      // neighbouring channel's cleared low bit, where it can be detected.
      fadeColor = (fadeColor & 0xfefefe);

      for (int idx = 0; idx < len ; idx++) {
        maxpixel = (screenPixels[ idx ] & 0xfefefe) + fadeColor;

        // bPixel holds one carry bit per channel, at 0x100, 0x10000 and 0x1000000. bPixel -
        // (bPixel >> 8) turns each carry into 0xff in the channel below, and the OR saturates that
        // channel. Example: 0xf0 + 0x20 = 0x110; the carry 0x100 minus 0x01 gives 0xff.
        bPixel = maxpixel & 0x01010100;
        screenPixels[ idx ] = (bPixel - (bPixel >> 8)) | maxpixel;
      }
      applet.drawOverlay();
      time = timer.elapsed();
    }

    // This stage has no time limit: it lasts until the scroller has consumed all of its text.
    while( !scroller.isFinished() )
    {
      drawFrame();
      applet.drawOverlay();
    }

    // alphaLo takes the values 255, 250, ... 5, which is 51 frames. Each frame writes the picture
    // without the scroller, scaled by alpha / 256.
    int alphaLo=255;
    while( alphaLo > 0 ){
      int currentAlpha = alphaLo;

      int rb,g;
      int len = endImage.pixelData.length;
      for(int i=0;i<len;i++){
        // Red and blue are multiplied together in one int and green on its own. After the
        // multiply, each channel's result sits 8 bits higher, so keeping each channel's high byte
        // and shifting right by 8 gives channel * alpha / 256.
        rb = (endImage.pixelData[i] & 0x00ff00ff) * currentAlpha;
        g = (endImage.pixelData[i] & 0x0000ff00) * currentAlpha;
        screen.pixelArray[i] = ((rb & ~0x00ff00ff) | (g & 0x00ff0000)) >> 8;
      }
      applet.drawOverlay();
      alphaLo -= 5f;
    }

  }

  /**
   * Adds the sprite onto the screen with per-channel saturation, clipped to the screen, and treats
   * pixel value 0 as transparent.
   */
  public void drawSprite( int left, int top, Bitmap sprite)
  {
    // srcStride keeps the sprite's full row length, because clipping reduces width while source
    // rows still start one whole sprite width apart.
    int width = sprite.getWidth(),  srcStride = width;
    int height = sprite.getHeight();
    
    int right = left + width;
    int bottom = top + height;

    // Simple check for early out
    if( left >= screen.width || right < 0  || top >= screen.height || bottom < 0 )
      return;

    int[] srcData = sprite.pixelData;
    int[] dstData = screen.pixelArray;

    int x_src_off = 0, y_src_off = 0;

    ////////////////////////
    // Clip to draw rect
    ////////////////////////
    if( left < 0 ){
      // A negative left skips that many source columns. For example, left = -10 on a 320-wide
      // sprite draws 310 columns, starting at source column 10.
      x_src_off = -left;
      width -= x_src_off;
      left = 0;
    }

    if( top < 0 ){
      y_src_off = -top;
      height -= y_src_off;
      top = 0;
    }

    // Clip to screen
    if( right >= this.clipWidth - 1 )
      width -= right - this.screen.width + 2;

    // Like the width cut just above, this cut makes top + height equal screen.height - 2, counted
    // from the unclipped top.
    if( bottom >= this.clipHeight - 1 )
      height -= bottom - this.screen.height + 2;

    // Paint sprite
    for( int y = top; y < top+height; y++ ){
      int x_dst_idx = screen.width * y + left;
      // The source row is the destination row shifted by the rows clipped off the top, indexed
      // with the sprite's unclipped stride.
      int x_src_idx = srcStride * (y-top+y_src_off) + x_src_off;

      // Scan line
      for( int x = 0; x < width; x++ ){
        int c = srcData[x_src_idx++];
        // Zero pixels are skipped, so the picture shows through the scroller's empty background.
        if( c != 0x0 ){
          int maxpixel, bPixel;

          maxpixel = (dstData[ x_dst_idx ] & 0xfefefe) + (c & 0xfefefe);

          bPixel = maxpixel & 0x01010100;
          dstData[ x_dst_idx ] = (bPixel - (bPixel >> 8)) | maxpixel;
        }

        x_dst_idx++;
      }
    }
  }

}
