import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

/**
 * Main canvas, in which everything is painted, scenes are organized and timing
 * is kept.
 */
public class DemoCanvas extends Applet implements AppletLink, Runnable
{
    // applet's running thread
    public Thread          thread;
    
    /**
     * The enclosing Launcher. This Applet is created with new and never given a stub, so codebase,
     * parameters, images and audio are all fetched through the Launcher.
     */
    public Launcher        applet;
    
    // loading image
    public Image           loadingImage;
           
    //storage for the graphics object
    public Graphics        graphics;
    
    //counter.
    public Clock timer;
    
    //buffers for the images to draw
    public ScreenBuffer      bufferMain;
    public ScreenBuffer      bufferOverlay;    
    
    // The applet's audioClip
    public AudioClip       music;
    
    //Demo scenes
    public IntroScene      introScene;
    public LandscapeScene  landscapeScene;
    public notionWarp      tunnelScene;
    public ReactorScene    reactorScene;
    public Effects         logoScene;
    public notionFogScene  fogScene;
    public notionEndScroller endScene;
    
    // Set when this applet is loading files
    public boolean loading;
    
    // Set when an error occurred in this applet
    public boolean error;
    
    /** If set to true, music is enabled */
    public boolean musicEnabled;
    
    
    /**
     * Creates a new instance of DemoCanvas
     *
     * @param theApplet the applet this canvas resides in
     */
    public DemoCanvas(Launcher theApplet)
    {
        applet = theApplet;
    }
    
    // Applet methods being rerouted to the applet
    
    /** Return our codeBase. */
    public URL getCodeBase()
    {
        return (applet.getCodeBase());
    }
    
    
    /**
     * Return our documentBase
     */
    public URL getDocumentBase()
    {
        return (applet.getDocumentBase());
    }
    
    
    /**
     * Retrieve an image from the host
     */
    public Image loadImage(String name)
    {
        return (applet.loadImage(name));
    }
    
    
    /** Retrieve a parameter */
    public String getParameter(String name)
    {
        return (applet.getParameter(name));
    }
    
    
    //Canvas methods
    
    /** Build everything (the run method does more)
    */
    public void init()
    {
        // A failure here only sets error; run then shows the error message instead of the scenes.
        try
        {
            // Set the reference to this applet in the 'reference'-table
            AppletLink.appletRef.setApplet(this);
            
            //create the double buffers
            bufferMain = new ScreenBuffer(324, 244, true);
            // The main buffer is 324 x 244, doubled horizontally to 648 wide, and drawFrame draws
            // it at (-2, -2), so its outer edge falls outside the canvas. The overlay matches the
            // 640 x 240 canvas set by Launcher.
            bufferOverlay = new ScreenBuffer(640, 240, false);
            
            //load the loader image from disk.
            loadingImage = loadImage("data/loading.gif");
            
            // set the loading flag
            loading = true;
            
            // no errors so far
            error = false;
            
            // Run the garbage collector
            System.gc();
        }
        
        catch (Exception e)
        {
            // make sure we set the error flag, whenever this occurs
            error = true;
        }
    }
    
    
    /**
     * Called from run only while loading is set. Music is on only when the music parameter is
     * "yes", in any case. Any exception while building the scenes, including a file that fails to
     * load, sets error. loading is cleared either way.
     */
    private void initScenes()
    {
        // Disable music
        this.musicEnabled = false;
        
        // Is music enabled?
        //Get music-param...
        try
        {
            String music = getParameter("music");
            if ((music != null) && music.equalsIgnoreCase("yes"))
            {
                this.musicEnabled = true;
            }
        }
        
        //Disable music when no param is found
        catch (Exception e)
        {}
        
        if (this.musicEnabled)
        {
            System.out.println("Enabling music...");
        }
        
        else
        {
            System.out.println("Disabling music...");
        }
        
        // Create audio
        if (this.musicEnabled)
        {
            // music stays null when disabled, and run and stopMusic both check for that.
            this.music = this.applet.getAudioClip(getCodeBase(), "data/tr2cut.au");
        }
        
        else
        {
            this.music = null;
        }
        
        // create the timer
        this.timer = new SystemClock();
        
        try
        {
            // Every scene but the last draws into the main buffer. All scenes share one timer, and
            // endScene uses the overlay buffer.
            introScene = new IntroScene(this, bufferMain, this.timer);
            landscapeScene = new LandscapeScene(this, bufferMain, this.timer);
            tunnelScene = new notionWarp(this, bufferMain, this.timer);
            reactorScene = new ReactorScene(this, bufferMain, this.timer);
            logoScene = new Effects(this, bufferMain, this.timer);
            fogScene = new notionFogScene(this, bufferMain, this.timer);
            endScene = new notionEndScroller(this, bufferOverlay, this.timer);
            
            System.gc();
        }
        
        catch (Exception e)
        {
            // make sure we set the error flag, whenever this occurs
            error = true;
        }
        
        // scenes are initialized and ready to go .
        loading = false;
    }
    
    
    /** Paints the error message or the loading image.
     * @param g The graphics object to draw to.
     */
    public void paint(Graphics g)
    {
        // Don't do anything when the graphics is not valid
        if (g == null)
        {
            return;
        }
        
        // if there was an error, don't do anything except displaying the error message
        if (error)
        {
            g.setColor(Color.black);
            // Covers the whole 640 x 240 canvas.
            g.fillRect(0, 0, 640, 240);
            g.setColor(Color.white);
            g.drawString("An error occured! Demo will not continue!!! <ESC> to exit", 10, 220);
        }
        
        // show the loading image while loading resources
        else if (loading)
        {
            // Outside error and loading, paint draws nothing; frames reach the screen only through
            // drawFrame and drawOverlay.
            g.drawImage(loadingImage, 0, 0, null);
        }
    }
    
    
    /**
     * Paints the canvas directly, using a fresh graphics context.
     */
    public void paintFrame()
    {
        Graphics graphics = getGraphics();
        paint(graphics);
        graphics.dispose();
    }
    
    
    /**
     * redirect to force the buffer data unto the screen.
     */
    public void drawOverlay()
    {
        // The graphics context is fetched on first use and kept for every later frame.
        if (this.graphics == null)
        {
            this.graphics = getGraphics();
        }
        
        this.bufferOverlay.refresh();
        
        // Draw the image
        this.graphics.drawImage(this.bufferOverlay.getImage(), 0, 0, null);
    }
    
    
    /**
     * redirect to force the buffer data unto the screen.
     */
    public void drawFrame()
    {
        if (this.graphics == null)
        {
            this.graphics = getGraphics();
        }
        
        // Refresh first, so the drawn image holds this frame's pixels rather than the previous
        // ones.
        this.bufferMain.refresh();
        
        // Draw the image
        this.graphics.drawImage(this.bufferMain.getImage(), -2, -2, null);
    }
    
    
    /**
     * simple threaded run loop, for animation.
     * Loads the scenes and plays them one after another.
     */
    public void run()
    {
        // if there was an error, don't do anything except displaying the error message, and check to free execution when
        // not running in a thread.
        if (error)
        {
            System.out.println("Error!");
            
            // Waits until stop clears thread, keeping the error message on screen. Returning from
            // here leaves applet.finished false, so Launcher keeps polling.
            while (this.thread != null)
            {
                try
                {
                    Thread.sleep(100);
                }
                
                catch (InterruptedException ie)
                {}
            }
            
            return;
        }
        
        // Shows the loading image for a second before the slow scene loading begins.
        paintFrame();
        sleep(1000);
        
        // Only init sets loading, so the scenes are built on the first run only.
        if (this.loading)
        {
            initScenes();
        }
        
        paintFrame();
        
        // if there was an error, don't do anything except displaying the error message, and check to free execution when
        // not running in a thread.
        if (error)
        {
            System.out.println("Error!");
            
            while (this.thread != null)
            {
                try
                {
                    Thread.sleep(100);
                }
                
                catch (InterruptedException ie)
                {}
            }
            
            return;
        }
        
        //kickstart the counter.
        this.timer.reset();
        
        // start the music
        if (this.music != null)
        {
            // The timer was reset just above, so scene time and music start together.
            this.music.play();
        }
        
        // MAINLOOP
        try
        {
            // execute all scenes
            this.introScene.run();
            // Each scene blocks until its own end time on the shared timer, so they must run in
            // this order; ReactorScene, for example, runs until 250000.
            this.landscapeScene.run();
            this.tunnelScene.run();
            this.fogScene.run();
            this.logoScene.runDemo();
            this.reactorScene.animate();
            this.endScene.run();
        }
        
        catch (Exception e)
        {
            // Notify error
            this.error = true;
            
            // Repaint so the error message replaces the last frame.
            paintFrame();
            
            System.out.println("Error!");
            e.printStackTrace();
            
            // Check to free execution
            while (this.thread != null)
            {
                try
                {
                    Thread.sleep(100);
                }
                
                catch (InterruptedException ie)
                {}
            }
            
            return;
        }
        
        //kill off the counter.
        this.timer.tick();
        
        // stop the music
        if (this.music != null)
        {
            this.stopMusic();
        }
        
        // Wait a little (2 secs)
        try
        {
            // After this pause, finished lets Launcher.run leave its polling loop and stop the
            // canvas.
            Thread.sleep(2000);
        }
        
        catch (Exception e)
        {}
        
        // Demo finished!
        this.applet.finished = true;
    }
    
    
    /**
     * Starts the demo by starting the main thread.
     */
    public void start()
    {
        // start executing our mainthread.
        this.thread = new Thread(this);
        // Each start creates a new thread; run uses loading to decide whether the scenes still
        // need building.
        this.thread.start();
    }
    
    
    /**
     * Kills the demo thread and stops the music.
     */
    public void stop()
    {
        // Thread was already started
        if (this.thread != null)
        {
            // Clearing thread below also ends the wait loops that run enters after an error.
            this.thread.stop();
        }
        
        // Kill thread
        this.thread = null;
        
        // Stop music
        stopMusic();
    }
    
    
    /**
     * Stops the music
     */
    public void stopMusic()
    {
        if (this.music != null)
        {
            this.music.stop();
        }
    }
    
    
    /**
     *    To avoid clearing the screen after an update ( caused by the pop-up menu )
     *    we just call the paint function
     */
    public void update(Graphics g)
    {
        // Skips the default background clear, so the last frame is not wiped before paint.
        paint(g);
    }
    
    
    public void sleep(long m)
    {
        try
        {
            // Interruptions are swallowed, so the pause may end early.
            Thread.sleep(m);
        }
        
        catch (InterruptedException ie)
        {}
    }
}
