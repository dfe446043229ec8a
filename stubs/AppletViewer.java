// Stand-in for the browser's applet viewer, which JDK 17 no longer ships.
// It is no part of the demo: it only hosts an applet the way a browser page did.
//
//   java -cp target/classes stubs/AppletViewer.java Notion music=no
//
// The first argument names the applet class, the others are name=value parameters.
// Code base and document base are the folder it runs in.

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext
{
    public Applet applet;
    public URL base;
    public Map<String, String> parameters = new HashMap<String, String>();

    public static void main(String[] args) throws Exception
    {
        AppletViewer viewer = new AppletViewer();
        viewer.base = new File(".").getCanonicalFile().toURI().toURL();
        for (int i = 1; i < args.length; i++)
        {
            int split = args[i].indexOf('=');
            viewer.parameters.put(args[i].substring(0, split).toLowerCase(), args[i].substring(split + 1));
        }
        viewer.applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        viewer.applet.setStub(viewer);

        Frame frame = new Frame(args[0]);
        frame.add(viewer.applet);
        frame.setSize(640, 240);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                System.exit(0);
            }
        });
        frame.setVisible(true);

        viewer.applet.init();
        viewer.applet.start();
    }

    // AppletStub

    public boolean isActive() { return true; }

    public URL getDocumentBase() { return base; }

    public URL getCodeBase() { return base; }

    public String getParameter(String name) { return parameters.get(name.toLowerCase()); }

    public AppletContext getAppletContext() { return this; }

    public void appletResize(int width, int height) { applet.setSize(width, height); }

    // AppletContext

    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }

    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }

    public Applet getApplet(String name) { return null; }

    public Enumeration<Applet> getApplets()
    {
        Vector<Applet> applets = new Vector<Applet>();
        applets.add(applet);
        return applets.elements();
    }

    public void showDocument(URL url) {}

    public void showDocument(URL url, String target) {}

    public void showStatus(String status) { System.out.println(status); }

    public void setStream(String key, InputStream stream) {}

    public InputStream getStream(String key) { return null; }

    public Iterator<String> getStreamKeys() { return new Vector<String>().iterator(); }
}
