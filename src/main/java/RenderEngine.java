/**
 * Sets up shared rendering state: the constructor stores the driver in a static field, installs
 * the Light statics that lightTriangle and updateTransforms need, and builds the pipeline.
 * setScene only records the root.
 */
public class RenderEngine {
	public SceneNode root;
	public RenderPipeline pipeline;
	public static RenderDriver driver;

	public RenderEngine(int viewX, int viewY, int width, int height, Camera camera, RenderDriver renderDriver) {
		driver = renderDriver;
		Light.head = new Light();
		Light.cornerColor0 = new RgbColor(0.0F, 0.0F, 0.0F);
		Light.cornerColor1 = new RgbColor(0.0F, 0.0F, 0.0F);
		Light.cornerColor2 = new RgbColor(0.0F, 0.0F, 0.0F);
		Light.upVector = new Vector3(0.0F, 0.0F, 1.0F);
		this.pipeline = new RenderPipeline(viewX, viewY, width, height, camera);
	}

	public void setScene(SceneNode newRoot) {
		this.root = newRoot;
	}
}
