/*
 * Plays a timed camera flight through two scene graphs, rendering one of them at a time. nodesZBS,
 * built from data/script.txt, is paired with cameraFOG and a notionRasterizer; nodesFOG, built
 * from data/script2.txt, is paired with cameraZBS and a notionSoftRasterizer. init() loads both
 * graphs, both renderers and the notionPath camera path. run() then goes through three timed
 * phases: a fade in from white, a main phase in which each switch point on the path swaps the
 * active RenderEngine between the two pairings, and a fade to white. Every frame steps the path,
 * turns its position and axis-angle into a camera pose, renders into the shared screen buffer and
 * calls applet.drawFrame().
 */
import java.util.StringTokenizer;
import java.util.Vector;

public class notionFogScene {

  public ScreenBuffer screen;
  public RenderEngine viewport ;
  public DemoCanvas applet;
  public Camera cameraFOG, cameraZBS;
  public Clock timer;
  public int width, height;
  public TextureManager textures, texturesFOG;
  /**
   * Root nodes of the two scene graphs: loadObjects fills nodesZBS and loadFogObjects fills
   * nodesFOG.
   */
  public SceneNode nodesZBS = new SceneNode(new Vector3(), new Quaternion());
  public SceneNode nodesFOG = new SceneNode(new Vector3(), new Quaternion());
  public Vector3 offset, cameraPosition;
  /**
   * rotationZBS, rotationFOG and rotationTmp are scratch quaternions rebuilt every frame;
   * rotationZBS is also reused for the hero and sphere spins.
   */
  public Quaternion rotationZBS, rotationFOG, rotationTmp, cameraRotation;
  public Vector3 axisX, axisY, axisZ;
  /**
   * Fill color for each cleared frame, and the color passed to the first TextureManager.
   */
  public int clearColor;
  public notionMeshNode[] objects;
  public notionPath scriptPlayer;
  public int bufferMode;                // 1 = ZBUFFER, 2 = SPANBUFFER, 3 = anything else


  /**
   * Assigned in loadFogObjects from file names. run() spins all three every frame after the first
   * phase, so each of them must have been found.
   */
  public notionMeshNode spriteFOG1, spriteFOG2, spriteHero;

  public float angleX = 0, angleY = 0, angleZ = 0;

  /**
   * Accumulated Z rotation angles in radians. Each one advances by a fixed step per frame, so the
   * spin speed depends on the frame rate.
   */
  public float spriteFOG1Z = 0, spriteFOG2Z = 0, heroZ = 0;


  public notionFogScene( DemoCanvas applet, ScreenBuffer screen, Clock timer )
  {
    this.applet = applet;
    this.screen = screen;
    this.timer = timer;
    init();
  }

  public void init()
  {
    width = 324;
    height = 244;

    axisX = new Vector3( 1, 0, 0 );
    axisY = new Vector3( 0, 1, 0 );
    axisZ = new Vector3( 0, 0, 1 );
    offset = new Vector3();
    rotationZBS = new Quaternion();
    rotationFOG = new Quaternion();
    rotationTmp = new Quaternion();

    // Both cameras are given the same cameraPosition and cameraRotation objects; run() updates
    // these objects and passes them again every frame.
    cameraPosition = new Vector3( 0, 0, -150 );
    cameraRotation = new Quaternion();

    // 1.0471975511965976 is π/3. The two cameras differ only in their first two arguments, 5 and
    // 500 here versus 1 and 5000 below.
    cameraFOG = new Camera( 5f, 500f, 1.0471975511965976f );
    cameraFOG.setPosition( cameraPosition );
    cameraFOG.setRotation( cameraRotation );

    cameraZBS = new Camera( 1f, 5000f, 1.0471975511965976f );
    cameraZBS.setPosition( cameraPosition );
    cameraZBS.setRotation( cameraRotation );
    clearColor = 0xe39019;

    // loadObjects must run first: the fog loader takes the textures for its non-[FOG] lines from
    // the textures manager that loadObjects creates.
    loadObjects();
    loadFogObjects();

    // The casts below depend on these concrete types. Both renderers are given the same 200..500
    // range.
    rendererFOG = new notionRasterizer( screen, 1000, 1000 );
    rendererZBS = new notionSoftRasterizer( screen, 1000, 1000 );
    ((notionRasterizer)rendererFOG).setFogRange( 200f, 500f );
    ((notionSoftRasterizer)rendererZBS).initDepthTable( 200f, 500f );

    // The first engine pairs cameraFOG and rendererFOG with nodesZBS, which is the pairing run()
    // uses while switcher is 0.
    viewport = new RenderEngine( 0, 0, screen.width, screen.height, cameraFOG, rendererFOG );
    viewport.setScene( nodesZBS );

    scriptPlayer = new notionPath( "data/path.wrl", applet );

  }

  
  // -------------------------------------------------------------

  private void loadObjects()
  {
    textures = new TextureManager( applet, clearColor );

    // Model objects
    Vector modelObjects = new Vector();

    try {
        // Read the script
      StringFile script = new StringFile(this.applet,
              "data/script.txt");

      // The first line is split on '='. The key is discarded, and the value sets bufferMode:
      // ZBUFFER gives 1, SPANBUFFER gives 2, anything else gives 3. If the line has no second
      // token, nextToken throws, and the outer catch rethrows this as a RuntimeException.
      String line = script.readLine();
      StringTokenizer stringtokenizer = new StringTokenizer(line, "=");
      stringtokenizer.nextToken();

      String bufferModeName = stringtokenizer.nextToken();

      if( bufferModeName.equals( "ZBUFFER" ))
        bufferMode = 1;
      else if( bufferModeName.equals( "SPANBUFFER" ))
        bufferMode = 2;
      else
        bufferMode = 3;


      try {
        // Each further line is either '[FOGBLEND], name, texture' or 'name, texture'. '.tmd' is
        // appended to the name, and the files are looked up under data/objects/ and
        // data/textures/. The two forms differ only in the last mesh argument, 3 versus 1. The
        // loop exits only through an exception, so any bad line ends loading, and the nodes added
        // before it stay in nodesZBS.
        while( true )
        {
          line = script.readLine();

          if( line.startsWith( "[FOGBLEND]" ))
          {
            StringTokenizer tokenizer = new StringTokenizer(line, ",");
            tokenizer.nextToken();
            String filename = tokenizer.nextToken().trim() + ".tmd";
            String texturename = tokenizer.nextToken().trim();

            Bitmap texture = textures.getImageTexture( "data/textures/" + texturename );
            notionMesh mesh = new notionMesh( "data/objects/" + filename,        // Object file
                                      14,         // Render mode
                                      texture,
                                      null, null, null,                   // Material
                                      3 );

            notionMeshNode node = new notionMeshNode( mesh );
            nodesZBS.addChild( node );
            modelObjects.addElement( node );
          }
          else
          {
            StringTokenizer tokenizer = new StringTokenizer(line, ",");
            String filename = tokenizer.nextToken().trim() + ".tmd";
            String texturename = tokenizer.nextToken().trim();

            Bitmap texture = textures.getImageTexture( "data/textures/" + texturename );
            notionMesh mesh = new notionMesh( "data/objects/" + filename,        // Object file
                                      14,         // Render mode
                                      texture,
                                      null, null, null,                   // Material
                                      1 );

            notionMeshNode node = new notionMeshNode( mesh );
            nodesZBS.addChild( node );
            modelObjects.addElement( node );
          }
        }
      }
      catch (Exception ex) {
        // Tranfer to array
        objects = new notionMeshNode[ modelObjects.size() ];

        // objects is filled only in this handler, which is the loop's only exit, and holds the
        // nodes in file order.
        for( int i = 0; i < modelObjects.size(); i++ )
          objects[i] = (notionMeshNode)modelObjects.elementAt( i );
      }

    }
    catch (Exception ex) { throw new RuntimeException( ex ); }

  }

  // -------------------------------------------------------------
  private void loadFogObjects()
  {
    // This second manager, with its own color value, serves only the [FOG] lines. All other lines
    // take their textures from the first manager through getTexture instead of getImageTexture.
    texturesFOG = new TextureManager( applet, 0x3420a0 );
    Vector fogObjects = new Vector();

    try {
      StringFile script = new StringFile(this.applet,
              "data/script2.txt");

      // The first line's key and value are both read and thrown away. The line must still hold two
      // '='-separated tokens, or the catch at the end stops loading before any node is added.
      String line = script.readLine();
      StringTokenizer stringtokenizer = new StringTokenizer(line, "=");
      stringtokenizer.nextToken();

      stringtokenizer.nextToken();

      
      // As in loadObjects, this loop exits only through an exception. Here the exception is
      // swallowed, so loading ends quietly at the first line that fails.
      while( true )
      {
        line = script.readLine();

        if( line.startsWith( "[FOG]" ))
        {
          StringTokenizer tokenizer = new StringTokenizer(line, ",");
          tokenizer.nextToken();
          String filename = tokenizer.nextToken().trim() + ".tmd";
          String texturename = tokenizer.nextToken().trim();

          Bitmap texture = texturesFOG.getImageTexture( "data/textures/" + texturename );
          notionMesh mesh = new notionMesh( "data/objects/" + filename,        // Object file
                                    14,         // Render mode
                                    texture,
                                    null, null, null,                   // Material
                                    1 );

          notionMeshNode node = new notionMeshNode( mesh );
          nodesFOG.addChild( node );
          fogObjects.addElement( node );
        }
        else
        {
          StringTokenizer tokenizer = new StringTokenizer(line, ",");
          String filename = tokenizer.nextToken().trim() + ".tmd";
          String texturename = tokenizer.nextToken().trim();

          Bitmap texture = textures.getTexture( "data/textures/" + texturename );
          notionMeshNode newNode;

          // The name prefix selects the mesh setup. lys_, Sphere01 and Sphere02 use render mode 5
          // with last argument 4, and the fallback uses 5 with 1. hero uses 9 with 0 and is
          // wrapped in a Model node.
          if( filename.startsWith( "lys_" ))
          {
            notionMesh mesh = new notionMesh( "data/objects/" + filename,        // Object file
                                      5,         // Render mode
                                      texture,
                                      null, null, null,                   // Material
                                      4 );

            newNode = new notionMeshNode( mesh );
          }
          else if( filename.startsWith( "Sphere01" ))
          {
            notionMesh mesh = new notionMesh( "data/objects/" + filename,        // Object file
                                      5,         // Render mode
                                      texture,
                                      null, null, null,                   // Material
                                      4 );

            newNode = new notionMeshNode( mesh );
            // A later line whose name also starts with Sphere01 replaces this reference, so the
            // last match wins; the same holds for Sphere02.
            spriteFOG1 = newNode;
          }
          else if( filename.startsWith( "Sphere02" ))
          {
            notionMesh mesh = new notionMesh( "data/objects/" + filename,        // Object file
                                      5,         // Render mode
                                      texture,
                                      null, null, null,                   // Material
                                      4 );

            newNode = new notionMeshNode( mesh );
            spriteFOG2 = newNode;
          }
          else if( filename.startsWith( "hero" ))
          {
            notionMesh mesh = new notionMesh( "data/objects/" + filename,        // Object file
                                      9,         // Render mode
                                      texture,
                                      null, null, null,                   // Material
                                      0 );

            // Assigning to newNode requires Model to be a notionMeshNode subtype.
            newNode =  new Model( mesh );
          }
          else
          {
            notionMesh mesh = new notionMesh( "data/objects/" + filename,        // Object file
                                      5,         // Render mode
                                      texture,
                                      null, null, null,                   // Material
                                      1 );

            newNode = new notionMeshNode( mesh );
          }

          nodesFOG.addChild( newNode );
          fogObjects.addElement( newNode );

          // spriteHero is set only for the exact name hero.tmd, whereas the mesh branch above
          // matches any name that starts with hero.
          if( filename.equals( "hero.tmd" ))
            spriteHero = newNode;

        }
      }

    }
    catch (Exception ex) {}

  }

  // -------------------------------------------------------------

  public RenderDriver rendererZBS;
  public RenderDriver rendererFOG;

  public void run()
  {
    float pathAxisY, pathAxisZ, pathAngle, pathAxisX, posX, posZ, posY;

    int time;

    ///////////////////////////////
    // Init
    ///////////////////////////////
    int startTime = 110000;
    // Phase 1 runs from the current time until endTime. Because fade is clamped, any frame before
    // startTime comes out fully white.
    int endTime = 111000;

    time = timer.elapsed();

    // Play the fist script
    // -------------------------------

    while( time < endTime )
    {
      //  Run until time endTime is reached

      scriptPlayer.stepBy( 2 );        // Play script with speed constant

      // Set the renderer's camera position
      pathAxisY = scriptPlayer.getAxisY();
      pathAxisZ = scriptPlayer.getAxisZ();
      pathAngle = scriptPlayer.getAngle();

      // Each step yields an axis-angle rotation and a position. The position's y and the axis's x
      // are both negated before use.
      pathAxisX = scriptPlayer.getAxisX();
      posX = scriptPlayer.getPositionX();
      posZ = scriptPlayer.getPositionZ();
      posY = scriptPlayer.getPositionY();

      cameraPosition.set( posX, -posY, posZ );  // Note difference in reversed y&z axis in loaded values
      cameraFOG.setPosition( cameraPosition );

      float pi = (float)Math.PI;
      // Alignment nodes
      rotationZBS.setAxisAngle( axisX, -pi / 2 );  // Reverse z/y-axis
      // The fixed alignment is rebuilt every frame: the -π turn about Y is multiplied, through
      // multiplyBy, by the -π/2 turn about X and then by the -π turn about Z. This constant is
      // then multiplied onto the path rotation below.
      rotationFOG.setAxisAngle( axisY, -pi );      // Reverse y-axis
      rotationTmp.setAxisAngle( axisZ, -pi );      // Revers viewing axis
      rotationFOG.multiplyBy( rotationZBS );
      rotationFOG.multiplyBy( rotationTmp );

      // A new Vector3 is allocated every frame to hold the path axis.
      Vector3 v = new Vector3();
      v.set( -pathAxisX, pathAxisY, pathAxisZ );

      rotationZBS.setAxisAngle( v, -pathAngle );         // Note! z/y-axis is swapped
      rotationZBS.multiplyBy( rotationFOG );
      cameraRotation.copyFrom( rotationZBS );
      cameraFOG.setRotation( cameraRotation );
      
      // The frame is filled with clearColor before each render in this phase.
      screen.fill( clearColor );
      viewport.pipeline.render(viewport.root);

      // Crude initial fade in
      int fade =  (int)( (time-startTime) * ( 255f/(float)(endTime-startTime) ) );
      if( fade < 0 )        fade = 0;
      else if( fade > 255 ) fade = 255;

      fade = 255 - fade;

      int fadeColor = (fade << 16) + (fade << 8) + (fade);
      int[] screenPixels = screen.pixelArray;
      int len = screenPixels.length;

      int bPixel,maxpixel;
      // Same saturating per-channel add as used elsewhere: low bits are cleared, and the carries
      // found with 0x01010100 are expanded to 0xff.
      fadeColor = (fadeColor & 0xfefefe);

      for (int idx = 0; idx < len ; idx++) {
        maxpixel = (screenPixels[ idx ] & 0xfefefe) + fadeColor;

        bPixel = maxpixel & 0x01010100;
        screenPixels[ idx ] = (bPixel - (bPixel >> 8)) | maxpixel;
      }

      applet.drawFrame();

      time = timer.elapsed();
    }


    ///////////////////////////////
    // Hook-up in the vid
    ///////////////////////////////
    int switcher = 0;
    // switcher 0 selects cameraFOG, rendererFOG and nodesZBS; switcher 1 selects cameraZBS,
    // rendererZBS and nodesFOG. It starts at 0, which matches the engine built in init().
    float pi = (float)Math.PI;

    while( time < 179000 )
    {
      // Animate hero and fog spheres
      heroZ +=  0.05f;
      // The spin angles advance per frame, not per unit of time, and rotationZBS serves as scratch
      // for all three spins before it is reused for the camera.
      rotationZBS.setAxisAngle( axisZ, heroZ );
      spriteHero.setRotation( rotationZBS );

      spriteFOG1Z -=  0.044f;
      rotationZBS.setAxisAngle( axisZ, spriteFOG1Z );
      spriteFOG1.setRotation( rotationZBS );

      spriteFOG2Z +=  0.047f;
      rotationZBS.setAxisAngle( axisZ, spriteFOG2Z );
      spriteFOG2.setRotation( rotationZBS );


      // Switch renderer handling
      // ------------------------
      if( scriptPlayer.isSwitchPoint() )
      {
        // Each switch point flips switcher between 0 and 1 and builds a new RenderEngine for the
        // other pairing, replacing the previous one.
        switcher ^= 1;
        if( switcher == 1 )
        {
          viewport = new RenderEngine( 0, 0, screen.width, screen.height, cameraZBS, rendererZBS );
          viewport.setScene( nodesFOG );
        }
        else
        {
          viewport = new RenderEngine( 0, 0, screen.width, screen.height, cameraFOG, rendererFOG );
          viewport.setScene( nodesZBS );
        }
      }

      // In this phase the switch point is checked before the path is stepped; in the crossing
      // phase it is checked after.
      scriptPlayer.stepBy( 2 );

      // camera is declared as SceneNode, so only the position and rotation setters are called on
      // whichever camera is active.
      SceneNode camera;
      if( switcher == 1 ) camera = cameraZBS;
      else                camera = cameraFOG;

      // Set the renderer's camera position
      pathAxisY = scriptPlayer.getAxisY();
      pathAxisZ = scriptPlayer.getAxisZ();
      pathAngle = scriptPlayer.getAngle();
      pathAxisX = scriptPlayer.getAxisX();
      posX = scriptPlayer.getPositionX();
      posZ = scriptPlayer.getPositionZ();
      posY = scriptPlayer.getPositionY();

      cameraPosition.set( posX, -posY, posZ );  // Note difference in reversed y&z axis in loaded values
      camera.setPosition( cameraPosition );


      // Alignment nodes
      rotationZBS.setAxisAngle( axisX, -pi / 2 );  // Reverse z/y-axis
      rotationFOG.setAxisAngle( axisY, -pi );      // Reverse y-axis
      rotationTmp.setAxisAngle( axisZ, -pi );      // Revers viewing axis
      rotationFOG.multiplyBy( rotationZBS );
      rotationFOG.multiplyBy( rotationTmp );

      Vector3 v = new Vector3();
      v.set( -pathAxisX, pathAxisY, pathAxisZ );

      rotationZBS.setAxisAngle( v, -pathAngle );           // Note! z/y-axis is swapped
      rotationZBS.multiplyBy( rotationFOG );
      cameraRotation.copyFrom( rotationZBS );
      camera.setRotation( cameraRotation );

      // Only the cameraFOG pairing clears the screen here. With the other pairing, rendering
      // starts from whatever the screen already holds.
      if( switcher == 0 )
       screen.fill( clearColor );

      viewport.pipeline.render(viewport.root);

      applet.drawFrame();

      time = timer.elapsed();
    }


    ///////////////////////////////
    // Crossing
    ///////////////////////////////
    startTime = 179000;
    // Phase 3 runs until 180000 with the same per-frame steps as phase 2, then adds a growing gray
    // to each frame.
    endTime = 180000;
    time = timer.elapsed();

    while( time < endTime )
    {
      // Animate hero and fog spheres
      heroZ +=  0.05f;
      rotationZBS.setAxisAngle( axisZ, heroZ );
      spriteHero.setRotation( rotationZBS );

      spriteFOG1Z -=  0.044f;
      rotationZBS.setAxisAngle( axisZ, spriteFOG1Z );
      spriteFOG1.setRotation( rotationZBS );

      spriteFOG2Z +=  0.047f;
      rotationZBS.setAxisAngle( axisZ, spriteFOG2Z );
      spriteFOG2.setRotation( rotationZBS );

      scriptPlayer.stepBy( 2 );

      // Switch renderer handling
      // ------------------------
      if( scriptPlayer.isSwitchPoint() )
      {
        switcher ^= 1;
        if( switcher == 1 )
        {
          viewport = new RenderEngine( 0, 0, screen.width, screen.height, cameraZBS, rendererZBS );
          viewport.setScene( nodesFOG );
        }
        else
        {
          viewport = new RenderEngine( 0, 0, screen.width, screen.height, cameraFOG, rendererFOG );
          viewport.setScene( nodesZBS );
        }
      }

      SceneNode camera;
      if( switcher == 1 ) camera = cameraZBS;
      else                camera = cameraFOG;

      // Set the renderer's camera position
      pathAxisY = scriptPlayer.getAxisY();
      pathAxisZ = scriptPlayer.getAxisZ();
      pathAngle = scriptPlayer.getAngle();

      pathAxisX = scriptPlayer.getAxisX();
      posX = scriptPlayer.getPositionX();
      posZ = scriptPlayer.getPositionZ();
      posY = scriptPlayer.getPositionY();

      cameraPosition.set( posX, -posY, posZ );  // Note difference in reversed y&z axis in loaded values
      camera.setPosition( cameraPosition );

      // Alignment nodes
      rotationZBS.setAxisAngle( axisX, -pi / 2 );  // Reverse z/y-axis
      rotationFOG.setAxisAngle( axisY, -pi );      // Reverse y-axis
      rotationTmp.setAxisAngle( axisZ, -pi );      // Revers viewing axis
      rotationFOG.multiplyBy( rotationZBS );
      rotationFOG.multiplyBy( rotationTmp );

      Vector3 v = new Vector3();
      v.set( -pathAxisX, pathAxisY, pathAxisZ );

      rotationZBS.setAxisAngle( v, -pathAngle );         // Note! z/y-axis is swapped
      rotationZBS.multiplyBy( rotationFOG );
      cameraRotation.copyFrom( rotationZBS );
      camera.setRotation( cameraRotation );

      // In this phase the screen is cleared every frame, whichever pairing is active.
      screen.fill( clearColor );
      viewport.pipeline.render(viewport.root);

      // Crude fade out to white
      int fade =  (int)( (time-startTime) * ( 255f/(float)(endTime-startTime) ) );
      if( fade < 0 )        fade = 0;
      else if( fade > 255 ) fade = 255;

      // Unlike the first phase, this fade is not inverted. For example, time = 179500 adds 127 per
      // channel, and near endTime the added value approaches 255, saturating every pixel to white.
      int fadeColor = (fade << 16) + (fade << 8) + (fade);
      int[] screenPixels = screen.pixelArray;
      int len = screenPixels.length;

      int bPixel,maxpixel;
      fadeColor = (fadeColor & 0xfefefe);

      for (int idx = 0; idx < len ; idx++) {
        maxpixel = (screenPixels[ idx ] & 0xfefefe) + fadeColor;

        bPixel = maxpixel & 0x01010100;
        screenPixels[ idx ] = (bPixel - (bPixel >> 8)) | maxpixel;
      }

      applet.drawFrame();
      time = timer.elapsed();
    }

  }

}
