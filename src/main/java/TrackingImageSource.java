/*
 * A memory image source that records each consumer as it is added, so the latest can be fetched
 * with getCurrentConsumer.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;

public class TrackingImageSource
  extends MemoryImageSource
{
  // Most recently added consumer
  public ImageConsumer consumer;
  
  public TrackingImageSource(int width, int height, ColorModel colorModel, int[] pixels, int offset, int scanSize)
  {
    super(width, height, colorModel, pixels, offset, scanSize);
  }
  
  public synchronized void addConsumer(ImageConsumer imageConsumer)
  {
    // Overwritten on every call; earlier consumers are not kept here.
    this.consumer = imageConsumer;
    super.addConsumer(imageConsumer);
  }
  
  public ImageConsumer getCurrentConsumer()
  {
    return this.consumer;
  }
}
