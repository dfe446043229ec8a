/*
 * Plays the intro, the warp and the end-scroller scenes through the shared canvas and fixture,
 * then checks sampled pixels against values computed from each scene's own images. Other tests
 * call single drawing helpers on small hand-built bitmaps to pin down their per-channel
 * arithmetic: scale, drawSprite, the private drawQuad through reflection, and scroller.step.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;

/** The intro, the tunnel warp and the end scroller, played through DemoCanvas on the shipped data. */
public class TwoDScenesTest extends SceneTest
{
    /**
     * Shifts before masking, because >> binds tighter than &; channel(0x123456, 8) gives 0x34.
     */
    static int channel(int rgb, int shift)
    {
        return rgb >> shift & 0xFF;
    }

    @Test public void introAddsTheZoomingLogoOverThePlane() throws Exception
    {
        final IntroScene intro = new IntroScene(canvas, canvas.bufferMain, fixture.clockAt(10000));
        int plane = intro.planeImage.pixelData[0], logo = intro.logo.pixelData[0];
        int[] frame = fixture.play(intro::run, 500);
        // Row 122, column 162 is the middle of the 324 by 244 frame.
        int centre = frame[122 * 324 + 162];
        // For each of blue, green and red, the centre should be the sum of the plane and logo
        // pixels, clamped at 255, within 8.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Math.min(255, channel(plane, shift) + channel(logo, shift)), channel(centre, shift), 8);
    }

    @Test public void introEndsSaturatedToWhite() throws Exception
    {
        IntroScene intro = new IntroScene(canvas, canvas.bufferMain, fixture.clockAt(54900));
        int[] frame = fixture.play(intro::run, 9000);
        // Every one of the 324 * 244 pixels must be white by the end of the intro.
        assertEquals(324 * 244, DemoFixture.count(frame, 0xFFFFFF));
    }

    @Test public void bilinearScaleWeighsTheNeighbours()
    {
        Bitmap source = new Bitmap(4, 3), target = new Bitmap(4, 1);
        source.pixelData[1] = 0xFF;          // blue pixel right of a black one
        source.pixelData[5] = 0xFF00;        // green one in the row below
        // Scales 4x3 down to 4x1; the expected values show a horizontal blend between neighbours
        // and no weight taken from the row below.
        new IntroScene(canvas, canvas.bufferMain, fixture.clock).scale(source, target);
        assertEquals(0, target.pixelData[0]);
        assertEquals(127, channel(target.pixelData[1], 0), 2);   // half way between 0 and 255
        assertEquals(253, channel(target.pixelData[2], 0), 2);   // on the blue pixel
        assertEquals(0, channel(target.pixelData[2], 8));        // nothing of the row below
    }

    @Test public void warpBlendsBothTexturesUnderTheLayer() throws Exception
    {
        notionWarp warp = new notionWarp(canvas, canvas.bufferMain, fixture.clockAt(95000));
        int[] frame = fixture.play(warp::run, 300);
        int a = warp.warpA.pixelData[0], b = warp.warpB.pixelData[0], layer = warp.warpLayer.pixelData[0];
        // Clearing each channel's low bit before halving stops it shifting into the channel below;
        // a=0xFF, b=0x01 blends to 0x7F.
        int blend = ((a & 0xFEFEFE) >> 1) + ((b & 0xFEFEFE) >> 1);
        // Row 200 is expected to show only the blend, while row 30 lies under the layer.
        int plain = frame[200 * 324 + 160], layered = frame[30 * 324 + 100];
        int sum = (blend & 0xFEFEFE) + (layer & 0xFEFEFE);
        for (int shift = 0; shift < 24; shift += 8)
        {
            assertEquals(channel(blend, shift), channel(plain, shift), 4);
            // A channel sum above 255 carries into the next channel's low bit, so that bit is
            // added back as 256 before clamping; 0xF0 + 0x20 stores 0x10 with a carry and clamps
            // to 255.
            assertEquals(Math.min(255, channel(sum, shift) + (sum >> shift + 8 & 1) * 256), channel(layered, shift), 4);
        }
    }

    @Test public void saturatingAddKeepsEachChannelApart()
    {
        notionWarp warp = new notionWarp(canvas, canvas.bufferMain, fixture.clock);
        Bitmap sprite = new Bitmap(2, 1);
        sprite.pixelData[0] = 0x902010;
        canvas.bufferMain.pixelArray[0] = 0x80C010;
        canvas.bufferMain.pixelArray[1] = 0x123456;
        warp.drawSprite(0, 0, sprite);
        // Red gives 0x90 + 0x80 = 0x110, clamped to 0xFF, while green 0x20 + 0xC0 and blue 0x10 +
        // 0x10 fit.
        assertEquals(0xFFE020, canvas.bufferMain.pixelArray[0] & 0xFFFFFF);   // red saturates, green and blue add
        assertEquals(0x123456, canvas.bufferMain.pixelArray[1]);   // black sprite pixels are skipped
    }

    @Test public void tunnelStepsTheShortWayRoundTheUWrap() throws Exception
    {
        Bitmap texture = new Bitmap(256, 256);
        // Each texel equals its column, so an output pixel shows which u column it sampled.
        for (int i = 0; i < texture.pixelData.length; i++) texture.pixelData[i] = i & 255;   // the column
        notionTunnel tunnel = new notionTunnel(texture, texture, 24, 24);
        // In 8.8 fixed point, 65000 is column 253 and 500 is column 1, so the short way crosses
        // the wrap at 65536.
        tunnel.u[0] = 65000; tunnel.u[1] = 500; tunnel.u[2] = 65000; tunnel.u[3] = 500;
        int[] target = new int[24 * 24];
        Method drawQuad = notionTunnel.class.getDeclaredMethod("drawQuad", int[].class, int.class, int.class, int.class, int.class, int.class, int.class);
        drawQuad.setAccessible(true);
        drawQuad.invoke(tunnel, target, 0, 0, 0, 1, 2, 3);
        // from column 253 forward over 255 to column 1, never back through the middle
        assertEquals(253, target[0]);
        for (int x = 1; x < 12; x++)
        {
            // Measured modulo 256, so going from 255 to 0 counts as a step of 1.
            int step = (target[x] - target[x - 1] + 256) & 255;
            assertTrue("step " + step + " at " + x, step <= 1);
        }
        assertTrue(target[11] < 3);
    }

    @Test public void endScrollerShowsThePictureThenFadesOut() throws Exception
    {
        notionEndScroller end = new notionEndScroller(canvas, canvas.bufferOverlay, fixture.clockAt(251000));
        int[] frame = fixture.play(end::run, 20000);
        assertTrue(end.scroller.isFinished());
        int picture = end.endImage.pixelData[0];
        // Scales each channel by 5/256, with red and blue multiplied together; 0xFF becomes 0x4FB,
        // then 4.
        int faded = (((picture & 0xFF00FF) * 5 & ~0xFF00FF) | ((picture & 0xFF00) * 5 & 0xFF0000)) >> 8;
        assertEquals(640 * 240, DemoFixture.count(frame, faded));
    }

    @Test public void scrollerShiftsRowsAndLooksUpGlyphs()
    {
        notionScroller scroller = new notionScroller(null, "data/font.bin", "AB  ", 16, 3);
        scroller.step();
        scroller.step();
        int[] bottom = new int[16];
        // Offset 32 is the third row of the 16-pixel-wide buffer.
        System.arraycopy(scroller.pixelData, 32, bottom, 0, 16);
        for (int c = 0; c < 2; c++)
        {
            // Eight bytes per glyph, counted from the space character; bit 7 is the leftmost
            // pixel.
            int bits = GlyphSheet.glyphData[("AB".charAt(c) - 32) * 8 + 1];
            for (int x = 0; x < 8; x++)
                assertEquals((bits << x & 0x80) != 0 ? 0x7f7f7f : 0, bottom[c * 8 + x]);
        }
        scroller.step();
        scroller.step();
        // After two more steps, the same pixels sit one row higher.
        assertArrayEquals(bottom, java.util.Arrays.copyOfRange(scroller.pixelData, 16, 32));
    }
}
