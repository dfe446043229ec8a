/*
 * Renders a timed demo scene: a textured, light-mapped mesh spinning in front of a fixed backdrop,
 * with an alpha mask that blends the backdrop back over the model and a scrolling credit line. The
 * constructor runs init, which loads the bitmaps, builds the mesh node and prepares the credit
 * scroller. runDemo then runs three loops keyed on clock.elapsed: a fade in from white, the main
 * run, and a fade out to white. Each frame copies the backdrop into buffer.pixelArray, renders the
 * scene over it, mixes the backdrop back in through applyLight, steps the mask with fadePalette
 * and hands the frame to host.drawFrame.
 */
import java.awt.Image;

public class Effects
{
    public ScreenBuffer buffer;
    public RenderDriver renderer;
    public GlyphSheet font;
    public ScrollingText scroller;
    public Bitmap textCanvas;
    public Bitmap logo;
    public Bitmap lightMap;
    public Bitmap backdrop;
    /**
     * Per-pixel blend weight read by applyLight; it starts at zero and fadePalette moves it toward
     * alphaWork or back toward zero.
     */
    public Bitmap alphaMask;
    /**
     * Target weights: the low byte of each pixel of the loaded mask image, captured by init before
     * alphaMask is cleared.
     */
    public Bitmap alphaWork;
    
    public notionMeshNode model;
    public RenderEngine viewport;
    
    public Quaternion rotation;
    public Quaternion rotationDelta;
    public Quaternion spareMatrix;

    public Vector3 tmpVec, xAxis, yAxis, zAxis;
    public float spinX = 0.0f, spinY = 0.0f, spinZ = 0.0f;
    
    public Camera view;
    public Vector3 eye;
    public Quaternion cameraRotation;

    public SceneNode root = new SceneNode (
       new Vector3(), new Quaternion());
    
    public int viewWidth, viewHeight;
    public DemoCanvas host;
    public Clock clock;
    
    public Effects (DemoCanvas host, ScreenBuffer buffer, Clock clock)
    {
        this.host = host;
        this.buffer = buffer;
        this.clock = clock;
        init ();
    }
    
    public int frameCounter = 0;
    
    /**
     * Lines fed one at a time to the scroller by showCredit; the first entry is never set, because
     * creditIndex is incremented before it is used.
     */
    public String credits[] =
    {
        "",
        "       Blasphemy",
        "           Fudge",
        "          Hornet",
        "        Imphobia",
        "             inf",
        "  Polka Brothers",
        "          Purple",
        "  The Party crew",
        "        Member A",
        "        Member B",
        "        Member C",
        "        Member D",
        "        Member E",
        "        Member F",
        "        Member G",
        "        Member H",
        "        Member I",
        "        Member J",
        "        Member K",
        "        Member L",
        "        Member M",
        "        Member N",
        ""
    };
    
    public int creditIndex = 0;
    
    /**
     * Steps the scroller up to five times per frame, and each time animate returns false the next
     * credit line is loaded; once the list runs out the index keeps growing but no text is set.
     * The canvas is then added onto the frame at (190, 200).
     */
    private void showCredit ()
    {
        // scroll the credits, fetching the next line when the scroller is idle
        int moveCount = 5;
        for (int i = 0; i < moveCount; i += 1)
        {
            if (!scroller.animate ())
            {
                if (++creditIndex < credits.length)
                {
                    scroller.setText (credits [creditIndex]);
                }
            }
        }
        
        drawSprite (190, 200, textCanvas);
    }

    public float fade = 0.0f;
    /**
     * Phase counter for fadePalette, stepping by 2: below 256 the mask fades out, from 256 up it
     * fades in, and it wraps to 0 on reaching 512.
     */
    public int paletteShift;
    
    private void fadePalette ()
    {
        // Fade-out phase: each nonzero weight drops by 2 and snaps to 0 at 2 or less, so even a
        // weight of 255 reaches zero within the 128 frames of this phase.
        if (paletteShift < 256)
        {
            int len;
            if ((len = alphaMask.pixelData.length) > 0)
            {
                for (int i = 0; i < len; i += 1)
                {
                    if (alphaMask.pixelData [i] != 0)
                    {
                        if (alphaMask.pixelData [i] > 2)
                        {
                            alphaMask.pixelData [i] -= 2;
                        }
                        else
                        {
                            alphaMask.pixelData [i] = 0;
                        }
                    }
                }
            }
        
            paletteShift += 2;
        }
        else
        {
            int len;
            if ((len = alphaMask.pixelData.length) > 0)
            {
                for (int i = 0; i < len; i += 1)
                {
                    // Fade-in phase: weights below their target rise by 2 and are clamped to the
                    // alphaWork value, so a target of 255 goes 0, 2, ..., 254, 255 over 128
                    // frames.
                    if (alphaMask.pixelData [i] < alphaWork.pixelData [i])
                    {
                        alphaMask.pixelData [i] += 2;
                        if (alphaMask.pixelData [i] > alphaWork.pixelData [i])
                        {
                            alphaMask.pixelData [i] = alphaWork.pixelData [i];
                        }
                    }
                }
            }
            
            paletteShift += 2;
            // The wrap means the mask cycles out and back in every 256 frames.
            if (paletteShift >= (256 + 256))
            {
                paletteShift = 0;
            }
        }
    }
    
    public Image loadImage (String name)
    {
        return host.loadImage (name);
    }
    
    /**
     * Sets up the camera, loads the images and mesh, and prepares the mask and credit scroller; it
     * runs once from the constructor, before runDemo.
     */
    public void init ()
    {
        // reference window
        viewWidth  = 324;
        viewHeight = 244;

        xAxis = new Vector3 (1, 0, 0);
        yAxis = new Vector3 (0, 1, 0);
        zAxis = new Vector3 (0, 0, 1);
        tmpVec = new Vector3 ();
        
        rotation = new Quaternion ();
        rotationDelta = new Quaternion ();
        spareMatrix = new Quaternion ();

        eye = new Vector3 (
            30.0f, -990.0f, 0.0f);
        cameraRotation = new Quaternion ();
        view = new Camera (1.0f, 2500.0f, 0.5235988f);
        view.setPosition (eye);
        view.setRotation (cameraRotation);

        // load resources
        logo = new Bitmap (loadImage ("data/single.jpg"));
        backdrop = new Bitmap (loadImage ("data/singlebackdrop.jpg"));
        lightMap = new Bitmap (loadImage ("data/singlelight.jpg"));
        // applyLight reads this mask at buffer positions, so the image has to hold at least as
        // many pixels as the frame buffer.
        alphaMask = new Bitmap (loadImage ("data/single_trans.gif"));
        
        alphaWork = new Bitmap (alphaMask.width, alphaMask.height);
        int len;
        if ((len = alphaMask.pixelData.length) > 0)
        {
            for (int i = 0; i < len; i += 1)
            {
                // The low byte becomes the target weight and the live mask is zeroed, so the first
                // fadePalette phase (paletteShift starts at 256) grows the mask from nothing.
                alphaWork.pixelData [i] = alphaMask.pixelData [i] & 255;
                alphaMask.pixelData [i] = 0;
            }
        }
        
        // create the drawable bitmap
        renderer = new notionSoftRasterizer (buffer, 1000, 1000);

        notionMesh mesh = new notionMesh (
            "data/single.tmd",
            8, logo, lightMap, null, null, 0);

        // create drawable node
        model = new Model (mesh);
        
        // put it in the scene
        root.addChild (model);
        
        // prepare fades now
        paletteShift = 256;
        
        // credit stuff
        textCanvas = new Bitmap (160, 8);
        font = new GlyphSheet ();
        
        // The scroller writes straight into textCanvas.pixelData, which drawSprite later adds onto
        // the frame.
        scroller = new ScrollingText (
            textCanvas.pixelData, font.pixels, textCanvas.width, textCanvas.height);
        int cnt = 30;
        for (int i = 0; i < cnt; i += 1)
        {
            scroller.setText ("");
        }
        
        viewWidth = 324;
        viewHeight = 244;
    }
    
    /**
     * Blocks until the clock passes 205000 while rendering frames in three phases. Time is read
     * from the clock and compared against the limits, so the frame count depends on rendering
     * speed, while the model's spin advances by a fixed step per frame.
     */
    public void runDemo ()
    {
        // create the graphic view on which the rendering pipeline will work
        viewport = new RenderEngine (
            0, 0, viewWidth, viewHeight, view, renderer);
            
        // plug in the scene content in the view
        viewport.setScene (root);
    
        // rotate model as well as the camera ...
        rotation.setAxisAngle (xAxis, -(float)(Math.PI / 2));
        // The camera is turned once by -90 degrees about x; after this, rotation is free to be
        // reused as the model's per-frame rotation.
        cameraRotation.multiplyBy (rotation);
        view.setRotation (cameraRotation);
        
        float spinX = 0;
        float spinY = 0;
        
        // Phase limits in clock units: fade in until 181000, main run until 204000, fade out until
        // 205000, with credits starting after 190000.
        int iStart = 180000;
        int iFadeIn = 1000;
        int iFadeOut = 1000;
        int iEnd = 204000;
        
        int i = clock.elapsed ();
        // Works out to 255 / iFadeIn, i.e. 0.255 of a brightness step per clock unit.
        float ffade = (float)255/(float)(iStart + iFadeIn - iStart);
        // If the clock is still before iStart, the fade clamps to 0 and, once inverted, adds 255,
        // so the frame shows fully white.
        while (i < iStart + iFadeIn)
        {
            // rotate model on each frame
            spinX += 0.06f;
            spinY += 0.0712f;
            rotation.setAxisAngle (xAxis, spinX);
            rotationDelta.setAxisAngle (yAxis, spinY);
            rotation.multiplyBy (rotationDelta);
            model.setRotation (rotation);
            
            // copy precomputed background to the framebuffer
            int length = backdrop.pixelData.length;
            for (int j = 0; j < length; j++)
            {
                buffer.pixelArray [j] = backdrop.pixelData [j];
            }
            
            // render the model in the scene
            viewport.pipeline.render (viewport.root);
            applyLight ();
            fadePalette ();

            // Fade in
            int fade = (int)((float)(i - iStart) * ffade);
            if (fade < 0) fade = 0; else if (fade > 255) fade = 255;
            // Inverted so the added grey shrinks over time: at i = 180500, 500 * 0.255 gives 127,
            // so 128 is added to each channel, and at 181000 nothing is added.
            fade = 255-fade;
            int len = buffer.pixelArray.length;
            // Grey for all three channels. The low bit of each byte is cleared so that a channel
            // that overflows sets only the bit picked out by 0x01010100.
            int e = (fade << 16) + (fade << 8) + fade & 0xfefefe;
            for (int index = 0; index < len; index += 1)
            {
                // Saturating add: p collects the overflow bit of each channel, and p - (p >> 8)
                // turns each of those bits into 0xff for its channel before it is ORed back. For
                // example, blue 0xf0 + 0x20 becomes 0xff.
                int a = (buffer.pixelArray [index] & 0xfefefe) + e;
                int p = a & 0x01010100;
                buffer.pixelArray [index] = p - (p >> 8) | a;
            }

            host.drawFrame ();
            
            i = clock.elapsed ();
        }
        
        // Main phase: the same frame steps with no fade, and credits appear only after 190000.
        while (i < iEnd)
        {
            // rotate model on each frame
            spinX += 0.06f;
            spinY += 0.0712f;
            rotation.setAxisAngle (xAxis, spinX);
            rotationDelta.setAxisAngle (yAxis, spinY);
            rotation.multiplyBy (rotationDelta);
            model.setRotation (rotation);
            
            // copy precomputed background to the framebuffer
            int length = backdrop.pixelData.length;
            for (int j = 0; j < length; j++)
            {
                buffer.pixelArray [j] = backdrop.pixelData [j];
            }
            
            // render the model in the scene
            viewport.pipeline.render (viewport.root);
            applyLight ();
            fadePalette ();
            if (i > 190000) showCredit ();

            host.drawFrame ();
            
            i = clock.elapsed ();
        }

        // Fade out: again 255 / iFadeOut, but the added grey now grows from 0 at 204000 to 255 at
        // 205000, so the last frames end white.
        ffade = (float)255/(float)(iEnd+iFadeOut-iEnd);
        while (i < iEnd+iFadeOut)
        {
            // rotate model on each frame
            spinX += 0.06f;
            spinY += 0.0712f;
            rotation.setAxisAngle (xAxis, spinX);
            rotationDelta.setAxisAngle (yAxis, spinY);
            rotation.multiplyBy (rotationDelta);
            model.setRotation (rotation);
            
            // copy precomputed background to the framebuffer
            int length = backdrop.pixelData.length;
            for (int j = 0; j < length; j++)
            {
                buffer.pixelArray [j] = backdrop.pixelData [j];
            }
            
            // render the model in the scene
            viewport.pipeline.render (viewport.root);
            applyLight ();
            fadePalette ();
            showCredit ();
            
            // Fade out
            int fade = (int)((i - iEnd) * ffade);
            // Clamped to 0..255; for example, i = 204400 adds 102 to every channel.
            if (fade < 0) fade = 0; else if (fade > 255) fade = 255;
            int len = buffer.pixelArray.length;
            int e = (fade << 16) + (fade << 8) + fade & 0xfefefe;
            for (int index = 0; index < len; index += 1)
            {
                int a = (buffer.pixelArray [index] & 0xfefefe) + e;
                int p = a & 0x01010100;
                buffer.pixelArray [index] = p - (p >> 8) | a;
            }
            
            host.drawFrame ();
            
            i = clock.elapsed ();
        }
    }

    /**
     * Adds a bitmap onto the frame buffer at (x, y). A pixel value of 0 counts as transparent, and
     * each channel saturates at 255 through the same carry method the fades use.
     */
    public void drawSprite (int x, int y, Bitmap bitmap)
    {
        int sw = bitmap.getWidth ();
        // The original width, kept as the source row stride after clipping trims sw.
        int ow = sw;
        int sh = bitmap.getHeight ();

        int ex = x + sw;
        int ey = y + sh;

        // Nothing is drawn when the sprite lies wholly off one side of the buffer.
        if (x >= buffer.width || ex < 0 || y >= buffer.height || ey < 0)
            return;

        int [] sp = bitmap.pixelData;
        int [] op = buffer.pixelArray;

        int sx = 0;
        int sy = 0;

        int oy;

        // clip against all edges

        if (x < 0)
            {
                // Left clip: each source row is read from sx columns in; for example, x = -10 with
                // a width of 160 gives sx = 10, x = 0 and sw = 150.
                sx = -x;
                x = 0;
                sw -= sx;
            }

        if (y < 0)
            {
                sy = -y;
                y = 0;
                sh -= sy;
            }

        // The right clip trims sw to buffer.width - x - 1, so the last column drawn is
        // buffer.width - 2; the bottom edge is trimmed the same way against buffer.height.
        if (ex >= viewWidth)
            {
                sw -= ex - buffer.width + 1;
            }

        if (ey >= viewHeight)
            {
                sh -= ey - buffer.height + 1;
            }

        // draw the sprite with saturated additive blending

        for (oy = y; oy < y + sh; oy += 1)
            {
                int c, d, e;
                int op0, op1;

                d = oy * buffer.width + x;
                // Source index for this row: rows count from the first unclipped source row sy and
                // step by the full width ow.
                e = (oy - y + sy) * ow + sx;
                for (c = 0; c < sw; c += 1)
                    {
                        int p = sp [e++];
                        // Source pixels of zero leave the frame untouched.
                        if (p != 0)
                            {
                                op0 = (op [d] & 0xfefefe) + (p & 0x00fefefe);
                                op1 = op0 & 0x01010100;
                                op [d] = op1 - (op1 >> 8) | op0;                    
                            }
                        d += 1;
                    }
            }
    }
    
    /**
     * Mixes the backdrop back over the rendered frame wherever the mask is nonzero. Each channel
     * becomes roughly (backdrop * a + frame * (255 - a)) / 256, so a weight near 255 shows the
     * backdrop and hides the model at that pixel.
     */
    private void applyLight ()
    {
        int c, d;
        int len = buffer.pixelArray.length;
        for (c = 0; c < len; c += 1)
        {
            if ((d = alphaMask.pixelData [c]) != 0)
            {
                int a = d;
                int bl = backdrop.pixelData [c];
                int fr = buffer.pixelArray [c];
                // Red and blue are multiplied in one int, each in its own 16-bit lane, and green
                // is multiplied on its own. The masks 0xff00ff00 and 0xff0000 keep the high byte
                // of each product, and the shift by 8, which applies to the sum because + binds
                // tighter, moves them back into place.
                buffer.pixelArray [c] =
                (((bl & 0xff00ff) * a & 0xff00ff00) +
                ((bl & 0xff00) * a & 0xff0000) >> 8) +
                (((fr & 0xff00ff) * (255-a) & 0xff00ff00) +
                ((fr & 0xff00) * (255-a) & 0xff0000) >> 8);
            }
        }
    }
}
