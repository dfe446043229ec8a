import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Plays the applet host's part for the tests: the page's parameters, the code base,
 * pictures and sound; and builds DemoCanvas under a Launcher the way Notion does.
 */
public class DemoFixture implements AppletStub, AppletContext
{
    public URL base;
    public Map<String, String> parameters = new HashMap<String, String>();
    public Frame frame = new Frame();
    public Applet host = new Applet();
    public DemoCanvas canvas;
    public SystemClock clock = new SystemClock();
    /** The last frame the canvas put on screen */
    public volatile int[] shown;
    /** The drivers that drew frames of more than one colour */
    public java.util.Set<Class<?>> drawnBy = java.util.Collections.synchronizedSet(new java.util.HashSet<Class<?>>());

    public DemoFixture(File codeBase) throws Exception
    {
        // File.toURI ends an existing directory with a slash, so relative data paths resolve
        // inside it.
        base = codeBase.getCanonicalFile().toURI().toURL();
        host.setStub(this);
        frame.setLayout(null);
        frame.setSize(700, 300);
    }

    /** DemoCanvas in a Launcher, shown and initialised as Launcher.createCanvas does (without its thread) */
    public DemoCanvas canvas()
    {
        // Captures every frame after it is drawn; the buffer is cloned because the canvas keeps
        // drawing into the same array.
        canvas = new DemoCanvas(new Launcher(host))
        {
            public void drawFrame()
            {
                super.drawFrame();
                shown = bufferMain.pixelArray.clone();
                // Single-colour frames, such as a cleared screen, do not count as drawn by a
                // driver.
                if (RenderEngine.driver != null && colours(shown) > 1) drawnBy.add(RenderEngine.driver.getClass());
            }

            public void drawOverlay()
            {
                super.drawOverlay();
                shown = bufferOverlay.pixelArray.clone();
            }
        };
        frame.add(canvas);
        // 640x240 matches what the start tests expect of the canvas.
        canvas.setBounds(0, 0, 640, 240);
        frame.setVisible(true);
        canvas.init();
        return canvas;
    }

    /** The clock as DemoCanvas starts it, moved on to the given time of the demo */
    public Clock clockAt(int time)
    {
        // reset and then moving startTime back by time makes elapsed read about time at once;
        // clockAt(5000) starts five seconds in.
        clock.reset();
        clock.startTime -= time;
        return clock;
    }

    /** Plays a scene in its own thread for the given time, returns the last frame shown */
    public int[] play(Runnable scene, long millis) throws Exception
    {
        return play(scene, millis, () -> false);
    }

    /**
     * The same, sooner once the condition holds. The scene is then ended by moving the clock
     * past every scene's end, so that it returns by itself: stopping a thread that draws could
     * leave AWT locked.
     */
    public int[] play(Runnable scene, long millis, java.util.function.BooleanSupplier done) throws Exception
    {
        Thread thread = new Thread(scene);
        thread.start();
        // Polls every 50 ms until the scene ends, the condition holds or the time is up.
        for (long end = System.currentTimeMillis() + millis; thread.isAlive() && !done.getAsBoolean() && System.currentTimeMillis() < end; )
            thread.join(50);
        // Taken before the clock jumps ahead, so the frames of the closing scenes do not replace
        // it.
        int[] frame = shown;
        clock.startTime -= 1000000;
        // No timeout: a scene that ignores the clock keeps the test waiting here.
        thread.join();
        return frame;
    }

    public static int colours(int[] pixels)
    {
        java.util.HashSet<Integer> set = new java.util.HashSet<Integer>();
        // The alpha byte is masked off, so pixels that differ only in alpha count as one colour.
        for (int p : pixels) set.add(p & 0xFFFFFF);
        return set.size();
    }

    public static int count(int[] pixels, int rgb)
    {
        int n = 0;
        for (int p : pixels) if ((p & 0xFFFFFF) == rgb) n++;
        return n;
    }

    public void dispose()
    {
        frame.dispose();
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    /**
     * Unset names give null, as a page without that parameter would.
     */
    public String getParameter(String name) { return parameters.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}
    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return new Vector<Applet>().elements(); }
    public void showDocument(URL url) {}
    public void showDocument(URL url, String target) {}
    public void showStatus(String status) {}
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
