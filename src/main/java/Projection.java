/**
 * Extends Matrix4 with perspective constants and maps vertex positions to clip space, then to
 * integer screen coordinates and a depth scaled by 65536. resize bumps the static frameVersion,
 * and each vertex stores the version it was last processed in. That lets projectVertex and
 * computeScreenCoords each run at most once per vertex per version, while projectIfChanged does
 * both steps under the viewFrame stamp alone. resize also resets the matrix to identity, and
 * buildMatrix applies its scale on top of whatever the matrix already holds.
 */
public class Projection extends Matrix4 {
	public float focalRatio;

	public float nearPlane;

	public float scaleX;

	public float scaleY;

	public float scaleZ;

	public float depthFactor;

	public float centerX;

	public float centerY;

	public static int frameVersion = 0;

	public Projection(float fovH, float near, float far, float aspectRatio) {
		// For example near=1 and far=100 give focalRatio 0.01, scaleZ 0.01 and depthFactor 1/0.99;
		// nearPlane is 1 in these formulas and only afterwards scaled to 0.95.
		this.focalRatio = (near / far);
		this.nearPlane = 1.0F;
		this.scaleX = (this.focalRatio / (near * (float) Math.tan(fovH / 2.0D)));
		this.scaleY = (this.scaleX * aspectRatio);
		this.scaleZ = (this.focalRatio / near);
		this.depthFactor = (1.0F / (this.nearPlane - this.focalRatio));
		this.nearPlane *= 0.95F;
	}

	public void projectVertex(notionVertex v) {
		if (frameVersion == v.viewFrame) {
			return;
		}
		v.viewFrame = frameVersion;

		v.clipPosition.x = (v.position.x * super.matrix[0][0] + v.position.y * super.matrix[1][0] + v.position.z * super.matrix[2][0] + super.matrix[3][0]);
		v.clipPosition.y = (v.position.x * super.matrix[0][1] + v.position.y * super.matrix[1][1] + v.position.z * super.matrix[2][1] + super.matrix[3][1]);
		v.clipPosition.z = (v.position.x * super.matrix[0][2] + v.position.y * super.matrix[1][2] + v.position.z * super.matrix[2][2] + super.matrix[3][2]);
		RenderPipeline.vertexProcessor.computeOutcode(v);
	}

	public final float getNearPlane() {
		return this.nearPlane;
	}

	public final float getFocalRatio() {
		return this.focalRatio;
	}

	public final float getScaleX() {
		return this.scaleX;
	}

	public final float getScaleY() {
		return this.scaleY;
	}

	public Matrix4 buildMatrix() {
		return setScale(this.scaleX, this.scaleY, this.scaleZ);
	}

	public void computeScreenCoords(notionVertex v) {
		if (frameVersion == v.screenFrame) {
			return;
		}
		v.screenFrame = frameVersion;

		float invZ = 1.0F / v.clipPosition.z;
		v.invZ = invZ;

		// With width 320, centerX is 160, so a projected x of 1 maps to 319 and -1 maps to 1,
		// which keeps the pixel inside the width.
		v.screenX = ((int) (v.clipPosition.x * invZ * (this.centerX - 1.0F) + this.centerX));
		v.screenY = ((int) (v.clipPosition.y * invZ * (this.centerY - 1.0F) + this.centerY));
		// The result is 0 when z equals focalRatio and 65536 when z is 1, because depthFactor
		// cancels 1 - focalRatio.
		v.depth = ((int) ((1.0F - this.focalRatio * invZ) * this.depthFactor * 65536.0F));
	}

	public int computeDepth(float screenZ) {
		return (int) ((1.0F - this.focalRatio * (1.0F / screenZ)) * this.depthFactor * 65536.0F);
	}

	public void resize(int width, int height) {
		this.centerX = (width / 2);
		this.centerY = (height / 2);
		setIdentity();
		frameVersion += 1;
	}

	public boolean projectIfChanged(notionVertex v) {
		if (frameVersion == v.viewFrame) {
			return false;
		}
		v.viewFrame = frameVersion;

		v.clipPosition.x = (v.position.x * super.matrix[0][0] + v.position.y * super.matrix[1][0] + v.position.z * super.matrix[2][0] + super.matrix[3][0]);
		v.clipPosition.y = (v.position.x * super.matrix[0][1] + v.position.y * super.matrix[1][1] + v.position.z * super.matrix[2][1] + super.matrix[3][1]);
		v.clipPosition.z = (v.position.x * super.matrix[0][2] + v.position.y * super.matrix[1][2] + v.position.z * super.matrix[2][2] + super.matrix[3][2]);

		float invZ = 1.0F / v.clipPosition.z;
		v.invZ = invZ;

		v.screenX = ((int) (v.clipPosition.x * invZ * (this.centerX - 1.0F) + this.centerX));
		v.screenY = ((int) (v.clipPosition.y * invZ * (this.centerY - 1.0F) + this.centerY));
		v.depth = ((int) ((1.0F - this.focalRatio * invZ) * this.depthFactor * 65536.0F));
		return true;
	}
}
