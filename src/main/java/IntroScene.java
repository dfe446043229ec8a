/*
 * Plays the opening sequence into a shared frame buffer. It shows a bilinear zoom across a
 * 512-pixel-wide plane image, with three logos pulsing over it in turn, then cross-fades to a
 * closing picture and fades to white. run calls the stages in a fixed order, and each stage loops,
 * redrawing and calling drawFrame on the applet, until the clock passes its end time. Some stages
 * start from the time value the previous stage left behind, so that order matters. Pixels are
 * packed 0xRRGGBB ints, blended with red/blue and green masked apart so channels cannot spill into
 * each other.
 */
import java.awt.Image;

public class IntroScene
{
  public ScreenBuffer frameBuffer;
  public Bitmap planeImage;
  public Bitmap finalImage;
  public Bitmap snapshot;
  public Bitmap logo;
  public Bitmap secondLogo;
  public Bitmap thirdLogo;
  public int baseOffset;
  public int viewWidth;
  public int viewHeight;
  public int logoWidth;
  public int logoHeight;
  public Bitmap scaledLogo;
  public DemoCanvas applet;
  public Clock clock;
  public int time;
  public float phase = 0.0F;
  public float angle = 4.712389F;
  
  public IntroScene(DemoCanvas applet, ScreenBuffer frameBuffer, Clock clock)
  {
    this.applet = applet;
    this.frameBuffer = frameBuffer;
    this.clock = clock;
    init();
  }
  
  // Cross-fades from the current frame to the final image
  private void fadeToFinalImage()
  {
    // Freezes the last logo frame so it can fade out while the final image fades in.
    System.arraycopy(this.frameBuffer.pixelArray, 0, this.snapshot.pixelData, 0, this.snapshot.pixelData.length);
    float fadeRate = 0.085F;
    while (this.clock.elapsed() < 55000)
    {
      // Weight falls from 255 at 52000 ms to 0 at 55000 ms: at 53500 it is 1500 × 0.085 = 127, an
      // even mix. The clamps catch readings outside that window.
      int weight = (int)((55000 - this.clock.elapsed()) * fadeRate);
      if (weight <= 0) {
        weight = 0;
      }
      if (weight >= 255) {
        weight = 255;
      }
      int inverse = 255 - weight;
      int count = this.finalImage.pixelData.length;
      for (int index = 0; index < count; index++)
      {
        // Multiplying red/blue and green separately by an 8-bit weight keeps each product inside
        // its own byte pair; the masks keep the high byte of each, and the shift below turns it
        // into the scaled channel.
        int snapshotPart = (this.snapshot.pixelData[index] & 0xFF00FF) * weight & 0xFF00FF00 | (this.snapshot.pixelData[index] & 0xFF00) * weight & 0xFF0000;
        int finalPart = (this.finalImage.pixelData[index] & 0xFF00FF) * inverse & 0xFF00FF00 | (this.finalImage.pixelData[index] & 0xFF00) * inverse & 0xFF0000;
        // Clearing each channel's lowest bit means an overflowing channel carries into a bit known
        // to be zero, one of 0x1010100. carry - (carry >> 8) then turns that bit into 0xFF for the
        // same channel, so the OR saturates it. Example: blue 0xF0 + 0x20 leaves carry 0x100, and
        // 0x100 - 0x1 = 0xFF.
        int sum = (snapshotPart >> 8 & 0xFEFEFE) + (finalPart >> 8 & 0xFEFEFE);
        int carry = sum & 0x1010100;
        this.frameBuffer.pixelArray[index] = (sum | carry - (carry >> 8));
      }
      this.applet.drawFrame();
    }
  }
  
  // Bilinear scale of source into the current size of target
  public boolean scale(Bitmap source, Bitmap target)
  {
    // The minus two keeps the +1 column and +width row reads inside the source on the last target
    // pixel.
    float rowStep = (float)(source.height - 2) / target.height;
    // Column step in 16.16 fixed point: scaling a 324-wide source to 162 gives 322 / 162 × 65536 ≈
    // 130262, about two source pixels per target pixel.
    int columnStep = (int)((float)(source.width - 2) / target.width * 65536.0F);
    float sourceRow = 0.0F;
    int[] sourcePixels = source.pixelData;
    int[] targetPixels = target.pixelData;
    int sourceWidth = source.width;
    int targetHeight = target.height;
    int targetWidth = target.width;
    for (int row = 0; row < targetHeight; row++)
    {
      int rowOffset = (int)sourceRow * sourceWidth;
      int targetIndex = row * targetWidth;
      // The fraction of the source row, scaled to 0..255, weights the lower pair of samples; the
      // upper pair gets the rest.
      int lowerWeight = (int)(sourceRow * 256.0F) & 0xFF;
      int upperWeight = 255 - lowerWeight;
      int sourceColumn = 0;
      for (int column = 0; column < targetWidth; column++)
      {
        int topLeft = sourcePixels[rowOffset + (sourceColumn >> 16)];
        int topRight = sourcePixels[(rowOffset + (sourceColumn >> 16) + 1)];
        int bottomLeft = sourcePixels[(rowOffset + (sourceColumn >> 16) + sourceWidth)];
        int bottomRight = sourcePixels[(rowOffset + (sourceColumn >> 16) + sourceWidth + 1)];
        int rightWeight = sourceColumn >> 8 & 0xFF;
        int leftWeight = 255 - rightWeight;
        // Interpolates across the top pair with the column weights, then scales by the row weight;
        // the bottom pair below does the same, and the two are added.
        int topRedBlue = ((topLeft & 0xFF00FF) * leftWeight >> 8 & 0xFF00FF) + ((topRight & 0xFF00FF) * rightWeight >> 8 & 0xFF00FF);
        topRedBlue = topRedBlue * upperWeight >> 8 & 0xFF00FF;
        int bottomRedBlue = ((bottomLeft & 0xFF00FF) * leftWeight >> 8 & 0xFF00FF) + ((bottomRight & 0xFF00FF) * rightWeight >> 8 & 0xFF00FF);
        bottomRedBlue = bottomRedBlue * lowerWeight >> 8 & 0xFF00FF;
        int redBlue = topRedBlue + bottomRedBlue;
        int topGreen = ((topLeft & 0xFF00) * leftWeight >> 8 & 0xFF00) + ((topRight & 0xFF00) * rightWeight >> 8 & 0xFF00);
        topGreen = topGreen * upperWeight >> 8 & 0xFF00;
        int bottomGreen = ((bottomLeft & 0xFF00) * leftWeight >> 8 & 0xFF00) + ((bottomRight & 0xFF00) * rightWeight >> 8 & 0xFF00);
        bottomGreen = bottomGreen * lowerWeight >> 8 & 0xFF00;
        int green = topGreen + bottomGreen;
        targetPixels[(targetIndex++)] = redBlue + green;
        sourceColumn += columnStep;
      }
      sourceRow += rowStep;
    }
    return true;
  }
  
  public Image loadImage(String path)
  {
    return this.applet.loadImage(path);
  }
  
  /**
   * Fixes the 324×244 view and loads every image; drawPlaneRow assumes a 512-pixel row stride for
   * planeImage.
   */
  public void init()
  {
    this.baseOffset = 0;
    this.viewWidth = 324;
    this.logoWidth = 324;
    this.viewHeight = 244;
    this.logoHeight = 244;
    this.scaledLogo = new Bitmap(this.viewWidth, this.viewHeight);
    this.planeImage = new Bitmap(loadImage("data/intro1.jpg"));
    this.finalImage = new Bitmap(loadImage("data/intro2.jpg"));
    this.logo = new Bitmap(loadImage("data/tarnow.gif"));
    this.secondLogo = new Bitmap(loadImage("data/3da.gif"));
    this.thirdLogo = new Bitmap(loadImage("data/laxity.gif"));
    this.snapshot = new Bitmap(324, 244);
  }
  
  private void showThirdLogo()
  {
    this.logo = this.thirdLogo;
    float duration = 15000.0F;
    float phaseStep = 3.1415927F / duration;
    while (this.time < 37000 + (int)duration)
    {
      this.time = this.clock.elapsed();
      this.phase = ((this.time - 37000) * phaseStep);
      // sin(phase + π/2) equals cos(phase), which goes 1 → 0 → -1 as phase runs 0 → π; the
      // absolute value below makes it dip and rise again.
      float zoom = (float)Math.sin(this.phase + 1.5707964F);
      drawPlane();
      if (zoom < 0.0F) {
        zoom = -zoom;
      }
      if (zoom < 0.01F) {
        zoom = 0.01F;
      }
      if (zoom > 0.99F) {
        zoom = 0.99F;
      }
      // With zoom clamped to 0.01..0.99, the factor grows from 0.01 to 0.99 at the midpoint and
      // shrinks back.
      drawLogo(1.0F - zoom);
      this.applet.drawFrame();
    }
  }
  
  private void drawLogo(float factor)
  {
    scaleLogo(factor);
    blendLogo();
  }
  
  private void drawPlane()
  {
    // Angle grows from zero at 3000 ms and reaches roughly π by about 52000 ms.
    this.angle = ((this.time - 3000) * 6.411414E-005F);
    // Equals (1 - cos angle) / 2, rising from 0 to 1. At 0 the rows collapse onto the image centre
    // (256, 128); at 1 they span 511 by 255 pixels from the corner, so the view zooms out.
    float blend = (float)Math.cos(3.1415927F - this.angle) / 2.0F + 0.5F;
    float spanX = 511.0F * blend;
    float spanY = 255.0F * blend;
    float left = (1.0F - blend) * 256.0F;
    float top = (1.0F - blend) * 128.0F;
    drawPlaneRows(left, top, spanX + left, spanY + top);
  }
  
  // Coordinates are passed in 16.16 fixed point, one call per screen row
  private void drawPlaneRows(float left, float top, float right, float bottom)
  {
    // Dividing by viewHeight + 4 stops the last row short of bottom: with top 0 and bottom 255,
    // rows advance about 1.03 and the last samples near row 250.
    float rowStep = (bottom - top) / (this.viewHeight + 4.0F);
    for (int row = 0; row < this.viewHeight; row++)
    {
      // Only the top edge moves, so every row covers the same horizontal span.
      drawPlaneRow((int)(left * 65536.0F), (int)(top * 65536.0F), (int)(right * 65536.0F), row);
      top += rowStep;
    }
  }
  
  // Samples one row of the 512 pixel wide plane image with bilinear filtering
  private void drawPlaneRow(int startX, int sourceY, int endX, int row)
  {
    int width = this.viewWidth;
    int stepX = (endX - startX) / width;
    // Weight for the upper row, from the fractional part of sourceY; the lower row gets 255 minus
    // it.
    int rowWeight = 255 - (sourceY >> 8 & 0xFF);
    int targetIndex = row * width;
    // Integer row times 512: for sourceY 10.5 (0xA8000) the mask leaves 0xA0000 and the shift
    // gives 5120.
    int sourceRowOffset = (sourceY & 0xFF0000) >> 7;
    int[] target = this.frameBuffer.pixelArray;
    int[] source = this.planeImage.pixelData;
    for (int column = 0; column < width; column++)
    {
      int sourceIndex = sourceRowOffset + (startX >> 16 & 0x1FF);
      int topLeft = source[sourceIndex];
      int topRight = source[(sourceIndex + 1)];
      int bottomLeft = source[(sourceIndex + 512)];
      int bottomRight = source[(sourceIndex + 513)];
      int columnWeight = 255 - (startX >> 8 & 0xFF);
      target[(targetIndex++)] = (((topLeft & 0xFF00FF) * columnWeight + (topRight & 0xFF00FF) * (255 - columnWeight) >> 8 & 0xFF00FF) * rowWeight + ((bottomLeft & 0xFF00FF) * columnWeight + (bottomRight & 0xFF00FF) * (255 - columnWeight) >> 8 & 0xFF00FF) * (255 - rowWeight) >> 8 & 0xFF00FF) + (((topLeft & 0xFF00) * columnWeight + (topRight & 0xFF00) * (255 - columnWeight) >> 8 & 0xFF00) * rowWeight + ((bottomLeft & 0xFF00) * columnWeight + (bottomRight & 0xFF00) * (255 - columnWeight) >> 8 & 0xFF00) * (255 - rowWeight) >> 8 & 0xFF00);
      startX += stepX;
    }
  }
  
  /**
   * Schedule in clock milliseconds: white fade to 3000, logos to 22000, 37000 and 52000,
   * cross-fade to 55000, hold to 59000, white to 60000.
   */
  public void run()
  {
    this.angle = 0.0F;
    fadeFromWhite();
    showFirstLogo();
    showSecondLogo();
    showThirdLogo();
    fadeToFinalImage();
    hold();
    fadeToWhite();
  }
  
  private void scaleLogo(float factor)
  {
    // Resizes by rewriting the width and height fields; the full-size array is reused.
    this.scaledLogo.width = ((int)(this.logoWidth * factor));
    this.scaledLogo.height = ((int)(this.logoHeight * factor));
    scale(this.logo, this.scaledLogo);
    if (this.scaledLogo.height >= this.logoHeight) {
      return;
    }
    // Clear the row below the scaled image so bilinear sampling at the bottom edge reads black
    int index = this.scaledLogo.height * this.scaledLogo.width;
    for (int column = 0; column < this.scaledLogo.width; column++)
    {
      this.scaledLogo.pixelData[index] = 0;
      index++;
    }
  }
  
  // Stretches the scaled logo over the frame and adds it with per-channel saturation
  private void blendLogo()
  {
    // Steps that stretch the scaled image back over the whole view: at factor 0.5 the width is
    // 162, and stepX = 162 × 65536 / 323 ≈ 32869, about half a source pixel per column.
    int stepX = (this.scaledLogo.width << 16) / (this.logoWidth - 1);
    int stepY = (this.scaledLogo.height << 16) / (this.logoHeight - 1);
    int sourceY = stepY >> 1;
    int targetIndex = 0;
    for (int row = 0; row < this.logoHeight; row++)
    {
      int sourceX = stepX >> 1;
      int rowOffset = (sourceY >> 16) * this.scaledLogo.width;
      for (int column = 0; column < this.logoWidth; column++)
      {
        int sourceIndex = rowOffset + (sourceX >> 16);
        int topLeft = this.scaledLogo.pixelData[sourceIndex];
        int topRight = this.scaledLogo.pixelData[(sourceIndex + 1)];
        int bottomLeft = this.scaledLogo.pixelData[(sourceIndex + this.scaledLogo.width)];
        int bottomRight = this.scaledLogo.pixelData[(sourceIndex + this.scaledLogo.width + 1)];
        // When the four samples add up to zero, the frame pixel is left untouched, which skips
        // zero-valued parts of the logo.
        if (topLeft + topRight + bottomLeft + bottomRight != 0)
        {
          int columnWeight = 255 - (sourceX >> 8 & 0xFF);
          int rowWeight = 255 - (sourceY >> 8 & 0xFF);
          int redBlue = ((topLeft & 0xFF00FF) * columnWeight + (topRight & 0xFF00FF) * (255 - columnWeight) >> 8 & 0xFF00FF) * rowWeight + ((bottomLeft & 0xFF00FF) * columnWeight + (bottomRight & 0xFF00FF) * (255 - columnWeight) >> 8 & 0xFF00FF) * (255 - rowWeight) >> 8 & 0xFF00FF;
          int green = (((topLeft & 0xFF00) * columnWeight + (topRight & 0xFF00) * (255 - columnWeight) >> 8 & 0xFF00) * rowWeight + ((bottomLeft & 0xFF00) * columnWeight + (bottomRight & 0xFF00) * (255 - columnWeight) >> 8 & 0xFF00) * (255 - rowWeight) >> 8 & 0xFF00);
          int sum = redBlue + green;
          sum = (sum & 0xFEFEFE) + (this.frameBuffer.pixelArray[targetIndex] & 0xFEFEFE);
          int carry = sum & 0x1010100;
          this.frameBuffer.pixelArray[targetIndex] = ((sum | carry - (carry >> 8)));
        }
        targetIndex++;
        sourceX += stepX;
      }
      sourceY += stepY;
    }
  }
  
  private void showFirstLogo()
  {
    this.time = this.clock.elapsed();
    // Until 7000 ms the first logo is shown at a fixed factor of 0.98 over the moving plane.
    while (this.time < 7000)
    {
      this.time = this.clock.elapsed();
      drawPlane();
      drawLogo(0.98F);
      this.applet.drawFrame();
    }
    float duration = 15000.0F;
    float phaseStep = 3.1415927F / duration;
    // The logo then pulses for 15000 ms; at 14500 ms phase is π/2, zoom clamps to 0.01 and the
    // factor peaks at 0.99.
    while (this.time < 7000 + (int)duration)
    {
      this.time = this.clock.elapsed();
      this.phase = ((this.time - 7000) * phaseStep);
      float zoom = (float)Math.sin(this.phase + 1.5707964F);
      drawPlane();
      if (zoom < 0.0F) {
        zoom = -zoom;
      }
      if (zoom < 0.01F) {
        zoom = 0.01F;
      }
      if (zoom > 0.99F) {
        zoom = 0.99F;
      }
      drawLogo(1.0F - zoom);
      this.applet.drawFrame();
    }
  }
  
  private void showSecondLogo()
  {
    this.logo = this.secondLogo;
    float duration = 15000.0F;
    float phaseStep = 3.1415927F / duration;
    // Runs from 22000 to 37000 ms, starting from the time showFirstLogo left, which is already at
    // or past 22000.
    while (this.time < 22000 + (int)duration)
    {
      this.time = this.clock.elapsed();
      this.phase = ((this.time - 22000) * phaseStep);
      float zoom = (float)Math.sin(this.phase + 1.5707964F);
      drawPlane();
      if (zoom < 0.0F) {
        zoom = -zoom;
      }
      if (zoom < 0.01F) {
        zoom = 0.01F;
      }
      if (zoom > 0.99F) {
        zoom = 0.99F;
      }
      drawLogo(1.0F - zoom);
      this.applet.drawFrame();
    }
  }
  
  // Fades the whole frame from white to a dark grey-blue over three seconds
  private void fadeFromWhite()
  {
    float startRed = 255.0F;
    float startGreen = 255.0F;
    float startBlue = 255.0F;
    float endRed = 88.0F;
    float endGreen = 97.0F;
    float endBlue = 102.0F;
    float duration = 3000.0F;
    // Per-millisecond fall of each channel: red drops by 167/3000, so at 1500 ms it is 255 - 83.5
    // = 171.
    float redStep = (startRed - endRed) / duration;
    float greenStep = (startGreen - endGreen) / duration;
    float blueStep = (startBlue - endBlue) / duration;
    this.time = this.clock.elapsed();
    while (this.time < duration)
    {
      this.time = this.clock.elapsed();
      float elapsed = this.time;
      this.frameBuffer.fill(((int)(startRed - redStep * elapsed) << 16) + ((int)(startGreen - greenStep * elapsed) << 8) + (int)(startBlue - blueStep * elapsed));
      this.applet.drawFrame();
    }
  }
  
  private void hold()
  {
    while (this.clock.elapsed() < 59000) {
      this.applet.drawFrame();
    }
  }
  
  // Brightens the last frame to white
  private void fadeToWhite()
  {
    int start = 59000;
    int end = 60000;
    Bitmap source = this.finalImage;
    float step = 255.0F / (end - start);
    int now = this.clock.elapsed();
    // Overwrites finalImage with the current frame, so each step brightens this fixed copy rather
    // than an already brightened frame.
    System.arraycopy(this.frameBuffer.pixelArray, 0, source.pixelData, 0, this.frameBuffer.pixelArray.length);
    while (now < end)
    {
      // Level rises by 0.255 per ms: at 59500 it is 127.
      int level = (int)((now - start) * step);
      if (level < 0) {
        level = 0;
      } else if (level > 255) {
        level = 255;
      }
      int count = this.frameBuffer.pixelArray.length;
      // Masking the grey with 0xFEFEFE clears each channel's lowest bit for the saturating add, so
      // 127 becomes 0x7E7E7E.
      int add = (level << 16) + (level << 8) + level & 0xFEFEFE;
      for (int index = 0; index < count; index++)
      {
        int sum = (source.pixelData[index] & 0xFEFEFE) + add;
        int carry = sum & 0x1010100;
        this.frameBuffer.pixelArray[index] = (sum | carry - (carry >> 8));
      }
      this.applet.drawFrame();
      now = this.clock.elapsed();
    }
  }
}
