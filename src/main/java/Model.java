/**
 * Draws a mesh whose second texture coordinates, u2 and v2, follow its world rotation. At
 * construction, each corner normal is scaled once to half the material texture's width. Each
 * frame, updateWorld places the node and its children in the world and builds the projection. It
 * then skips the mesh when the bounds test returns 2, and otherwise maps the rotated normals into
 * texture space and visits the mesh into the triangle queue. The normals are changed in place, so
 * the scaling must happen only once.
 */
public class Model extends notionMeshNode implements Drawable
{
    public Matrix4 transform;
    
    public Model (notionMesh mesh)
    {
        super (mesh);
        
        setupUvs ();
    }
    
    private void updateUvs ()
    {
        transform.setIdentity ();
        transform.setRotation (getWorldRotation ());
        
        int c;
        // Offset that moves rotated normals into the texture: a width of 256 gives 127, so a
        // normal scaled to length 128 maps to about -1..255.
        int litMod = mesh.getMaterialTexture ().getWidth () / 2 - 1;
        for (c = 0; c < mesh.cornerCount; c += 1)
        {
            // Only the x and y of the rotated normal are used; its z has no effect on the lookup.
            mesh.corners [c].u2 =
                (int)(mesh.corners [c].normal.x * transform.matrix [0][0] +
                mesh.corners [c].normal.y * transform.matrix [1][0] +
                mesh.corners [c].normal.z * transform.matrix [2][0] +
                transform.matrix [3][0] + litMod);
                
            mesh.corners [c].v2 =
                (int)(mesh.corners [c].normal.x * transform.matrix [0][1] +
                mesh.corners [c].normal.y * transform.matrix [1][1] +
                mesh.corners [c].normal.z * transform.matrix [2][1] +
                transform.matrix [3][1] + litMod);
         }
    }
    
    private void setupUvs ()
    {
        // Both u2 and v2 are scaled by the width alone, so a texture that is not square is sampled
        // unevenly.
        if (mesh.getMaterialTexture().getWidth() != mesh.getMaterialTexture().getHeight())
        {
            System.out.println("Warning - your UV mapping will look funny if the width and height of the texture is not equal!");
        }
    
        for (int i = 0; i < mesh.cornerCount; i++)
        {
            // Integer division: an odd width such as 255 scales the normals by 127.
            mesh.corners[i].normal.scale(mesh.getMaterialTexture().getWidth() / 2);
        }
        
        transform = new Matrix4 ();
    }
    
    public void updateWorld (Vector3 position, Quaternion rotation)
     {
        // compute the world matrix and adjust for object translation
        super.worldPosition.copyFrom (getPosition ());
        super.worldPosition.rotate (rotation);
        super.worldPosition.add (position);
        super.worldRotation.copyFrom (super.rotation);
        super.worldRotation.multiplyBy (rotation);
        
        // update children and their children..
        SceneNode child = getFirstChild ();
        while (child != null)
        {
            child.updateWorld (super.worldPosition, super.worldRotation);
            child = child.getNextSibling ();
        }
        
        Projection projection = RenderPipeline.activeProjection;
        projection.resize (
            RenderPipeline.current.getWidth (), RenderPipeline.current.getHeight ());
        projection.setRotation (getWorldRotation ());
        projection.setTranslation (getWorldPosition ());
        projection.buildMatrix ();
        
        clippedTriangles.reset ();
        clippedVertices.reset ();
        clippedCorners.reset ();
                
        // Any result other than 2 is passed on to visit.
        int test = bounds.clipTest (projection);
        if (test == 2)
        {
            return;
        }
        
        // recompute the texture coordinates from the world rotation
        updateUvs ();

        visit (RenderPipeline.current.getTriangleQueue (), projection, test);
    }
}
