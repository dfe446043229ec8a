/*
 * Checks the engine rules the scenes depend on: projection outcodes and screen coordinates,
 * triangle clipping, facing, back-to-front sorting, node transforms, the clock, fog and depth
 * tables, lighting and billboards. setUp builds a 90-degree projection (near 1, far 100) on a
 * 100x100 view. It binds a notionClipper to that projection, a 16-place queue, small pools and the
 * shared material. Because RenderPipeline.vertexProcessor, RenderPipeline.current and Light.head
 * are static, tests that depend on them set them first. The pipeline tests build their own
 * RenderEngine with a Recorder driver, which logs each triangle's largest depth in the order it is
 * drawn.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** The rules of the 3D engine that the scenes rest on. */
public class EngineRulesTest
{
    public Projection projection;
    public notionClipper clipper;
    public TriangleQueue queue;
    public Material material = new Material(1, null, null, null, null);

    @Before public void setUp()
    {
        // 90 degrees, near 1, far 100, on a 100x100 view
        projection = new Projection((float) (Math.PI / 2), 1, 100, 1);
        // The view size is set and the matrix built before any vertex is projected.
        projection.resize(100, 100);
        projection.buildMatrix();
        clipper = new notionClipper();
        // A static field, so this clipper is the one all pipeline code sees.
        RenderPipeline.vertexProcessor = clipper;
        queue = new TriangleQueue(16);
        clipper.bind(projection, queue, new VertexPool(8, 8), new CornerPool(8, 8), new TrianglePool(8, 8), material);
        clipper.reset(0, new Vector3());
    }

    public notionVertex projected(float x, float y, float z)
    {
        notionVertex v = new notionVertex(x, y, z);
        // -1 differs from the frame number 0 that the clipper was reset to.
        v.viewFrame = -1;
        projection.projectVertex(v);
        return v;
    }

    @Test public void projectionSetsOneOutcodeBitPerPlaneOutside()
    {
        // With a 90-degree view the side planes are x = ±z and y = ±z. At z = 50, x = 60 sets only
        // the right bit (16), -60 left (8), y = 60 top (4), y = -60 bottom (2). z = 99 sets the
        // far bit (1). A vertex nearer than near gets 32 alone, even with x outside, and two
        // planes combine: 16 + 4.
        assertEquals(0, projected(0, 0, 50).outcode);
        assertEquals(16, projected(60, 0, 50).outcode);
        assertEquals(8, projected(-60, 0, 50).outcode);
        assertEquals(4, projected(0, 60, 50).outcode);
        assertEquals(2, projected(0, -60, 50).outcode);
        assertEquals(1, projected(0, 0, 99).outcode);        // beyond the far plane
        assertEquals(32, projected(60, 0, 0.5f).outcode);    // nearer than near: that bit alone
        assertEquals(16 + 4, projected(60, 60, 50).outcode);

        notionVertex v = projected(25, -25, 50);
        projection.computeScreenCoords(v);
        // x / z = 25 / 50 = 0.5 gives 0.5 * 49 + 50 = 74.5, which truncates to 74; y gives -0.5 *
        // 49 + 50 = 25.5, which truncates to 25.
        assertEquals(74, v.screenX);        // 0.5 * 49 + 50
        assertEquals(25, v.screenY);     // -0.5 * 49 + 50
        assertTrue(v.depth > projection.computeDepth(0.25f));   // farther gives a larger depth
    }

    @Test public void clipperSplitsATriangleThatCrossesAPlane()
    {
        // a and c lie inside the view; b, at x = 100 with z = 50, lies beyond the right plane x =
        // z.
        notionVertex a = projected(0, 0, 50), b = projected(100, 0, 50), c = projected(0, 20, 50);
        Corner ca = new Corner(), cb = new Corner(), cc = new Corner();
        cb.u = 100;
        clipper.clipTriangle(a, b, c, ca, cb, cc, 32);
        // one corner beyond the right plane: the rest is a quad, two triangles
        assertEquals(2, queue.getSize());
        for (int i = 0; i < 2; i++)
        {
            for (notionVertex v : queue.items[i].vertices)
                assertTrue(v.clipPosition.x <= v.clipPosition.z + 1e-5f);
        }
        // the new corner on the plane x = z lies half way along a-b
        boolean half = false;
        // x runs from 0 at a to 100 at b, both at z = 50, so x = z is met at t = 0.5, and u,
        // running 0..100, becomes 50 there.
        for (Corner k : queue.items[0].corners) half |= Math.abs(k.u - 50) < 0.5f;
        for (Corner k : queue.items[1].corners) half |= Math.abs(k.u - 50) < 0.5f;
        assertTrue(half);

        queue.clear();
        clipper.reset(0, new Vector3());
        // All three vertices lie beyond x = z (x is 60, 70 and 80 at z = 50), so the triangle is
        // dropped whole.
        clipper.clipTriangle(projected(60, 0, 50), projected(70, 0, 50), projected(80, 10, 50), ca, cb, cc, 32);
        assertEquals(0, queue.getSize());
    }

    @Test public void facingTestKeepsFacesWhosePlaneLiesBeforeTheOrigin()
    {
        // All three triangles share the same winding; the edges (10,0,0) and (0,10,0) cross to
        // (0,0,100), a +z normal. Only the plane's offset separates the z = -10 and z = 10 cases,
        // and with the plane through the origin the argument's direction decides.
        Triangle below = new Triangle(new notionVertex(0, 0, -10), new notionVertex(10, 0, -10), new notionVertex(0, 10, -10), null, null, null);
        Triangle above = new Triangle(new notionVertex(0, 0, 10), new notionVertex(10, 0, 10), new notionVertex(0, 10, 10), null, null, null);
        assertEquals(1, below.normal.z, 1e-6);
        assertTrue(below.isFrontFacing(new Vector3(0, 0, 1)));
        assertFalse(above.isFrontFacing(new Vector3(0, 0, 1)));
        Triangle through = new Triangle(new notionVertex(0, 0, 0), new notionVertex(10, 0, 0), new notionVertex(0, 10, 0), null, null, null);
        assertTrue(through.isFrontFacing(new Vector3(0, 0, 1)));
        assertFalse(through.isFrontFacing(new Vector3(0, 0, -1)));
    }

    /** Remembers the order in which the pipeline hands on the triangles */
    static class Recorder implements RenderDriver
    {
        List<Integer> depths = new ArrayList<Integer>();
        public void begin() {}
        public void drawAffine(Triangle t, Bitmap b) {}
        public void drawAdditive(Triangle t, Bitmap b) {}
        public void drawTextured(Triangle t, Bitmap b, Shader s) {}
        public void drawLightmapped(Triangle t, Bitmap b, Bitmap l) {}
        public void drawShaded(Triangle t, Bitmap b) {}
        public void drawLightmapped(Triangle t, Bitmap b, Bitmap l, Shader s) {}
        public boolean isReady() { return false; }
        public void drawPerspective(Triangle t, Bitmap b) {}
        public void drawFogged(Triangle t, ShadedTexture s) {}
        public void drawFogBlended(Triangle t, ShadedTexture s) {}
        /**
         * Logs getMaxDepth, the largest of the three vertex depths, so the list shows the order
         * the pipeline chose.
         */
        public void drawTriangle(Triangle t) { depths.add(t.getMaxDepth()); }
        public void drawBlended(Triangle t) {}
        public void end() {}
    }

    @Test public void pipelineSortsTheTrianglesBackToFront()
    {
        Recorder recorder = new Recorder();
        RenderEngine engine = new RenderEngine(0, 0, 100, 100, new Camera(1, 100, 1), recorder);
        // The largest depths per row are 1000, 40000, 700, 39999, 65000, 200 and 512; sorted
        // descending, they give the list asserted below.
        int[][] depths = { { 1000, 3, 7 }, { 40000, 2, 9 }, { 700, 1, 0 }, { 20000, 39999, 12 }, { 300, 65000, 1 }, { 200, 5, 0 }, { 512, 1, 2 } };
        // Sized to seven rows, so the seventh add fills the queue's last place.
        engine.pipeline.triangleQueue = new TriangleQueue(depths.length);   // filled to the last place
        for (int[] d : depths)
        {
            Triangle t = new Triangle(new notionVertex(), new notionVertex(), new notionVertex(), null, null, null);
            for (int i = 0; i < 3; i++) t.vertices[i].depth = d[i];
            t.setMaterial(material);
            engine.pipeline.getTriangleQueue().add(t);
        }
        engine.pipeline.drawTriangles();
        assertEquals(java.util.Arrays.asList(65000, 40000, 39999, 1000, 700, 512, 200), recorder.depths);
    }

    @Test public void nodesAreRotatedAboutTheirOwnOrigin()
    {
        RenderEngine engine = new RenderEngine(0, 0, 100, 100, new Camera(1, 100, 1), new Recorder());
        SceneNode root = new SceneNode(), arm = new SceneNode(), hand = new SceneNode();
        root.addChild(arm);
        arm.addChild(hand);
        Quaternion quarterTurn = new Quaternion();
        quarterTurn.setAxisAngle(new Vector3(0, 0, 1), (float) (Math.PI / 2));
        arm.setPosition(2, 0, 0);
        arm.setRotation(quarterTurn);
        hand.setPosition(1, 0, 0);
        hand.setRotation(quarterTurn);
        // Rendering the root computes each node's world position, which must match
        // computeWorldPosition.
        engine.pipeline.render(root);
        for (SceneNode node : new SceneNode[] { arm, hand })
        {
            Vector3 expected = new Vector3();
            node.computeWorldPosition(expected);
            assertEquals(expected.x, node.getWorldPosition().x, 1e-5);
            assertEquals(expected.y, node.getWorldPosition().y, 1e-5);
        }
        // arm sits at (2,0,0) under an unturned root. hand's (1,0,0) is turned a quarter about z
        // by arm, so it lands at y = ±1. The absolute value leaves the turn direction open.
        assertEquals(2, arm.getWorldPosition().x, 1e-5);
        assertEquals(1, Math.abs(hand.getWorldPosition().y), 1e-5);
    }

    @Test public void clockNeverGoesBackNorRunsAhead()
    {
        SystemClock clock = new SystemClock();
        clock.reset();
        int last = clock.elapsed();
        for (int i = 0; i < 100000; i++)
        {
            int now = clock.elapsed();
            assertTrue(now + " after " + last, now >= last);
            // Relies on startTime being in the same milliseconds as System.currentTimeMillis;
            // elapsed may be at most 15 ms ahead of it.
            assertTrue(now <= System.currentTimeMillis() - clock.startTime + 15);
            last = now;
        }
    }

    @Test public void fogAndDepthTablesRiseFromNearToFar()
    {
        notionRasterizer fog = new notionRasterizer(new ScreenBuffer(new Bitmap(4, 4), false), 4, 4);
        fog.setFogRange(100, 400);
        notionSoftRasterizer depth = new notionSoftRasterizer(new ScreenBuffer(new Bitmap(4, 4), false), 4, 4);
        depth.initDepthTable(100, 400);
        for (int[] table : new int[][] { fog.fogTable, depth.depthTable })
        {
            // Entries up to the near value (100) are 0 and rise steadily to 31 (within 1 at 399).
            // They stay 31 from the far value (400) out to index 1399; the fog table's length is
            // 1400, within 2.
            assertEquals(0, table[0]);
            assertEquals(0, table[100]);
            for (int i = 101; i < 400; i++) assertTrue(table[i] >= table[i - 1]);
            assertEquals(31, table[399], 1);
            assertEquals(31, table[400]);
            assertEquals(31, table[1399]);
        }
        assertEquals(1400, fog.fogTable.length, 2);
    }

    @Test public void lightsAddAttenuatedColourAndClamp()
    {
        // Light.head is static, so clearing it leaves only this test's flare.
        Light.head = null;               // only this test's light
        new RenderEngine(0, 0, 100, 100, new Camera(1, 100, 1), new Recorder());
        LensFlare flare = new LensFlare();
        new SceneNode().addChild(flare);
        flare.setRange(10, 100);
        flare.setColor(1, 0.5f, 0);
        flare.setOrigin(new Vector3(0, 0, 0));
        Corner up = new Corner(new Vector3(0, 0, 1), 0, 0), down = new Corner(new Vector3(0, 0, -1), 0, 0);
        // under the light facing it, far under it, and facing away
        Triangle t = new Triangle(new notionVertex(0, 0, -20), new notionVertex(0, 0, -150), new notionVertex(5, 0, -20), up, new Corner(new Vector3(0, 0, 1), 0, 0), down);
        Light.lightTriangle(t);
        // s compares squared distances: (100² - 20²) / (100² - 10²) = 9600 / 9900 ≈ 0.9697, and
        // s²(3 - 2s) ≈ 0.9973. With k = 40/90 ≈ 0.444, red is about 0.443; green, from the
        // colour's 0.5, is about 0.222; blue is 0.
        float k = 20 * 2f / 90f;
        float s = (10000f - 400f) / (10000f - 100f);
        float lit = k * s * s * (3 - 2 * s);
        assertEquals(Math.min(1, lit), t.corners[0].color.red, 1e-4);
        assertEquals(Math.min(1, lit * 0.5f), t.corners[0].color.green, 1e-4);
        assertEquals(0, t.corners[0].color.blue, 0);
        assertEquals(0, t.corners[1].color.red, 0);
        assertEquals(0, t.corners[2].color.red, 0);

        // A colour of 10 takes the sum past 1, and clamp brings each component back to 1.
        flare.setColor(10, 10, 10);      // the sum is clamped to full
        Light.lightTriangle(t);
        assertEquals(1, t.corners[0].color.red, 0);
        flare.unlink();
        flare.parent = null;
    }

    @Test public void billboardClipsItsTextureAtTheScreenEdge()
    {
        RenderEngine engine = new RenderEngine(0, 0, 100, 100, new Camera(1, 100, (float) (Math.PI / 2)), new Recorder());
        // The static current pipeline is pointed at this engine's, whose queue the assertions
        // read.
        RenderPipeline.current = engine.pipeline;
        Billboard glow = new Billboard(new Bitmap(64, 64), 0, 0, 50, 20);
        glow.updateWorld(new Vector3(), new Quaternion());
        // A billboard wholly on screen queues two triangles, with u spanning the full 64-pixel
        // texture.
        assertEquals(2, engine.pipeline.getTriangleQueue().getSize());
        assertEquals(0, glow.texCoords[0].u, 0);
        assertEquals(64, glow.texCoords[1].u, 0);

        engine.pipeline.getTriangleQueue().clear();
        glow.center.x = -80;             // partly over the left edge
        glow.updateWorld(new Vector3(), new Quaternion());
        // Moved left, the first vertex is cut to screen x 0, and its u moves inward to between 16
        // and 48.
        assertEquals(0, glow.vertices[0].screenX);
        assertTrue(glow.texCoords[0].u > 16 && glow.texCoords[0].u < 48);
        assertEquals(2, engine.pipeline.getTriangleQueue().getSize());

        engine.pipeline.getTriangleQueue().clear();
        glow.center.z = -50;             // behind the camera
        glow.updateWorld(new Vector3(), new Quaternion());
        // Behind the camera, nothing is queued.
        assertEquals(0, engine.pipeline.getTriangleQueue().getSize());
    }
}
