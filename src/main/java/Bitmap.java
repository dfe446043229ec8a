import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * A bitmap, stored in a linear piece of memory one scanline after
 * another, with one RGB value per pixel.
 */
public class Bitmap
{
    /** Width of the texture */
    public int width;

    /** Height of the texture */
    public int height;

    /** Width in float format */
    public float fWidth;

    /** Height in float format */
    public float fHeight;

    /** Contains the bitmap raw */
    public int[] pixelData;
    
    
    /** Creates empty texture object */
    public Bitmap()
    {}

    
    /**
     * Creates an empty bitmap
     *
     * @param theWidth the width of this bitmap
     * @param theHeight the height of this bitmap
     */
    public Bitmap(int theWidth, int theHeight)
    {
        // Store the width and height
        this.width  = theWidth;
        this.height = theHeight;
        // Float copies of the size, so callers doing float math need no cast.
        this.fWidth = this.width;
        this.fHeight = this.height;

        // Create the pixel-buffer
        this.pixelData = new int[this.width * this.height];
    }

    
    /**
     * Creates a new bitmap from the pixels of an image.
     *
     * @param image reference to a bitmap, this can be any kind of bitmap
     * available, this image will be converted
     */
    public Bitmap(Image image)
    {
        //get the heigh and widht of the image being passed.
        this.width    = image.getWidth(null);
        // The image must already be loaded, because AWT reports -1 for width and height until it
        // is. Launcher.loadImage makes sure of this by waiting on a MediaTracker.
        this.height   = image.getHeight(null);
        this.fWidth  = this.width;
        this.fHeight = this.height;

        //create the pixel buffer of proper size
        this.pixelData = new int[this.width * this.height];

        //use the pixel grabber to capture pixel data
        PixelGrabber pg = new PixelGrabber(image, 0, 0, this.width, this.height, this.pixelData, 0, this.width);

        //start grabbing the pixels
        try
        {
            // Blocks until width * height pixels are copied into pixelData, one scanline of width
            // ints after another.
            pg.grabPixels();
        }

        catch (InterruptedException e)
        {
            // Restore the interrupt flag before rethrowing, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }

        //strip the alpha channel
        this.stripAlpha();
    }

    //----------------------------------------------//
    // methods
    //----------------------------------------------//

    /** Get constant height
     * @return height of the bitmap
     */
    public final int getHeight()
    {
        return (this.height);
    }


    /**
     * Get constant width 
     * @return widht of the bitmap
     */
    public final int getWidth()
    {
        return (this.width);
    }


    //----------------------------------------------//
    // private methods
    //----------------------------------------------//
    

    /**
     * Strip the alpha after converting this class to pixel data
     */
    private void stripAlpha()
    {
        int length = this.pixelData.length;

        int i = 0;

        while (i < length)
        {
            // Clears the top byte, so 0xFF336699 becomes 0x00336699 and only the low 24 bits carry
            // colour.
            this.pixelData[i] = this.pixelData[i] & 0x00FFFFFF;
            i++;
        }
    }
}
