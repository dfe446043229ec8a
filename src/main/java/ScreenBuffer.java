import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;

/**
 * contains the offscreen buffer of the sketch, where
 * all drawing and effects are applied.
 * after finished, the drawframe command is given to
 * draw the offscreen buffer to the screen.
 */
public class ScreenBuffer
{
    // local buffer reference
    public Bitmap bitmap;
    
    /** Pixel array */
    public int[] pixelArray;

    // storage for the image created from the offscreen buffer
    // this is the actual image to be drawn.
    public Image image;
    
    // image producer for storing the backbuffer drawing surface
    public TrackingImageSource memoryProducer;
    
    // image producer for storing the backbuffer drawing surface
    public PixelImageProducer pixelProducer;

    // local storage of the colorModel, which contains all
    // colorinfo about the doublebuffer.
    public ColorModel colorModel;
    
    // depth buffer
    public float[] zBuffer;
    
    //width of the screen
    public int width;
    //height of the screen
    public int height;
    
    //use a single tooklit in the entire applet, no need
    //to create more.
    public static final Toolkit toolkit = Toolkit.getDefaultToolkit();
    
    
    /**
     * Creates a new instance of ScreenBuffer
     */
    public ScreenBuffer()
    {
        // no implementation needed.
    }
    
    
    /**
     * Constructor class for the ScreenBuffer.
     */
    public ScreenBuffer(int w, int h, boolean doubled)
    {
        this(new Bitmap(w, h), doubled);
    }
    
    
    /**
     * Constructor class for the ScreenBuffer.
     */
    public ScreenBuffer(Bitmap bitmap, boolean doubled)
    {
        //backup the parametized data.
        this.bitmap = bitmap;
        
        // Get the pixel data
        this.pixelArray = this.bitmap.pixelData;
        
        // Creat own colormodel: (no alpha layer)
        colorModel = new DirectColorModel(32, 0xff0000, 0xff00, 0xff);
        
        // image producer for storing the backbuffer drawing surface
        
        if (doubled)
        {
            // Doubled width
            pixelProducer = new PixelImageProducer(bitmap.width * 2, bitmap.height, colorModel, this.pixelArray, 0, bitmap.width * 2);
            
            // When doubled, the producer is given width * 2 as both image width and scanline, so
            // the 324-wide main buffer becomes a 648-wide image. width and height below still hold
            // the bitmap's own size.
            this.image = toolkit.createImage(pixelProducer);
            this.memoryProducer = null;
        }
        
        else
        {
            // Use memory-producer
            memoryProducer = new TrackingImageSource(bitmap.width, bitmap.height, colorModel, this.pixelArray, 0, bitmap.width);
            // When not doubled, the pixels are sent at their own width.
            this.image = toolkit.createImage(memoryProducer);
            pixelProducer = null;
        }
        
        //store local sizes of the buffer
        this.width  = bitmap.width;
        this.height = bitmap.height;
    }
    
    
    //----------------------------------------------//
    // methods
    //----------------------------------------------//
    
    /**
     * Fill a buffer with a give color (usually black)
     * @param color color to fill the buffer with
     */
    public void fill(int color)
    {
        // Writes width * height entries, which covers the whole pixel array.
        int size = this.bitmap.width * this.bitmap.height;
        
        int[] buffer = this.pixelArray;

        int i = 0;
        
        while (i < size)
        {
            buffer[i] = color;
            i++;
        }
    }
    
    
    /**
     * Get the image, which can be used for use in DemoCanvas.drawFrame
     * @return the buffer as an image
     */
    public Image getImage()
    {
        return (this.image);
    }
    
    
    /**
     * If nescessary, it forces screen refresh
     * The screen refresh is done here to decouple buffer
     * refresh from being dependend upon the canvas use.
     */
    public void refresh()
    {
        if (this.memoryProducer == null)
        {
            // Nothing is pushed until a consumer has attached, which AWT does once the image is
            // first drawn.
            if (this.pixelProducer.getCurrentConsumer() != null)
            {
                // Re-expand the pixels
                this.pixelProducer.expandPixels();
                // Expand first, so the consumer receives this frame's doubled pixels rather than
                // the previous ones.
                this.pixelProducer.startProduction(this.pixelProducer.getCurrentConsumer());
            }
        }
        
        else
        {
            if (this.memoryProducer.getCurrentConsumer() != null)
            {
                // Resends the pixel array to the last consumer that attached.
                this.memoryProducer.startProduction(this.memoryProducer.getCurrentConsumer());
            }
        }
    }
}
