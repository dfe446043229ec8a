import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.net.URL;

/**
 * Wraps a host applet and runs the demo canvas inside it. Codebase, parameters, images and audio
 * all come from the host.
 */
public class Launcher extends Applet implements Runnable
{
    public Thread thread;

    // actual applet
    public Applet host;
    
    /**
     * @param applet the applet that hosts this one
     */
    public Launcher(Applet applet)
    {
        super();
        
        this.host = applet;
    }
    
    
    /**
     * Get the specified audioClip
     */
    public AudioClip getAudioClip(URL url, String name)
    {
        return (this.host.getAudioClip(url, name));
    }
    
    
    //------------------------------------------------------------//
    // Extended methods
    //------------------------------------------------------------//
    
    
    /**
     * Return our codeBase
     */
    public URL getCodeBase()
    {
        return (this.host.getCodeBase());
    }
    
    
    /**
     * Return our documentBase
     */
    public URL getDocumentBase()
    {
        return (this.host.getDocumentBase());
    }
    
    
    /**
     * Retrieve an image from the host
     */
    public Image loadImage(String name)
    {
        // Tries the codebase first and falls back to the document base only when getImage returns
        // null.
        Image image = this.host.getImage(getCodeBase(), name);

        if (image == null)
        {
            image = this.host.getImage(getDocumentBase(), name);
        }

        // Wait until the image is loaded
        MediaTracker tracker = new MediaTracker(this);

        tracker.addImage(image, 0);

        try
        {
            // Blocks until image ID 0 has loaded or failed, so Bitmap can read its size.
            tracker.waitForID(0);
        }
        
        catch (InterruptedException e)
        {}
        
        // If the image doesn't exist, the width will return -1
        if (image.getWidth(this) == -1)
        {
            // A missing image is reported, then this thread blocks on console input. The image is
            // still returned afterwards.
            System.out.println(new StringBuffer("Image: ").append(name).append(" didn't exist at :").toString());

            new Exception().printStackTrace();

            System.out.println("Press any key to continue!");
            
            try 
            {
                System.in.read();
            }
            
            catch (IOException E)
            {}
        }

        return (image);
    }
    
    
    /**
     * 
     * @param url   URL of the images
     * @return            Image
     */   
    public Image getImage(URL url)
    {
        return this.host.getImage(url);
    }
    
    /**
     * @param name Requested parameter as string
     * @return            the value of the parameter
     */   
    public String getParameter(String name)
    {
        return (this.host.getParameter(name));
    }
    
   /**
     * Resets the state flags
     */   
    public void init()
    {
        this.finished = false;   
        this.canvasCreated = false;
    } 

    
    private void createCanvas()
    {
        // Create the drawingcontext
        this.canvas = new DemoCanvas(this);
        this.canvasCreated = true;
        
        // Add to the window
        this.setLayout(null);
        // A null layout keeps the canvas at exactly the bounds that reshape sets below.
        this.add(this.canvas);

        // Show the canvas
        canvas.reshape(0, 0, 640, 240);
        // init must run before start, so the buffers and flags exist before the canvas thread
        // reads them.
        canvas.show();
        
        // Init the canvas
        canvas.init();
        
        // Start the canvas
        canvas.start();

    }
    
    /**
        * @param g the graphics context
        */   
    public void paint(Graphics g)
    {
    }
    
    /**
      * Creates the canvas and waits until the demo has finished
      */   
    public void run(){
      // Polls once a second until DemoCanvas sets finished, then stops the canvas.
      if (!this.canvasCreated)
      {
            this.createCanvas();
      }
      
      while (!this.finished) 
      {
         try
          {
            Thread.sleep(1000);
          }
            catch (InterruptedException e)   
            {}  
      }

    if (this.canvas != null)
    {
      this.canvas.stop();
    }
}
    
    /**
          * Starts the applet thread
          */  
    public void start()
    {
         this.thread = new Thread(this);
         this.thread.start();
    }

    /**
      * Stops the canvas and the applet thread
      */  
    public void stop()
    {

      // Stop the canvas if it was created
      if (this.canvas != null)
        {
           // The canvas is stopped first, which ends its thread and its music.
           this.canvas.stop();
       }
        
        // Kill thread
        this.thread.stop();
        this.thread = null;
    }
    
    /**
     *    To avoid clearing the screen after an update ( caused by the pop-up menu )
     *    we just call the paint function
     */
    public void update(Graphics g)
    {
        paint(g);
    }
    
  public DemoCanvas canvas;
    public boolean canvasCreated = false;
    /**
     * Set by DemoCanvas.run when the last scene ends; init resets it.
     */
    public boolean finished      = false;
}
