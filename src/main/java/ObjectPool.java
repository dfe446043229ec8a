/**
 * Base pool: the constructor fills the array through create(), which subclasses override. Callers
 * take items from index count upward, and reset() makes every item reusable again, so the same
 * instances are handed out each cycle.
 */
public class ObjectPool {
	public int count, capacity, growSize;
	public Object[] items;

	public ObjectPool(int initialCapacity, int growBy) {
		// Any growBy of 10 or less becomes 10; for example 0 or 5 both give growSize 10.
		if (growBy <= 10) {
			growBy = 10;
		}
		this.count = 0;
		this.capacity = initialCapacity;
		this.growSize = growBy;
		this.items = new Object[initialCapacity];
		for (int i = 0; i < initialCapacity; i++) {
			this.items[i] = create();
		}
	}

	public Object create() {
		return new Object();
	}

	// Enlarges the pool and fills the new slots after the used ones with fresh objects.
	public void grow() {
		this.capacity += this.growSize;
		Object[] oldItems = this.items;
		this.items = new Object[this.capacity];
		System.arraycopy(oldItems, 0, this.items, 0, oldItems.length);
		for (int i = 0; i < this.growSize; i++) {
			// Slots are filled from count, which matches the old capacity because subclasses grow
			// only once count reaches capacity.
			this.items[this.count + i] = create();
		}
	}

	public void reset() {
		this.count = 0;
	}
}
