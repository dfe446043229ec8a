import java.awt.Image;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Flies the camera along a path through the reactor models. Two lens flares pulse and three glow
 * sprites orbit, with a fade in from white and a fade out to white, timed by the shared timer.
 */
public class ReactorScene
{
    // rendering engine
    public ScreenBuffer buffer;
    public RenderDriver     renderer;
    
    // transformation matrices
    public RenderEngine     viewport;
    public Quaternion       xRotation;
    public Quaternion       yRotation;
    public Quaternion       zRotation;
    public Vector3      origin;
    public Vector3      xAxis;
    public Vector3      yAxis;
    public Vector3      zAxis;
    public float        tiltX = 0.0f;
    public float        tiltY = 0.0f;
    public float        tiltZ = 0.0f;
    
    // cameras
    public Camera       camera;
    public Vector3      cameraOffset;
    public Quaternion       cameraRotation;
    
    // scenes
    public SceneNode scene = new SceneNode(new Vector3(), new Quaternion());
    
    // Size of the play area
    public int width;
    public int height;
        
    // paths
    public notionPath path;
    
    // individual objects (3D models) used in this scene
    public notionMeshNode[] objects;
    
    // textures
    public TextureManager textureManager;
    public int            textureIndex;
    
    // Lens flared through which we are flying
    public LensFlare   lensA;
    public Vector3     lensAOffset;
    public LensFlare   lensB;
    public Vector3     lensBOffset;
    
    /**
     * Packed 0xRRGGBB base colours for lensA and lensB; animate scales each channel by a pulsing
     * factor.
     */
    public int              colorA;
    public int              colorB;
    
    public notionMeshNode line;
    
    // a glow cloud
    public Billboard[]       sprites;
    /**
     * Per-sprite orbit angle in radians, and its increase per frame.
     */
    public float[]            angles;
    public float[]            angleSteps;
    
    public Bitmap lensTexture1;
    public Bitmap lensTexture2;
    public Bitmap lensTexture3;
    
    // canvas used to draw this scene
    public DemoCanvas canvas;

    // timer
    public Clock timer;
    
    /**
     * Creates a new instance of ReactorScene
     *
     * @param canvas the canvas used to draw the scene
     * @param theBuffer the frame buffer that needs to be refreshed
     * @param timer the timer instance to be used
     */
    public ReactorScene(DemoCanvas canvas, ScreenBuffer theBuffer, Clock timer)
    { 
        // store canvas
        this.canvas = canvas;
        
        // Link this demo to the specified buffer
        this.buffer = theBuffer;
        
        // store timer
        this.timer = timer;
        
        // initialize this scene
        init();
    }
    
    /**
         * Loads a texture
         *
         * @param theLocation the location of the texture
         * @return the texture as an image
         */
    public Image loadImage(String theLocation)
    {
        return (canvas.loadImage(theLocation));
    }
    
    /**
     * Initializes the scene
     */
    public void init()
    {
        // Set the play area dimensions
        this.width  = 324;
        // Matches the 324 x 244 main buffer created by DemoCanvas.
        this.height = 244;
        
        // Create the vectors necessary for transforming objects
        xAxis  = new Vector3(1.0f, 0.0f, 0.0f);
        yAxis  = new Vector3(0.0f, 1.0f, 0.0f);
        zAxis  = new Vector3(0.0f, 0.0f, 1.0f);
        origin = new Vector3();
        
        // Initial rotation matrices
        xRotation = new Quaternion();
        yRotation = new Quaternion();
        zRotation = new Quaternion();

        //set the field of view of the camera (60 degrees, in radians)
        float fovRadians = 1.0471976f;
        
        cameraOffset   = new Vector3(100.0f,  0.0f, 0.0f);
        cameraRotation = new Quaternion();
        // The field of view above is pi / 3 radians, which is 60 degrees.
        camera = new Camera(5, 500, fovRadians);
        
        // Apply the camera's initial transformations
        camera.setPosition(cameraOffset);
        camera.setRotation(cameraRotation);
        
        // Set the textureIndex
        this.textureIndex = 0;
        
        // Initial colors of our two lenslflares
        this.colorA = 0xff0000;
        // colorB splits into red 0x20, green 0x76 and blue 0xb9, that is 32, 118 and 185.
        this.colorB = 0x2076b9;
        
        // Load all of the objects from disk
        loadObjects();

        this.renderer = new notionSoftRasterizer(buffer, 1000, 1000);

        // --------------------
        // Create both lensflares
        // --------------------
        
        // TODO Move to scriptfile!
        // Create the first lens flare
        this.lensAOffset = new Vector3();        
        this.lensAOffset.set(0, 0, -150);
        this.lensA       = new LensFlare();
        this.lensA.setRange(60, 100);
        // Both flares start yellow; animate overwrites their colour on every frame.
        this.lensA.setColor(1, 1, 0);
        this.lensA.setOrigin(lensAOffset);
        this.lensA.setPosition(lensAOffset);
        this.scene.addChild(lensA);

        // Create the second lens flare        
        this.lensBOffset = new Vector3();        
        this.lensBOffset.set(0, 0, 15);
        this.lensB       = new LensFlare();
        this.lensB.setRange(10, 65);
        this.lensB.setColor(1, 1, 0);
        this.lensB.setOrigin(lensBOffset);
        this.lensB.setPosition(lensBOffset);
        this.scene.addChild(lensB);
        
        // create the texture maps used by our 3 glow sprites
        lensTexture1 = new Bitmap(loadImage("data/reactor/textures/dyn_lens1.jpg"));
        lensTexture2 = new Bitmap(loadImage("data/reactor/textures/dyn_lens2.jpg"));
        lensTexture3 = new Bitmap(loadImage("data/reactor/textures/dyn_lens3.jpg"));

        // create 3 2D particles that will be used to create a glow cloud
        angles     = new float[3];
        angleSteps = new float[angles.length];

        // random start angle and step
        for (int i = 0; i < angles.length; i++)
        {
            // The start angle is in [0, 1) radians and the step in [0, 0.1) radians per frame, so
            // each sprite orbits with its own phase and speed.
            this.angles[i]     = (float) Math.random();
            this.angleSteps[i] = (float) Math.random() / 10.0f;
        }

        this.sprites = new Billboard[angles.length];
        
        int d = 0;
        
        for (int i = 0; i < angles.length; i++)
        {
            // Cycle through the three textures
            d++;
            
            Bitmap texture;
            
            // d is raised before the test, so sprites 0, 1 and 2 get lensTexture2, lensTexture3
            // and lensTexture1.
            if (d % 3 == 0)
            {
                texture = this.lensTexture1;
            }
            
            else if (d % 3 == 1)
            {
                texture = this.lensTexture2;
            }
            
            else
            {
                texture = this.lensTexture3;
            }
            
            // Create a new sprite
            this.sprites[i] = new Billboard(texture, 0, 0, 0, 20);

            // add it to the scene
            this.scene.addChild(this.sprites[i]);
        }

        // Load the path
        this.path = new notionPath("data/reactor/path.wrl", canvas);
    }
    
    /**
     * Loads all objects used in this scene
     */
    private void loadObjects()
    {
        // Built before the script is read, since each object line looks up its texture through it.
        this.textureManager = new TextureManager(canvas, this.textureIndex);

        Vector objectCollection = new Vector();
        
        // Load the script file
        try
        {
            
            StringFile scriptReader = new StringFile(canvas, "data/reactor/script.txt");
            
            // Identifier 
            String identifier = scriptReader.readLine();
            
            // Tokenize on the equals-sign
            StringTokenizer tokens = new StringTokenizer(identifier, "=");
            
            // Remove the first token (identifier)
            tokens.nextToken();
            
            // Skip the value
            tokens.nextToken();
            
            // Parse object-info
            try
            {
                // Each line after the first is "object, texture", and ".tmd" is appended to the
                // object name. The loop has no exit test: the first exception from any line ends
                // it, and the objects read so far are kept.
                while (true)
                {
                    String objectInfo     = scriptReader.readLine();

                    StringTokenizer objectTokens = new StringTokenizer(objectInfo, ",");
                                 
                    String fileName    = new StringBuffer(objectTokens.nextToken().trim()).append(".tmd").toString();
                    String textureName = objectTokens.nextToken().trim();
                    
                    // Get the texture
                    Bitmap texture = this.textureManager.getTexture(new StringBuffer("data/reactor/textures/").append(textureName).toString());
                    
                    notionMesh vertexData = new notionMesh(new StringBuffer("data/reactor/objects/").append(fileName).toString(), 7, texture, null, null, null, 0);
                    notionMeshNode object = new notionMeshNode(vertexData);

                    // Add to scene
                    this.scene.addChild(object);
                    objectCollection.addElement(object);
                    
                    // animate rotates this object on every frame, so the script must list Line05;
                    // otherwise line stays null.
                    if (fileName.equals("Line05.tmd"))
                    {
                        line = object;
                    }
                }
            }
            
            // Means we don't have anymore objects to load
            catch (Exception e)
            {
                // We are done reading all objects
                this.objects = new notionMeshNode[objectCollection.size()];

                // Copies the collected objects in script order.
                for (int i = 0; i < objectCollection.size(); i++)
                {
                    this.objects[i] = (notionMeshNode) objectCollection.elementAt(i);
                }
                
                return;
            }
        }
        
        // The script could not be read
        catch (Exception e)
        {
            // Failing to open the script, or a first line without two "="-separated tokens, ends
            // here. DemoCanvas.initScenes turns this exception into its error flag.
            throw new RuntimeException(e);
        }
    }
    
    // Animate the scene
    public void animate()
    {
        // create the view port into the scene 
        viewport = new RenderEngine(0, 0, buffer.width, buffer.height, camera, renderer);
   
        // show the Scene object (which has a group in it) from the camera's point of view.
        viewport.setScene(scene);
        
        // Times are timer milliseconds: fade in from 205000 to 206000, fly until 249000, fade out
        // from 249000 to 250000. Sprites, flares and path advance once per frame, not per
        // millisecond, so their speed follows the frame rate.
        float lensARotation = 0;
        float lensBRotation = 0;
        float lensRotation  = 0;
        
        
        //
        //  FADE HERE!!!
        //
        
        // Fade in
        int startCounter = 205000;
        int endCounter = 206000;
                
        // 255 / 1000 = 0.255 fade steps per millisecond.
        float invCounterRange = 255.0f / (endCounter - startCounter);

        // If the timer is already past 206000, the fade-in loop is skipped.
        int counter = timer.elapsed();
        
        while (counter < endCounter)
        {
            // --------------------------------------------------------------------------
            // Calculate the new position and apply needed transformations to each sprites
            // --------------------------------------------------------------------------
                
            for (int i = 0; i < this.angles.length; i++)
            {
                // increment the step               
                this.angles[i] += this.angleSteps[i];

                // calculate the new position
                float x = (float) Math.sin(this.angles[i]);
                float y = (float) Math.cos(this.angles[i]);
                float z = (float) -5;

                // newX holds the result so that y below still uses the old x. The pair is (sin +
                // cos, sin - cos) * 5, a circle of radius 5 * sqrt 2, about 7.07, at z = -5.
                float newX = (x + y) * 5;
                y = (-y + x) * 5;
                x = newX;

                // Update the position of the glow-sprite in the world
                this.sprites[i].setPosition(x, y, z);
            }
                                

            // --------------
            // Lensflare test
            // --------------
            lensRotation = lensRotation + 0.05f;
                                                
            // xRotation is scratch. Here it spins the Line05 object by lensRotation about Z; below
            // it is rebuilt for the camera.
            xRotation.setAxisAngle(zAxis, lensRotation);
            this.line.setRotation(xRotation);
            
            lensARotation = lensARotation + 0.1f;
            // sin / 2 + 0.5 stays in [0, 1]. lensB uses cos, so the two flares pulse out of step.
            float factorA = (float)((Math.sin(lensARotation) / 2) + 0.5);
                        
            // Each channel is divided by 256, so full red 0xFF gives 255 / 256, about 0.996,
            // before the factor.
            float redA    = (float) (((this.colorA & 0xFF0000) >> 16) / 256.0f) * factorA;
            float greenA  = (float) (((this.colorA & 0x00FF00) >> 8) / 256.0f) * factorA;
            float blueA   = (float) ((this.colorA & 0x0000FF) / 256.0f) * factorA;

            lensA.setColor(redA, greenA, blueA);
            
            
            lensBRotation = lensBRotation + 0.15f;
            float factorB = (float)((Math.cos(lensBRotation) / 2) + 0.5);
            
            float redB   = (float) (((this.colorB & 0xFF0000) >> 16) / 256.0f) * factorB;
            float greenB = (float) (((this.colorB & 0x00FF00) >> 8) / 256.0f) * factorB;
            float blueB  = (float) ((this.colorB & 0x0000FF) / 256.0f) * factorB;
            
            lensB.setColor(redB, greenB, blueB);
            
            
            // ---------------------------
            // Fly through the tunnelshape
            // ---------------------------
            this.path.advance();

            // Path values are read after advance, so they give this frame's position.
            float pathAxisY  = this.path.getAxisY();
            float pathAxisZ  = this.path.getAxisZ();
            float pathAngle  = this.path.getAngle();
    
            float pathAxisX  = this.path.getAxisX();
            float posX  = this.path.getPositionX();
            float posY  = this.path.getPositionY();
            float posZ  = this.path.getPositionZ();
            
            this.cameraOffset.set(posX, -posZ, posY);
            this.camera.setPosition(this.cameraOffset);

            // ---------------------------------------
            // Rotate according to the path directions
            // ---------------------------------------
        
            // Rotate on x-axis        
            float angle = (float) (Math.PI * 0.5);
            // The fixed base orientation is -90 degrees about X and -180 about Y and Z. multiplyBy
            // is called for its effect on yRotation, so the base is rebuilt from setAxisAngle
            // every frame rather than compounding.
            xRotation.setAxisAngle(this.xAxis, -angle);
                
            // Rotate on y-axis
            angle = (float) Math.PI;
            yRotation.setAxisAngle(this.yAxis, -angle);

            // Rotate on z-axis
            angle = (float) Math.PI;    
            zRotation.setAxisAngle(this.zAxis, -angle);
        
            yRotation.multiplyBy(xRotation);
            yRotation.multiplyBy(zRotation);
    
            // Look forward
            Vector3 lookVector = new Vector3();
            lookVector.set(-pathAxisX, pathAxisY, pathAxisZ);
            xRotation.setAxisAngle(lookVector, -pathAngle);

            // Combines the path's own rotation with the fixed base; the result becomes the camera
            // orientation.
            xRotation.multiplyBy(yRotation);
    
            // Apply the transformation
            this.cameraRotation.copyFrom(xRotation);
            this.camera.setRotation(cameraRotation);
    
            // process the matrices, do the 3D to 2D projection
            viewport.pipeline.render(viewport.root);

            
            //---------------
            // Fade in from white
            //---------------
            int currentCounter = counter;
            // Uses the time read at the end of the previous frame. Example: 500 ms into the window
            // gives 500 * 0.255 = 127. Times before or after the window clamp to 0 or 255.
            int fadeFactor = (int) ((currentCounter - startCounter) * invCounterRange);

            if (fadeFactor < 0){
                fadeFactor = 0;
            }
            else if (fadeFactor > 255){
                fadeFactor = 255;
            }

            // During the fade in, 255 is added at the start (white) and 0 at the end.
            int fade = 255 - fadeFactor;

            int length = this.buffer.pixelArray.length;
            int fadeValue = (fade << 16) + (fade << 8) + (fade << 0);

            // iow use highest common denominator (leave least significant bit out and use it as overflow detector
            fadeValue = fadeValue & 0x00FEFEFE;

            for (int i = 0; i < length; i++)
            {
                int pixel = buffer.pixelArray[i];

                // Dropping each channel's low bit caps it at 254, so a channel sum of at most 508
                // carries only into the cleared low bit of the channel above.
                pixel = pixel & 0x00FEFEFE;

                // saturate the channels that overflow on addition
                pixel = pixel + fadeValue;
                // Carries land in bits 8, 16 and 24. overflow - (overflow >> 8) turns each one
                // into 0xFF over the channel below (0x100 - 0x1 = 0xFF), saturating that channel.
                // Example: 0x00C81E00 + 0x00808080 = 0x01489E80; overflow 0x01000000 gives the
                // mask 0x00FF0000 and the pixel 0x01FF9E80. The stray top byte lies outside the
                // colour model's masks.
                int overflow = pixel & 0x01010100;
                pixel = (overflow - (overflow >> 8)) | pixel;

                // assign to the array
                buffer.pixelArray[i] = pixel;
            }           
            
            //draw the overlay and get the frame as an image (draw* will only
            //copy the graphics to offscreen, refreshFrame will force the results
            //of offscreen to be displayed)
            canvas.drawFrame();

            // Read last, so both the loop test and the next frame's fade use this time.
            counter = timer.elapsed();
        }
        
        
        
        //-----
        // Loop
        //-----
        
        while (timer.elapsed() < 249000)
        {        
            // --------------------------------------------------------------------------
            // Calculate the new position and apply needed transformations to each sprite
            // --------------------------------------------------------------------------
                
            for (int i = 0; i < this.angles.length; i++)
            {
                // increment the step               
                this.angles[i] += this.angleSteps[i];

                // calculate the new position
                float x = (float) Math.sin(this.angles[i]);
                // The main loop repeats the fade-in loop's per-frame updates, without fading,
                // until 249000.
                float y = (float) Math.cos(this.angles[i]);
                float z = (float) -5;

                float newX = (x + y) * 5;
                y = (-y + x) * 5;
                x = newX;

                // Update the position of the glow-sprite in the world
                this.sprites[i].setPosition(x, y, z);
            }


            // --------------
            // Lensflare test
            // --------------
            lensRotation = lensRotation + 0.05f;
                                    
            xRotation.setAxisAngle(zAxis, lensRotation);
            this.line.setRotation(xRotation);
                        
            lensARotation = lensARotation + 0.1f;
            float factorA = (float)((Math.sin(lensARotation) / 2) + 0.5);
                            
            float redA    = (float) (((this.colorA & 0xFF0000) >> 16) / 256.0f) * factorA;
            float greenA  = (float) (((this.colorA & 0x00FF00) >> 8) / 256.0f) * factorA;
            float blueA   = (float) ((this.colorA & 0x0000FF) / 256.0f) * factorA;

            lensA.setColor(redA, greenA, blueA);
                

            lensBRotation = lensBRotation + 0.15f;
            float factorB = (float)((Math.cos(lensBRotation) / 2) + 0.5);
                
            float redB   = (float) (((this.colorB & 0xFF0000) >> 16) / 256.0f) * factorB;
            float greenB = (float) (((this.colorB & 0x00FF00) >> 8) / 256.0f) * factorB;
            float blueB  = (float) ((this.colorB & 0x0000FF) / 256.0f) * factorB;

            lensB.setColor(redB, greenB, blueB);


            // ---------------------------
            // Fly through the tunnelshape
            // ---------------------------
            this.path.advance();

            float pathAxisY  = this.path.getAxisY();
            float pathAxisZ  = this.path.getAxisZ();
            float pathAngle  = this.path.getAngle();
        
            float pathAxisX  = this.path.getAxisX();
            float posX  = this.path.getPositionX();
            float posY  = this.path.getPositionY();
            float posZ  = this.path.getPositionZ();

            this.cameraOffset.set(posX, -posZ, posY);
            this.camera.setPosition(this.cameraOffset);

            // ---------------------------------------
            // Rotate according to the path directions
            // ---------------------------------------

            // Rotate on x-axis        
            float angle = (float) (Math.PI * 0.5);
            xRotation.setAxisAngle(this.xAxis, -angle);

            // Rotate on y-axis
            angle = (float) Math.PI;
            yRotation.setAxisAngle(this.yAxis, -angle);

            // Rotate on z-axis
            angle = (float) Math.PI;    
            zRotation.setAxisAngle(this.zAxis, -angle);

            yRotation.multiplyBy(xRotation);
            yRotation.multiplyBy(zRotation);

            // Look forward
            Vector3 lookVector = new Vector3();
            lookVector.set(-pathAxisX, pathAxisY, pathAxisZ);
            xRotation.setAxisAngle(lookVector, -pathAngle);

            xRotation.multiplyBy(yRotation);

            // Apply the transformation
            this.cameraRotation.copyFrom(xRotation);
            this.camera.setRotation(cameraRotation);

            // process the matrices, do the 3D to 2D projection
            viewport.pipeline.render(viewport.root);
            
            //--------------------------
            // Draw the frame to the buffer
            //--------------------------
            
            //draw the overlay and get the frame as an image (draw* will only
            //copy the graphics to offscreen, refreshFrame will force the results
            //of offscreen to be displayed)
            canvas.drawFrame();
        }

        
        //---------------
        // Fade back out
        //---------------

        // Fade out
        startCounter = 249000;
        // The fade-out window is also 1000 ms, so invCounterRange is again 0.255.
        endCounter = startCounter + 1000;
                
        invCounterRange = 255.0f / (endCounter - startCounter);

        // If the timer is already past 250000, this loop is skipped.
        counter = timer.elapsed();
        
        while (counter < endCounter)
        {
            // --------------------------------------------------------------------------
            // Calculate the new position and apply needed transformations to each sprites
            // --------------------------------------------------------------------------
                
            for (int i = 0; i < this.angles.length; i++)
            {
                // increment the step               
                this.angles[i] += this.angleSteps[i];

                // calculate the new position
                float x = (float) Math.sin(this.angles[i]);
                float y = (float) Math.cos(this.angles[i]);
                float z = (float) -5;

                float newX = (x + y) * 5;
                y = (-y + x) * 5;
                x = newX;

                // Update the position of the glow-sprite in the world
                this.sprites[i].setPosition(x, y, z);
            }


            // --------------
            // Lensflare test
            // --------------
            lensRotation = lensRotation + 0.05f;
                                    
            xRotation.setAxisAngle(zAxis, lensRotation);
            this.line.setRotation(xRotation);
                        
            lensARotation = lensARotation + 0.1f;
            float factorA = (float)((Math.sin(lensARotation) / 2) + 0.5);
                            
            float redA    = (float) (((this.colorA & 0xFF0000) >> 16) / 256.0f) * factorA;
            float greenA  = (float) (((this.colorA & 0x00FF00) >> 8) / 256.0f) * factorA;
            float blueA   = (float) ((this.colorA & 0x0000FF) / 256.0f) * factorA;

            lensA.setColor(redA, greenA, blueA);
                

            lensBRotation = lensBRotation + 0.15f;
            float factorB = (float)((Math.cos(lensBRotation) / 2) + 0.5);
                
            float redB   = (float) (((this.colorB & 0xFF0000) >> 16) / 256.0f) * factorB;
            float greenB = (float) (((this.colorB & 0x00FF00) >> 8) / 256.0f) * factorB;
            float blueB  = (float) ((this.colorB & 0x0000FF) / 256.0f) * factorB;
            
            lensB.setColor(redB, greenB, blueB);


            // ---------------------------
            // Fly through the tunnelshape
            // ---------------------------
            this.path.advance();

            float pathAxisY  = this.path.getAxisY();
            float pathAxisZ  = this.path.getAxisZ();
            float pathAngle  = this.path.getAngle();
            
            float pathAxisX  = this.path.getAxisX();
            float posX  = this.path.getPositionX();
            float posY  = this.path.getPositionY();
            float posZ  = this.path.getPositionZ();

            this.cameraOffset.set(posX, -posZ, posY);
            this.camera.setPosition(this.cameraOffset);

            // ---------------------------------------
            // Rotate according to the path directions
            // ---------------------------------------

            // Rotate on x-axis        
            float angle = (float) (Math.PI * 0.5);
            xRotation.setAxisAngle(this.xAxis, -angle);

            // Rotate on y-axis
            angle = (float) Math.PI;
            yRotation.setAxisAngle(this.yAxis, -angle);

            // Rotate on z-axis
            angle = (float) Math.PI;    
            zRotation.setAxisAngle(this.zAxis, -angle);

            yRotation.multiplyBy(xRotation);
            yRotation.multiplyBy(zRotation);

            // Look forward
            Vector3 lookVector = new Vector3();
            lookVector.set(-pathAxisX, pathAxisY, pathAxisZ);
            xRotation.setAxisAngle(lookVector, -pathAngle);

            xRotation.multiplyBy(yRotation);

            // Apply the transformation
            this.cameraRotation.copyFrom(xRotation);
            this.camera.setRotation(cameraRotation);

            // process the matrices, do the 3D to 2D projection
            viewport.pipeline.render(viewport.root);

            //---------------
            // Fade out to white
            //---------------
            int currentCounter = counter;
            int fadeFactor = (int) ((currentCounter - startCounter) * invCounterRange);

            if (fadeFactor < 0)
            {
                fadeFactor = 0;
            }
            
            else if (fadeFactor > 255)
            {
                fadeFactor = 255;
            }

            int length = this.buffer.pixelArray.length;
            // The fade out adds fadeFactor directly, rising from 0 to 255, so the scene ends
            // white. Example: 800 ms in adds 204 per channel.
            int fadeValue = (fadeFactor << 16) + (fadeFactor << 8) + (fadeFactor << 0);

            // iow use highest common denominator (leave least significant bit out and use it as overflow detector
            fadeValue = fadeValue & 0x00FEFEFE;

            for (int i = 0; i < length; i++)
            {
                int pixel = buffer.pixelArray[i];

                pixel = pixel & 0x00FEFEFE;

                // saturate the channels that overflow on addition
                pixel = pixel + fadeValue;
                int overflow = pixel & 0x01010100;
                // Same saturating add as in the fade in.
                pixel = (overflow - (overflow >> 8)) | pixel;

                // assign to the array
                buffer.pixelArray[i] = pixel;
            }           

            //draw the overlay and get the frame as an image (draw* will only
            //copy the graphics to offscreen, refreshFrame will force the results
            //of offscreen to be displayed)
            canvas.drawFrame();

            counter = timer.elapsed();
        }                    
    }
}
