import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Image producer that doubles every source pixel horizontally.
 *
 * (the pixels are only expanded when explicitly requested, instead of
 * setting them in real time from the memory buffer.)
 */
public class PixelImageProducer implements ImageProducer
{
    /** backup creation parameterized values */
    public int    width;
    public int    height;
    public ColorModel colorModel;
    public Object pixelSource;
    public int    offset;
    public int    scanSize;
    
    public Hashtable    properties;
    /**
     * Consumers currently attached. Unless singlePass is set, a consumer is dropped after each
     * full delivery.
     */
    public Vector        consumers = new Vector();
    public boolean    singlePass;
    public boolean    topDownHint;

    /** pixels with each source pixel doubled */
    public int[]    doubledPixels;

    // last consumer that was added
    public ImageConsumer currentConsumer;
    
    
    /**
     * constuctor for storage
     * @param w width
     * @param h height
     * @param c ColorModel
     * @param pixels int array
     * @param o offset in the array
     * @param s number of pixels to display in one scanline
     */
    public PixelImageProducer(int w, int h, ColorModel c, int pixels[], int o, int s)
    {
        initialize(w, h, c, pixels, o, s, null);
    }
    
    
    /**
     * add a consumer.
     */
    public synchronized void addConsumer(ImageConsumer ic)
    {
        // Stored before the duplicate check, so refresh can replay to this consumer even after it
        // has been detached.
        this.currentConsumer = ic;

        // filter out the duplicated calls (ie sending twice
        // the same information to the same consumer.)
        if (this.consumers.contains(ic))
        {
            // A consumer that is already attached is not sent the frame a second time.
            return;
        }

        this.consumers.addElement(ic);
        
        try
        {
            // ReFire all data to the assigned consumers
            sendMetadata(ic);
                
            // repaint the entire buffer
            sendPixels(ic, 0, 0, this.width, this.height);
            
            // Each step rechecks attachment, since the consumer may call removeConsumer during any
            // callback.
            if (isConsumer(ic))
            {
                // Force a flush of all our pixels, and check if we
                // need to remove ourselves
                ic.imageComplete(this.singlePass ? ImageConsumer.SINGLEFRAMEDONE : ImageConsumer.STATICIMAGEDONE);

                // With singlePass false, a consumer still attached after STATICIMAGEDONE is
                // detached. The next startProduction then treats it as new and sends the whole
                // frame again.
                if (!this.singlePass && isConsumer(ic))
                {
                    ic.imageComplete(ImageConsumer.IMAGEERROR);
                    removeConsumer(ic);
                }
            }
            
        }
                
        catch (Exception e)
        {
            if (isConsumer(ic))
            {
                // Any exception while sending ends the image with IMAGEERROR for a consumer that
                // is still attached.
                ic.imageComplete(ImageConsumer.IMAGEERROR);
            }
        }
    }

    
    /**
     * return currentconsumer
     */
     public ImageConsumer getCurrentConsumer()
     {
        return this.currentConsumer;
     }
    
    
    /**
     * Sends the image metadata to the consumer.
     *
     * @param consumer consumer to set the metadata to
     */
    private void sendMetadata(ImageConsumer consumer)
    {
        if (isConsumer(consumer))
        {
            consumer.setDimensions(this.width, this.height);
        }
        
        if (isConsumer(consumer))
        {
            consumer.setProperties(this.properties);
        }
        
        if (isConsumer(consumer))
        {
            consumer.setColorModel(this.colorModel);
        }
        
        if (isConsumer(consumer))
        {
            // With singlePass false, the hints announce whole scanlines, sent top down, in one
            // pass, as a single frame.
            consumer.setHints( this.singlePass ? (this.topDownHint ? ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES : ImageConsumer.RANDOMPIXELORDER) : ImageConsumer.TOPDOWNLEFTRIGHT |
                                                                                                                                                                                ImageConsumer.COMPLETESCANLINES |
                                                                                                                                                                                ImageConsumer.SINGLEPASS |
                                                                                                                                                                                ImageConsumer.SINGLEFRAME);
        }
    }
    
    
    /** setup
     * @param w width
     * @param h height
     * @param c ColorModel
     * @param pixels int array
     * @param o offset in the array
     * @param s number of pixels to display in one scanline
     * @param p hashtable with properties
     */
    private void initialize(int w, int h, ColorModel c, Object pixels, int o, int s, Hashtable p)
    {
        // Backup all values to 'globals'
        this.width = w;
        this.height = h;
        this.colorModel = c;
        this.pixelSource = pixels;
        this.offset = o;
        this.scanSize = s;
        
        // use an empty hashtable instead of null properties
        if (p==null)
        {
            // Consumers are given an empty table rather than null.
            p = new Hashtable();
        }
        
        this.properties = p;
        
        // With w of 0 no doubled array is made, and doubledPixels stays null.
        if (w != 0)
        {
            // Doubled because each source pixel is stored twice
            this.doubledPixels = new int[(w + w) * h];
        }
    }

    
    /** return true if this consumer is still attached to
     * this producer. this is used to avoid multiple delivery
     * of the same data packet.
     */
    public synchronized boolean isConsumer(ImageConsumer ic)
    {
        return this.consumers.contains(ic);
    }
    
    
    /**
     * remove a consumer.
     */
    public synchronized void removeConsumer(ImageConsumer ic)
    {
        this.consumers.removeElement(ic);
    }


    /**
     * we don't provide this feature, there is never a
     * need to refire an image.
     */
    public void requestTopDownLeftRightResend(ImageConsumer ic)
    {
        // no implementation needed
    }
    
    
    /**
     * method to expand the pixels.
     */
    public void expandPixels()
    {
        // pixelSource must be an int array here; sendPixels sends byte sources directly.
        int[] sourcePixels = (int[]) this.pixelSource;
        int di = 0;
        
        int p;
        
        // Source contains all the source pixels
        for (int sourcePixel : sourcePixels)
        {
            // Copy two times:
            p = sourcePixel;
            // Each source pixel is written twice side by side, so [a, b] becomes [a, a, b, b] and
            // a 324-wide row fills 648 entries. doubledPixels must therefore hold at least twice
            // the source length.
            this.doubledPixels[di++] = p;
            this.doubledPixels[di++] = p;
        }
    }
    
    
    /**
     * set the pixel values from the buffer array
     * to the connected consumers.
     * @param ic ImageConsumer
     * @param x x-postion on screen
     * @param y y-position on screen
     * @param w width of line to draw
     * @param h height of line to draw
     */
    private void sendPixels(ImageConsumer ic, int x, int y, int w, int h)
    {
        // Get the offset off the position to draw
        int off = this.offset + this.scanSize * y + x;
        
        //if this consumer is a bonafide consumer,
        //set the pixelvalue.
        if (isConsumer(ic))
        {
            //if the buffer being used is based on a byte source, send the byte array
            if (this.pixelSource instanceof byte[])
            {
                // send the pixeldata (from the byte array);
                ic.setPixels(x, y, w, h, this.colorModel, (byte[]) this.pixelSource, off, this.scanSize);
            }
            
            else
            {
                // send the pixeldata from the doublebuffer;
                ic.setPixels(x, y, w, h, this.colorModel, this.doubledPixels, off, this.scanSize);
            }
        }
    }
    
    
    /**
     * start producing the image for the consumer
     * @param c ImageConsumer
     */
    public void startProduction(ImageConsumer c)
    {
         // Same as addConsumer; refresh calls this each frame to push the current pixels.
         addConsumer(c);
    }
    
}
