/**
 * Builds an axis-aligned box from the first vertexCount vertex positions and tests it against the
 * view volume by checking its eight corners. The constructor scans the positions for per-axis
 * minima and maxima, then stores every min/max combination: bit 0 of the corner index picks x, bit
 * 1 picks y and bit 2 picks z. clipTest transforms each corner through the single scratch vector,
 * so a test allocates nothing.
 */
public class BoundingBox {
	public Vector3 scratch;
	public Vector3[] corners;

	public BoundingBox(int vertexCount, notionVertex[] vertices) {
		// With vertexCount of zero the minima stay Float.MAX_VALUE and the maxima stay
		// -Float.MAX_VALUE.
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
		for (int i = 0; i < vertexCount; i++) {
			if (vertices[i].position.x < minX) minX = vertices[i].position.x;
			if (vertices[i].position.x > maxX) maxX = vertices[i].position.x;
			if (vertices[i].position.y < minY) minY = vertices[i].position.y;
			if (vertices[i].position.y > maxY) maxY = vertices[i].position.y;
			if (vertices[i].position.z < minZ) minZ = vertices[i].position.z;
			if (vertices[i].position.z > maxZ) maxZ = vertices[i].position.z;
		}

		this.corners = new Vector3[8];
		this.corners[0] = new Vector3(minX, minY, minZ);
		this.corners[1] = new Vector3(maxX, minY, minZ);
		this.corners[2] = new Vector3(minX, maxY, minZ);
		this.corners[3] = new Vector3(maxX, maxY, minZ);
		this.corners[4] = new Vector3(minX, minY, maxZ);
		this.corners[5] = new Vector3(maxX, minY, maxZ);
		this.corners[6] = new Vector3(minX, maxY, maxZ);
		this.corners[7] = new Vector3(maxX, maxY, maxZ);
		this.scratch = new Vector3();
	}

	// Returns 2 when all corners are outside one clip plane, 1 when some corner is outside a plane, 0 otherwise.
	public int clipTest(Projection projector) {
		int andX = 63;
		int orX = 0;
		for (int i = 0; i < 8; i++) {
			this.scratch.copyFrom(this.corners[i]);
			this.scratch.transform(projector);

			// Each bit marks one side of the view volume that the transformed corner lies beyond;
			// for example x=5, z=3 sets only bit value 1.
			int flags = 0;
			if (this.scratch.x > this.scratch.z) flags++;
			if (this.scratch.x < -this.scratch.z) flags += 2;
			if (this.scratch.y > this.scratch.z) flags += 4;
			if (this.scratch.y < -this.scratch.z) flags += 8;
			if (this.scratch.z > projector.getNearPlane()) flags += 16;
			if (this.scratch.z < projector.getFocalRatio()) flags += 32;

			// andX keeps only the bits every corner shares, so nonzero means all eight are beyond
			// the same plane; orX collects any bit from any corner.
			andX &= flags;
			orX |= flags;
		}

		if (andX != 0) return 2;
		if (orX != 0) return 1;
		return 0;
	}
}
