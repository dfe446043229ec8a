public abstract interface RenderDriver {
	public abstract void begin();

	public abstract void bindMaterial(Triangle t, PixelMap pixMap);

	public abstract void unbindMaterial(Triangle t, PixelMap pixMap);

	public abstract void drawTextured(Triangle t, PixelMap pic, Bounds bounds);

	public abstract void drawFlat(Triangle t, PixelMap pic, PixelMap depth);

	public abstract void setupLighting(Triangle t, PixelMap pixMap);

	public abstract void drawSpan(Triangle t, PixelMap pixMap, PixelMap depthMap, Bounds bounds);

	public abstract boolean isReady();

	public abstract void applyState(Triangle t, PixelMap pixMap);

	public abstract void drawEdge(Triangle t, Segment seg);

	public abstract void clipEdge(Triangle t, Segment seg);

	public abstract void drawTriangle(Triangle t);

	public abstract void clipTriangle(Triangle t);

	public abstract void end();
}
