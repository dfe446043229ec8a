/**
 * Hands out recycled Triangle objects: obtain fills the next free slot with the material, vertex
 * and corner references, a copy of the normal's values and the flags, growing first when full.
 */
public class TrianglePool extends ObjectPool {
	public TrianglePool(int initialCapacity, int growBy) {
		super(initialCapacity, growBy);
	}

	public final Triangle obtain(Material material, notionVertex v0, notionVertex v1, notionVertex v2, Corner c0, Corner c1, Corner c2, Vector3 normal, int flags) {
		if (this.count >= this.capacity) {
			grow();
		}
		Triangle triangle = (Triangle) this.items[this.count];
		triangle.setMaterial(material);
		triangle.vertices[0] = v0;
		triangle.vertices[1] = v1;
		triangle.vertices[2] = v2;
		triangle.corners[0] = c0;
		triangle.corners[1] = c1;
		triangle.corners[2] = c2;
		triangle.normal.copyFrom(normal);
		triangle.setFlags(flags);
		this.count++;
		return triangle;
	}

	public final Object create() {
		return new Triangle();
	}
}
