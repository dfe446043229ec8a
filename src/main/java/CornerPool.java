/**
 * Recycles Corner objects: obtainCopy takes the next free slot, grows the pool first when every
 * slot is in use, and copies the source's two texture coordinate pairs and color into it.
 */
public class CornerPool extends ObjectPool {
	public CornerPool(int initialCapacity, int growBy) {
		super(initialCapacity, growBy);
	}

	public final Corner obtainCopy(Corner source) {
		if (this.count >= this.capacity) {
			grow();
		}
		Corner copy = (Corner) this.items[this.count];
		copy.u = source.u;
		copy.v = source.v;
		copy.u2 = source.u2;
		copy.v2 = source.v2;
		copy.color.red = source.color.red;
		copy.color.green = source.color.green;
		copy.color.blue = source.color.blue;
		this.count++;
		return copy;
	}

	public final Object create() {
		return new Corner();
	}
}
