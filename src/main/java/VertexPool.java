public class VertexPool extends ObjectPool {
	public VertexPool(int initialCapacity, int growBy) {
		super(initialCapacity, growBy);
	}

	public final notionVertex obtain(Vector3 normal) {
		if (this.count >= this.capacity) {
			grow();
		}
		notionVertex vertex = (notionVertex) this.items[this.count];
		vertex.normal.copyFrom(normal);
		this.count++;
		return vertex;
	}

	public final Object create() {
		return new notionVertex();
	}
}
