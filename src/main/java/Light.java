/**
 * Lights form a global singly linked list through next, and each constructor pushes the new light
 * onto the static head. updateTransforms re-expresses every light's position and direction in a
 * given node's frame. lightTriangle then lets each attached light add into three shared corner
 * accumulators and writes the clamped sums to the triangle. The static colors and upVector must
 * already be set, as RenderEngine's constructor does.
 */
public class Light extends SceneNode {
	public RgbColor color = new RgbColor(0.0F, 0.0F, 0.0F);
	public Light next;
	public Vector3 direction;
	public Vector3 localPosition = new Vector3(0.0F, 0.0F, 0.0F);
	public Quaternion rotation2, objectRotation;
	public static Light head;
	public static RgbColor cornerColor0, cornerColor1, cornerColor2;
	public static Vector3 upVector;

	public Light() {
		this.direction = new Vector3(0.0F, 0.0F, 0.0F);
		this.rotation2 = new Quaternion();
		this.objectRotation = new Quaternion();
		// every new light is pushed onto the global list
		this.next = head;
		head = this;
	}

	public void emit(Triangle t) {
	}

	public final RgbColor getColor() {
		return this.color;
	}

	public final Light getNext() {
		return this.next;
	}

	public static void lightTriangle(Triangle t) {
		cornerColor0.reset();
		cornerColor1.reset();
		cornerColor2.reset();
		for (Light n = head; n != null; n = n.getNext()) {
			// A light with no parent, child or sibling links is skipped, so only lights placed in
			// a scene graph contribute.
			if ((n.getParent() == null) && (n.getFirstChild() == null) && (n.getPrevSibling() == null) && (n.getNextSibling() == null)) {
				continue;
			}
			n.emit(t);
		}

		cornerColor0.clamp();
		cornerColor1.clamp();
		cornerColor2.clamp();
		t.corners[0].color.set(cornerColor0);
		t.corners[1].color.set(cornerColor1);
		t.corners[2].color.set(cornerColor2);
	}

	public final void setColor(float red, float green, float blue) {
		this.color.red = red;
		this.color.green = green;
		this.color.blue = blue;
	}

	public final void setOrigin(Vector3 position) {
		this.localPosition = position;
	}

	public static void updateTransforms(SceneNode node) {
		for (Light n = head; n != null; n = n.getNext()) {
			// objectRotation first holds the inverse node rotation, which rotates the light's
			// offset from the node; it is then multiplied by the light's world rotation to orient
			// upVector.
			node.getWorldRotation().inverseInto(n.objectRotation);
			n.localPosition.copyFrom(n.getWorldPosition());
			n.localPosition.subtract(node.getWorldPosition());
			n.localPosition.rotate(n.objectRotation);
			n.direction.copyFrom(upVector);
			n.objectRotation.multiplyBy(n.getWorldRotation());
			n.direction.rotate(n.objectRotation);
		}
	}
}
