public class Light extends SceneNode {
	public RgbColor offset = new RgbColor(0.0F, 0.0F, 0.0F);
	public Light parent2;
	public Vector3 worldPosition;
	public Vector3 localPosition = new Vector3(0.0F, 0.0F, 0.0F);
	public Quaternion rotation2, worldRotation2;
	public static Light head;
	public static RgbColor extentX, extentY, extentZ;
	public static Vector3 upVector;

	public Light() {
		this.worldPosition = new Vector3(0.0F, 0.0F, 0.0F);
		this.rotation2 = new Quaternion();
		this.worldRotation2 = new Quaternion();
		// every new light is pushed onto the global list
		this.parent2 = head;
		head = this;
	}

	public void emit(Triangle t) {
	}

	public final RgbColor getOffset() {
		return this.offset;
	}

	public final Light getParent2() {
		return this.parent2;
	}

	public static void renderScene(Triangle t) {
		extentX.reset();
		extentY.reset();
		extentZ.reset();
		for (Light n = head; n != null; n = n.getParent2()) {
			if ((n.getParent() == null) && (n.getFirstChild() == null) && (n.getPrevSibling() == null) && (n.getNextSibling() == null)) {
				continue;
			}
			n.emit(t);
		}

		extentX.clamp();
		extentY.clamp();
		extentZ.clamp();
		t.corners[0].color.set(extentX);
		t.corners[1].color.set(extentY);
		t.corners[2].color.set(extentZ);
	}

	public final void setColor(float x, float y, float z) {
		this.offset.red = x;
		this.offset.green = y;
		this.offset.blue = z;
	}

	public final void setOrigin(Vector3 lp) {
		this.localPosition = lp;
	}

	public static void updateTransforms(SceneNode cam) {
		for (Light n = head; n != null; n = n.getParent2()) {
			cam.getWorldRotation().inverseInto(n.worldRotation2);
			n.localPosition.copyFrom(n.getWorldPosition());
			n.localPosition.subtract(cam.getWorldPosition());
			n.localPosition.rotate(n.worldRotation2);
			n.worldPosition.copyFrom(upVector);
			n.worldRotation2.multiplyBy(n.getWorldRotation());
			n.worldPosition.rotate(n.worldRotation2);
		}
	}
}
