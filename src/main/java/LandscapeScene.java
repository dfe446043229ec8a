/*
 * Flies a camera through a textured landscape between 60000 and 90000 clock milliseconds. init
 * reads a script naming meshes and textures, hangs one node per mesh under sceneRoot, and builds
 * the camera, rasterizer and viewport. Every frame, run picks a path keyframe from the clock, sets
 * the camera position and orientation from it, clears to the background colour and renders the
 * scene. During the first and last second, a uniform grey is added that fades in from white and
 * out to white, saturating each channel at 255.
 */
import java.util.StringTokenizer;
import java.util.Vector;

public class LandscapeScene
  implements AppletLink
{
  public ScreenBuffer frameBuffer;
  public RenderDriver renderer;
  public RenderEngine viewport;
  public Quaternion orientation;
  public Quaternion baseRotation;
  public Quaternion rotationZ;
  public Vector3 origin;
  public Vector3 axisX;
  public Vector3 axisY;
  public Vector3 axisZ;
  public float angleX = 0.0F;
  public float angleY = 0.0F;
  public float angleZ = 0.0F;
  public Camera camera;
  public Vector3 cameraPosition;
  public Quaternion cameraOrientation;
  /**
   * Parent of every loaded mesh node; handed to the viewport as its scene.
   */
  public SceneNode sceneRoot = new SceneNode(new Vector3(), new Quaternion());
  public int screenWidth;
  public int screenHeight;
  public notionPath path;
  /**
   * 1, 2 or 3, set from the script's first line.
   */
  public int renderMode;
  public notionMeshNode[] objects;
  public TextureManager textureLoader;
  public int backgroundColor;
  public DemoCanvas applet;
  public Clock clock;
  
  public LandscapeScene(DemoCanvas applet, ScreenBuffer frameBuffer, Clock clock)
  {
    this.applet = applet;
    this.frameBuffer = frameBuffer;
    this.clock = clock;
    init();
  }
  
  public void init()
  {
    this.screenWidth = 324;
    this.screenHeight = 244;
    appletRef.setApplet(this.applet);
    this.axisX = new Vector3(1.0F, 0.0F, 0.0F);
    this.axisY = new Vector3(0.0F, 1.0F, 0.0F);
    this.axisZ = new Vector3(0.0F, 0.0F, 1.0F);
    this.origin = new Vector3();
    this.orientation = new Quaternion();
    this.baseRotation = new Quaternion();
    this.rotationZ = new Quaternion();
    // Start position, used until run takes the camera position from the path.
    this.cameraPosition = new Vector3(0.0F, 0.0F, -150.0F);
    this.cameraOrientation = new Quaternion();
    this.camera = new Camera(5.0F, 4500.0F, 2.0943952F);
    this.camera.setPosition(this.cameraPosition);
    this.camera.setRotation(this.cameraOrientation);
    // Fill colour for each frame; it is set before loadObjects because the texture manager is
    // built with it.
    this.backgroundColor = 0x2076b9;
    loadObjects();
    this.renderer = new notionRasterizer(this.frameBuffer, 1000, 1000);
    ((notionRasterizer)this.renderer).setFogRange(1000.0F, 4500.0F);
    this.viewport = new RenderEngine(0, 0, this.frameBuffer.width, this.frameBuffer.height, this.camera, this.renderer);
    this.viewport.setScene(this.sceneRoot);
    // Keyframes that run samples by frame index.
    this.path = new notionPath("data/land/path.wrl", this.applet);
  }
  
  // Reads the render mode and the object list from the scene script
  private void loadObjects()
  {
    this.textureLoader = new TextureManager(this.applet, this.backgroundColor);
    Vector objectList = new Vector();
    // Failures opening the script or parsing its first line are rethrown as RuntimeException,
    // which ends construction.
    try
    {
      // The first line must be key=value; only the value picks the render mode, and anything other
      // than ZBUFFER or SPANBUFFER gives 3.
      StringFile reader = new StringFile(this.applet, "data/land/script.txt");
      String line = reader.readLine();
      StringTokenizer tokenizer = new StringTokenizer(line, "=");
      tokenizer.nextToken();
      String mode = tokenizer.nextToken();
      if (mode.equals("ZBUFFER")) {
        this.renderMode = 1;
      } else if (mode.equals("SPANBUFFER")) {
        this.renderMode = 2;
      } else {
        this.renderMode = 3;
      }
      try
      {
        // Runs until reading or parsing a line fails at the end of the script
        for (;;)
        {
          line = reader.readLine();
          tokenizer = new StringTokenizer(line, ",");
          // Each later line is "mesh, texture": "rock, rock.jpg" loads data/land/objects/rock.tmd
          // textured with data/land/textures/rock.jpg.
          String meshName = tokenizer.nextToken().trim() + ".tmd";
          String texturePath = "data/land/textures/" + tokenizer.nextToken().trim();
          Bitmap texture = this.textureLoader.getImageTexture(texturePath);
          notionMesh mesh = new notionMesh("data/land/objects/" + meshName, 14, texture, null, null, null, 1);
          notionMeshNode node = new notionMeshNode(mesh);
          this.sceneRoot.addChild(node);
          objectList.addElement(node);
        }
      }
      catch (Exception endOfScript)
      {
        // Any failure inside the loop lands here, including running out of lines, so a bad line
        // ends the list and keeps the nodes read before it.
        this.objects = new notionMeshNode[objectList.size()];
        for (int index = 0; index < objectList.size(); index++) {
          this.objects[index] = ((notionMeshNode)objectList.elementAt(index));
        }
      }
    }
    catch (Exception failed) { throw new RuntimeException(failed); }
  }
  
  public void run()
  {
    // Fade-in runs from 60000 to 61000 ms, starting from white.
    int now = this.clock.elapsed();
    int fadeInStart = 60000;
    int fadeInEnd = 61000;
    while (now < fadeInEnd)
    {
      // The path plays over 30000 ms: with 750 frames that is 0.025 frames per ms, so 75000 ms
      // shows frame 375; the clamps hold both ends.
      float framesPerMs = this.path.getFrameCount() / 30000.0F;
      int frame = (int)((this.clock.elapsed() - 60000) * framesPerMs);
      if (frame >= this.path.getFrameCount()) {
        frame = this.path.getFrameCount() - 1;
      }
      if (frame < 0) {
        frame = 0;
      }
      float pathAxisY = this.path.getAxisYAt(frame);
      float pathAxisZ = this.path.getAxisZAt(frame);
      float pathAngle = this.path.getAngleAt(frame);
      float pathAxisX = this.path.getAxisXAt(frame);
      float posX = this.path.getPosXAt(frame);
      float posY = this.path.getPosYAt(frame);
      float posZ = this.path.getPosZAt(frame);
      // Path coordinates are remapped as (x, -z, y) for the camera.
      this.cameraPosition.set(posX, -posZ, posY);
      this.camera.setPosition(this.cameraPosition);
      float pi = (float) Math.PI;
      // Fixed base orientation built from half-turn and quarter-turn rotations about the three
      // axes, set afresh with setAxisAngle each frame before being combined.
      this.orientation.setAxisAngle(this.axisX, -pi / 2.0F);
      this.baseRotation.setAxisAngle(this.axisY, -pi);
      this.rotationZ.setAxisAngle(this.axisZ, -pi);
      this.baseRotation.multiplyBy(this.orientation);
      this.baseRotation.multiplyBy(this.rotationZ);
      Vector3 axis = new Vector3();
      // The path's rotation, with its x axis component and its angle negated, is applied on top of
      // the base orientation.
      axis.set(-pathAxisX, pathAxisY, pathAxisZ);
      this.orientation.setAxisAngle(axis, -pathAngle);
      this.orientation.multiplyBy(this.baseRotation);
      this.cameraOrientation.copyFrom(this.orientation);
      this.camera.setRotation(this.cameraOrientation);
      // Clearing before rendering makes uncovered pixels show the background colour.
      this.frameBuffer.fill(this.backgroundColor);
      this.viewport.pipeline.render(this.viewport.root);
      // Fade in from white
      int level = (int)((now - fadeInStart) * (255.0F / (fadeInEnd - fadeInStart)));
      if (level < 0) {
        level = 0;
      } else if (level > 255) {
        level = 255;
      }
      int brightness = 255 - level;
      int count = this.frameBuffer.pixelArray.length;
      // Grey added to every channel, with the lowest bits cleared so overflow lands in 0x1010100
      // and saturates that channel to 255.
      int add = (brightness << 16) + (brightness << 8) + brightness & 0xFEFEFE;
      for (int index = 0; index < count; index++)
      {
        int sum = (this.frameBuffer.pixelArray[index] & 0xFEFEFE) + add;
        int carry = sum & 0x1010100;
        this.frameBuffer.pixelArray[index] = (sum | carry - (carry >> 8));
      }
      this.applet.drawFrame();
      now = this.clock.elapsed();
    }
    // Same frame rate as in the fade-in; the fade-out loop reuses it.
    float framesPerMs = this.path.getFrameCount() / 30000.0F;
    // Main flight; now is read at the top of the loop, so one frame may be drawn after 89000 ms.
    while (now < 89000)
    {
      now = this.clock.elapsed();
      int frame = (int)((this.clock.elapsed() - 60000) * framesPerMs);
      if (frame >= this.path.getFrameCount()) {
        frame = this.path.getFrameCount() - 1;
      }
      if (frame < 0) {
        frame = 0;
      }
      float pathAxisY = this.path.getAxisYAt(frame);
      float pathAxisZ = this.path.getAxisZAt(frame);
      float pathAngle = this.path.getAngleAt(frame);
      float pathAxisX = this.path.getAxisXAt(frame);
      float posX = this.path.getPosXAt(frame);
      float posY = this.path.getPosYAt(frame);
      float posZ = this.path.getPosZAt(frame);
      this.cameraPosition.set(posX, -posZ, posY);
      this.camera.setPosition(this.cameraPosition);
      float pi = (float) Math.PI;
      this.orientation.setAxisAngle(this.axisX, -pi / 2.0F);
      this.baseRotation.setAxisAngle(this.axisY, -pi);
      this.rotationZ.setAxisAngle(this.axisZ, -pi);
      this.baseRotation.multiplyBy(this.orientation);
      this.baseRotation.multiplyBy(this.rotationZ);
      Vector3 axis = new Vector3();
      axis.set(-pathAxisX, pathAxisY, pathAxisZ);
      this.orientation.setAxisAngle(axis, -pathAngle);
      this.orientation.multiplyBy(this.baseRotation);
      this.cameraOrientation.copyFrom(this.orientation);
      this.camera.setRotation(this.cameraOrientation);
      this.frameBuffer.fill(this.backgroundColor);
      this.viewport.pipeline.render(this.viewport.root);
      this.applet.drawFrame();
    }
    // Fade-out runs from 89000 to 90000 ms, adding grey that grows from 0 to 255.
    int fadeOutStart = 89000;
    int fadeOutEnd = 90000;
    int fadeTime = this.clock.elapsed();
    while (fadeTime < fadeOutEnd)
    {
      // The path frame keeps advancing; from 90000 ms on it clamps to the last frame.
      int frame = (int)((this.clock.elapsed() - 60000) * framesPerMs);
      if (frame >= this.path.getFrameCount()) {
        frame = this.path.getFrameCount() - 1;
      }
      if (frame < 0) {
        frame = 0;
      }
      float pathAxisY = this.path.getAxisYAt(frame);
      float pathAxisZ = this.path.getAxisZAt(frame);
      float pathAngle = this.path.getAngleAt(frame);
      float pathAxisX = this.path.getAxisXAt(frame);
      float posX = this.path.getPosXAt(frame);
      float posY = this.path.getPosYAt(frame);
      float posZ = this.path.getPosZAt(frame);
      this.cameraPosition.set(posX, -posZ, posY);
      this.camera.setPosition(this.cameraPosition);
      float pi = (float) Math.PI;
      this.orientation.setAxisAngle(this.axisX, -pi / 2.0F);
      this.baseRotation.setAxisAngle(this.axisY, -pi);
      this.rotationZ.setAxisAngle(this.axisZ, -pi);
      this.baseRotation.multiplyBy(this.orientation);
      this.baseRotation.multiplyBy(this.rotationZ);
      Vector3 axis = new Vector3();
      axis.set(-pathAxisX, pathAxisY, pathAxisZ);
      this.orientation.setAxisAngle(axis, -pathAngle);
      this.orientation.multiplyBy(this.baseRotation);
      this.cameraOrientation.copyFrom(this.orientation);
      this.camera.setRotation(this.cameraOrientation);
      this.frameBuffer.fill(this.backgroundColor);
      this.viewport.pipeline.render(this.viewport.root);
      // Fade out to white
      float fadeStep = 255.0F / (fadeOutEnd - fadeOutStart);
      // At 89500 ms level is 500 × 0.255 = 127; the clamps cover readings past 90000.
      int level = (int)((fadeTime - fadeOutStart) * fadeStep);
      if (level < 0) {
        level = 0;
      } else if (level > 255) {
        level = 255;
      }
      int count = this.frameBuffer.pixelArray.length;
      int add = (level << 16) + (level << 8) + level & 0xFEFEFE;
      for (int index = 0; index < count; index++)
      {
        int sum = (this.frameBuffer.pixelArray[index] & 0xFEFEFE) + add;
        int carry = sum & 0x1010100;
        this.frameBuffer.pixelArray[index] = (sum | carry - (carry >> 8));
      }
      this.applet.drawFrame();
      fadeTime = this.clock.elapsed();
    }
  }
}
