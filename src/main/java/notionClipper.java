/**
 * Clips triangles in clip space against single-bit planes and queues the pieces that survive as
 * screen-space triangles. A caller supplies the projection, pools and output queue through bind,
 * calls reset before each triangle, sets each vertex's outcode with computeOutcode, then calls
 * clipTriangle with one plane bit, such as 32, to start from. clipTriangle handles one plane per
 * call: based on the outcodes it drops, keeps, shrinks or splits the triangle. intersectEdge
 * builds each new vertex and its blended corner data in preallocated scratch slots chosen by
 * depth. Pooled vertices and corners are taken, projected and queued only once the mask has
 * shifted down to zero.
 */
public class notionClipper
{
    public Projection projector;
    public TriangleQueue triangleQueue;
    public VertexPool vertexPool;
    public CornerPool cornerPool;
    public TrianglePool trianglePool;
    /**
     * Index of the scratch slots used by the current clipTriangle call; reset sets it to -1 and
     * every clipTriangle call raises it by one, so it must stay below the 64 slots allocated in
     * the constructor.
     */
    public int depth;
    /**
     * Scratch storage for edge intersections: each call writes its first new point into the A
     * arrays and its second into the B arrays.
     */
    public notionVertex[] vertexStackA;
    public notionVertex[] vertexStackB;
    public Corner[] attribStackA;
    public Corner[] attribStackB;
    public Vector3 normal;
    public Material material;
    public int flags;
    
    public notionClipper() {
        // Preallocating the scratch entries means clipping itself creates no objects; only
        // finished triangles draw from the pools.
        this.vertexStackA = new notionVertex[64];
        this.vertexStackB = new notionVertex[64];
        this.attribStackA = new Corner[64];
        this.attribStackB = new Corner[64];
        for (int i = 0; i < 64; ++i) {
            this.vertexStackA[i] = new notionVertex();
            this.vertexStackB[i] = new notionVertex();
            this.attribStackA[i] = new Corner();
            this.attribStackB[i] = new Corner();
        }
    }
    
    // Clips the triangle against one plane bit at a time, recursing with the next lower bit until none is left.
    public void clipTriangle(final notionVertex v0, final notionVertex v1, final notionVertex v2, final Corner attrib0, final Corner attrib1, final Corner attrib2, final int planeMask) {
        // A fresh slot per call keeps the points handed to the recursive calls from being
        // overwritten by the intersections those calls compute.
        ++this.depth;
        final notionVertex clipA = this.vertexStackA[this.depth];
        final notionVertex clipB = this.vertexStackB[this.depth];
        final Corner clipAttribA = this.attribStackA[this.depth];
        final Corner clipAttribB = this.attribStackB[this.depth];
        // No bits left: clip positions and corners are copied into pooled objects, so the scratch
        // slots can be reused for later triangles.
        if (planeMask == 0) {
            final notionVertex p0 = this.vertexPool.obtain(v0.clipPosition);
            final notionVertex p1 = this.vertexPool.obtain(v1.clipPosition);
            final notionVertex p2 = this.vertexPool.obtain(v2.clipPosition);
            this.projector.computeScreenCoords(p0);
            this.projector.computeScreenCoords(p1);
            this.projector.computeScreenCoords(p2);
            final Triangle triangle = this.trianglePool.obtain(this.material, p0, p1, p2, this.cornerPool.obtainCopy(attrib0), this.cornerPool.obtainCopy(attrib1), this.cornerPool.obtainCopy(attrib2), this.normal, this.flags);
            this.triangleQueue.add(triangle);
        }
        else if ((v0.outcode & planeMask) != 0x0) {
            if ((v1.outcode & planeMask) != 0x0) {
                if ((v2.outcode & planeMask) != 0x0) {
                    return;
                }
                // Only v2 is inside, so the triangle shrinks to v2 and the two points where its
                // edges cross the plane.
                this.intersectEdge(planeMask, v2, v0, clipA, attrib2, attrib0, clipAttribA);
                this.intersectEdge(planeMask, v2, v1, clipB, attrib2, attrib1, clipAttribB);
                this.clipTriangle(v2, clipA, clipB, attrib2, clipAttribA, clipAttribB, planeMask >> 1);
            }
            else if ((v2.outcode & planeMask) != 0x0) {
                this.intersectEdge(planeMask, v1, v0, clipA, attrib1, attrib0, clipAttribA);
                this.intersectEdge(planeMask, v1, v2, clipB, attrib1, attrib2, clipAttribB);
                this.clipTriangle(clipA, v1, clipB, clipAttribA, attrib1, clipAttribB, planeMask >> 1);
            }
            else {
                // Only v0 is outside: cutting off its corner leaves the quadrilateral clipA, v1,
                // v2, clipB, which is sent on as two triangles sharing the edge clipA to v2.
                this.intersectEdge(planeMask, v1, v0, clipA, attrib1, attrib0, clipAttribA);
                this.intersectEdge(planeMask, v2, v0, clipB, attrib2, attrib0, clipAttribB);
                this.clipTriangle(clipA, v1, v2, clipAttribA, attrib1, attrib2, planeMask >> 1);
                this.clipTriangle(clipA, v2, clipB, clipAttribA, attrib2, clipAttribB, planeMask >> 1);
            }
        }
        else if ((v1.outcode & planeMask) != 0x0) {
            if ((v2.outcode & planeMask) != 0x0) {
                this.intersectEdge(planeMask, v0, v1, clipA, attrib0, attrib1, clipAttribA);
                this.intersectEdge(planeMask, v0, v2, clipB, attrib0, attrib2, clipAttribB);
                this.clipTriangle(v0, clipA, clipB, attrib0, clipAttribA, clipAttribB, planeMask >> 1);
            }
            else {
                this.intersectEdge(planeMask, v0, v1, clipA, attrib0, attrib1, clipAttribA);
                this.intersectEdge(planeMask, v2, v1, clipB, attrib2, attrib1, clipAttribB);
                this.clipTriangle(v0, clipA, v2, attrib0, clipAttribA, attrib2, planeMask >> 1);
                this.clipTriangle(clipA, clipB, v2, clipAttribA, clipAttribB, attrib2, planeMask >> 1);
            }
        }
        else if ((v2.outcode & planeMask) != 0x0) {
            this.intersectEdge(planeMask, v0, v2, clipA, attrib0, attrib2, clipAttribA);
            this.intersectEdge(planeMask, v1, v2, clipB, attrib1, attrib2, clipAttribB);
            this.clipTriangle(clipA, v0, v1, clipAttribA, attrib0, attrib1, planeMask >> 1);
            this.clipTriangle(clipA, v1, clipB, clipAttribA, attrib1, clipAttribB, planeMask >> 1);
        }
        else {
            // All three vertices are inside this plane, so the triangle passes unchanged to the
            // next bit.
            this.clipTriangle(v0, v1, v2, attrib0, attrib1, attrib2, planeMask >> 1);
        }
    }
    
    // Sets one bit per frustum plane the vertex lies outside of; 32 alone marks the far side.
    public void computeOutcode(final notionVertex vertex) {
        // Coordinates are compared with plus or minus z, so z acts as the homogeneous w: x = 5
        // with z = 4 sets 16, and x = -5 with z = 4 sets 8.
        vertex.outcode = 0;
        if (vertex.clipPosition.x > vertex.clipPosition.z) {
            vertex.outcode += 16;
        }
        if (vertex.clipPosition.x < -vertex.clipPosition.z) {
            vertex.outcode += 8;
        }
        if (vertex.clipPosition.y > vertex.clipPosition.z) {
            vertex.outcode += 4;
        }
        if (vertex.clipPosition.y < -vertex.clipPosition.z) {
            vertex.outcode += 2;
        }
        if (vertex.clipPosition.z > this.projector.getNearPlane()) {
            ++vertex.outcode;
        }
        // Because this assigns rather than adds, such a vertex passes every lower-bit test in
        // clipTriangle and is cut only when the mask is 32.
        if (vertex.clipPosition.z < this.projector.getFocalRatio()) {
            vertex.outcode = 32;
        }
    }
    
    private void intersectEdge(final int plane, final notionVertex from, final notionVertex to, final notionVertex out, final Corner attribFrom, final Corner attribTo, final Corner attribOut) {
        float distFrom = 0.0f;
        float distTo = 0.0f;
        // Each case is a linear function of the position that is zero on the plane and has
        // opposite signs at the two ends; which side is positive varies by plane, since t only
        // needs the zero.
        switch (plane) {
            case 1: {
                distFrom = from.clipPosition.z - this.projector.getNearPlane();
                distTo = to.clipPosition.z - this.projector.getNearPlane();
                break;
            }
            case 2: {
                distFrom = from.clipPosition.z + from.clipPosition.y;
                distTo = to.clipPosition.z + to.clipPosition.y;
                break;
            }
            case 4: {
                distFrom = from.clipPosition.z - from.clipPosition.y;
                distTo = to.clipPosition.z - to.clipPosition.y;
                break;
            }
            case 8: {
                distFrom = from.clipPosition.z + from.clipPosition.x;
                distTo = to.clipPosition.z + to.clipPosition.x;
                break;
            }
            case 16: {
                distFrom = from.clipPosition.z - from.clipPosition.x;
                distTo = to.clipPosition.z - to.clipPosition.x;
                break;
            }
            case 32: {
                distFrom = from.clipPosition.z - this.projector.getFocalRatio();
                distTo = to.clipPosition.z - this.projector.getFocalRatio();
                break;
            }
        }
        // t is the fraction of the way from `from` to `to` at which the distance reaches zero:
        // distFrom 3 and distTo -1 give t = 3/4. A plane outside 1 to 32 leaves both distances 0,
        // so t is NaN.
        final float t = distFrom / (distFrom - distTo);
        final float invT = 1.0f - t;
        out.clipPosition.x = t * to.clipPosition.x + invT * from.clipPosition.x;
        out.clipPosition.y = t * to.clipPosition.y + invT * from.clipPosition.y;
        out.clipPosition.z = t * to.clipPosition.z + invT * from.clipPosition.z;
        out.outcode = 0;
        attribOut.u = t * attribTo.u + invT * attribFrom.u;
        attribOut.v = t * attribTo.v + invT * attribFrom.v;
        // u2 and v2 are ints, so the blend is truncated: 3 and 8 at t = 0.5 give 5.
        attribOut.u2 = (int)(t * attribTo.u2 + invT * attribFrom.u2);
        attribOut.v2 = (int)(t * attribTo.v2 + invT * attribFrom.v2);
        attribOut.color.red = t * attribTo.color.red + invT * attribFrom.color.red;
        attribOut.color.green = t * attribTo.color.green + invT * attribFrom.color.green;
        attribOut.color.blue = t * attribTo.color.blue + invT * attribFrom.color.blue;
        // Only the planes still to be clipped are tested again; cases fall through on purpose.
        switch (plane) {
            // Each label tests the bit one below its own: clipping at 8 tests 4, 2 and 1, while
            // plane 1 matches no label and leaves outcode 0.
            case 32: {
                if (out.clipPosition.x > out.clipPosition.z) {
                    out.outcode |= 0x10;
                }
            }
            case 16: {
                if (out.clipPosition.x < -out.clipPosition.z) {
                    out.outcode |= 0x8;
                }
            }
            case 8: {
                if (out.clipPosition.y > out.clipPosition.z) {
                    out.outcode |= 0x4;
                }
            }
            case 4: {
                if (out.clipPosition.y < -out.clipPosition.z) {
                    out.outcode |= 0x2;
                }
            }
            case 2: {
                if (out.clipPosition.z > this.projector.getNearPlane()) {
                    out.outcode |= 0x1;
                }
                break;
            }
        }
    }
    
    public void bind(final Projection projector, final TriangleQueue triangleQueue, final VertexPool vertexPool, final CornerPool cornerPool, final TrianglePool trianglePool, final Material material) {
        this.projector = projector;
        this.triangleQueue = triangleQueue;
        this.vertexPool = vertexPool;
        this.cornerPool = cornerPool;
        this.trianglePool = trianglePool;
        this.material = material;
    }
    
    public final void reset(final int flags, final Vector3 normal) {
        // Puts depth before the first slot, so the first clipTriangle call after a reset uses slot
        // 0.
        this.depth = -1;
        this.normal = normal;
        this.flags = flags;
    }
}
