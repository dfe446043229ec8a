public class KeyframePool extends ObjectPool {
	public KeyframePool(int initialCapacity, int growBy) {
		super(initialCapacity, growBy);
	}

	public final Corner obtainCopy(Corner source) {
		if (this.count >= this.capacity) {
			grow();
		}
		Corner copy = (Corner) this.items[this.count];
		copy.sizeX = source.sizeX;
		copy.sizeY = source.sizeY;
		copy.age = source.age;
		copy.maxAge = source.maxAge;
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
