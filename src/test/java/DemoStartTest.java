/*
 * Starts the whole demo as an applet, with a DemoFixture as its stub, and checks each stage of
 * start-up, restart, music and failure. The start method redirects System.out into a buffer, then
 * builds Notion, shows it in the fixture's frame and calls init and start. The tests then poll the
 * canvas's fields with waitFor and assert on what was printed. After each test, stop restores
 * System.out and ends the demo. It first moves the scene clock past its end, so the canvas's own
 * thread finishes. Then it sets finished, waits for Notion's thread to die and disposes both
 * windows.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start chain: Notion -> Launcher -> DemoCanvas -> scenes, with the test as the applet host. */
public class DemoStartTest
{
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    public DemoFixture fixture;
    public Notion notion;
    public PrintStream out = System.out;
    public ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public void start(File codeBase, String music) throws Exception
    {
        // The output is redirected before Notion exists, so messages such as "Disabling music..."
        // are captured; stop puts System.out back.
        System.setOut(new PrintStream(printed, true));
        fixture = new DemoFixture(codeBase);
        // Without a "music" entry, the fixture's getParameter returns null from its map.
        if (music != null) fixture.parameters.put("music", music);
        notion = new Notion();
        notion.setStub(fixture);
        fixture.frame.add(notion);
        fixture.frame.setVisible(true);
        notion.init();
        notion.start();
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws Exception
    {
        // Polls up to 600 times, 100 ms apart (about a minute), then asserts once more, so a
        // timeout fails the test instead of passing silently.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** Ends the demo the way it ends itself: scenes played out (or the error screen left), then finished */
    @After public void stop() throws Exception
    {
        System.setOut(out);
        DemoCanvas canvas = notion.demo.canvas;
        // The clock jump applies only while a canvas is playing scenes and not showing the error
        // screen. Moving startTime back a million ms puts elapsed past every scene, so the canvas
        // thread returns by itself.
        if (canvas != null && canvas.timer != null && !canvas.error)
        {
            ((SystemClock) canvas.timer).startTime -= 1000000;
            waitFor(() -> notion.demo.finished);
        }
        // Set in every case, including no canvas and the error screen. Windows are disposed only
        // after Notion's thread has died.
        notion.demo.finished = true;
        waitFor(() -> !notion.thread.isAlive());
        notion.window.dispose();
        fixture.dispose();
    }

    @Test public void demoLoadsItsScenesAndEscEndsIt() throws Exception
    {
        // The working directory is the code base, so the shipped data is used, and there is no
        // music parameter.
        start(new File("."), null);
        assertTrue(notion.window.isVisible());
        waitFor(() -> notion.demo.canvas != null && notion.demo.canvas.loadingImage != null);
        DemoCanvas canvas = notion.demo.canvas;
        assertEquals(640, canvas.loadingImage.getWidth(null));
        // The timer exists and loading is false once the scenes have been loaded.
        waitFor(() -> canvas.timer != null && !canvas.loading);
        assertFalse(canvas.error);
        assertNotNull(canvas.endScene);
        assertTrue(printed.toString().contains("Disabling music..."));
        assertNull(canvas.music);
        // the canvas keeps its 640x240 in the middle of the window, whatever lays the window out
        notion.window.validate();
        assertEquals(640, canvas.getWidth());
        assertEquals(240, canvas.getHeight());
        // the intro plays in the main buffer
        waitFor(() -> canvas.timer.elapsed() > 1000);
        assertNotEquals(0, canvas.bufferMain.pixelArray[1000]);

        // ESC while the demo waits after its last scene, where stopping its thread is safe
        ((SystemClock) canvas.timer).startTime -= 1000000;
        // Waits until the end scene's scroller is done and the canvas thread sleeps in a timed
        // wait.
        waitFor(() -> canvas.endScene.scroller.isFinished() && canvas.thread.getState() == Thread.State.TIMED_WAITING);
        assertFalse(notion.demo.finished);
        // Key 27 is ESC; finished is asserted right after postEvent, so the key is handled before
        // postEvent returns.
        Event escape = new Event(notion, Event.KEY_PRESS, null);
        escape.key = 27;
        notion.postEvent(escape);
        assertTrue(notion.demo.finished);
        waitFor(() -> !notion.window.isVisible());
    }

    @Test public void stoppedAndStartedAgainTheAppletHidesItsWindowAndKeepsOneCanvas() throws Exception
    {
        start(new File("."), null);
        waitFor(() -> notion.demo.canvas != null && notion.demo.canvas.thread != null && notion.thread.getState() == Thread.State.TIMED_WAITING);
        DemoCanvas canvas = notion.demo.canvas;
        // Stopping hides the window and starting shows it again. The same canvas and a single
        // component afterwards mean the restart did not build a second canvas.
        notion.stop();
        assertFalse(notion.window.isVisible());
        notion.start();
        assertTrue(notion.window.isVisible());
        waitFor(() -> notion.thread.getState() == Thread.State.TIMED_WAITING);
        assertSame(canvas, notion.demo.canvas);
        assertEquals(1, notion.demo.getComponentCount());
    }

    @Test public void musicParameterLoadsTheSoundTrack() throws Exception
    {
        start(new File("."), "yes");
        waitFor(() -> notion.demo.canvas != null && notion.demo.canvas.timer != null && !notion.demo.canvas.loading);
        assertTrue(printed.toString().contains("Enabling music..."));
        assertNotNull(notion.demo.canvas.music);
        assertFalse(notion.demo.canvas.error);
    }

    @Test public void missingDataFileShowsTheErrorScreen() throws Exception
    {
        // Files.walk lists the data directory before its contents, so each directory is copied
        // (empty) before its files. The relative p.toString() keeps the "data/..." prefix, and
        // single.tmd is left out.
        Path copy = folder.getRoot().toPath();
        try (Stream<Path> files = Files.walk(new File("data").toPath()))
        {
            for (Path p : (Iterable<Path>) files::iterator)
            {
                if (!p.getFileName().toString().equals("single.tmd"))
                    Files.copy(p, copy.resolve(p.toString()));
            }
        }
        // With the temp folder as code base, every data file but single.tmd is found; the demo
        // must set error, print "Error!" and keep its window.
        start(copy.toFile(), null);
        waitFor(() -> notion.demo.canvas != null && notion.demo.canvas.timer != null && !notion.demo.canvas.loading);
        assertTrue(notion.demo.canvas.error);
        waitFor(() -> printed.toString().contains("Error!"));
        assertTrue(notion.window.isVisible());
    }
}
