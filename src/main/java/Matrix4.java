/**
 * Holds a 4x4 float matrix in row-vector form: translation sits in row 3, and a point is
 * transformed as a row vector times the matrix, as Projection.projectVertex does. setRotation,
 * setScale and setTranslation do not replace the matrix. Each one builds its transform in scratchA
 * and right-multiplies it onto the current value, so a sequence of calls composes in call order.
 * Both scratch matrices are static and shared by every instance.
 */
public class Matrix4 {
	public float[][] matrix = new float[4][4];

	public static Matrix4 scratchA = new Matrix4();

	public static Matrix4 scratchB = new Matrix4();

	public Matrix4() {
		setIdentity();
	}

	public void setIdentity() {
		this.matrix[0][0] = 1.0F;
		this.matrix[0][1] = 0.0F;
		this.matrix[0][2] = 0.0F;
		this.matrix[0][3] = 0.0F;
		this.matrix[1][0] = 0.0F;
		this.matrix[1][1] = 1.0F;
		this.matrix[1][2] = 0.0F;
		this.matrix[1][3] = 0.0F;
		this.matrix[2][0] = 0.0F;
		this.matrix[2][1] = 0.0F;
		this.matrix[2][2] = 1.0F;
		this.matrix[2][3] = 0.0F;
		this.matrix[3][0] = 0.0F;
		this.matrix[3][1] = 0.0F;
		this.matrix[3][2] = 0.0F;
		this.matrix[3][3] = 1.0F;
	}

	public void copyFrom(Matrix4 other) {
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				this.matrix[i][j] = other.matrix[i][j];
	}

	/**
	 * The product goes into scratchB first because writing straight into this.matrix would
	 * overwrite entries still needed for later elements; it is then copied back and this is
	 * returned for chaining.
	 */
	public Matrix4 multiply(Matrix4 right) {
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++) {
				((Matrix4) scratchB).matrix[i][j] = (this.matrix[i][0] * right.matrix[0][j] + this.matrix[i][1] * right.matrix[1][j] + this.matrix[i][2] * right.matrix[2][j] + this.matrix[i][3] * right.matrix[3][j]);
			}

		copyFrom(scratchB);
		return this;
	}

	public Matrix4 setRotation(Quaternion q) {
		// Doubled component products give the rotation entries, laid out transposed for the
		// row-vector convention; the result is a pure rotation only for a unit quaternion, since
		// no length is divided out.
		float xx = 2.0F * q.qx * q.qx;
		float yy = 2.0F * q.qy * q.qy;
		float zz = 2.0F * q.qz * q.qz;
		float xy = 2.0F * q.qx * q.qy;
		float xz = 2.0F * q.qx * q.qz;
		float xw = 2.0F * q.qx * q.qw;
		float yz = 2.0F * q.qy * q.qz;
		float yw = 2.0F * q.qy * q.qw;
		float zw = 2.0F * q.qz * q.qw;

		scratchA.setIdentity();
		((Matrix4) scratchA).matrix[0][0] = (1.0F - yy - zz);
		((Matrix4) scratchA).matrix[0][1] = (xy + zw);
		((Matrix4) scratchA).matrix[0][2] = (xz - yw);
		((Matrix4) scratchA).matrix[1][0] = (xy - zw);
		((Matrix4) scratchA).matrix[1][1] = (1.0F - xx - zz);
		((Matrix4) scratchA).matrix[1][2] = (yz + xw);
		((Matrix4) scratchA).matrix[2][0] = (xz + yw);
		((Matrix4) scratchA).matrix[2][1] = (yz - xw);
		((Matrix4) scratchA).matrix[2][2] = (1.0F - xx - yy);
		multiply(scratchA);
		return this;
	}

	public Matrix4 setScale(float sx, float sy, float sz) {
		scratchA.setIdentity();
		((Matrix4) scratchA).matrix[0][0] = sx;
		((Matrix4) scratchA).matrix[1][1] = sy;
		((Matrix4) scratchA).matrix[2][2] = sz;
		multiply(scratchA);
		return this;
	}

	public Matrix4 setTranslation(Vector3 translation) {
		scratchA.setIdentity();
		((Matrix4) scratchA).matrix[3][0] = translation.x;
		((Matrix4) scratchA).matrix[3][1] = translation.y;
		((Matrix4) scratchA).matrix[3][2] = translation.z;
		multiply(scratchA);
		return this;
	}
}
