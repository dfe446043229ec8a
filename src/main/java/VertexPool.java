/**
 * Recycles vertex objects: obtain copies the given clip position into the next free one, growing
 * first when full; the object's other fields keep whatever values it last held.
 */
public class VertexPool extends ObjectPool {
	public VertexPool(int initialCapacity, int growBy) {
		super(initialCapacity, growBy);
	}

	public final notionVertex obtain(Vector3 clipPosition) {
		if (this.count >= this.capacity) {
			grow();
		}
		notionVertex vertex = (notionVertex) this.items[this.count];
		vertex.clipPosition.copyFrom(clipPosition);
		this.count++;
		return vertex;
	}

	public final Object create() {
		return new notionVertex();
	}
}
