/*
 * Converts an image into a palette of up to 256 colours plus one byte index per pixel. It then
 * precomputes 32 shade levels per palette entry, fading from the original colour towards a single
 * shade colour. Lookups use shadeTable[(level<<8)+colorIndex].
 */
import java.awt.Image;
import java.awt.image.PixelGrabber;

public class ShadedTexture extends notionPalettedTexture
{
  public int[] shadeTable;


  public ShadedTexture(Image img,
                int currentShade)
   {

      width   = img.getWidth(null);
      height  = img.getHeight(null);
      fWidth  = width;
      fHeight = height;
      indices  = new byte[width*height];
      palette = new int[256];


      int pixels[] = new int[width*height];
      PixelGrabber pg = new PixelGrabber(img, 0,0, width,height, pixels,0,width);
      try
      {
         pg.grabPixels();
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      }

      for (int i=0;i<pixels.length;i++)
      {
         // Drops the alpha byte so that colours differing only in alpha share one palette entry.
         pixels[i]=pixels[i]&0xffffff;
      }

      indexPixels(pixels);
      buildShadeTable(currentShade);
   }

   private void buildShadeRamp(int colorIndex,
                               int startRGB,
			       int endRGB)
   {
      float start_r = (startRGB & 0xff0000)>>16; 
      float start_g = (startRGB & 0xff00)>>8;
      float start_b = (startRGB & 0xff);

      float end_r = (endRGB & 0xff0000)>>16;     
      float end_g = (endRGB & 0xff00)>>8;
      float end_b =(endRGB & 0xff);

      // Level 0 is the palette colour and level 31 the shade colour. A red channel going from 0 to
      // 255 rises by about 8.2 per level, truncated when stored.
      float f = 1.0f/31.0f;
     
      float dif_r = (end_r-start_r)*f;   
      float dif_g = (end_g-start_g)*f;
      float dif_b = (end_b-start_b)*f; 

      for (int i=0;i<32;i++)
      {
           shadeTable[(i<<8)+colorIndex]=((int)(start_r)<<16)+((int)(start_g)<<8)+(int)start_b;
           start_r+=dif_r;
           start_g+=dif_g;
           start_b+=dif_b;
      }
   }

   private void buildShadeTable(int shade)
   {
      // Holds 32 levels times 256 palette entries; unused palette slots hold 0 and ramp up from
      // black.
      shadeTable = new int[8192];
      for (int i=0;i<256;i++)
      {
         buildShadeRamp(i,this.palette[i],shade);
      }
   }

   private void indexPixels(int[] origRGB)
   {
    
      int ntottex = width*height;
      int colorcount = 0,color,j;
      byte index = 0;
      boolean match;
      for (int i = 0; i < ntottex; i++) 
      {
         color = origRGB[i];
	 match = false;
         // Linear search of the colours seen so far. A 257th distinct colour overflows palette and
         // throws ArrayIndexOutOfBoundsException, and indices above 127 are stored as negative
         // bytes.
         for (j=0; j < colorcount && match == false; j++) 
         {
            if (palette[j] == color) 
            {
               match = true;
	       index = (byte) j;
            }
         }
	 if (match == false)
         {
            palette[colorcount]=color;
            index = (byte) colorcount;
            colorcount++;
         } 
         indices[i] = index;
      }
    
   }
                                
}
