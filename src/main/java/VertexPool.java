public class VertexPool extends ObjectPool {
	public VertexPool(int initialCapacity, int growBy) {
		super(initialCapacity, growBy);
	}

	public final Vertex obtain(Vector3 normal) {
		if (this.count >= this.capacity) {
			grow();
		}
		Vertex vertex = (Vertex) this.items[this.count];
		vertex.normal.set(normal);
		this.count++;
		return vertex;
	}

	public final Object create() {
		return new Vertex();
	}
}
