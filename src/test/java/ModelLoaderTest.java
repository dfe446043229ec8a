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
        out.writeChars("TMD" + format);
        boolean uvs = (format & 2) == 0, normals = (format & 1) == 0;
        out.writeInt(4); out.writeInt(uvs ? 4 : 0); out.writeInt(2);
        float[] v = { 0, 0, 0,  10, 0, 0,  10, 10, 0,  0, 10, 0 };
        for (float f : v) out.writeFloat(f);
        if (uvs) for (float f : new float[] { 0, 0, 1, 0, 1, 1, 0, 1 }) out.writeFloat(f);
        if (normals)
        {
            for (int i = 0; i < 4; i++) { out.writeFloat(0); out.writeFloat(0); out.writeFloat(1); }
            for (int i = 0; i < 2; i++) { out.writeFloat(0); out.writeFloat(0); out.writeFloat(1); }
        }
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
        assertSame(mesh.vertices[0], second.vertices[0]);
        assertSame(mesh.vertices[3], second.vertices[2]);
        assertSame(mesh.corners[3], second.keyframes[2]);
        // uvs are scaled to the texture, v negated
        assertEquals(256, mesh.corners[2].sizeX, 0);
        assertEquals(-256, mesh.corners[2].sizeY, 0);
        // normals computed from the faces: the quad lies in z = 0
        assertEquals(1, Math.abs(second.normal.z), 1e-6);
        assertEquals(1, Math.abs(mesh.corners[0].position.z), 1e-6);
        assertEquals(5, mesh.getMaterialFlags());
        assertEquals(4, second.getFlags());
        assertSame(mesh.getMaterial(), second.input);
    }

    @Test public void indexPastTheVertexCountIsRefused() throws Exception
    {
        writeQuad(folder.newFile("bad.tmd"), 1, 9);
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try
        {
            new notionMesh("bad.tmd", 5, null, null, null, null, 0);
        }
        finally
        {
            System.setOut(old);
        }
        assertTrue(printed.toString().contains("TMDLoader: loadData() failed."));
        assertTrue(printed.toString().contains("not able to get 3d-data from .TMD file"));
    }
}
