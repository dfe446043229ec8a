/**
 * A triangle to be drawn, holding three vertices, their corner data, a unit normal, a material and
 * flag bits. It decides its own visibility against an eye point and hands itself to the one driver
 * draw call picked by the material id and flags. Only the full constructor computes the normal;
 * after the empty constructor, computeNormal or setNormal must run before isFrontFacing gives a
 * meaningful answer.
 */
public class Triangle {

	public Triangle() {
		vertices = new notionVertex[3];
		corners = new Corner[3];
		normal = new Vector3();
	}
	
	public Triangle(notionVertex v1, notionVertex v2, notionVertex v3, Corner k1, Corner k2, Corner k3) {
		normal = new Vector3();
		vertices = new notionVertex[3];
		vertices[0] = v1;
		vertices[1] = v2;
		vertices[2] = v3;
		corners = new Corner[3];
		corners[0] = k1;
		corners[1] = k2;
		corners[2] = k3;
		computeNormal();
	}
	
	// normal = normalize((v1 - v2) x (v1 - v0))
	public void computeNormal() {
		Vector3 n1 = new Vector3();
		Vector3 n2 = new Vector3();
		n1.copyFrom(this.vertices[1].position);
		n1.subtract(this.vertices[2].position);
		n2.copyFrom(this.vertices[1].position);
		n2.subtract(this.vertices[0].position);
		n1.cross(n2);
		
		this.normal.copyFrom(n1);
		this.normal.normalize();
	}
	
	public final int getFlags() {
		return this.flags;
	}
	
	public int getMaxDepth() {
		int r = 0;
		// The running maximum starts at zero, so depths -2, 5 and 3 give 5, but all-negative
		// depths give 0.
		if (vertices[0].depth > r) {
			r = vertices[0].depth;
		}
		if (vertices[1].depth > r) {
			r = vertices[1].depth;
		}
		if (vertices[2].depth > r) {
			r = vertices[2].depth;
		}
		return r;
	}
	
	public boolean isFrontFacing(Vector3 eye) {
		float xA = this.vertices[0].position.x;
		float yA = this.vertices[0].position.y;
		float zA = this.vertices[0].position.z;
		float xB = xA - eye.x;
		float yB = yA - eye.y;
		float zB = zA - eye.z;
		float nx = this.normal.x;
		float ny = this.normal.y;
		float nz = this.normal.z;
		// Dot product of the eye-to-vertex vector with the normal: it is negative when the normal
		// points back toward the eye. A zero result (seen edge-on) counts as not front facing.
		float dot = (xB * nx + yB * ny + zB * nz);
		if (dot >= 0) {
			return false;
		}
		return true;
	}
	
	public void execute() {
		// Only the low eight bits of the id choose the path, so id 0x105 acts as 5. Ids with no
		// case here draw nothing.
		switch (this.material.getMaterialId() & 255) {
		case 1: {
			RenderEngine.driver.drawTriangle(this);
			break;
		}
		case 3: {
			RenderEngine.driver.drawBlended(this);
			break;
		}
		case 4: {
			if ((this.flags & 1) == 1) {
				RenderEngine.driver.drawPerspective(this, material.getTexture());
			}
			break;
		}
		case 5: {
			// Bit 1 (perspective) wins over bit 4 (additive) when both are set.
			if ((this.flags & 1) == 1) {
				RenderEngine.driver.drawPerspective(this, material.getTexture());
			} else if ((this.flags & 4) == 4) {
				RenderEngine.driver.drawAdditive(this, material.getTexture());
			} else {
				RenderEngine.driver.drawAffine(this, material.getTexture());
			}
			break;
		}
		case 7: {
			RenderEngine.driver.drawShaded(this, material.getTexture());
			break;
		}
		case 8: {
			RenderEngine.driver.drawLightmapped(this, material.getTexture(), material.getLightmap());
			break;
		}
		case 9: {
			// The second coordinate set overwrites u and v in the shared corners, so later use of
			// these corners sees the second set.
			corners[0].u = corners[0].u2;
			corners[0].v = corners[0].v2;
			corners[1].u = corners[1].u2;
			corners[1].v = corners[1].v2;
			corners[2].u = corners[2].u2;
			corners[2].v = corners[2].v2;
			if ((this.flags & 1) == 1) {
				RenderEngine.driver.drawPerspective(this, material.getTexture());
			} else if ((this.flags & 4) == 4) {
				RenderEngine.driver.drawAdditive(this, material.getTexture());
			} else {
				RenderEngine.driver.drawAffine(this, material.getTexture());
			}
			break;
		}
		case 10: {
			RenderEngine.driver.drawTextured(this, material.getTexture(), material.getShader());
			break;
		}
		case 12: {
			RenderEngine.driver.drawLightmapped(this, material.getTexture(), material.getLightmap(), material.getShader());
			break;
		}
		case 13: {
			RenderEngine.driver.drawLightmapped(this, material.getTexture(), material.getLightmap(), material.getShader());
			break;
		}
		case 14: {
			// Whole-value comparisons, not bit tests: flags 5 matches neither branch and draws
			// nothing.
			if (this.flags == 1) {
				RenderEngine.driver.drawFogged(this, (ShadedTexture) material.getTexture());
			} else if (this.flags == 3) {
				RenderEngine.driver.drawFogBlended(this, (ShadedTexture) material.getTexture());
			}
			break;
		}
		}
	}
	
	public final void setMaterial(Material material) {
		this.material = material;
	}
	
	public final void setNormal(float x, float y, float z) {
		// The input need not be unit length, since it is normalized here.
		this.normal.set(x, y, z);
		this.normal.normalize();
	}
	
	public final void setFlags(int f) {
		this.flags = f;
	}

	public Material material; public int flags;
	public notionVertex[] vertices;
	public Corner[] corners;
	public Vector3 normal;
	public Triangle neighbor;
}
