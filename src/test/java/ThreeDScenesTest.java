/*
 * Plays four 3D scenes and the credits scroller through the fixture's DemoCanvas on the shipped
 * data. For each scene, the scene is built on the canvas's main buffer with the clock moved to
 * that scene's time, then played in its own thread for a set time. The tests then look at the last
 * frame shown, at drawnBy (which drivers drew frames of more than one colour) and at the scene's
 * own fields. The credits test drives ScrollingText directly on a 16x8 pixel array.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The landscape flight, the fog scene, the lit logo and the reactor, played through DemoCanvas on the shipped data. */
public class ThreeDScenesTest extends SceneTest
{
    @Test public void landscapeDrawsFoggedObjectsOverTheBackground() throws Exception
    {
        LandscapeScene land = new LandscapeScene(canvas, canvas.bufferMain, fixture.clockAt(70000));
        int[] frame = fixture.play(land::run, 500);
        // The landscape's background colour must cover over 1000 pixels, with over 10000 others
        // and more than five colours from fog.
        int background = DemoFixture.count(frame, land.backgroundColor);
        assertTrue(background > 1000);
        assertTrue(frame.length - background > 10000);
        assertTrue(DemoFixture.colours(frame) > 5);      // shades of fog
        assertTrue(fixture.drawnBy.contains(notionRasterizer.class));
    }

    @Test public void fogSceneDrawsWithBothRenderers() throws Exception
    {
        notionFogScene fog = new notionFogScene(canvas, canvas.bufferMain, fixture.clockAt(112000));
        // Stops early once both rasterizers have drawn multi-coloured frames, at most after 15 s.
        fixture.play(fog::run, 15000, () -> fixture.drawnBy.size() == 2);
        assertTrue(fixture.drawnBy.contains(notionRasterizer.class));
        assertTrue(fixture.drawnBy.contains(notionSoftRasterizer.class));
    }

    @Test public void fogSceneCrossingMovesTheCameraThatRenders() throws Exception
    {
        notionFogScene fog = new notionFogScene(canvas, canvas.bufferMain, fixture.clockAt(179000));
        fixture.play(fog::run, 300);
        // The camera the pipeline renders from must share the scene's cameraPosition in y and z,
        // and must have moved away from z = -150.
        Vector3 rendering = fog.viewport.pipeline.camera.getPosition();
        assertEquals(fog.cameraPosition.y, rendering.y, 0);
        assertEquals(fog.cameraPosition.z, rendering.z, 0);
        assertNotEquals(-150, rendering.z, 1);
    }

    @Test public void logoSpinsLitInFrontOfTheBackdrop() throws Exception
    {
        Effects effects = new Effects(canvas, canvas.bufferMain, fixture.clockAt(185000));
        int[] frame = fixture.play(effects::runDemo, 500);
        // the backdrop, brought in through the alpha mask, around the model
        int backdrop = DemoFixture.count(frame, frame[0]);
        assertTrue(backdrop > 10000);
        assertTrue(frame.length - backdrop > 5000);
        assertTrue(fixture.drawnBy.contains(notionSoftRasterizer.class));
        // the lightmap coordinates follow the rotation, the texture's stay as loaded
        boolean moved = false;
        for (Corner c : effects.model.mesh.corners)
        {
            // Texture u stays at 0 or 256 as loaded, while some corner's lightmap u2 and v2 have
            // both moved off 0.
            assertTrue(c.u == 0 || c.u == 256);
            moved |= c.u2 != 0 && c.v2 != 0;
        }
        assertTrue(moved);
    }

    @Test public void creditsComeInGlyphByGlyphAndScrollUp()
    {
        // Two 8x8 glyph cells side by side; the sheet holds 64 pixels per glyph, from character 32
        // on.
        int[] pixels = new int[16 * 8], font = new GlyphSheet().pixels;
        ScrollingText credits = new ScrollingText(pixels, font, 16, 8);
        credits.setText("AB");
        assertTrue(credits.animate());
        // 'A' on a bright background, 'B' one step later
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
            {
                // Set glyph pixels show 0x7f7f7f, clear ones 0x7fffff, and the second cell stays 0
                // until the next step.
                assertEquals(font[('A' - 32) * 64 + y * 8 + x] != 0 ? 0x7f7f7f : 0x7fffff, pixels[y * 16 + x]);
                assertEquals(0, pixels[y * 16 + 8 + x]);
            }
        credits.animate();
        // Offset 9 is row 1, column 1 of a glyph; in the canvas, B's cell starts at x = 8, so that
        // pixel is 16 + 9.
        assertEquals(font[('B' - 32) * 64 + 9] != 0 ? 0x7f7f7f : 0x7fffff, pixels[16 + 9]);
        // the next line scrolls the full canvas up
        credits.setText("C");
        // Pixels are never negative, so a sum of 0 means the whole canvas was cleared by the
        // scroll.
        assertEquals(0, java.util.Arrays.stream(pixels).sum());
    }

    @Test public void reactorIsLitByItsLights() throws Exception
    {
        ReactorScene reactor = new ReactorScene(canvas, canvas.bufferMain, fixture.clockAt(207000));
        int[] frame = fixture.play(reactor::animate, 800);
        // Pixel 0 of the first object's texture stands for unlit wall. More than 1000 pixels must
        // match it and more than 1000 must not, and some corner must carry red or blue light.
        int wall = reactor.objects[0].mesh.getMaterialTexture().pixelData[0];
        int unlit = DemoFixture.count(frame, wall);
        assertTrue(unlit > 1000);
        assertTrue(frame.length - unlit > 1000);
        boolean lit = false;
        for (Corner c : reactor.objects[0].mesh.corners) lit |= c.color.red > 0 || c.color.blue > 0;
        assertTrue(lit);
    }
}
