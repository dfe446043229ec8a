/**
 * Runs one frame: render clears the triangle queue, computes the inverse camera transform and lets
 * the scene graph update and queue triangles. drawTriangles then sorts the queued triangles by
 * depth and executes each one. The pipeline publishes itself and its projection through static
 * fields so that code reached during traversal can find them. The three 256-entry arrays serve the
 * radix sort as bucket heads, alternate heads and tails, and are reused every frame.
 */
public class RenderPipeline {
	public int viewX;

	public int viewY;

	public int width;

	public int height;

	public float aspectRatio;

	public Camera camera;

	public TriangleQueue triangleQueue;

	public Projection projection;

	public Triangle[] bucketHeads;

	public Triangle[] spareHeads;

	public Triangle[] bucketTails;

	public Vector3 viewPosition;

	public Quaternion viewRotation;

	public static notionClipper vertexProcessor;

	public static RenderPipeline current;

	public static Projection activeProjection;

	public RenderPipeline(int viewX, int viewY, int width, int height, Camera camera) {
		this.viewX = viewX;
		this.viewY = viewY;
		this.width = width;
		this.height = height;
		this.camera = camera;
		// Width is cast first, so 320/240 gives 1.333 rather than 1.
		this.aspectRatio = ((float) width / height);
		this.triangleQueue = new TriangleQueue(10000);
		this.projection = new Projection(this.camera.getFov(), this.camera.getNear(), this.camera.getFar(), this.aspectRatio);
		activeProjection = this.projection;
		vertexProcessor = new notionClipper();
		this.bucketHeads = new Triangle[256];
		this.spareHeads = new Triangle[256];
		this.bucketTails = new Triangle[256];
		this.viewPosition = new Vector3();
		this.viewRotation = new Quaternion();
	}

	public final TriangleQueue getTriangleQueue() {
		return this.triangleQueue;
	}

	public int getHeight() {
		return this.height;
	}

	public int getWidth() {
		return this.width;
	}

	public void drawTriangles() {
		if (this.triangleQueue.getSize() == 0) {
			return;
		}
		this.triangleQueue.linkItems();

		// linkItems has just chained the queue with item 0 at its head; the sort returns a new
		// head, and the loop follows neighbor exactly size times.
		Triangle t = radixSort(this.triangleQueue.getItems()[0], 16);
		for (int i = 0; i < getTriangleQueue().getSize(); i++) {
			t.execute();
			t = t.neighbor;
		}
		RenderEngine.driver.begin();
	}

	public void render(SceneNode root) {
		this.triangleQueue.clear();

		// Negating the camera position and rotating it by the inverted camera rotation gives the
		// translation that moves world points into view space.
		this.camera.computeWorldPosition(this.viewPosition);
		this.viewPosition.negate();
		this.camera.computeWorldRotation(this.viewRotation);
		this.viewRotation.invert();
		this.viewPosition.rotate(this.viewRotation);
		RenderEngine.driver.end();

		current = this;
		activeProjection = this.projection;
		root.updateWorld(this.viewPosition, this.viewRotation);
		drawTriangles();
	}

	// Radix-sorts the linked triangle list by depth, eight bits per pass; the key is negated when the driver is not ready.
	private Triangle radixSort(Triangle head, int iters) {
		int idx;
		Triangle n;
		if (RenderEngine.driver.isReady()) {
			for (idx = 0; idx < 256; idx++) {
				this.bucketHeads[idx] = null;
				this.bucketTails[idx] = null;
			}

			Triangle[] a = this.bucketHeads;
			Triangle[] b = this.spareHeads;
			n = head;
			while (n != null) {
				// The first pass keys on the low byte: a depth of 0x1234 lands in bucket 0x34 here
				// and in bucket 0x12 on the next pass.
				idx = n.getMaxDepth() & 0xFF;
				if (this.bucketTails[idx] != null)
					this.bucketTails[idx].neighbor = n;
				else {
					this.bucketHeads[idx] = n;
				}
				this.bucketTails[idx] = n;
				// The next node must be read before the tail's link is cut, because the tail is
				// now this node.
				n = n.neighbor;
				this.bucketTails[idx].neighbor = null;
			}

			// With iters 16 this loop runs once, for k=8, so keys use bits 0 to 15; each pass
			// appends at the bucket tails, which keeps earlier order and makes the sort stable.
			for (int k = 8; k < iters; k += 8) {
				for (int i = 0; i < 256; i++) {
					this.spareHeads[i] = null;
					this.bucketTails[i] = null;
				}
				for (int i = 0; i < 256; i++) {
					n = a[i];
					while (n != null) {
						idx = n.getMaxDepth() >> k & 0xFF;
						if (this.bucketTails[idx] != null)
							this.bucketTails[idx].neighbor = n;
						else {
							b[idx] = n;
						}
						this.bucketTails[idx] = n;
						n = n.neighbor;
						this.bucketTails[idx].neighbor = null;
					}
				}

				// After the swap, a names the freshly filled heads for the next pass or the final
				// gather, and b names the array to clear.
				Triangle[] t = a;
				a = b;
				b = t;
			}

			Triangle last = null;
			for (int i = 0; i < 256; i++) {
				for (n = a[i]; n != null; n = n.neighbor) {
					if (last != null) last.neighbor = n;
					else {
						head = n;
					}
					last = n;
				}
			}
			// last is non-null here only because drawTriangles returns early on an empty queue.
			last.neighbor = null;
		} else {
			for (idx = 0; idx < 256; idx++) {
				this.bucketHeads[idx] = null;
				this.bucketTails[idx] = null;
			}

			Triangle[] a = this.bucketHeads;
			Triangle[] b = this.spareHeads;
			n = head;
			while (n != null) {
				// Negating reverses the order: depth 1 gives key 0xFFFF and depth 2 gives 0xFFFE,
				// so larger depths come out first.
				idx = -n.getMaxDepth() & 0xFF;
				if (this.bucketTails[idx] != null)
					this.bucketTails[idx].neighbor = n;
				else {
					this.bucketHeads[idx] = n;
				}
				this.bucketTails[idx] = n;
				n = n.neighbor;
				this.bucketTails[idx].neighbor = null;
			}

			for (int k = 8; k < iters; k += 8) {
				for (int i = 0; i < 256; i++) {
					this.spareHeads[i] = null;
					this.bucketTails[i] = null;
				}
				for (int i = 0; i < 256; i++) {
					n = a[i];
					while (n != null) {
						idx = (-n.getMaxDepth() >> k) & 0xFF;
						if (this.bucketTails[idx] != null)
							this.bucketTails[idx].neighbor = n;
						else {
							b[idx] = n;
						}
						this.bucketTails[idx] = n;
						n = n.neighbor;
						this.bucketTails[idx].neighbor = null;
					}
				}

				Triangle[] t = a;
				a = b;
				b = t;
			}

			Triangle last = null;
			for (int i = 0; i < 256; i++) {
				for (n = a[i]; n != null; n = n.neighbor) {
					if (last != null) last.neighbor = n;
					else {
						head = n;
					}
					last = n;
				}
			}
			last.neighbor = null;
		}
		return head;
	}
}
