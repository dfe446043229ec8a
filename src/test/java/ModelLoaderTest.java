/*
 * Checks the TMD model loader and the VRML path reader, reached through notionMesh and notionPath.
 * Before each test, AppletLink.appletRef gets an Applet whose code base is the temporary folder,
 * so files written there are found by name alone. writeQuad writes a two-triangle quad. It writes
 * a "TMD"+format header and the vertex, uv and triangle counts. Then come the vertex floats, uv
 * floats if format bit 1 is clear, and normal floats if bit 0 is clear. Last come the byte index
 * rows, once for vertices and again for each optional set. The lastIndex argument lets a test
 * write an index past the vertex count.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The model loader, reached the way the scenes reach it: notionMesh -> TMDLoader -> AppletLink.appletRef. */
public class ModelLoaderTest
{
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before public void linkApplet() throws Exception
    {
        final URL base = folder.getRoot().toURI().toURL();
        AppletLink.appletRef.setApplet(new Applet() {
            public URL getCodeBase() { return base; }
        });
    }

    /** Writes a quad (two triangles) in the given format; bit 0 computes the normals, bit 1 leaves out the uvs. */
    static void writeQuad(File file, int format, int lastIndex) throws Exception
    {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // writeChars writes each char as two bytes, so the four-char magic takes eight bytes.
        out.writeChars("TMD" + format);
        boolean uvs = (format & 2) == 0, normals = (format & 1) == 0;
        // 4 vertices, 4 uvs or none, 2 triangles.
        out.writeInt(4); out.writeInt(uvs ? 4 : 0); out.writeInt(2);
        float[] v = { 0, 0, 0,  10, 0, 0,  10, 10, 0,  0, 10, 0 };
        for (float f : v) out.writeFloat(f);
        if (uvs) for (float f : new float[] { 0, 0, 1, 0, 1, 1, 0, 1 }) out.writeFloat(f);
        if (normals)
        {
            // Six normals, all +z: four, then two more.
            for (int i = 0; i < 4; i++) { out.writeFloat(0); out.writeFloat(0); out.writeFloat(1); }
            for (int i = 0; i < 2; i++) { out.writeFloat(0); out.writeFloat(0); out.writeFloat(1); }
        }
        // Triangles 0-1-2 and 0-2-lastIndex; 3 closes the quad, while 9 points past the four
        // vertices. The same row is reused for the uv and normal indices.
        byte[] idx = { 0, 1, 2, 0, 2, (byte) lastIndex };
        out.write(idx);
        if (uvs) out.write(idx);
        if (normals) out.write(idx);
        out.close();
    }

    @Test public void tmd1ModelGivesItsTrianglesAndCorners() throws Exception
    {
        writeQuad(folder.newFile("quad.tmd"), 1, 3);
        notionMesh mesh = new notionMesh("quad.tmd", 5, new Bitmap(256, 256), null, null, null, 4);

        assertEquals(4, mesh.vertexCount);
        assertEquals(2, mesh.triangleCount);
        assertEquals(4, mesh.cornerCount);
        Triangle second = mesh.getTriangles()[1];
        // Triangles share the mesh's vertex and corner objects instead of holding copies.
        assertSame(mesh.vertices[0], second.vertices[0]);
        assertSame(mesh.vertices[3], second.vertices[2]);
        assertSame(mesh.corners[3], second.corners[2]);
        // uvs are scaled to the texture, v negated
        assertEquals(256, mesh.corners[2].u, 0);
        assertEquals(-256, mesh.corners[2].v, 0);
        // normals computed from the faces: the quad lies in z = 0
        assertEquals(1, Math.abs(second.normal.z), 1e-6);
        assertEquals(1, Math.abs(mesh.corners[0].normal.z), 1e-6);
        // The 5 and 4 given to the constructor come back as the material flags and the triangle
        // flags.
        assertEquals(5, mesh.getMaterialFlags());
        assertEquals(4, second.getFlags());
        assertSame(mesh.getMaterial(), second.material);
    }

    @Test public void indexPastTheVertexCountIsRefused() throws Exception
    {
        // Index 9 exceeds the four vertices, so the loader prints both messages and the
        // constructor throws a RuntimeException.
        writeQuad(folder.newFile("bad.tmd"), 1, 9);
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try
        {
            new notionMesh("bad.tmd", 5, null, null, null, null, 0);
            fail("a mesh that can't be read is not built");
        }
        catch (RuntimeException refused) {}
        finally
        {
            // Restored in finally, so a failing fail() still gives System.out back.
            System.setOut(old);
        }
        assertTrue(printed.toString().contains("TMDLoader: loadData() failed."));
        assertTrue(printed.toString().contains("not able to get 3d-data from .TMD file"));
    }

    @Test public void otherFormatsReadNormalsAndUvsAsFlagged() throws Exception
    {
        // TMD0: normals and uvs from the file
        writeQuad(folder.newFile("q0.tmd"), 0, 3);
        // TMD0 reads +z normals from the file, so no absolute value is needed, and uvs are scaled
        // to the 64-pixel texture.
        notionMesh mesh = new notionMesh("q0.tmd", 5, new Bitmap(64, 64), null, null, null, 0);
        assertEquals(2, mesh.triangleCount);
        assertEquals(1, mesh.getTriangles()[0].normal.z, 1e-6);
        assertEquals(64, mesh.corners[1].u, 0);
        assertEquals(1, mesh.corners[3].normal.z, 1e-6);
        // TMD2: normals from the file, no uvs
        writeQuad(folder.newFile("q2.tmd"), 2, 3);
        // TMD2 has no uvs, so u stays 0, yet there are still four corners, shared as in TMD1.
        mesh = new notionMesh("q2.tmd", 5, new Bitmap(64, 64), null, null, null, 0);
        assertEquals(4, mesh.cornerCount);
        assertEquals(0, mesh.corners[2].u, 0);
        assertEquals(1, mesh.corners[2].normal.z, 1e-6);
        assertSame(mesh.corners[3], mesh.getTriangles()[1].corners[2]);
        // TMD3: normals computed, no uvs
        writeQuad(folder.newFile("q3.tmd"), 3, 3);
        // TMD3 needs no texture, so the bitmap is null; normals are computed and v stays 0.
        mesh = new notionMesh("q3.tmd", 5, null, null, null, null, 0);
        assertEquals(2, mesh.triangleCount);
        assertEquals(1, Math.abs(mesh.corners[0].normal.z), 1e-6);
        assertEquals(0, mesh.corners[1].v, 0);
    }

    @Test public void pathReaderReadsPositionsAndOrientations() throws Exception
    {
        java.io.FileWriter out = new java.io.FileWriter(folder.newFile("path.wrl"));
        // Three keys, each with a position (x y z) and an orientation (axis x y z, then angle);
        // the rows end in commas.
        out.write("#VRML V2.0 utf8\nDEF p PositionInterpolator {\n key [ 0, 0.5, 1 ]\n keyValue [ 1 2 3, 4 5 6,\n 7 8 9,\n ] },\n"
            + "DEF o OrientationInterpolator {\n key [ 0, 0.5, 1 ]\n keyValue [ 0 1 0 0.5, 1 0 0 1.5,\n 0 0 1 2.5,\n ] },\n");
        out.close();
        notionPath path = new notionPath("path.wrl", AppletLink.appletRef.getApplet());
        assertFalse(path.loading);
        assertEquals(3, path.getFrameCount());
        // Moves to key 1: position 4 5 6, axis 1 0 0, angle 1.5.
        path.advance();
        assertEquals(4, path.getPositionX(), 0);
        assertEquals(5, path.getPositionY(), 0);
        assertEquals(6, path.getPositionZ(), 0);
        assertEquals(1, path.getAxisX(), 0);       // axis x y z, then the angle
        assertEquals(0, path.getAxisY(), 0);
        assertEquals(1.5, path.getAngle(), 1e-6);
        assertEquals(9, path.getPosZAt(2), 0);
        assertEquals(2.5, path.getAngleAt(2), 1e-6);
        // Two more steps pass key 2 and wrap to key 0.
        path.advance();
        path.advance();
        assertEquals(1, path.getPositionX(), 0);       // wraps to the first key
        // A missing file leaves loading set.
        assertTrue(new notionPath("missing.wrl", AppletLink.appletRef.getApplet()).loading);
    }

    @Test public void pathStepsBackAndForthAndFlagsTheSwitchPoint()
    {
        notionPath path = new notionPath("none", AppletLink.appletRef.getApplet());
        // The file does not exist; posX is set to 1000 entries, and the index must stay within
        // them.
        path.posX = new float[1000];
        int switches = 0, turns = 0;
        boolean forward = false;
        // 2000 steps of 2 cover 4000 places, about two sweeps there and back over 1000 entries.
        for (int i = 0; i < 2000; i++)
        {
            path.stepBy(2);
            if (path.isSwitchPoint()) switches++;
            // Counts each change of reversing, with forward holding its last value.
            if (path.reversing != forward) { turns++; forward = path.reversing; }
            assertTrue(path.index >= 0 && path.index < 1000);
        }
        // forward and back twice: the first turn at 0, then at the end, at 0, at the end
        assertEquals(4, turns);
        assertEquals(4, switches);
    }
}
