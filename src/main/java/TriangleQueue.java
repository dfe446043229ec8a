/**
 * A fixed-size array of one frame's triangles: add appends at writePos, clear rewinds without
 * nulling slots, and linkItems threads the entries into the list RenderPipeline sorts.
 */
public class TriangleQueue {
	public int size = 0, capacity, readPos, writePos;

	public Triangle[] items;

	public TriangleQueue(int capacity) {
		this.capacity = capacity;
		this.items = new Triangle[capacity];
		this.readPos = 0;
		this.writePos = 0;
	}

	public void clear() {
		this.size = 0;
		this.writePos = 0;
		this.readPos = 0;
	}

	public Triangle[] getItems() {
		return this.items;
	}

	public int getSize() {
		return this.size;
	}

	public void add(Triangle t) {
		this.size += 1;
		this.items[(this.writePos++)] = t;
	}

	// Chains the queued triangles into a linked list through their neighbor field.
	public void linkItems() {
		int i;
		// For size 3 this links item 0 to item 1 and item 1 to item 2, then clears item 2's
		// neighbor; for size 0 nothing is touched.
		for (i = 0; i + 1 < this.size; i++)
			this.items[i].neighbor = this.items[(i + 1)];
		if (i < this.size) this.items[i].neighbor = null;
	}
}
