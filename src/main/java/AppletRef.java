import java.applet.Applet;

/**
 * Contains a reference to the applet.
 */
public class AppletRef
{
    /** Reference to the global applet */
    public Applet applet;
        
    /** Returns the applet */
    public Applet getApplet()
    {
        return this.applet;
    }
    
    
    /** Set the reference to the applet */
    public void setApplet(Applet applet)
    {
        // Null until DemoCanvas.init stores the canvas here; any later call replaces it.
        this.applet = applet;
    }
}
