/**
 * Screen-aligned quad drawn as two triangles over four shared vertices. Its size on screen comes
 * only from the projected center and radius, so the node's own rotation does not turn the quad.
 */
public class Billboard extends SceneNode
{
    public float       radius;
    public float       halfWidth;
    public Vector3     center;
    
    /*
    ** container for base vertex data
    */
    
    public Triangle    triangles[];
    public notionVertex      vertices[];
    public Corner    texCoords[];
    
    /*
    ** reference implementation for setting texturing
    */
    
    public Material    material;
    public Bitmap      textures[];
    public int         textureIndex;
    
    //
    // initialize a billboard with the given bitmap texture
    // and center point in space
    //
    
    public Billboard (Bitmap bitmap, float x, float y, float z, float size)
    {
        // set up size of sprite and half the texture width
        radius    = size;
        // Integer division, so an odd width rounds down (63 gives 31). The same value is the
        // projection scale and half the full u/v extent (2 * halfWidth).
        halfWidth = bitmap.getWidth () / 2;

        // create center point
        center = new Vector3 (x, y, z);
        
        // create container and vertex objects
        triangles = new Triangle [2];
        vertices = new notionVertex [4];
        texCoords = new Corner [4];
        
        for (int i = 0; i < 4; i += 1)
        {
            vertices[i] = new notionVertex ();
            texCoords[i] = new Corner ();
        }
        
        // create our stock texture material
        material = new Material (5, bitmap,
           null, null, null);
        
        // set up pointers to texturing container
        triangles[0] = new Triangle (vertices[0], vertices[1], vertices[2],
           texCoords[0], texCoords[1], texCoords[2]);
        // The second triangle reuses vertices 0 and 2, so the quad splits along the 0-2 diagonal.
        // Corners run 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, as the screen
        // coordinates below assign them.
        triangles[1] = new Triangle (vertices[0], vertices[2], vertices[3],
           texCoords[0], texCoords[2], texCoords[3]);
        triangles[0].setMaterial (material);
        triangles[1].setMaterial (material);
        
        // flag both triangles
        triangles[0].setFlags (4);
        triangles[1].setFlags (4);
        
        // setup defaults (as if I had any ...)
        textures = null;
    }
    
    public void updateWorld (Vector3 position, Quaternion rotation)
    {
        if (textures != null)
        {
            // Steps one texture per call and wraps to 0, so textureIndex must be below
            // textures.length whenever textures is set.
            material.setTexture (textures [textureIndex]);
            
            textureIndex += 1;
            if (textureIndex >= textures.length)
            {
                textureIndex = 0;
            }
        }
        
        // compute the world matrix and adjust for object translation
        super.worldPosition.copyFrom (getPosition ());
        super.worldPosition.rotate (rotation);
        super.worldPosition.add (position);
        super.worldRotation.copyFrom (super.rotation);
        super.worldRotation.multiplyBy (rotation);
                                                   
        // update children from left to right                        
        SceneNode child = getFirstChild ();
        while (child != null)
        {
            // Children update before any early return below, so they still move when this quad is
            // culled.
            child.updateWorld (super.worldPosition, super.worldRotation);
            child = child.getNextSibling ();
        }
        
        Projection projection = RenderPipeline.activeProjection;
        projection.resize (
            RenderPipeline.current.getWidth (), RenderPipeline.current.getHeight ());
        projection.setRotation (getWorldRotation ());
        projection.setTranslation (getWorldPosition ());
        projection.buildMatrix ();
        
        // The center is projected as a row vector; row 3 of the matrix holds the translation.
        float cx, cy, cz;
        float minx, miny, _minx, _miny;
        float maxx, maxy;
        float minz;
        
        // get world center
        cx = center.x;
        cy = center.y;
        cz = center.z;

        // transform the center using the projection matrix
        _minx = cx * projection.matrix[0][0] +
                cy * projection.matrix[1][0] +
                cz * projection.matrix[2][0] +
                     projection.matrix[3][0];

        _miny = cx * projection.matrix[0][1] +
                cy * projection.matrix[1][1] +
                cz * projection.matrix[2][1] +
                     projection.matrix[3][1];

        minz  = cx * projection.matrix[0][2] +
                cy * projection.matrix[1][2] +
                cz * projection.matrix[2][2] +
                     projection.matrix[3][2];
                                  

        // get most inner points, adjust by object scale
        minx = _minx - (radius / 2) * projection.getScaleX ();
        miny = _miny - (radius / 2) * projection.getScaleY ();

        // only intrested if in frustum :)
        if (minz >= projection.getNearPlane ()) return;
        // Only depths strictly between getFocalRatio() and getNearPlane() go on; otherwise nothing
        // is queued this frame.
        if (minz <= projection.getFocalRatio ()) return;

        // get most outer points, adjust by object scale
        maxx = _minx + (radius / 2) * projection.getScaleX ();
        maxy = _miny + (radius / 2) * projection.getScaleY ();
        
        // compute projection
        float scale = halfWidth / minz;
        
        // only interested if visible
        int fx0 = (int)(minx * scale + RenderPipeline.current.getWidth () / 2);
        // Example: halfWidth 32 and minz 64 give scale 0.5, so minx -100 on a 320-wide target
        // lands at -50 + 160 = 110.
        int fy0 = (int)(miny * scale + RenderPipeline.current.getHeight () / 2);
        
        // The quad lies wholly past the right or bottom edge.
        if (fx0 >= RenderPipeline.current.getWidth ()) return;
        if (fy0 >= RenderPipeline.current.getHeight ()) return;
        
        int fx1 = (int)(maxx * scale + RenderPipeline.current.getWidth () / 2.0f);
        int fy1 = (int)(maxy * scale + RenderPipeline.current.getHeight () / 2.0f);

        // The quad lies wholly past the left or top edge.
        if (fx1 < 0) return;
        if (fy1 < 0) return;
        
        // check edges and clip the texture coordinates accordingly
        int x0 = fx0, y0 = fy0;
        if (fx0 < 0)
        {
            // s is the fraction of the quad cut off at the left. Example: fx0 -20 and fx1 80 give
            // s 0.2, and with halfWidth 32 u starts at 12 (0.2 * 64 = 12.8, truncated).
            float s = -fx0 / (float) (fx1 - fx0);
            
            texCoords[0].u = (int)(s * halfWidth * 2);
            texCoords[3].u = (int)(s * halfWidth * 2);
            
            // adjust target vertices
            fx0 = 0;
        }
        else
        {
            texCoords[0].u = 0;
            texCoords[3].u = 0;
        }
        if (fx1 > (RenderPipeline.current.getWidth ()-1))
        {
            // Measured from the unclipped x0, so s is the visible fraction of the full quad width
            // even after a left clip.
            float s = (RenderPipeline.current.getWidth ()-x0)/(float)(fx1-x0);
            
            texCoords[1].u = (int)(s * halfWidth * 2);
            texCoords[2].u = (int)(s * halfWidth * 2);
            
            // adjust target vertices
            fx1 = (RenderPipeline.current.getWidth ()-1);
        }
        else
        {
            // Every branch rewrites u and v each frame, so clip values from an earlier frame never
            // linger.
            texCoords[1].u = (int)(halfWidth) * 2;
            texCoords[2].u = (int)(halfWidth) * 2;
        }

        if (fy0 < 0)
        {
            float s = -fy0 / (float)(fy1 - fy0);
            
            texCoords[0].v = (int)(s * halfWidth * 2);
            texCoords[1].v = (int)(s * halfWidth * 2);
            
            // adjust target vertices
            fy0 = 0;
        }
        else
        {
            texCoords[0].v = 0;
            texCoords[1].v = 0;
        }
        
        if (fy1 > (RenderPipeline.current.getHeight ()-1))
        {
            float s = (RenderPipeline.current.getHeight ()-y0) / (float) (fy1 - y0);
            
            texCoords[2].v = (int)(s * halfWidth * 2);
            texCoords[3].v = (int)(s * halfWidth * 2);
            
            // adjust target vertices
            fy1 = (RenderPipeline.current.getHeight ()-1);
        }
        else
        {
            texCoords[2].v = (int)(halfWidth) * 2;
            texCoords[3].v = (int)(halfWidth) * 2;
        }
        
        // store vertice output in local container
        vertices[0].screenX = (int)(fx0);
        vertices[0].screenY = (int)(fy0);
        vertices[1].screenX = (int)(fx1);
        vertices[1].screenY = (int)(fy0);
        vertices[2].screenX = (int)(fx1);
        vertices[2].screenY = (int)(fy1);
        vertices[3].screenX = (int)(fx0);
        vertices[3].screenY = (int)(fy1);
        
        // All four corners share the center's depth; the quad is flat in depth.
        int c = projection.computeDepth (minz);

        vertices[3].depth = c;
        vertices[2].depth = c;
        vertices[1].depth = c;
        vertices[0].depth = c;
        
        // insert the resulting triangles into the global triangle queue
        RenderPipeline.current.getTriangleQueue().add(triangles[0]);
        RenderPipeline.current.getTriangleQueue().add(triangles[1]);
    }
}
