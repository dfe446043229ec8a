/**
 * A scene node that draws one notionMesh. updateWorld culls it against the view using its bounds,
 * and visit lights, projects and clips its triangles into the current triangle queue.
 */
public class notionMeshNode extends SceneNode
    implements Drawable
{
  /**
   * Scratch shared by every instance, so visit must not run on two nodes at the same time.
   */
  public static Vector3 tempPosition = new Vector3();
  public static Quaternion tempRotation = new Quaternion();

  public VertexPool clippedVertices;
  public CornerPool clippedCorners;
  public TrianglePool clippedTriangles;
  public BoundingBox bounds;
  public notionMesh mesh;

  public notionMeshNode( notionMesh mesh ){
    super( new Vector3(), new Quaternion() );
    setMesh( mesh );
  }

  private void setMesh( notionMesh mesh )
  {
    this.mesh = mesh;

    bounds = new BoundingBox( this.mesh.getVertices().length, this.mesh.getVertices() );

    // Pools start at a quarter of the triangle count, with three vertices and corners per
    // triangle. Example: 400 triangles gives 100 and 50 for triangles, and 300 and 150 for
    // vertices and corners. Fewer than 4 triangles gives 0.
    int len = this.mesh.triangleCount / 4;
    clippedTriangles = new TrianglePool( len, len/2 );

    clippedVertices = new VertexPool( len*3, len/2*3 );
    clippedCorners = new CornerPool( len*3, len/2*3 );
  }


  public void updateWorld( Vector3 position, Quaternion rotation )
  {
    // The world position is the local position rotated by the parent rotation plus the parent
    // position. The world rotation combines the local rotation with the parent rotation.
    super.worldPosition.copyFrom( this.getPosition() );
    super.worldPosition.rotate( rotation );
    super.worldPosition.add( position );

    super.worldRotation.copyFrom( super.rotation );
    super.worldRotation.multiplyBy( rotation );

    // Transform the children
    for (SceneNode child = this.getFirstChild(); child != null;
         child = child.getNextSibling()) {

      // Children are placed from this node's world transform before the shared projection is
      // rebuilt for this node.
      child.updateWorld( super.worldPosition, super.worldRotation );
    }

    // The projection is shared, so it is rebuilt for every node right before use.
    Projection projection = RenderPipeline.activeProjection;
    projection.resize( RenderPipeline.current.getWidth(), RenderPipeline.current.getHeight() );

    projection.setRotation( this.getWorldRotation() );
    projection.setTranslation( this.getWorldPosition() );

    projection.buildMatrix();

    clippedTriangles.reset();   // Reset the pools the clipper fills
    clippedVertices.reset();
    clippedCorners.reset();

    int clipCode = bounds.clipTest(projection);

    // A code of 2 skips the node. visit treats 1 as partly outside and any other value as wholly
    // inside.
    if (clipCode != 2) {     // Object lie's in frustum
      this.visit( RenderPipeline.current.getTriangleQueue(), projection, clipCode );
    }

  }


  public void visit(TriangleQueue tq, Projection projection, int clipCode)
  {
    // If not object based lightning
    if( (mesh.getMaterialFlags() & 0x200) != 512 )
    {
      // Flag 0x200 set turns off lighting here and per triangle.
      Light.updateTransforms( this );
    }

    //  Update project and lightsource pipelines
    //  with current projection
    //  ------------------------------------------------------------
    RenderPipeline.vertexProcessor.bind( projection, tq, clippedVertices, clippedCorners,
                               clippedTriangles, mesh.getMaterial() );

    // Transform camera to object space
    tempPosition.copyFrom( this.getWorldPosition() );

    // The world position is rotated back by the inverse world rotation and normalized. The
    // front-facing test checks each triangle against it.
    this.getWorldRotation().inverseInto( tempRotation );
    tempPosition.rotate( tempRotation );

    tempPosition.normalize();

    Triangle[] tris = mesh.getTriangles();

    // For each triangle that is front-facing (or all of them when flag 0x100 is set)
    for( int i = 0; i < mesh.triangleCount; i++ ) {
      Triangle tri = tris[i];

      // Flag 0x100 draws back faces too.
      if( ( mesh.getMaterialFlags() & 0x100 ) == 256 ||
            tri.isFrontFacing( tempPosition ) )
      {
        //  Per-triangle lighting
        //  -----------------------------------------------------------------
        if( ( mesh.getMaterialFlags() & 0x200 ) != 512 ) {
          Light.lightTriangle(tri);
        }

        //  Object is clipped by frustrum
        // ------------------------------------------------------------------
        if( clipCode == 1 ) {
          // Projection fills each vertex outcode. If all three share a bit, the triangle lies
          // wholly outside one plane and is dropped. If no bit is set, it is wholly inside and is
          // queued unclipped.
          projection.projectVertex( tri.vertices[0] );
          projection.projectVertex( tri.vertices[1] );
          projection.projectVertex( tri.vertices[2] );

          //  Test if visible after projection
          // ----------------------------------
          if( (tri.vertices[0].outcode & tri.vertices[1].outcode & tri.vertices[2].outcode) == 0 )
          {
            //  Test if the whole triangle lies inside frustrum, no clipping necessary
            //  If not, just clip, not add
            // ------------------------------------------------------------------
            if( ( tri.vertices[0].outcode | tri.vertices[1].outcode | tri.vertices[2].outcode ) != 0 ) {

              // At least one point outside frustrum
              // Build clipped triangles and add to triagle queue if visible

              RenderPipeline.vertexProcessor.reset( tri.getFlags(),  tri.normal );

              RenderPipeline.vertexProcessor.clipTriangle(
                            tri.vertices[0],       tri.vertices[1],     tri.vertices[2],
                            tri.corners[0], tri.corners[1], tri.corners[2],
                            32    );
            }
            else {
              // All points inside frustrum
              // No need for clipping, just add to triangle queue
              projection.computeScreenCoords( tri.vertices[0] );
              projection.computeScreenCoords( tri.vertices[1] );
              projection.computeScreenCoords( tri.vertices[2] );

              tq.add( tri );
            }
          }
        }
        else

        //  Object is not clipped
        //  ---------------------------------------------------------------
        {
          // The object as a whole is inside the frustum, so no outcodes are tested.
          projection.projectIfChanged(tri.vertices[0]);
          projection.projectIfChanged(tri.vertices[1]);
          projection.projectIfChanged(tri.vertices[2]);

          tq.add(tri);
        }
      }
    }
  }

}
