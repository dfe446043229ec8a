import java.io.File;
import org.junit.After;
import org.junit.Before;

/** A scene test: DemoCanvas built on the shipped data, the scene played with the clock moved to its window */
public abstract class SceneTest
{
    public DemoFixture fixture;
    public DemoCanvas canvas;

    @Before public void build() throws Exception
    {
        // Shipped data is found relative to the working directory, so run from the project root.
        fixture = new DemoFixture(new File("."));
        canvas = fixture.canvas();
    }

    @After public void dispose()
    {
        fixture.dispose();
    }
}
