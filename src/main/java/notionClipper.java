public class notionClipper
{
    public Projection projector;
    public TriangleQueue rasterizer;
    public VertexPool vertexTransform;
    public CornerPool lighting;
    public TrianglePool polygonBuilder;
    public int depth;
    public notionVertex[] vertexStackA;
    public notionVertex[] vertexStackB;
    public Corner[] attribStackA;
    public Corner[] attribStackB;
    public Vector3 target;
    public Material context;
    public int mode;
    
    public notionClipper() {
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
    public void clipTriangle(final notionVertex shadow0, final notionVertex shadow1, final notionVertex shadow2, final Corner attrib0, final Corner attrib1, final Corner attrib2, final int planeMask) {
        ++this.depth;
        final notionVertex clipA = this.vertexStackA[this.depth];
        final notionVertex clipB = this.vertexStackB[this.depth];
        final Corner clipAttribA = this.attribStackA[this.depth];
        final Corner clipAttribB = this.attribStackB[this.depth];
        if (planeMask == 0) {
            final notionVertex obtain = this.vertexTransform.obtain(shadow0.clipPosition);
            final notionVertex obtain2 = this.vertexTransform.obtain(shadow1.clipPosition);
            final notionVertex obtain3 = this.vertexTransform.obtain(shadow2.clipPosition);
            this.projector.computeScreenCoords(obtain);
            this.projector.computeScreenCoords(obtain2);
            this.projector.computeScreenCoords(obtain3);
            final Triangle obtain4 = this.polygonBuilder.obtain(this.context, obtain, obtain2, obtain3, this.lighting.obtainCopy(attrib0), this.lighting.obtainCopy(attrib1), this.lighting.obtainCopy(attrib2), this.target, this.mode);
            this.rasterizer.add(obtain4);
        }
        else if ((shadow0.outcode & planeMask) != 0x0) {
            if ((shadow1.outcode & planeMask) != 0x0) {
                if ((shadow2.outcode & planeMask) != 0x0) {
                    return;
                }
                this.intersectEdge(planeMask, shadow2, shadow0, clipA, attrib2, attrib0, clipAttribA);
                this.intersectEdge(planeMask, shadow2, shadow1, clipB, attrib2, attrib1, clipAttribB);
                this.clipTriangle(shadow2, clipA, clipB, attrib2, clipAttribA, clipAttribB, planeMask >> 1);
            }
            else if ((shadow2.outcode & planeMask) != 0x0) {
                this.intersectEdge(planeMask, shadow1, shadow0, clipA, attrib1, attrib0, clipAttribA);
                this.intersectEdge(planeMask, shadow1, shadow2, clipB, attrib1, attrib2, clipAttribB);
                this.clipTriangle(clipA, shadow1, clipB, clipAttribA, attrib1, clipAttribB, planeMask >> 1);
            }
            else {
                this.intersectEdge(planeMask, shadow1, shadow0, clipA, attrib1, attrib0, clipAttribA);
                this.intersectEdge(planeMask, shadow2, shadow0, clipB, attrib2, attrib0, clipAttribB);
                this.clipTriangle(clipA, shadow1, shadow2, clipAttribA, attrib1, attrib2, planeMask >> 1);
                this.clipTriangle(clipA, shadow2, clipB, clipAttribA, attrib2, clipAttribB, planeMask >> 1);
            }
        }
        else if ((shadow1.outcode & planeMask) != 0x0) {
            if ((shadow2.outcode & planeMask) != 0x0) {
                this.intersectEdge(planeMask, shadow0, shadow1, clipA, attrib0, attrib1, clipAttribA);
                this.intersectEdge(planeMask, shadow0, shadow2, clipB, attrib0, attrib2, clipAttribB);
                this.clipTriangle(shadow0, clipA, clipB, attrib0, clipAttribA, clipAttribB, planeMask >> 1);
            }
            else {
                this.intersectEdge(planeMask, shadow0, shadow1, clipA, attrib0, attrib1, clipAttribA);
                this.intersectEdge(planeMask, shadow2, shadow1, clipB, attrib2, attrib1, clipAttribB);
                this.clipTriangle(shadow0, clipA, shadow2, attrib0, clipAttribA, attrib2, planeMask >> 1);
                this.clipTriangle(clipA, clipB, shadow2, clipAttribA, clipAttribB, attrib2, planeMask >> 1);
            }
        }
        else if ((shadow2.outcode & planeMask) != 0x0) {
            this.intersectEdge(planeMask, shadow0, shadow2, clipA, attrib0, attrib2, clipAttribA);
            this.intersectEdge(planeMask, shadow1, shadow2, clipB, attrib1, attrib2, clipAttribB);
            this.clipTriangle(clipA, shadow0, shadow1, clipAttribA, attrib0, attrib1, planeMask >> 1);
            this.clipTriangle(clipA, shadow1, clipB, clipAttribA, attrib1, clipAttribB, planeMask >> 1);
        }
        else {
            this.clipTriangle(shadow0, shadow1, shadow2, attrib0, attrib1, attrib2, planeMask >> 1);
        }
    }
    
    // Sets one bit per frustum plane the vertex lies outside of; 32 alone marks the far side.
    public void computeOutcode(final notionVertex vertex) {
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
        if (vertex.clipPosition.z < this.projector.getFocalRatio()) {
            vertex.outcode = 32;
        }
    }
    
    private void intersectEdge(final int plane, final notionVertex nobjectLine, final notionVertex nobjectLine2, final notionVertex objectLine, final Corner attribFrom, final Corner attribTo, final Corner attribOut) {
        float distFrom = 0.0f;
        float distTo = 0.0f;
        switch (plane) {
            case 1: {
                distFrom = nobjectLine.clipPosition.z - this.projector.getNearPlane();
                distTo = nobjectLine2.clipPosition.z - this.projector.getNearPlane();
                break;
            }
            case 2: {
                distFrom = nobjectLine.clipPosition.z + nobjectLine.clipPosition.y;
                distTo = nobjectLine2.clipPosition.z + nobjectLine2.clipPosition.y;
                break;
            }
            case 4: {
                distFrom = nobjectLine.clipPosition.z - nobjectLine.clipPosition.y;
                distTo = nobjectLine2.clipPosition.z - nobjectLine2.clipPosition.y;
                break;
            }
            case 8: {
                distFrom = nobjectLine.clipPosition.z + nobjectLine.clipPosition.x;
                distTo = nobjectLine2.clipPosition.z + nobjectLine2.clipPosition.x;
                break;
            }
            case 16: {
                distFrom = nobjectLine.clipPosition.z - nobjectLine.clipPosition.x;
                distTo = nobjectLine2.clipPosition.z - nobjectLine2.clipPosition.x;
                break;
            }
            case 32: {
                distFrom = nobjectLine.clipPosition.z - this.projector.getFocalRatio();
                distTo = nobjectLine2.clipPosition.z - this.projector.getFocalRatio();
                break;
            }
        }
        final float t = distFrom / (distFrom - distTo);
        final float invT = 1.0f - t;
        objectLine.clipPosition.x = t * nobjectLine2.clipPosition.x + invT * nobjectLine.clipPosition.x;
        objectLine.clipPosition.y = t * nobjectLine2.clipPosition.y + invT * nobjectLine.clipPosition.y;
        objectLine.clipPosition.z = t * nobjectLine2.clipPosition.z + invT * nobjectLine.clipPosition.z;
        objectLine.outcode = 0;
        attribOut.u = t * attribTo.u + invT * attribFrom.u;
        attribOut.v = t * attribTo.v + invT * attribFrom.v;
        attribOut.u2 = (int)(t * attribTo.u2 + invT * attribFrom.u2);
        attribOut.v2 = (int)(t * attribTo.v2 + invT * attribFrom.v2);
        attribOut.color.red = t * attribTo.color.red + invT * attribFrom.color.red;
        attribOut.color.green = t * attribTo.color.green + invT * attribFrom.color.green;
        attribOut.color.blue = t * attribTo.color.blue + invT * attribFrom.color.blue;
        // Only the planes still to be clipped are tested again; cases fall through on purpose.
        switch (plane) {
            case 32: {
                if (objectLine.clipPosition.x > objectLine.clipPosition.z) {
                    objectLine.outcode |= 0x10;
                }
            }
            case 16: {
                if (objectLine.clipPosition.x < -objectLine.clipPosition.z) {
                    objectLine.outcode |= 0x8;
                }
            }
            case 8: {
                if (objectLine.clipPosition.y > objectLine.clipPosition.z) {
                    objectLine.outcode |= 0x4;
                }
            }
            case 4: {
                if (objectLine.clipPosition.y < -objectLine.clipPosition.z) {
                    objectLine.outcode |= 0x2;
                }
            }
            case 2: {
                if (objectLine.clipPosition.z > this.projector.getNearPlane()) {
                    objectLine.outcode |= 0x1;
                }
                break;
            }
        }
    }
    
    public void bind(final Projection projector, final TriangleQueue rasterizer, final VertexPool vertexTransform, final CornerPool lighting, final TrianglePool polygonBuilder, final Material context) {
        this.projector = projector;
        this.rasterizer = rasterizer;
        this.vertexTransform = vertexTransform;
        this.lighting = lighting;
        this.polygonBuilder = polygonBuilder;
        this.context = context;
    }
    
    public final void reset(final int mode, final Vector3 target) {
        this.depth = -1;
        this.target = target;
        this.mode = mode;
    }
}
