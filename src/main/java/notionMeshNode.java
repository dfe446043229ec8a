public class notionMeshNode extends notionNode
    implements notionRenderable
{
  public static notionVector tempPosition = new notionVector();
  public static notionMatrix tempRotation = new notionMatrix();

  public notionNormalBuffer vertexNormals;
  public notionTexCoordBuffer textureCoords;
  public notionScreenVertexBuffer screenVertices;
  public notionBounds faces;
  public notionMesh mesh;

  public notionMeshNode( notionMesh mesh ){
    super( new notionVector(), new notionMatrix() );
    setMesh( mesh );
  }

  private void setMesh( notionMesh mesh )
  {
    this.mesh = mesh;

    faces = new notionBounds( this.mesh.getVertices().length, this.mesh.getVertices() );

    int len = this.mesh.triangleCount / 4;
    screenVertices = new notionScreenVertexBuffer( len, len/2 );

    vertexNormals = new notionNormalBuffer( len*3, len/2*3 );
    textureCoords = new notionTexCoordBuffer( len*3, len/2*3 );
  }


  public void updateWorld( notionVector position, notionMatrix rotation )
  {
    super.worldPosition.copyFrom( this.getPosition() );
    super.worldPosition.transform( rotation );
    super.worldPosition.transform( super.rotation );
    super.worldPosition.add( position );

    super.worldRotation.copyFrom( super.rotation );
    super.worldRotation.multiplyBy( rotation );

    // Transform the children
    for (notionNode child = this.getFirstChild(); child != null;
         child = child.getNextSibling()) {

      child.updateWorld( super.worldPosition, super.worldRotation );
    }

    notionProjector projection = notionPipeline.projector;
    projection.resize( notionPipeline.viewport.getWidth(), notionPipeline.viewport.getHeight() );

    projection.setViewRotation( this.getWorldRotation() );
    projection.setViewPosition( this.getWorldPosition() );

    projection.buildMatrix();

    screenVertices.reset();   // Reset screen vertices
    vertexNormals.reset();
    textureCoords.reset();

    int clipCode = faces.clipTest(projection);

    if (clipCode != 2) {     // Object lie's in frustum
      this.visit( notionPipeline.viewport.getTriangleQueue(), projection, clipCode );
    }

  }


  public void visit(notionTriangleQueue tq, notionProjector projection, int clipCode)
  {
    // If not object based lightning
    if( (mesh.getMaterialFlags() & 0x200) != 512 )
    {
      notionLighting.updateTransforms( this );
    }

    //  Update project and lightsource pipelines
    //  with current projection
    //  ------------------------------------------------------------
    notionPipeline.clipper.begin( projection, tq, vertexNormals, textureCoords,
                               screenVertices, mesh.getMaterial() );

    // Transform camera to object space
    tempPosition.copyFrom( this.getWorldPosition() );

    this.getWorldRotation().inverseInto( tempRotation );
    tempPosition.transform( tempRotation );

    tempPosition.normalize();

    notionTriangle[] tris = mesh.getTriangles();

    // For each triangle that is front-facing (or all of them when flag 0x100 is set)
    for( int i = 0; i < mesh.triangleCount; i++ ) {
      notionTriangle tri = tris[i];

      if( ( mesh.getMaterialFlags() & 0x100 ) == 256 ||
            tri.isFrontFacing( tempPosition ) )
      {
        //  Per-triangle lighting
        //  -----------------------------------------------------------------
        if( ( mesh.getMaterialFlags() & 0x200 ) != 512 ) {
          notionLighting.lightTriangle(tri);
        }

        //  Object is clipped by frustrum
        // ------------------------------------------------------------------
        if( clipCode == 1 ) {
          projection.projectVertex( tri.vertices[0] );
          projection.projectVertex( tri.vertices[1] );
          projection.projectVertex( tri.vertices[2] );

          //  Test if visible after projection
          // ----------------------------------
          if( (tri.vertices[0].clipFlags & tri.vertices[1].clipFlags & tri.vertices[2].clipFlags) == 0 )
          {
            //  Test if the whole triangle lies inside frustrum, no clipping necessary
            //  If not, just clip, not add
            // ------------------------------------------------------------------
            if( ( tri.vertices[0].clipFlags | tri.vertices[1].clipFlags | tri.vertices[2].clipFlags ) != 0 ) {

              // At least one point outside frustrum
              // Build clipped triangles and add to triagle queue if visible

              notionPipeline.clipper.setFace( tri.getFlags(),  tri.normal );

              notionPipeline.clipper.clipTriangle(
                            tri.vertices[0],       tri.vertices[1],     tri.vertices[2],
                            tri.keyframes[0], tri.keyframes[1], tri.keyframes[2],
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
          projection.projectIfChanged(tri.vertices[0]);
          projection.projectIfChanged(tri.vertices[1]);
          projection.projectIfChanged(tri.vertices[2]);

          tq.add(tri);
        }
      }
    }
  }

}
