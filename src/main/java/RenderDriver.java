public abstract interface RenderDriver {
	public abstract void begin();

	public abstract void bindMaterial(Triangle t, Bitmap pixMap);

	public abstract void unbindMaterial(Triangle t, Bitmap pixMap);

	public abstract void drawTextured(Triangle t, Bitmap pic, Shader bounds);

	public abstract void drawFlat(Triangle t, Bitmap pic, Bitmap depth);

	public abstract void setupLighting(Triangle t, Bitmap pixMap);

	public abstract void drawSpan(Triangle t, Bitmap pixMap, Bitmap depthMap, Shader bounds);

	public abstract boolean isReady();

	public abstract void applyState(Triangle t, Bitmap pixMap);

	public abstract void drawEdge(Triangle t, ShadedTexture seg);

	public abstract void clipEdge(Triangle t, ShadedTexture seg);

	public abstract void drawTriangle(Triangle t);

	public abstract void clipTriangle(Triangle t);

	public abstract void end();
}
