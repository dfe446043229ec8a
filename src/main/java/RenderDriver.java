/**
 * Declares the rasterizer backend the pipeline calls: render calls end() before scene traversal,
 * and drawTriangles calls begin() after the triangles execute. isReady() decides the sign of the
 * depth key that RenderPipeline sorts on. The draw variants differ in the texture, lightmap and
 * shader arguments they take.
 */
public abstract interface RenderDriver {
	public abstract void begin();

	public abstract void drawAffine(Triangle t, Bitmap texture);

	public abstract void drawAdditive(Triangle t, Bitmap texture);

	public abstract void drawTextured(Triangle t, Bitmap texture, Shader shader);

	public abstract void drawLightmapped(Triangle t, Bitmap texture, Bitmap lightmap);

	public abstract void drawShaded(Triangle t, Bitmap texture);

	public abstract void drawLightmapped(Triangle t, Bitmap texture, Bitmap lightmap, Shader shader);

	public abstract boolean isReady();

	public abstract void drawPerspective(Triangle t, Bitmap texture);

	public abstract void drawFogged(Triangle t, ShadedTexture texture);

	public abstract void drawFogBlended(Triangle t, ShadedTexture texture);

	public abstract void drawTriangle(Triangle t);

	public abstract void drawBlended(Triangle t);

	public abstract void end();
}
