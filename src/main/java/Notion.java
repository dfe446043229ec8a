/*
 * Runs the demo as an applet. init opens a black window the size of the screen and centres a 640
 * by 240 Launcher in it, and start runs the Launcher on a new thread. Pressing Escape sets the
 * Launcher's finished flag.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;

public class Notion extends Applet implements Runnable
{
    public Thread    thread;
    public Window    window;
    
    public Launcher      demo;

    /**
     * Climbs the component parents until it finds a Frame. Going past the top calls getParent on
     * null, and the resulting NullPointerException ends the search with null.
     */
    private Frame findFrame (Applet applet)
    {
        Component frame = applet.getParent ();
        
        while (!(frame instanceof Frame))
        {
            try
            {
                frame = frame.getParent ();
            }
            catch (NullPointerException e)
            {
                System.out.println ("No Frame");
                return null;
            }
        }

        return (Frame) frame;
    }
    
    public void init ()
    {
        window = new Window (findFrame (this));
        
        int width  = getToolkit ().getScreenSize ().width;
        int height = getToolkit ().getScreenSize ().height;
        
        // The window is made 50 pixels taller than the screen.
        window.reshape (0, 0, width, height + 50);
        window.setBackground (new Color (0, 0, 0));
        
        window.setLayout (null);
        window.toFront ();
        
        demo = new Launcher (this);
        demo.reshape ((width - 640) / 2, (height - 240) / 2, 640, 240);
        demo.init ();
        window.add ("Center", demo);
        
        window.show ();
    }
    
    public boolean keyDown (Event event, int key)
    {
        if (event.key == Event.ESCAPE)
        {
            demo.finished = true;
        }
        
        return super.keyDown (event, key);
    }

    public void paint (Graphics g)
    {
        g.setColor (Color.black);
        g.fillRect (0, 0, size ().width, size ().height);
    }
    
    /**
     * Runs on the thread created by start. demo.run returns when the demo ends, and the window is
     * then hidden.
     */
    public void run ()
    {
        requestFocus ();
        demo.run ();
        window.hide ();
    }

    public void start ()
    {
        window.show ();
        thread = new Thread (this);
        thread.start ();
    }
    
    public void stop ()
    {
        window.hide ();
        thread.stop ();
        thread = null;
    }
    
    public void update (Graphics g)
    {
        paint (g);
    }
}
