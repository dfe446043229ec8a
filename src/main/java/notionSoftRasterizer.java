/**
 * Rasterizes screen-space triangles into an int pixel array one horizontal span at a time, with
 * several fill styles: affine textured, additive, lightmapped, vertex-coloured,
 * perspective-correct, palette-indexed and depth-fogged. Every draw method calls sortVertices,
 * computes edge slopes and per-pixel steps into static fields, walks rows from the top vertex to
 * the mid vertex and on to the bottom, and hands each row to a private span filler that reads
 * those statics. The working state is static, so it is shared by every instance and one draw call
 * must finish before another starts. Fogged drawing needs initDepthTable called first.
 */
public class notionSoftRasterizer implements RenderDriver {
    /**
     * The frame buffer passed to the constructor; pixels below is its pixel array, and the span
     * fillers write through that array.
     */
    public ScreenBuffer target;

    /**
     * Row stride of pixels, taken from the frame buffer's bitmap width; every row start is
     * computed as screenY * width, so pixel (x, y) is at y * width + x.
     */
    public int width;

    /**
     * Written in place by every span filler; colours are packed with red in bits 16-23, green in
     * 8-15 and blue in 0-7, the layout drawShaded builds and the 0xfefefe blending masks assume.
     */
    public int pixels[];

    /**
     * Packed colour offsets that drawShaded builds once per triangle and fillColorRampSpan reads
     * at offsets 0, 1, 2, ... along each span; its length caps the widest span drawShaded can
     * shade.
     */
    public int lineColors[];

    /**
     * Stores the buffer and its pixel array; lineColors gets the width argument as its length,
     * while the row stride comes from the bitmap's own width.
     */
    public notionSoftRasterizer(ScreenBuffer frameBuffer, int width, int height) {
        target = frameBuffer;
        this.width = frameBuffer.bitmap.width;
        pixels = frameBuffer.pixelArray;

        lineColors = new int[width];
    }

    public final void begin() {
    }

    /**
     * Draws a triangle with texture coordinates interpolated linearly in screen space, copying
     * texels straight into pixels. u and v are in texel units: they are multiplied by 256 into 8.8
     * fixed point, and the filler addresses the texture as 256 texels per row.
     */
    public void drawAffine(Triangle triangle, Bitmap texture) {
        // Must run first: it sets the static vertexTop, vertexMid, vertexBottom and uvTop, uvMid,
        // uvBottom that every later line reads.
        sortVertices(triangle);

        // Row counts of the three edges; after sorting, top is at or above mid and mid at or above
        // bottom, so all three are zero or positive and heightTopBot = heightTopMid +
        // heightMidBot. Example: rows 10, 30 and 50 give 20, 40 and 20.
        triangleHeightTopMid = vertexMid.screenY - vertexTop.screenY;
        triangleHeightTopBot = vertexBottom.screenY - vertexTop.screenY;
        triangleHeightMidBot = vertexBottom.screenY - vertexMid.screenY;

        // Local copies of the sorted corners' texture coordinates: index 0 is top, 1 is mid, 2 is
        // bottom.
        float u0f = uvTop.u;
        float v0f = uvTop.v;
        float u1f = uvMid.u;
        float v1f = uvMid.v;
        float u2f = uvBottom.u;
        float v2f = uvBottom.v;

        // Each edge's per-row change of x, u and v is its total change times the reciprocal
        // height. A zero height skips the division and leaves the previous triangle's values in
        // that edge's slope fields; such an edge spans no rows, so those slopes never reach a
        // drawn span. Example: top x 10, mid x 50 and height 20 give slopeXTopMid 2 pixels per
        // row.
        if (triangleHeightTopMid != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopMid;
            triangleSlopeXTopMid = (vertexMid.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopMid = (u1f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopMid = (v1f - v0f) * triangleInvHeightTopMid;
        }

        // triangleInvHeightTopMid is only a scratch reciprocal here, reused for the long
        // top-to-bottom edge.
        if (triangleHeightTopBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopBot;
            triangleSlopeXTopBot = (vertexBottom.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopBot = (u2f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopBot = (v2f - v0f) * triangleInvHeightTopMid;
        }

        // The short lower edge's slopes, used once the walk passes the mid vertex's row.
        if (triangleHeightMidBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightMidBot;
            triangleSlopeXMidBot = (vertexBottom.screenX - vertexMid.screenX) * triangleInvHeightTopMid;
            triangleSlopeUMidBot = (u2f - u1f) * triangleInvHeightTopMid;
            triangleSlopeVMidBot = (v2f - v1f) * triangleInvHeightTopMid;
        }

        // x, u and v where the long top-to-bottom edge crosses the mid vertex's row. Example: top
        // (10, 10), bottom (30, 50) and mid on row 30 give slopeXTopBot 20 / 40 = 0.5, so
        // triangleSpanX = 20 * 0.5 + 10 = 20.
        triangleSpanX = triangleHeightTopMid * triangleSlopeXTopBot + vertexTop.screenX;
        triangleSpanU = triangleHeightTopMid * triangleSlopeUTopBot + u0f;
        triangleSpanV = triangleHeightTopMid * triangleSlopeVTopBot + v0f;

        // Signed span width at the mid row, negative when the long edge lies left of the mid
        // vertex. Zero means the mid vertex sits on the long edge, so the triangle has no area;
        // returning also keeps the reciprocal below finite.
        triangleWidth = triangleSpanX - vertexMid.screenX;
        if (triangleWidth == 0.0F)
            return;
        // Widens the width by one pixel away from zero, so the u and v change is spread over the
        // pixel count including both ends. Example: span x 20 and mid x 50 give -30, widened to
        // -31.
        if (triangleWidth < 0.0F) {
            triangleWidth--;
        } else {
            triangleWidth++;
        }

        // Per-pixel u and v steps, from the mid vertex to the long edge; they are the same on
        // every row because the coordinates are planar in screen space. The sign works out either
        // way: with a negative width the quotient still measures change per pixel moving right.
        triangleInvHeightTopMid = 1.0F / triangleWidth;
        triangleStepU = (triangleSpanU - u1f) * triangleInvHeightTopMid;
        triangleStepV = (triangleSpanV - v1f) * triangleInvHeightTopMid;
        // Packs both steps into one int added per pixel: u's step in 8.8 fixed point in the top 16
        // bits, v's step scaled by the texture's fWidth in the low 16 bits.
        textureStep = ((int) (triangleStepU * 256F) << 16) + ((int) (triangleStepV * texture.fWidth) & 0xffff);

        // Offsets into pixels of the top, mid and bottom rows; the first half fills rows from the
        // top row up to but not including the mid row.
        int row = vertexTop.screenY * width;
        int rowEnd = vertexMid.screenY * width;
        int bottomRow = vertexBottom.screenY * width;
        // Published in the static texels, which fillAffineSpan reads.
        texels = texture.pixelData;
        // Both edges start at the top vertex's x; u and v are tracked only along the left edge,
        // since every span starts there and steps rightward by textureStep.
        float leftX = vertexTop.screenX;
        float rightX = vertexTop.screenX;
        float leftU = u0f;
        float leftV = v0f;
        float leftSlopeX;
        float leftSlopeU;
        float leftSlopeV;
        float rightSlopeX;
        // If the long edge is left of the mid vertex it is the left edge for the whole triangle
        // and only the right edge bends at the mid vertex; otherwise the left edge bends and
        // carries the short edges' u and v slopes. Example: span x 20 < mid x 50 takes the first
        // branch.
        if (triangleSpanX < vertexMid.screenX) {
            leftSlopeX = triangleSlopeXTopBot;
            leftSlopeU = triangleSlopeUTopBot;
            leftSlopeV = triangleSlopeVTopBot;
            rightSlopeX = triangleSlopeXTopMid;
        } else {
            leftSlopeX = triangleSlopeXTopMid;
            leftSlopeU = triangleSlopeUTopMid;
            leftSlopeV = triangleSlopeVTopMid;
            rightSlopeX = triangleSlopeXTopBot;
        }
        // Two halves: half 0 covers the rows from top to just above mid, half 1 continues with row
        // where half 0 stopped and runs through the bottom row itself, since rowEnd becomes
        // bottomRow + width.
        for (int half = 0; half < 2; half++) {
            // row is not reset between halves, so the second half picks up at the mid row.
            for (; row < rowEnd; row += width) {
                // The span runs from the left x to the right x, both truncated to int, end
                // exclusive, with no clipping, so every covered pixel must lie inside pixels. The
                // start coordinate packs leftU * 256 into the top 16 bits and leftV * 256 into the
                // low 16; each edge then advances by one row's slope.
                fillAffineSpan(row + (int) leftX, row + (int) rightX, ((int) (leftU * 256F) << 16) + ((int) (leftV * 256F) & 0xffff));
                leftX += leftSlopeX;
                rightX += rightSlopeX;
                leftU += leftSlopeU;
                leftV += leftSlopeV;
            }

            // The edge that bends restarts exactly at the mid vertex with its MidBot slopes, so
            // drift accumulated along the upper short edge is dropped. This block runs again after
            // the second half, but no span follows it.
            rowEnd = bottomRow + width;
            if (triangleSpanX < vertexMid.screenX) {
                rightX = vertexMid.screenX;
                rightSlopeX = triangleSlopeXMidBot;
            } else {
                leftX = vertexMid.screenX;
                leftU = u1f;
                leftV = v1f;
                leftSlopeX = triangleSlopeXMidBot;
                leftSlopeU = triangleSlopeUMidBot;
                leftSlopeV = triangleSlopeVMidBot;
            }
        }

    }

    /**
     * Same setup and edge walk as drawAffine, but each span goes to fillAdditiveSpan, which adds
     * the texel to the colour already in pixels with each channel capped at 255 instead of
     * replacing it.
     */
    public final void drawAdditive(Triangle triangle, Bitmap texture) {
        // Fills the static sorted vertices and corners that the rest of the method reads.
        sortVertices(triangle);

        triangleHeightTopMid = vertexMid.screenY - vertexTop.screenY;
        triangleHeightTopBot = vertexBottom.screenY - vertexTop.screenY;
        triangleHeightMidBot = vertexBottom.screenY - vertexMid.screenY;

        float u0f = uvTop.u;
        float v0f = uvTop.v;
        float u1f = uvMid.u;
        float v1f = uvMid.v;
        float u2f = uvBottom.u;
        float v2f = uvBottom.v;

        // Slopes are computed exactly as in drawAffine; a zero-height edge again keeps older
        // values that no drawn row uses.
        if (triangleHeightTopMid != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopMid;
            triangleSlopeXTopMid = (vertexMid.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopMid = (u1f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopMid = (v1f - v0f) * triangleInvHeightTopMid;
        }

        if (triangleHeightTopBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopBot;
            triangleSlopeXTopBot = (vertexBottom.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopBot = (u2f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopBot = (v2f - v0f) * triangleInvHeightTopMid;
        }

        if (triangleHeightMidBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightMidBot;
            triangleSlopeXMidBot = (vertexBottom.screenX - vertexMid.screenX) * triangleInvHeightTopMid;
            triangleSlopeUMidBot = (u2f - u1f) * triangleInvHeightTopMid;
            triangleSlopeVMidBot = (v2f - v1f) * triangleInvHeightTopMid;
        }

        triangleSpanX = triangleHeightTopMid * triangleSlopeXTopBot + vertexTop.screenX;
        triangleSpanU = triangleHeightTopMid * triangleSlopeUTopBot + u0f;
        triangleSpanV = triangleHeightTopMid * triangleSlopeVTopBot + v0f;

        // Same zero-area test and one-pixel widening as drawAffine; nothing is blended when the
        // mid vertex lies on the long edge.
        triangleWidth = triangleSpanX - vertexMid.screenX;
        if (triangleWidth == 0.0F)
            return;
        if (triangleWidth < 0.0F) {
            triangleWidth--;
        } else {
            triangleWidth++;
        }

        triangleInvHeightTopMid = 1.0F / triangleWidth;
        triangleStepU = (triangleSpanU - u1f) * triangleInvHeightTopMid;
        triangleStepV = (triangleSpanV - v1f) * triangleInvHeightTopMid;
        // textureStep is static and read on every pixel by fillAdditiveSpan, so it must be set
        // before the first span.
        textureStep = ((int) (triangleStepU * 256F) << 16) + ((int) (triangleStepV * texture.fWidth) & 0xffff);

        int row = vertexTop.screenY * width;
        int rowEnd = vertexMid.screenY * width;
        int bottomRow = vertexBottom.screenY * width;
        texels = texture.pixelData;
        float leftX = vertexTop.screenX;
        float rightX = vertexTop.screenX;
        float leftU = u0f;
        float leftV = v0f;
        float leftSlopeX;
        float leftSlopeU;
        float leftSlopeV;
        float rightSlopeX;
        if (triangleSpanX < vertexMid.screenX) {
            leftSlopeX = triangleSlopeXTopBot;
            leftSlopeU = triangleSlopeUTopBot;
            leftSlopeV = triangleSlopeVTopBot;
            rightSlopeX = triangleSlopeXTopMid;
        } else {
            leftSlopeX = triangleSlopeXTopMid;
            leftSlopeU = triangleSlopeUTopMid;
            leftSlopeV = triangleSlopeVTopMid;
            rightSlopeX = triangleSlopeXTopBot;
        }
        // Same two-half walk as drawAffine; only the span filler differs.
        for (int half = 0; half < 2; half++) {
            for (; row < rowEnd; row += width) {
                // The filler reads each target pixel before writing it, so the result depends on
                // what earlier draws left under this triangle.
                fillAdditiveSpan(row + (int) leftX, row + (int) rightX, ((int) (leftU * 256F) << 16) + ((int) (leftV * 256F) & 0xffff));
                leftX += leftSlopeX;
                rightX += rightSlopeX;
                leftU += leftSlopeU;
                leftV += leftSlopeV;
            }

            rowEnd = bottomRow + width;
            if (triangleSpanX < vertexMid.screenX) {
                rightX = vertexMid.screenX;
                rightSlopeX = triangleSlopeXMidBot;
            } else {
                leftX = vertexMid.screenX;
                leftU = u1f;
                leftV = v1f;
                leftSlopeX = triangleSlopeXMidBot;
                leftSlopeU = triangleSlopeUMidBot;
                leftSlopeV = triangleSlopeVMidBot;
            }
        }

    }

    public void drawTextured(Triangle triangle, Bitmap texture, Shader shader) {
    }

    /**
     * Like drawAffine but interpolates two coordinate pairs, u/v into texture and u2/v2 into
     * lightmap; fillDualSpan writes the capped sum of the two texels and does not read the
     * existing pixel.
     */
    public void drawLightmapped(Triangle triangle, Bitmap texture, Bitmap lightmap) {
        sortVertices(triangle);

        triangleHeightTopMid = vertexMid.screenY - vertexTop.screenY;
        triangleHeightTopBot = vertexBottom.screenY - vertexTop.screenY;
        triangleHeightMidBot = vertexBottom.screenY - vertexMid.screenY;

        // Every edge here carries five slopes, x, u, v, u2 and v2, each the total change times the
        // same reciprocal height.
        if (triangleHeightTopMid != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopMid;
            triangleSlopeXTopMid = (vertexMid.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopMid = (uvMid.u - uvTop.u) * triangleInvHeightTopMid;
            triangleSlopeVTopMid = (uvMid.v - uvTop.v) * triangleInvHeightTopMid;
            triangleSlopeU2TopMid = (uvMid.u2 - uvTop.u2) * triangleInvHeightTopMid;
            triangleSlopeV2TopMid = (uvMid.v2 - uvTop.v2) * triangleInvHeightTopMid;
        }
        if (triangleHeightTopBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopBot;
            triangleSlopeXTopBot = (vertexBottom.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopBot = (uvBottom.u - uvTop.u) * triangleInvHeightTopMid;
            triangleSlopeVTopBot = (uvBottom.v - uvTop.v) * triangleInvHeightTopMid;
            triangleSlopeU2TopBot = (uvBottom.u2 - uvTop.u2) * triangleInvHeightTopMid;
            triangleSlopeV2TopBot = (uvBottom.v2 - uvTop.v2) * triangleInvHeightTopMid;
        }

        if (triangleHeightMidBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightMidBot;
            triangleSlopeXMidBot = (vertexBottom.screenX - vertexMid.screenX) * triangleInvHeightTopMid;
            triangleSlopeUMidBot = (uvBottom.u - uvMid.u) * triangleInvHeightTopMid;
            triangleSlopeVMidBot = (uvBottom.v - uvMid.v) * triangleInvHeightTopMid;
            triangleSlopeU2MidBot = (uvBottom.u2 - uvMid.u2) * triangleInvHeightTopMid;
            triangleSlopeV2MidBot = (uvBottom.v2 - uvMid.v2) * triangleInvHeightTopMid;
        }

        // u2 and v2 at the long edge's crossing of the mid row, needed for the lightmap's
        // per-pixel steps.
        triangleSpanX = triangleHeightTopMid * triangleSlopeXTopBot + vertexTop.screenX;
        triangleSpanU = triangleHeightTopMid * triangleSlopeUTopBot + uvTop.u;
        triangleSpanV = triangleHeightTopMid * triangleSlopeVTopBot + uvTop.v;
        triangleSpanU2 = triangleHeightTopMid * triangleSlopeU2TopBot + uvTop.u2;
        triangleSpanV2 = triangleHeightTopMid * triangleSlopeV2TopBot + uvTop.v2;

        // Same zero-area return and one-pixel widening as drawAffine.
        triangleWidth = triangleSpanX - vertexMid.screenX;
        if (triangleWidth == 0.0F)
            return;
        if (triangleWidth < 0.0F) {
            triangleWidth--;
        } else {
            triangleWidth++;
        }

        // Both coordinate pairs share the one widened width, since the texture and the lightmap
        // cover the same pixels.
        triangleInvHeightTopMid = 1.0F / triangleWidth;
        triangleStepU = (triangleSpanU - uvMid.u) * triangleInvHeightTopMid;
        triangleStepV = (triangleSpanV - uvMid.v) * triangleInvHeightTopMid;
        triangleStepU2 = (triangleSpanU2 - uvMid.u2) * triangleInvHeightTopMid;
        triangleStepV2 = (triangleSpanV2 - uvMid.v2) * triangleInvHeightTopMid;
        textureStep = ((int) (triangleStepU * 256F) << 16) + ((int) (triangleStepV * texture.fWidth) & 0xffff);
        // Packs the lightmap steps like textureStep: u2's step in 8.8 fixed point in the top 16
        // bits, v2's step scaled by the lightmap's fWidth in the low 16.
        textureStep2 = ((int) (triangleStepU2 * 256F) << 16) + ((int) (triangleStepV2 * lightmap.fWidth) & 0xffff);

        int row = vertexTop.screenY * width;
        int rowEnd = vertexMid.screenY * width;
        int bottomRow = vertexBottom.screenY * width;
        texels = texture.pixelData;
        // Lightmap pixels published in the static lightmapTexels for fillDualSpan.
        lightmapTexels = lightmap.pixelData;
        float leftX = vertexTop.screenX;
        float rightX = vertexTop.screenX;
        float leftU = uvTop.u;
        float leftV = uvTop.v;
        float leftU2 = uvTop.u2;
        float leftV2 = uvTop.v2;
        float leftSlopeX;
        float leftSlopeU;
        float leftSlopeV;
        float leftSlopeU2;
        float leftSlopeV2;
        float rightSlopeX;
        // The long edge's side decides which edge carries all four coordinate slopes, as in
        // drawAffine.
        if (triangleSpanX < vertexMid.screenX) {
            leftSlopeX = triangleSlopeXTopBot;
            leftSlopeU = triangleSlopeUTopBot;
            leftSlopeV = triangleSlopeVTopBot;
            leftSlopeU2 = triangleSlopeU2TopBot;
            leftSlopeV2 = triangleSlopeV2TopBot;
            rightSlopeX = triangleSlopeXTopMid;
        } else {
            leftSlopeX = triangleSlopeXTopMid;
            leftSlopeU = triangleSlopeUTopMid;
            leftSlopeV = triangleSlopeVTopMid;
            leftSlopeU2 = triangleSlopeU2TopMid;
            leftSlopeV2 = triangleSlopeV2TopMid;
            rightSlopeX = triangleSlopeXTopBot;
        }
        for (int half = 0; half < 2; half++) {
            for (; row < rowEnd; row += width) {
                // Row offsets plus truncated edge x give the pixel indices, end exclusive.
                int spanStart = row + (int) leftX;
                int spanEnd = row + (int) rightX;
                // Both start coordinates pack u * 256 into the top 16 bits and v * 256 into the
                // low 16, one value for the texture and one for the lightmap.
                fillDualSpan(spanStart, spanEnd, ((int) (leftU * 256F) << 16) + ((int) (leftV * 256F) & 0xffff), ((int) (leftU2 * 256F) << 16) + ((int) (leftV2 * 256F) & 0xffff));
                leftX += leftSlopeX;
                rightX += rightSlopeX;
                leftU += leftSlopeU;
                leftV += leftSlopeV;
                leftU2 += leftSlopeU2;
                leftV2 += leftSlopeV2;
            }

            rowEnd = bottomRow + width;
            if (triangleSpanX < vertexMid.screenX) {
                rightX = vertexMid.screenX;
                rightSlopeX = triangleSlopeXMidBot;
            } else {
                // When the left edge bends, both coordinate pairs restart from the mid corner's
                // values along with x.
                leftX = vertexMid.screenX;
                leftU = uvMid.u;
                leftV = uvMid.v;
                leftU2 = uvMid.u2;
                leftV2 = uvMid.v2;
                leftSlopeX = triangleSlopeXMidBot;
                leftSlopeU = triangleSlopeUMidBot;
                leftSlopeV = triangleSlopeVMidBot;
                leftSlopeU2 = triangleSlopeU2MidBot;
                leftSlopeV2 = triangleSlopeV2MidBot;
            }
        }

    }

    /**
     * Draws a texture whose texel colour is added to a colour interpolated from the three corner
     * colours, each channel capped at 255. Corner colour components are scaled by 255, so a
     * component of 1.0 gives a full channel.
     */
    public void drawShaded(Triangle triangle, Bitmap texture) {
        // without any positive vertex colour the plain affine fill is used
        if (triangle.corners[0].color.red <= 0.0F && triangle.corners[0].color.green <= 0.0F && triangle.corners[0].color.blue <= 0.0F
                && triangle.corners[1].color.red <= 0.0F && triangle.corners[1].color.green <= 0.0F && triangle.corners[1].color.blue <= 0.0F
                && triangle.corners[2].color.red <= 0.0F && triangle.corners[2].color.green <= 0.0F && triangle.corners[2].color.blue <= 0.0F) {
            drawAffine(triangle, texture);
            return;
        }

        // Sorting happens only after the colour test, which reads the corners in their stored
        // order.
        sortVertices(triangle);

        triangleHeightTopMid = vertexMid.screenY - vertexTop.screenY;
        triangleHeightTopBot = vertexBottom.screenY - vertexTop.screenY;
        triangleHeightMidBot = vertexBottom.screenY - vertexMid.screenY;

        // Edges here also carry red, green and blue slopes alongside x, u and v.
        if (triangleHeightTopMid != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopMid;
            triangleSlopeXTopMid = (vertexMid.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopMid = (uvMid.u - uvTop.u) * triangleInvHeightTopMid;
            triangleSlopeVTopMid = (uvMid.v - uvTop.v) * triangleInvHeightTopMid;
            triangleSlopeRTopMid = (uvMid.color.red - uvTop.color.red) * triangleInvHeightTopMid;
            triangleSlopeGTopMid = (uvMid.color.green - uvTop.color.green) * triangleInvHeightTopMid;
            triangleSlopeBTopMid = (uvMid.color.blue - uvTop.color.blue) * triangleInvHeightTopMid;
        }
        if (triangleHeightTopBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopBot;
            triangleSlopeXTopBot = (vertexBottom.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopBot = (uvBottom.u - uvTop.u) * triangleInvHeightTopMid;
            triangleSlopeVTopBot = (uvBottom.v - uvTop.v) * triangleInvHeightTopMid;
            triangleSlopeRTopBot = (uvBottom.color.red - uvTop.color.red) * triangleInvHeightTopMid;
            triangleSlopeGTopBot = (uvBottom.color.green - uvTop.color.green) * triangleInvHeightTopMid;
            triangleSlopeBTopBot = (uvBottom.color.blue - uvTop.color.blue) * triangleInvHeightTopMid;
        }
        if (triangleHeightMidBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightMidBot;
            triangleSlopeXMidBot = (vertexBottom.screenX - vertexMid.screenX) * triangleInvHeightTopMid;
            triangleSlopeUMidBot = (uvBottom.u - uvMid.u) * triangleInvHeightTopMid;
            triangleSlopeVMidBot = (uvBottom.v - uvMid.v) * triangleInvHeightTopMid;
            triangleSlopeRMidBot = (uvBottom.color.red - uvMid.color.red) * triangleInvHeightTopMid;
            triangleSlopeGMidBot = (uvBottom.color.green - uvMid.color.green) * triangleInvHeightTopMid;
            triangleSlopeBMidBot = (uvBottom.color.blue - uvMid.color.blue) * triangleInvHeightTopMid;
        }

        // Colour at the long edge's crossing of the mid row, used for the per-pixel colour step.
        triangleSpanX = triangleHeightTopMid * triangleSlopeXTopBot + vertexTop.screenX;
        triangleSpanU = triangleHeightTopMid * triangleSlopeUTopBot + uvTop.u;
        triangleSpanV = triangleHeightTopMid * triangleSlopeVTopBot + uvTop.v;
        triangleSpanR = triangleHeightTopMid * triangleSlopeRTopBot + uvTop.color.red;
        triangleSpanG = triangleHeightTopMid * triangleSlopeGTopBot + uvTop.color.green;
        triangleSpanB = triangleHeightTopMid * triangleSlopeBTopBot + uvTop.color.blue;

        // Same zero-area return and one-pixel widening as drawAffine.
        triangleWidth = triangleSpanX - vertexMid.screenX;
        if (triangleWidth == 0.0F)
            return;
        if (triangleWidth < 0.0F) {
            triangleWidth--;
        } else {
            triangleWidth++;
        }

        triangleInvHeightTopMid = 1.0F / triangleWidth;
        triangleStepU = (triangleSpanU - uvMid.u) * triangleInvHeightTopMid;
        triangleStepV = (triangleSpanV - uvMid.v) * triangleInvHeightTopMid;
        float blue = 0.0F;
        float green = 0.0F;
        float red = 0.0F;
        // Colour steps use 255 over the width instead of 1 over it, so redStep and the others come
        // out in 0..255 units per pixel. Example: red 0.0 at the mid vertex and 1.0 on the long
        // edge over a widened width of 51 give 5 per pixel.
        triangleInvHeightTopMid = 255.0F / triangleWidth;
        float redStep = (triangleSpanR - uvMid.color.red) * triangleInvHeightTopMid;
        float greenStep = (triangleSpanG - uvMid.color.green) * triangleInvHeightTopMid;
        float blueStep = (triangleSpanB - uvMid.color.blue) * triangleInvHeightTopMid;
        // The ramp covers the widened width's magnitude and must not exceed lineColors' length.
        // Example: a width of -31 gives 31 entries.
        int rampLength = (int) triangleWidth;
        if (rampLength < 0) {
            rampLength = -rampLength;
        }
        // colour offsets along a span, added on top of each span's start colour
        for (int x = 0; x < rampLength; x++) {
            lineColors[x] = ((int) red << 16) + ((int) green << 8) + (int) blue;
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
        // Texture step as in drawAffine; the colour ramp and texture coordinates advance
        // independently along a span.
        textureStep = ((int) (triangleStepU * 256F) << 16) + ((int) (triangleStepV * texture.fWidth) & 0xffff);

        // From here the walk matches drawAffine, with the left edge also carrying red, green and
        // blue.
        int row = vertexTop.screenY * width;
        int rowEnd = vertexMid.screenY * width;
        int bottomRow = vertexBottom.screenY * width;
        texels = texture.pixelData;
        float leftX = vertexTop.screenX;
        float rightX = vertexTop.screenX;
        float leftU = uvTop.u;
        float leftV = uvTop.v;
        float leftR = uvTop.color.red;
        float leftG = uvTop.color.green;
        float leftB = uvTop.color.blue;
        float leftSlopeX;
        float leftSlopeU;
        float leftSlopeV;
        float leftSlopeR;
        float leftSlopeG;
        float leftSlopeB;
        float rightSlopeX;
        if (triangleSpanX < vertexMid.screenX) {
            leftSlopeX = triangleSlopeXTopBot;
            leftSlopeU = triangleSlopeUTopBot;
            leftSlopeV = triangleSlopeVTopBot;
            leftSlopeR = triangleSlopeRTopBot;
            leftSlopeG = triangleSlopeGTopBot;
            leftSlopeB = triangleSlopeBTopBot;
            rightSlopeX = triangleSlopeXTopMid;
        } else {
            leftSlopeX = triangleSlopeXTopMid;
            leftSlopeU = triangleSlopeUTopMid;
            leftSlopeV = triangleSlopeVTopMid;
            leftSlopeR = triangleSlopeRTopMid;
            leftSlopeG = triangleSlopeGTopMid;
            leftSlopeB = triangleSlopeBTopMid;
            rightSlopeX = triangleSlopeXTopBot;
        }
        for (int half = 0; half < 2; half++) {
            for (; row < rowEnd; row += width) {
                // The row's base colour is the left edge's colour times 255, packed as red << 16,
                // green << 8 and blue; fillColorRampSpan adds the lineColors offsets to it pixel
                // by pixel.
                fillColorRampSpan(row + (int) leftX, row + (int) rightX, ((int) (leftU * 256F) << 16) + ((int) (leftV * 256F) & 0xffff),
                        ((int) (leftR * 255F) << 16) + ((int) (leftG * 255F) << 8) + (int) (leftB * 255F));
                leftX += leftSlopeX;
                rightX += rightSlopeX;
                leftU += leftSlopeU;
                leftV += leftSlopeV;
                leftR += leftSlopeR;
                leftG += leftSlopeG;
                leftB += leftSlopeB;
            }

            rowEnd = bottomRow + width;
            if (triangleSpanX < vertexMid.screenX) {
                rightX = vertexMid.screenX;
                rightSlopeX = triangleSlopeXMidBot;
            } else {
                // The left edge restarts its colour from the mid corner as well as its x and
                // texture coordinates.
                leftX = vertexMid.screenX;
                leftU = uvMid.u;
                leftV = uvMid.v;
                leftR = uvMid.color.red;
                leftG = uvMid.color.green;
                leftB = uvMid.color.blue;
                leftSlopeX = triangleSlopeXMidBot;
                leftSlopeU = triangleSlopeUMidBot;
                leftSlopeV = triangleSlopeVMidBot;
                leftSlopeR = triangleSlopeRMidBot;
                leftSlopeG = triangleSlopeGMidBot;
                leftSlopeB = triangleSlopeBMidBot;
            }
        }

    }

    public void drawLightmapped(Triangle triangle, Bitmap texture, Bitmap lightmap, Shader shader) {
    }

    public boolean isReady() {
        return false;
    }

    /**
     * Perspective-correct fill from an 8-bit indexed texture: u and v are multiplied by each
     * vertex's invZ so that they, and invZ itself, vary linearly in screen space, and
     * fillPalettedSpan divides the interpolated invZ back out. Each texel is a byte index looked
     * up in the texture's palette.
     */
    public void drawPalettedTri(Triangle triangle, notionPalettedTexture texture) {
        sortVertices(triangle);

        // Heights and slopes follow the same pattern as drawAffine, with invZ added as a fourth
        // interpolated value.
        triangleHeightTopMid = vertexMid.screenY - vertexTop.screenY;
        triangleHeightTopBot = vertexBottom.screenY - vertexTop.screenY;
        triangleHeightMidBot = vertexBottom.screenY - vertexMid.screenY;

        float u0f = uvTop.u;
        float v0f = uvTop.v;
        float u1f = uvMid.u;
        float v1f = uvMid.v;
        float u2f = uvBottom.u;
        float v2f = uvBottom.v;

        // Multiplies the coordinates by invZ; the quotients interpolate linearly across the screen
        // where raw u and v would not. Example: u 64 at invZ 0.5 becomes 32.
        u0f *= vertexTop.invZ;
        v0f *= vertexTop.invZ;
        u1f *= vertexMid.invZ;
        v1f *= vertexMid.invZ;
        u2f *= vertexBottom.invZ;
        v2f *= vertexBottom.invZ;

        // invZ's own slope is kept per edge, since the span filler needs the interpolated invZ to
        // divide by.
        if (triangleHeightTopMid != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopMid;
            triangleSlopeXTopMid = (vertexMid.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopMid = (u1f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopMid = (v1f - v0f) * triangleInvHeightTopMid;
            triangleSlopeInvZTopMid = (vertexMid.invZ - vertexTop.invZ) * triangleInvHeightTopMid;
        }
        if (triangleHeightTopBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopBot;
            triangleSlopeXTopBot = (vertexBottom.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopBot = (u2f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopBot = (v2f - v0f) * triangleInvHeightTopMid;
            triangleSlopeInvZTopBot = (vertexBottom.invZ - vertexTop.invZ) * triangleInvHeightTopMid;
        }

        if (triangleHeightMidBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightMidBot;
            triangleSlopeXMidBot = (vertexBottom.screenX - vertexMid.screenX) * triangleInvHeightTopMid;
            triangleSlopeUMidBot = (u2f - u1f) * triangleInvHeightTopMid;
            triangleSlopeVMidBot = (v2f - v1f) * triangleInvHeightTopMid;
            triangleSlopeInvZMidBot = (vertexBottom.invZ - vertexMid.invZ) * triangleInvHeightTopMid;
        }

        // The long edge's premultiplied coordinates and invZ at the mid row.
        triangleSpanX = triangleHeightTopMid * triangleSlopeXTopBot + vertexTop.screenX;
        triangleSpanU = triangleHeightTopMid * triangleSlopeUTopBot + u0f;
        triangleSpanV = triangleHeightTopMid * triangleSlopeVTopBot + v0f;
        triangleSpanInvZ = triangleHeightTopMid * triangleSlopeInvZTopBot + vertexTop.invZ;

        // Same zero-area return and one-pixel widening as drawAffine.
        triangleWidth = triangleSpanX - vertexMid.screenX;
        if (triangleWidth == 0.0F)
            return;
        if (triangleWidth < 0.0F) {
            triangleWidth--;
        } else {
            triangleWidth++;
        }

        // Per-pixel steps of u * invZ, v * invZ and invZ across any span.
        triangleInvHeightTopMid = 1.0F / triangleWidth;
        triangleStepU = (triangleSpanU - u1f) * triangleInvHeightTopMid;
        triangleStepV = (triangleSpanV - v1f) * triangleInvHeightTopMid;
        triangleStepInvZ = (triangleSpanInvZ - vertexMid.invZ) * triangleInvHeightTopMid;
        // Sixteen-pixel multiples of those steps, used by the span fillers to jump from one exact
        // divide to the next.
        triangleStepU16 = triangleStepU * 16F;
        triangleStepV16 = triangleStepV * 16F;
        triangleStepInvZ16 = triangleStepInvZ * 16F;
        // Row offsets and edge state as in drawAffine, with the left edge also carrying invZ.
        int row = vertexTop.screenY * width;
        int rowEnd = vertexMid.screenY * width;
        int bottomRow = vertexBottom.screenY * width;
        float leftX = vertexTop.screenX;
        float rightX = vertexTop.screenX;
        float leftU = u0f;
        float leftV = v0f;
        float leftInvZ = vertexTop.invZ;
        float leftSlopeX;
        float leftSlopeU;
        float leftSlopeV;
        float leftSlopeInvZ;
        float rightSlopeX;
        // indices and palette are the statics fillPalettedSpan reads; this path does not use
        // texels.
        indices = texture.indices;
        palette = texture.palette;

        if (triangleSpanX < vertexMid.screenX) {
            leftSlopeX = triangleSlopeXTopBot;
            leftSlopeU = triangleSlopeUTopBot;
            leftSlopeV = triangleSlopeVTopBot;
            leftSlopeInvZ = triangleSlopeInvZTopBot;
            rightSlopeX = triangleSlopeXTopMid;
        } else {
            leftSlopeX = triangleSlopeXTopMid;
            leftSlopeU = triangleSlopeUTopMid;
            leftSlopeV = triangleSlopeVTopMid;
            leftSlopeInvZ = triangleSlopeInvZTopMid;
            rightSlopeX = triangleSlopeXTopBot;
        }
        for (int half = 0; half < 2; half++) {
            for (; row < rowEnd; row += width) {
                int spanStart = row + (int) leftX;
                int spanEnd = row + (int) rightX;
                // Unlike the affine paths, the coordinates go in as floats because the filler must
                // divide them by the interpolated invZ itself.
                fillPalettedSpan(spanStart, spanEnd, leftU, leftV, leftInvZ);
                leftX += leftSlopeX;
                rightX += rightSlopeX;
                leftU += leftSlopeU;
                leftV += leftSlopeV;
                leftInvZ += leftSlopeInvZ;
            }

            rowEnd = bottomRow + width;
            if (triangleSpanX < vertexMid.screenX) {
                rightX = vertexMid.screenX;
                rightSlopeX = triangleSlopeXMidBot;
            } else {
                // The left edge restarts from the mid vertex's premultiplied coordinates and its
                // invZ.
                leftX = vertexMid.screenX;
                leftU = u1f;
                leftV = v1f;
                leftInvZ = vertexMid.invZ;
                leftSlopeX = triangleSlopeXMidBot;
                leftSlopeU = triangleSlopeUMidBot;
                leftSlopeV = triangleSlopeVMidBot;
                leftSlopeInvZ = triangleSlopeInvZMidBot;
            }
        }

    }

    /**
     * Perspective-correct fill from a direct-colour texture, writing texels from the texture's
     * pixelData. A notionPalettedTexture is handed to drawPalettedTri instead, whose filler reads
     * indices and palette.
     */
    public void drawPerspective(Triangle triangle, Bitmap texture) {
        if (texture instanceof notionPalettedTexture) {
            drawPalettedTri(triangle, (notionPalettedTexture) texture);
            return;
        }

        // The rest mirrors drawPalettedTri step for step; only the texture data and span filler
        // differ.
        sortVertices(triangle);

        triangleHeightTopMid = vertexMid.screenY - vertexTop.screenY;
        triangleHeightTopBot = vertexBottom.screenY - vertexTop.screenY;
        triangleHeightMidBot = vertexBottom.screenY - vertexMid.screenY;

        float u0f = uvTop.u;
        float v0f = uvTop.v;
        float u1f = uvMid.u;
        float v1f = uvMid.v;
        float u2f = uvBottom.u;
        float v2f = uvBottom.v;
        // Coordinates divided by depth through invZ, so they interpolate linearly in screen space.
        u0f *= vertexTop.invZ;
        v0f *= vertexTop.invZ;
        u1f *= vertexMid.invZ;
        v1f *= vertexMid.invZ;
        u2f *= vertexBottom.invZ;
        v2f *= vertexBottom.invZ;

        if (triangleHeightTopMid != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopMid;
            triangleSlopeXTopMid = (vertexMid.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopMid = (u1f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopMid = (v1f - v0f) * triangleInvHeightTopMid;
            triangleSlopeInvZTopMid = (vertexMid.invZ - vertexTop.invZ) * triangleInvHeightTopMid;
        }

        if (triangleHeightTopBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopBot;
            triangleSlopeXTopBot = (vertexBottom.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopBot = (u2f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopBot = (v2f - v0f) * triangleInvHeightTopMid;
            triangleSlopeInvZTopBot = (vertexBottom.invZ - vertexTop.invZ) * triangleInvHeightTopMid;
        }

        if (triangleHeightMidBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightMidBot;
            triangleSlopeXMidBot = (vertexBottom.screenX - vertexMid.screenX) * triangleInvHeightTopMid;
            triangleSlopeUMidBot = (u2f - u1f) * triangleInvHeightTopMid;
            triangleSlopeVMidBot = (v2f - v1f) * triangleInvHeightTopMid;
            triangleSlopeInvZMidBot = (vertexBottom.invZ - vertexMid.invZ) * triangleInvHeightTopMid;
        }

        triangleSpanX = triangleHeightTopMid * triangleSlopeXTopBot + vertexTop.screenX;
        triangleSpanU = triangleHeightTopMid * triangleSlopeUTopBot + u0f;
        triangleSpanV = triangleHeightTopMid * triangleSlopeVTopBot + v0f;
        triangleSpanInvZ = triangleHeightTopMid * triangleSlopeInvZTopBot + vertexTop.invZ;

        triangleWidth = triangleSpanX - vertexMid.screenX;
        if (triangleWidth == 0.0F)
            return;
        if (triangleWidth < 0.0F) {
            triangleWidth--;
        } else {
            triangleWidth++;
        }

        // Per-pixel steps and their 16-pixel multiples, read by fillPerspectiveSpan.
        triangleInvHeightTopMid = 1.0F / triangleWidth;
        triangleStepU = (triangleSpanU - u1f) * triangleInvHeightTopMid;
        triangleStepV = (triangleSpanV - v1f) * triangleInvHeightTopMid;
        triangleStepInvZ = (triangleSpanInvZ - vertexMid.invZ) * triangleInvHeightTopMid;
        triangleStepU16 = triangleStepU * 16F;
        triangleStepV16 = triangleStepV * 16F;
        triangleStepInvZ16 = triangleStepInvZ * 16F;

        int row = vertexTop.screenY * width;
        int rowEnd = vertexMid.screenY * width;
        int bottomRow = vertexBottom.screenY * width;
        // texels is the only texture static fillPerspectiveSpan reads.
        texels = texture.pixelData;
        float leftX = vertexTop.screenX;
        float rightX = vertexTop.screenX;
        float leftU = u0f;
        float leftV = v0f;
        float leftInvZ = vertexTop.invZ;
        float leftSlopeX;
        float leftSlopeU;
        float leftSlopeV;
        float leftSlopeInvZ;
        float rightSlopeX;
        if (triangleSpanX < vertexMid.screenX) {
            leftSlopeX = triangleSlopeXTopBot;
            leftSlopeU = triangleSlopeUTopBot;
            leftSlopeV = triangleSlopeVTopBot;
            leftSlopeInvZ = triangleSlopeInvZTopBot;
            rightSlopeX = triangleSlopeXTopMid;
        } else {
            leftSlopeX = triangleSlopeXTopMid;
            leftSlopeU = triangleSlopeUTopMid;
            leftSlopeV = triangleSlopeVTopMid;
            leftSlopeInvZ = triangleSlopeInvZTopMid;
            rightSlopeX = triangleSlopeXTopBot;
        }
        for (int half = 0; half < 2; half++) {
            for (; row < rowEnd; row += width) {
                int spanStart = row + (int) leftX;
                int spanEnd = row + (int) rightX;
                // Passes the left edge's premultiplied u, v and invZ so the filler can divide
                // exactly at block boundaries.
                fillPerspectiveSpan(spanStart, spanEnd, leftU, leftV, leftInvZ);
                leftX += leftSlopeX;
                rightX += rightSlopeX;
                leftU += leftSlopeU;
                leftV += leftSlopeV;
                leftInvZ += leftSlopeInvZ;
            }

            // Second half through the bottom row, as in drawAffine.
            rowEnd = bottomRow + width;
            if (triangleSpanX < vertexMid.screenX) {
                rightX = vertexMid.screenX;
                rightSlopeX = triangleSlopeXMidBot;
            } else {
                leftX = vertexMid.screenX;
                leftU = u1f;
                leftV = v1f;
                leftInvZ = vertexMid.invZ;
                leftSlopeX = triangleSlopeXMidBot;
                leftSlopeU = triangleSlopeUMidBot;
                leftSlopeV = triangleSlopeVMidBot;
                leftSlopeInvZ = triangleSlopeInvZMidBot;
            }
        }

    }

    /**
     * Same perspective setup as drawPalettedTri, but fillPalettedAdditiveSpan adds each palette
     * colour to the existing pixel, capping each channel at 255.
     */
    public void drawPalettedAdditiveTri(Triangle triangle, notionPalettedTexture texture) {
        sortVertices(triangle);

        triangleHeightTopMid = vertexMid.screenY - vertexTop.screenY;
        triangleHeightTopBot = vertexBottom.screenY - vertexTop.screenY;
        triangleHeightMidBot = vertexBottom.screenY - vertexMid.screenY;

        float u0f = uvTop.u;
        float v0f = uvTop.v;
        float u1f = uvMid.u;
        float v1f = uvMid.v;
        float u2f = uvBottom.u;
        float v2f = uvBottom.v;

        // Premultiplies by invZ exactly as drawPalettedTri does.
        u0f *= vertexTop.invZ;
        v0f *= vertexTop.invZ;
        u1f *= vertexMid.invZ;
        v1f *= vertexMid.invZ;
        u2f *= vertexBottom.invZ;
        v2f *= vertexBottom.invZ;

        if (triangleHeightTopMid != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopMid;
            triangleSlopeXTopMid = (vertexMid.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopMid = (u1f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopMid = (v1f - v0f) * triangleInvHeightTopMid;
            triangleSlopeInvZTopMid = (vertexMid.invZ - vertexTop.invZ) * triangleInvHeightTopMid;
        }
        if (triangleHeightTopBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopBot;
            triangleSlopeXTopBot = (vertexBottom.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopBot = (u2f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopBot = (v2f - v0f) * triangleInvHeightTopMid;
            triangleSlopeInvZTopBot = (vertexBottom.invZ - vertexTop.invZ) * triangleInvHeightTopMid;
        }

        if (triangleHeightMidBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightMidBot;
            triangleSlopeXMidBot = (vertexBottom.screenX - vertexMid.screenX) * triangleInvHeightTopMid;
            triangleSlopeUMidBot = (u2f - u1f) * triangleInvHeightTopMid;
            triangleSlopeVMidBot = (v2f - v1f) * triangleInvHeightTopMid;
            triangleSlopeInvZMidBot = (vertexBottom.invZ - vertexMid.invZ) * triangleInvHeightTopMid;
        }

        triangleSpanX = triangleHeightTopMid * triangleSlopeXTopBot + vertexTop.screenX;
        triangleSpanU = triangleHeightTopMid * triangleSlopeUTopBot + u0f;
        triangleSpanV = triangleHeightTopMid * triangleSlopeVTopBot + v0f;
        triangleSpanInvZ = triangleHeightTopMid * triangleSlopeInvZTopBot + vertexTop.invZ;

        triangleWidth = triangleSpanX - vertexMid.screenX;
        if (triangleWidth == 0.0F)
            return;
        if (triangleWidth < 0.0F) {
            triangleWidth--;
        } else {
            triangleWidth++;
        }

        // Steps and 16-pixel multiples as in drawPalettedTri, read by fillPalettedAdditiveSpan.
        triangleInvHeightTopMid = 1.0F / triangleWidth;
        triangleStepU = (triangleSpanU - u1f) * triangleInvHeightTopMid;
        triangleStepV = (triangleSpanV - v1f) * triangleInvHeightTopMid;
        triangleStepInvZ = (triangleSpanInvZ - vertexMid.invZ) * triangleInvHeightTopMid;
        triangleStepU16 = triangleStepU * 16F;
        triangleStepV16 = triangleStepV * 16F;
        triangleStepInvZ16 = triangleStepInvZ * 16F;

        int row = vertexTop.screenY * width;
        int rowEnd = vertexMid.screenY * width;
        int bottomRow = vertexBottom.screenY * width;
        float leftX = vertexTop.screenX;
        float rightX = vertexTop.screenX;
        float leftU = u0f;
        float leftV = v0f;
        float leftInvZ = vertexTop.invZ;
        float leftSlopeX;
        float leftSlopeU;
        float leftSlopeV;
        float leftSlopeInvZ;
        float rightSlopeX;
        // Only palette and indices are set; the blend's other operand comes from pixels itself.
        palette = texture.palette;
        indices = texture.indices;

        if (triangleSpanX < vertexMid.screenX) {
            leftSlopeX = triangleSlopeXTopBot;
            leftSlopeU = triangleSlopeUTopBot;
            leftSlopeV = triangleSlopeVTopBot;
            leftSlopeInvZ = triangleSlopeInvZTopBot;
            rightSlopeX = triangleSlopeXTopMid;
        } else {
            leftSlopeX = triangleSlopeXTopMid;
            leftSlopeU = triangleSlopeUTopMid;
            leftSlopeV = triangleSlopeVTopMid;
            leftSlopeInvZ = triangleSlopeInvZTopMid;
            rightSlopeX = triangleSlopeXTopBot;
        }
        for (int half = 0; half < 2; half++) {
            for (; row < rowEnd; row += width) {
                int spanStart = row + (int) leftX;
                int spanEnd = row + (int) rightX;
                // The filler reads each target pixel before writing it.
                fillPalettedAdditiveSpan(spanStart, spanEnd, leftU, leftV, leftInvZ);
                leftX += leftSlopeX;
                rightX += rightSlopeX;
                leftU += leftSlopeU;
                leftV += leftSlopeV;
                leftInvZ += leftSlopeInvZ;
            }

            rowEnd = bottomRow + width;
            if (triangleSpanX < vertexMid.screenX) {
                rightX = vertexMid.screenX;
                rightSlopeX = triangleSlopeXMidBot;
            } else {
                leftX = vertexMid.screenX;
                leftU = u1f;
                leftV = v1f;
                leftInvZ = vertexMid.invZ;
                leftSlopeX = triangleSlopeXMidBot;
                leftSlopeU = triangleSlopeUMidBot;
                leftSlopeV = triangleSlopeVMidBot;
                leftSlopeInvZ = triangleSlopeInvZMidBot;
            }
        }

    }

    /**
     * Perspective-correct indexed fill whose colour comes from the texture's shadeTable, with the
     * table row chosen by a fog level looked up from depth. It relies on initDepthTable having
     * filled depthTable and set depthScale and fogStart.
     */
    public void drawFogged(Triangle triangle, ShadedTexture texture) {
        // all vertices closer than the fog start: draw without fog
        if (1.0F / triangle.vertices[0].invZ * depthScale <= fogStart && 1.0F / triangle.vertices[1].invZ * depthScale <= fogStart && 1.0F / triangle.vertices[2].invZ * depthScale <= fogStart) {
            // ShadedTexture is accepted where a notionPalettedTexture is expected, so it is that
            // type or a subtype; the unfogged path reads its palette and ignores shadeTable.
            drawPalettedTri(triangle, texture);
            return;
        }

        // Coordinates are premultiplied before the heights are taken, the reverse of
        // drawPalettedTri's order; the two steps are independent, so the slopes come out the same.
        sortVertices(triangle);

        float u0f = uvTop.u;
        float v0f = uvTop.v;
        float u1f = uvMid.u;
        float v1f = uvMid.v;
        float u2f = uvBottom.u;
        float v2f = uvBottom.v;
        u0f *= vertexTop.invZ;
        v0f *= vertexTop.invZ;
        u1f *= vertexMid.invZ;
        v1f *= vertexMid.invZ;
        u2f *= vertexBottom.invZ;
        v2f *= vertexBottom.invZ;

        triangleHeightTopMid = vertexMid.screenY - vertexTop.screenY;
        triangleHeightTopBot = vertexBottom.screenY - vertexTop.screenY;
        triangleHeightMidBot = vertexBottom.screenY - vertexMid.screenY;

        if (triangleHeightTopMid != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopMid;
            triangleSlopeXTopMid = (vertexMid.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopMid = (u1f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopMid = (v1f - v0f) * triangleInvHeightTopMid;
            triangleSlopeInvZTopMid = (vertexMid.invZ - vertexTop.invZ) * triangleInvHeightTopMid;
        }

        if (triangleHeightTopBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopBot;
            triangleSlopeXTopBot = (vertexBottom.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopBot = (u2f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopBot = (v2f - v0f) * triangleInvHeightTopMid;
            triangleSlopeInvZTopBot = (vertexBottom.invZ - vertexTop.invZ) * triangleInvHeightTopMid;
        }

        if (triangleHeightMidBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightMidBot;
            triangleSlopeXMidBot = (vertexBottom.screenX - vertexMid.screenX) * triangleInvHeightTopMid;
            triangleSlopeUMidBot = (u2f - u1f) * triangleInvHeightTopMid;
            triangleSlopeVMidBot = (v2f - v1f) * triangleInvHeightTopMid;
            triangleSlopeInvZMidBot = (vertexBottom.invZ - vertexMid.invZ) * triangleInvHeightTopMid;
        }

        // The long edge's premultiplied coordinates and invZ at the mid row; the span filler also
        // derives fog from the interpolated invZ.
        triangleSpanX = triangleHeightTopMid * triangleSlopeXTopBot + vertexTop.screenX;
        triangleSpanU = triangleHeightTopMid * triangleSlopeUTopBot + u0f;
        triangleSpanV = triangleHeightTopMid * triangleSlopeVTopBot + v0f;
        triangleSpanInvZ = triangleHeightTopMid * triangleSlopeInvZTopBot + vertexTop.invZ;

        triangleWidth = triangleSpanX - vertexMid.screenX;
        if (triangleWidth == 0.0F)
            return;
        if (triangleWidth < 0.0F) {
            triangleWidth--;
        } else {
            triangleWidth++;
        }

        // Steps and 16-pixel multiples read by fillFogSpan, as in drawPalettedTri.
        triangleInvHeightTopMid = 1.0F / triangleWidth;
        triangleStepU = (triangleSpanU - u1f) * triangleInvHeightTopMid;
        triangleStepV = (triangleSpanV - v1f) * triangleInvHeightTopMid;
        triangleStepInvZ = (triangleSpanInvZ - vertexMid.invZ) * triangleInvHeightTopMid;
        triangleStepU16 = triangleStepU * 16F;
        triangleStepV16 = triangleStepV * 16F;
        triangleStepInvZ16 = triangleStepInvZ * 16F;

        int row = vertexTop.screenY * width;
        int rowEnd = vertexMid.screenY * width;
        int bottomRow = vertexBottom.screenY * width;
        float leftX = vertexTop.screenX;
        float rightX = vertexTop.screenX;
        float leftU = u0f;
        float leftV = v0f;
        float leftInvZ = vertexTop.invZ;
        float leftSlopeX;
        float leftSlopeU;
        float leftSlopeV;
        float leftSlopeInvZ;
        float rightSlopeX;
        // shadeTable takes the palette's place: fillFogSpan indexes it by texel byte plus a fog
        // row offset.
        indices = texture.indices;
        shadeTable = texture.shadeTable;

        if (triangleSpanX < vertexMid.screenX) {
            leftSlopeX = triangleSlopeXTopBot;
            leftSlopeU = triangleSlopeUTopBot;
            leftSlopeV = triangleSlopeVTopBot;
            leftSlopeInvZ = triangleSlopeInvZTopBot;
            rightSlopeX = triangleSlopeXTopMid;
        } else {
            leftSlopeX = triangleSlopeXTopMid;
            leftSlopeU = triangleSlopeUTopMid;
            leftSlopeV = triangleSlopeVTopMid;
            leftSlopeInvZ = triangleSlopeInvZTopMid;
            rightSlopeX = triangleSlopeXTopBot;
        }
        for (int half = 0; half < 2; half++) {
            for (; row < rowEnd; row += width) {
                int spanStart = row + (int) leftX;
                int spanEnd = row + (int) rightX;
                // Each row's left-edge invZ feeds both the texture divide and the depth lookup for
                // fog.
                fillFogSpan(spanStart, spanEnd, leftU, leftV, leftInvZ);
                leftX += leftSlopeX;
                rightX += rightSlopeX;
                leftU += leftSlopeU;
                leftV += leftSlopeV;
                leftInvZ += leftSlopeInvZ;
            }

            rowEnd = bottomRow + width;
            if (triangleSpanX < vertexMid.screenX) {
                rightX = vertexMid.screenX;
                rightSlopeX = triangleSlopeXMidBot;
            } else {
                leftX = vertexMid.screenX;
                leftU = u1f;
                leftV = v1f;
                leftInvZ = vertexMid.invZ;
                leftSlopeX = triangleSlopeXMidBot;
                leftSlopeU = triangleSlopeUMidBot;
                leftSlopeV = triangleSlopeVMidBot;
                leftSlopeInvZ = triangleSlopeInvZMidBot;
            }
        }

    }

    /**
     * Fogged like drawFogged, but each shaded colour is added to the existing pixel with each
     * channel capped at 255; triangles whose vertices are all at or before fogStart go to
     * drawPalettedAdditiveTri.
     */
    public void drawFogBlended(Triangle triangle, ShadedTexture texture) {
        // all vertices closer than the fog start: draw without fog
        if (1.0F / triangle.vertices[0].invZ * depthScale <= fogStart && 1.0F / triangle.vertices[1].invZ * depthScale <= fogStart && 1.0F / triangle.vertices[2].invZ * depthScale <= fogStart) {
            // That path blends palette colours and does not read shadeTable.
            drawPalettedAdditiveTri(triangle, texture);
            return;
        }

        // From here the setup repeats drawFogged; only the span filler differs.
        sortVertices(triangle);

        float u0f = uvTop.u;
        float v0f = uvTop.v;
        float u1f = uvMid.u;
        float v1f = uvMid.v;
        float u2f = uvBottom.u;
        float v2f = uvBottom.v;
        u0f *= vertexTop.invZ;
        v0f *= vertexTop.invZ;
        u1f *= vertexMid.invZ;
        v1f *= vertexMid.invZ;
        u2f *= vertexBottom.invZ;
        v2f *= vertexBottom.invZ;

        triangleHeightTopMid = vertexMid.screenY - vertexTop.screenY;
        triangleHeightTopBot = vertexBottom.screenY - vertexTop.screenY;
        triangleHeightMidBot = vertexBottom.screenY - vertexMid.screenY;

        if (triangleHeightTopMid != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopMid;
            triangleSlopeXTopMid = (vertexMid.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopMid = (u1f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopMid = (v1f - v0f) * triangleInvHeightTopMid;
            triangleSlopeInvZTopMid = (vertexMid.invZ - vertexTop.invZ) * triangleInvHeightTopMid;
        }
        if (triangleHeightTopBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightTopBot;
            triangleSlopeXTopBot = (vertexBottom.screenX - vertexTop.screenX) * triangleInvHeightTopMid;
            triangleSlopeUTopBot = (u2f - u0f) * triangleInvHeightTopMid;
            triangleSlopeVTopBot = (v2f - v0f) * triangleInvHeightTopMid;
            triangleSlopeInvZTopBot = (vertexBottom.invZ - vertexTop.invZ) * triangleInvHeightTopMid;
        }

        if (triangleHeightMidBot != 0.0F) {
            triangleInvHeightTopMid = 1.0F / triangleHeightMidBot;
            triangleSlopeXMidBot = (vertexBottom.screenX - vertexMid.screenX) * triangleInvHeightTopMid;
            triangleSlopeUMidBot = (u2f - u1f) * triangleInvHeightTopMid;
            triangleSlopeVMidBot = (v2f - v1f) * triangleInvHeightTopMid;
            triangleSlopeInvZMidBot = (vertexBottom.invZ - vertexMid.invZ) * triangleInvHeightTopMid;
        }

        triangleSpanX = triangleHeightTopMid * triangleSlopeXTopBot + vertexTop.screenX;
        triangleSpanU = triangleHeightTopMid * triangleSlopeUTopBot + u0f;
        triangleSpanV = triangleHeightTopMid * triangleSlopeVTopBot + v0f;
        triangleSpanInvZ = triangleHeightTopMid * triangleSlopeInvZTopBot + vertexTop.invZ;

        triangleWidth = triangleSpanX - vertexMid.screenX;
        if (triangleWidth == 0.0F)
            return;
        if (triangleWidth < 0.0F) {
            triangleWidth--;
        } else {
            triangleWidth++;
        }

        triangleInvHeightTopMid = 1.0F / triangleWidth;
        triangleStepU = (triangleSpanU - u1f) * triangleInvHeightTopMid;
        triangleStepV = (triangleSpanV - v1f) * triangleInvHeightTopMid;
        triangleStepInvZ = (triangleSpanInvZ - vertexMid.invZ) * triangleInvHeightTopMid;
        triangleStepU16 = triangleStepU * 16F;
        triangleStepV16 = triangleStepV * 16F;
        triangleStepInvZ16 = triangleStepInvZ * 16F;

        int row = vertexTop.screenY * width;
        int rowEnd = vertexMid.screenY * width;
        int bottomRow = vertexBottom.screenY * width;
        float leftX = vertexTop.screenX;
        float rightX = vertexTop.screenX;
        float leftU = u0f;
        float leftV = v0f;
        float leftInvZ = vertexTop.invZ;
        float leftSlopeX;
        float leftSlopeU;
        float leftSlopeV;
        float leftSlopeInvZ;
        float rightSlopeX;
        // The same statics as drawFogged; fillFogBlendSpan additionally reads pixels.
        indices = texture.indices;
        shadeTable = texture.shadeTable;

        if (triangleSpanX < vertexMid.screenX) {
            leftSlopeX = triangleSlopeXTopBot;
            leftSlopeU = triangleSlopeUTopBot;
            leftSlopeV = triangleSlopeVTopBot;
            leftSlopeInvZ = triangleSlopeInvZTopBot;
            rightSlopeX = triangleSlopeXTopMid;
        } else {
            leftSlopeX = triangleSlopeXTopMid;
            leftSlopeU = triangleSlopeUTopMid;
            leftSlopeV = triangleSlopeVTopMid;
            leftSlopeInvZ = triangleSlopeInvZTopMid;
            rightSlopeX = triangleSlopeXTopBot;
        }
        for (int half = 0; half < 2; half++) {
            for (; row < rowEnd; row += width) {
                int spanStart = row + (int) leftX;
                int spanEnd = row + (int) rightX;
                // Blends into whatever earlier draws left in pixels under this triangle.
                fillFogBlendSpan(spanStart, spanEnd, leftU, leftV, leftInvZ);
                leftX += leftSlopeX;
                rightX += rightSlopeX;
                leftU += leftSlopeU;
                leftV += leftSlopeV;
                leftInvZ += leftSlopeInvZ;
            }

            rowEnd = bottomRow + width;
            if (triangleSpanX < vertexMid.screenX) {
                rightX = vertexMid.screenX;
                rightSlopeX = triangleSlopeXMidBot;
            } else {
                leftX = vertexMid.screenX;
                leftU = u1f;
                leftV = v1f;
                leftInvZ = vertexMid.invZ;
                leftSlopeX = triangleSlopeXMidBot;
                leftSlopeU = triangleSlopeUMidBot;
                leftSlopeV = triangleSlopeVMidBot;
                leftSlopeInvZ = triangleSlopeInvZMidBot;
            }
        }

    }

    public void drawTriangle(Triangle triangle) {
    }

    public void drawBlended(Triangle triangle) {
    }

    /**
     * Builds depthTable, mapping an integer depth index to a fog level: 0 before fogStart, a
     * rising curve from fogStart to fogEnd, and 31 for 5000 entries past fogEnd. The fog code
     * multiplies a depth by depthScale to get an index, so those products must stay below the
     * table's length.
     */
    public void initDepthTable(float fogStart, float fogEnd) {
        // fogEnd is held here only until the final assignment below.
        depthScale = fogEnd;
        this.fogStart = fogStart;
        // Length is fogEnd truncated after adding one, plus 5000. Example: fogEnd 200 gives 201 +
        // 5000 = 5201 entries.
        depthTable = new int[(int) (fogEnd + 1.0F) + 5000];
        // Depths before fogStart get level 0.
        for (int k = 0; k < (int) fogStart; k++) {
            depthTable[k] = 0;
        }

        // current walks from the square root of 32 down toward 0 across the fog band, so 31 -
        // current squared climbs from about -1 toward 31, slowly at first and faster near fogEnd.
        // Example: fogStart 100 and fogEnd 200 give rootStep about 0.0566; at index 150 current is
        // about 2.83, its square 8, and the level 23.
        float root = (float) Math.sqrt(0x20);
        float rootStep = root / (fogEnd - fogStart);
        float current = root;
        for (int l = (int) fogStart; l < (int) fogEnd; l++) {
            depthTable[l] = 0x1f - (int) (current * current);
            // Keeps each level within 0..32; near fogStart, where current squared is about 32, the
            // raw value drops below zero and becomes 0.
            if (depthTable[l] > 0x20)
                depthTable[l] = 0x20;
            if (depthTable[l] < 0)
                depthTable[l] = 0;
            current -= rootStep;
        }

        // Every index from fogEnd on gets level 31.
        for (int m = (int) fogEnd; m < (int) fogEnd + 5000; m++) {
            depthTable[m] = 0x1f;
        }

        // depthScale ends at 5000, replacing the fogEnd stored at the start; the near-vertex tests
        // in drawFogged and drawFogBlended and every fog lookup use this value.
        depthScale = 5000F;
    }

    // additive blend: halve-free per-channel add, saturating each channel at 255
    private final void fillAdditiveSpan(int pos, int end, int texCoord) {
        for (; pos < end; pos++) {
            int color = pixels[pos];
            // Clearing each channel's lowest bit with 0xfefefe means a channel's 9-bit sum carries
            // into the next channel's cleared lowest bit instead of changing that channel. The
            // texel index is ((texCoord & 0xff00) + (texCoord >> 24)) & 0xffff, since + binds
            // tighter than &.
            color = (color & 0xfefefe) + (texels[(texCoord & 0xff00) + (texCoord >> 24) & 0xffff] & 0xfefefe);
            // overflow keeps only the carry bits at 0x100, 0x10000 and 0x1000000; overflow -
            // (overflow >> 8) turns each into 0xff in the channel below, and OR-ing sets that
            // channel to 255. Example: blue 0xF0 + 0x20 = 0x110, overflow 0x100, 0x100 - 0x1 =
            // 0xFF, so blue becomes 0xFF.
            int overflow = color & 0x1010100;
            pixels[pos] = overflow - (overflow >> 8) | color;
            texCoord += textureStep;
        }
    }

    /**
     * Writes the capped sum of a texture texel and a lightmap texel, each addressed by its own
     * packed coordinate and step; the existing pixel is not read.
     */
    private final void fillDualSpan(int pos, int end, int texCoord, int texCoord2) {
        // Counts the pixels down; when end is not past pos nothing is written.
        for (int remaining = end - pos; remaining > 0; remaining--) {
            // Here the column is masked with & 0xff before the add, so it stays in 0..255 and the
            // index never exceeds 0xffff.
            int color = (texels[(texCoord & 0xff00) + (texCoord >> 24 & 0xff)] & 0xfefefe)
                    + (lightmapTexels[(texCoord2 & 0xff00) + (texCoord2 >> 24 & 0xff)] & 0xfefefe);
            // Same carry-to-255 trick as fillAdditiveSpan.
            int overflow = color & 0x1010100;
            pixels[pos++] = overflow - (overflow >> 8) | color;
            texCoord += textureStep;
            texCoord2 += textureStep2;
        }
    }

    /**
     * Copies texels into pixels from pos up to but not including end. The index treats texels as
     * 256 per row: v's integer part times 256 plus u's integer part. Example: u 3.5 and v 2.25
     * pack to 0x03800240; & 0xff00 gives 512, row 2, and >> 24 gives column 3, so the index is
     * 515.
     */
    private final void fillAffineSpan(int pos, int end, int texCoord) {
        for (; pos < end; pos++) {
            // Only bits 8-15 of the low half reach the index, so v wraps every 256 rows.
            pixels[pos] = texels[(texCoord & 0xff00) + (texCoord >> 24) & 0xffff];
            texCoord += textureStep;
        }
    }

    /**
     * Adds to baseColor the ramp offset for the pixel's distance from the span start, then adds
     * the texel with the same carry-to-255 trick; length - remaining runs 0, 1, 2, ... so
     * lineColors needs at least as many entries as the span has pixels.
     */
    private final void fillColorRampSpan(int pos, int end, int texCoord, int baseColor) {
        int remaining = end - pos;
        int length = remaining;
        for (; remaining > 0; remaining--) {
            // + binds tighter than &, so the ramp offset and base colour are summed first and only
            // then masked with 0xfefefe.
            int color = (lineColors[length - remaining] + baseColor & 0xfefefe) + (texels[(texCoord & 0xff00) + (texCoord >> 24 & 0xff)] & 0xfefefe);
            // Carry bits turned into saturated channels, as in fillAdditiveSpan.
            int overflow = color & 0x1010100;
            pixels[pos++] = overflow - (overflow >> 8) | color;
            texCoord += textureStep;
        }
    }

    // perspective-correct spans divide by the interpolated depth every 16 pixels and step linearly in between
    private final void fillPalettedSpan(int pos, int end, float u, float v, float w) {
        // endU, endV and endW are the premultiplied values one span length away, used for the
        // exact divide at the span's far end.
        int length = end - pos;
        float lengthF = length;
        float endU = u + lengthF * triangleStepU;
        float endV = v + lengthF * triangleStepV;
        float endW = w + lengthF * triangleStepInvZ;
        // length >> 4 is the number of full 16-pixel blocks; the remainder of fewer than 16 pixels
        // is drawn after the loop.
        for (int blocks = length >> 4; blocks > 0; blocks--) {
            // Exact texture coordinates at the block start and 16 pixels on; the pixels in between
            // step linearly. Example: u 40.0 at the start and 48.0 sixteen pixels later give a
            // step of (48 - 40) * 16 = 128, half a texel per pixel in 8.8.
            float invW = 1.0F / w;
            float startU = u * invW;
            float startV = v * invW;
            float nextInvW = 1.0F / (w + triangleStepInvZ16);
            u += triangleStepU16;
            v += triangleStepV16;
            float nextU = u * nextInvW;
            float nextV = v * nextInvW;
            // Packed like the affine paths: u * 256 in the top 16 bits, v * 256 in the low 16.
            int texCoord = (int) (startV * 256F) + ((int) (startU * 256F) << 16);
            int texStep = (int) ((nextV - startV) * 16F) + ((int) ((nextU - startU) * 16F) << 16);
            for (int x = 0; x < 16; x++) {
                // indices holds signed bytes, so & 0xff turns each into a palette index of 0..255.
                pixels[pos] = palette[indices[(texCoord & 0xff00) + (texCoord >> 24) & 0xffff] & 0xff];
                pos++;
                // w advances per pixel, so after 16 pixels it equals the w + triangleStepInvZ16
                // used for the next block's divide, while u and v jump by 16 steps at once above.
                w += triangleStepInvZ;
                texCoord += texStep;
            }

        }

        // The remainder interpolates between an exact divide at the current position and one at
        // the span's far end.
        float invW = 1.0F / w;
        float startU = u * invW;
        float startV = v * invW;
        float endInvW = 1.0F / endW;
        float lastU = endU * endInvW;
        float lastV = endV * endInvW;
        // Spreads the change over the remaining count plus one, in 8.8 units. Example: 5 pixels
        // left gives 256 / 6 per texel of change.
        float scale = 256F / (end - pos + 1);
        int texCoord = (int) (startV * 256F) + ((int) (startU * 256F) << 16);
        int texStep = (int) ((lastV - startV) * scale) + ((int) ((lastU - startU) * scale) << 16);
        while (pos < end) {
            pixels[pos] = palette[indices[(texCoord & 0xff00) + (texCoord >> 24) & 0xffff] & 0xff];
            pos++;
            w += triangleStepInvZ;
            texCoord += texStep;
        }

    }

    /**
     * Same block-and-remainder walk as fillPalettedSpan; each palette colour is added to the
     * existing pixel with each channel capped at 255 instead of replacing it.
     */
    private final void fillPalettedAdditiveSpan(int pos, int end, float u, float v, float w) {
        int length = end - pos;
        float lengthF = length;
        float endU = u + lengthF * triangleStepU;
        float endV = v + lengthF * triangleStepV;
        float endW = w + lengthF * triangleStepInvZ;
        // Full 16-pixel blocks, each with exact divides at both ends.
        for (int blocks = length >> 4; blocks > 0; blocks--) {
            float invW = 1.0F / w;
            float startU = u * invW;
            float startV = v * invW;
            float nextInvW = 1.0F / (w + triangleStepInvZ16);
            u += triangleStepU16;
            v += triangleStepV16;
            float nextU = u * nextInvW;
            float nextV = v * nextInvW;
            int texCoord = (int) (startV * 256F) + ((int) (startU * 256F) << 16);
            int texStep = (int) ((nextV - startV) * 16F) + ((int) ((nextU - startU) * 16F) << 16);
            for (int x = 0; x < 16; x++) {
                // Palette colour and existing pixel are both masked with 0xfefefe, so each
                // channel's carry lands in the next channel's cleared bit.
                int color = (pixels[pos] & 0xfefefe) + (palette[indices[(texCoord & 0xff00) + (texCoord >> 24) & 0xffff] & 0xff] & 0xfefefe);
                int overflow = color & 0x1010100;
                pixels[pos] = overflow - (overflow >> 8) | color;
                pos++;
                w += triangleStepInvZ;
                texCoord += texStep;
            }
        }

        // The last pixels interpolate toward the exact divide at the span's far end.
        float invW = 1.0F / w;
        float startU = u * invW;
        float startV = v * invW;
        float endInvW = 1.0F / endW;
        float lastU = endU * endInvW;
        float lastV = endV * endInvW;
        float scale = 256F / (end - pos + 1);
        int texCoord = (int) (startV * 256F) + ((int) (startU * 256F) << 16);
        int texStep = (int) ((lastV - startV) * scale) + ((int) ((lastU - startU) * scale) << 16);
        while (pos < end) {
            // Same carry-to-255 blend as inside the blocks.
            int color = (pixels[pos] & 0xfefefe) + (palette[indices[(texCoord & 0xff00) + (texCoord >> 24) & 0xffff] & 0xff] & 0xfefefe);
            int overflow = color & 0x1010100;
            pixels[pos] = overflow - (overflow >> 8) | color;
            pos++;
            w += triangleStepInvZ;
            texCoord += texStep;
        }
    }

    /**
     * Block-and-remainder perspective walk as in fillPalettedSpan, but reading direct colours from
     * texels instead of going through indices and palette.
     */
    private final void fillPerspectiveSpan(int pos, int end, float u, float v, float w) {
        int length = end - pos;
        float lengthF = length;
        float endU = u + lengthF * triangleStepU;
        float endV = v + lengthF * triangleStepV;
        float endW = w + lengthF * triangleStepInvZ;
        // One pair of divides per 16-pixel block.
        for (int blocks = length >> 4; blocks > 0; blocks--) {
            float invW = 1.0F / w;
            float startU = u * invW;
            float startV = v * invW;
            float nextInvW = 1.0F / (w + triangleStepInvZ16);
            u += triangleStepU16;
            v += triangleStepV16;
            float nextU = u * nextInvW;
            float nextV = v * nextInvW;
            int texCoord = (int) (startV * 256F) + ((int) (startU * 256F) << 16);
            int texStep = (int) ((nextV - startV) * 16F) + ((int) ((nextU - startU) * 16F) << 16);
            for (int x = 0; x < 16; x++) {
                // Index layout as in fillAffineSpan: v's integer part selects the row of 256, u's
                // the column.
                pixels[pos] = texels[(texCoord & 0xff00) + (texCoord >> 24) & 0xffff];
                pos++;
                w += triangleStepInvZ;
                texCoord += texStep;
            }
        }

        // Remaining pixels step toward the exact coordinates at the span's far end.
        float invW = 1.0F / w;
        float startU = u * invW;
        float startV = v * invW;
        float endInvW = 1.0F / endW;
        float lastU = endU * endInvW;
        float lastV = endV * endInvW;
        float scale = 256F / (end - pos + 1);
        int texCoord = (int) (startV * 256F) + ((int) (startU * 256F) << 16);
        int texStep = (int) ((lastV - startV) * scale) + ((int) ((lastU - startU) * scale) << 16);
        while (pos < end) {
            pixels[pos] = texels[(texCoord & 0xff00) + (texCoord >> 24) & 0xffff];
            pos++;
            w += triangleStepInvZ;
            texCoord += texStep;
        }
    }

    // fog level from the depth table selects one of the 32 rows of the shade table
    private final void fillFogSpan(int pos, int end, float u, float v, float w) {
        // Extends the perspective walk with a fog level: invW is the reciprocal of the
        // interpolated invZ, so depthScale * invW is the depthTable index.
        int length = end - pos;
        float lengthF = length;
        float endU = u + lengthF * triangleStepU;
        float endV = v + lengthF * triangleStepV;
        float endW = w + lengthF * triangleStepInvZ;
        // Each block looks up fog at both its ends and interpolates in between, like the texture
        // coordinates.
        for (int blocks = length >> 4; blocks > 0; blocks--) {
            float invW = 1.0F / w;
            float startU = u * invW;
            float startV = v * invW;
            // The level is held as 16.16 fixed point so it can step by fractions of a level.
            // Example: level 23 becomes 23 * 65536, and fog >> 8 & 0x1f00 yields 23 * 256, the
            // start of that shade row.
            int fog = depthTable[(int) (depthScale * invW)] * 65536;
            float nextInvW = 1.0F / (w + triangleStepInvZ16);
            u += triangleStepU16;
            v += triangleStepV16;
            float nextU = u * nextInvW;
            float nextV = v * nextInvW;
            // Fog at the next block start, from the same exact divide as the texture coordinates.
            int nextFog = depthTable[(int) (depthScale * nextInvW)] * 65536;
            int texCoord = (int) (startV * 256F) + ((int) (startU * 256F) << 16);
            int texStep = (int) ((nextV - startV) * 16F) + ((int) ((nextU - startU) * 16F) << 16);
            // The level difference shifted right by 4, the block length, gives a per-pixel step;
            // the arithmetic shift keeps the sign when fog decreases. Example: levels 10 to 18
            // give 8 * 65536 / 16 = 32768, half a level per pixel.
            int fogStep = nextFog - fog >> 4;
            for (int x = 0; x < 16; x++) {
                // The shade table index is the texel byte plus the fog level times 256, so each
                // level addresses its own run of 256 entries.
                pixels[pos] = shadeTable[(indices[(texCoord & 0xff00) + (texCoord >> 24) & 0xffff] & 0xff) + (fog >> 8 & 0x1f00)];
                pos++;
                w += triangleStepInvZ;
                texCoord += texStep;
                fog += fogStep;
            }
        }

        float invW = 1.0F / w;
        float startU = u * invW;
        float startV = v * invW;
        // The remainder's fog starts from an exact lookup at the current position.
        int fog = depthTable[(int) (depthScale * invW)] * 65536;
        float endInvW = 1.0F / endW;
        float lastU = endU * endInvW;
        float lastV = endV * endInvW;
        // Fog at the span's far end, from the same exact depth as lastU and lastV.
        int endFog = depthTable[(int) (depthScale * endInvW)] * 65536;
        float scale = 256F / (end - pos + 1);
        int texCoord = (int) (startV * 256F) + ((int) (startU * 256F) << 16);
        int texStep = (int) ((lastV - startV) * scale) + ((int) ((lastU - startU) * scale) << 16);
        // The fog change is shifted right by 4 here too.
        int fogStep = endFog - fog >> 4;
        while (pos < end) {
            // Same shaded lookup as inside the blocks.
            pixels[pos] = shadeTable[(indices[(texCoord & 0xff00) + (texCoord >> 24) & 0xffff] & 0xff) + (fog >> 8 & 0x1f00)];
            pos++;
            w += triangleStepInvZ;
            texCoord += texStep;
            fog += fogStep;
        }
    }

    /**
     * Fogged like fillFogSpan, then the shaded colour is added to the pixel already present with
     * each channel capped at 255.
     */
    private final void fillFogBlendSpan(int pos, int end, float u, float v, float w) {
        int length = end - pos;
        float lengthF = length;
        float endU = u + lengthF * triangleStepU;
        float endV = v + lengthF * triangleStepV;
        float endW = w + lengthF * triangleStepInvZ;
        for (int blocks = length >> 4; blocks > 0; blocks--) {
            float invW = 1.0F / w;
            float startU = u * invW;
            float startV = v * invW;
            // Fog level in 16.16 fixed point at the block start, as in fillFogSpan.
            int fog = depthTable[(int) (depthScale * invW)] * 65536;
            float nextInvW = 1.0F / (w + triangleStepInvZ16);
            u += triangleStepU16;
            v += triangleStepV16;
            float nextU = u * nextInvW;
            float nextV = v * nextInvW;
            int nextFog = depthTable[(int) (depthScale * nextInvW)] * 65536;
            int texCoord = (int) (startV * 256F) + ((int) (startU * 256F) << 16);
            int texStep = (int) ((nextV - startV) * 16F) + ((int) ((nextU - startU) * 16F) << 16);
            int fogStep = nextFog - fog >> 4;
            for (int x = 0; x < 16; x++) {
                // Existing pixel and fogged shade colour are both masked with 0xfefefe before the
                // add so each channel's carry lands in a cleared bit.
                int color = (pixels[pos] & 0xfefefe)
                        + (shadeTable[(indices[(texCoord & 0xff00) + (texCoord >> 24) & 0xffff] & 0xff) + (fog >> 8 & 0x1f00)] & 0xfefefe);
                int overflow = color & 0x1010100;
                pixels[pos] = overflow - (overflow >> 8) | color;
                pos++;
                w += triangleStepInvZ;
                texCoord += texStep;
                fog += fogStep;
            }
        }

        float invW = 1.0F / w;
        float startU = u * invW;
        float startV = v * invW;
        // The remainder's fog comes from an exact lookup at the current position and steps toward
        // the far end.
        int fog = depthTable[(int) (depthScale * invW)] * 65536;
        float endInvW = 1.0F / endW;
        float lastU = endU * endInvW;
        float lastV = endV * endInvW;
        int endFog = depthTable[(int) (depthScale * endInvW)] * 65536;
        float scale = 256F / (end - pos + 1);
        int texCoord = (int) (startV * 256F) + ((int) (startU * 256F) << 16);
        int texStep = (int) ((lastV - startV) * scale) + ((int) ((lastU - startU) * scale) << 16);
        int fogStep = endFog - fog >> 4;
        while (pos < end) {
            // Same shaded blend as inside the blocks.
            int color = (pixels[pos] & 0xfefefe)
                    + (shadeTable[(indices[(texCoord & 0xff00) + (texCoord >> 24) & 0xffff] & 0xff) + (fog >> 8 & 0x1f00)] & 0xfefefe);
            int overflow = color & 0x1010100;
            pixels[pos] = overflow - (overflow >> 8) | color;
            pos++;
            w += triangleStepInvZ;
            texCoord += texStep;
            fog += fogStep;
        }
    }

    public void end() {
    }

    // orders the vertices by row, ties broken by column, keeping the texture coordinates paired
    private void sortVertices(Triangle triangle) {
        // Starts from the triangle's stored order; vertices and corners share indices 0..2.
        int i = 0;
        vertexTop = triangle.vertices[i++];
        vertexMid = triangle.vertices[i++];
        vertexBottom = triangle.vertices[i];

        i = 0;
        uvTop = triangle.corners[i++];
        uvMid = triangle.corners[i++];
        uvBottom = triangle.corners[i];

        // True when mid comes before top: a smaller row, or the same row and a smaller column;
        // equal points are left in place.
        if (vertexMid.screenY <= vertexTop.screenY && (vertexMid.screenY < vertexTop.screenY || vertexMid.screenX < vertexTop.screenX)) {
            vertexTemp = vertexTop;
            vertexTop = vertexMid;
            vertexMid = vertexTemp;
            // Corners swap with their vertices so each keeps its texture coordinates and colour.
            uvTemp = uvTop;
            uvTop = uvMid;
            uvMid = uvTemp;
        }
        // Bottom against the current top; after this top holds the first of the three.
        if (vertexBottom.screenY <= vertexTop.screenY && (vertexBottom.screenY < vertexTop.screenY || vertexBottom.screenX < vertexTop.screenX)) {
            vertexTemp = vertexTop;
            vertexTop = vertexBottom;
            vertexBottom = vertexTemp;
            uvTemp = uvTop;
            uvTop = uvBottom;
            uvBottom = uvTemp;
        }
        // Final order of the remaining two.
        if (vertexBottom.screenY <= vertexMid.screenY && (vertexBottom.screenY < vertexMid.screenY || vertexBottom.screenX < vertexMid.screenX)) {
            vertexTemp = vertexMid;
            vertexMid = vertexBottom;
            vertexBottom = vertexTemp;
            uvTemp = uvMid;
            uvMid = uvBottom;
            uvBottom = uvTemp;
        }
    }

    /**
     * Sorted vertices of the triangle being drawn, set by sortVertices; static, so shared by every
     * instance of this class.
     */
    public static notionVertex vertexTop;
    public static notionVertex vertexMid;
    public static notionVertex vertexBottom;
    /**
     * Swap scratch for sortVertices.
     */
    public static notionVertex vertexTemp;
    /**
     * Corners paired with vertexTop, vertexMid and vertexBottom, carrying u, v, u2, v2 and colour.
     */
    public static Corner uvTop;
    public static Corner uvMid;
    public static Corner uvBottom;
    public static Corner uvTemp;
    /**
     * Row counts of the top-mid, top-bottom and mid-bottom edges.
     */
    public static float triangleHeightTopMid;
    public static float triangleHeightTopBot;
    public static float triangleHeightMidBot;
    /**
     * Scratch reciprocal reused for each edge height, for the widened span width and, in
     * drawShaded, for 255 over the width.
     */
    public static float triangleInvHeightTopMid;
    /**
     * Per-row changes along each edge; a zero-height edge keeps its group from an earlier
     * triangle.
     */
    public static float triangleSlopeXTopMid;
    public static float triangleSlopeUTopMid;
    public static float triangleSlopeVTopMid;
    public static float triangleSlopeInvZTopMid;
    public static float triangleSlopeXTopBot;
    public static float triangleSlopeUTopBot;
    public static float triangleSlopeVTopBot;
    public static float triangleSlopeInvZTopBot;
    public static float triangleSlopeXMidBot;
    public static float triangleSlopeUMidBot;
    public static float triangleSlopeVMidBot;
    public static float triangleSlopeInvZMidBot;
    /**
     * Values on the long edge at the mid vertex's row.
     */
    public static float triangleSpanX;
    public static float triangleSpanU;
    public static float triangleSpanV;
    public static float triangleSpanInvZ;
    public static float triangleSpanU2;
    public static float triangleSpanV2;
    /**
     * Signed span width at the mid row, widened by one pixel away from zero.
     */
    public static float triangleWidth;
    public static float triangleStepU;
    public static float triangleStepV;
    /**
     * Packed per-pixel step for the affine fillers: u's step in the top 16 bits, v's in the low
     * 16.
     */
    public static int textureStep;
    /**
     * Sixteen-pixel multiples of the premultiplied steps, used to reach the next exact divide.
     */
    public static float triangleStepU16;
    public static float triangleStepV16;
    public static float triangleStepU2;
    public static float triangleStepV2;
    /**
     * Lightmap counterpart of textureStep, used by fillDualSpan.
     */
    public static int textureStep2;
    /**
     * Per-pixel change of invZ across a span, and its 16-pixel multiple below.
     */
    public static float triangleStepInvZ;
    public static float triangleStepInvZ16;
    /**
     * Texture data the draw methods publish for the span fillers, which read only these statics;
     * each draw method sets the ones its filler uses before the first span.
     */
    public static byte indices[];
    public static int palette[];
    public static int texels[];
    public static int lightmapTexels[];
    public static int shadeTable[];
    /**
     * Lightmap coordinate slopes, used only by drawLightmapped.
     */
    public static float triangleSlopeU2TopMid;
    public static float triangleSlopeV2TopMid;
    public static float triangleSlopeU2TopBot;
    public static float triangleSlopeV2TopBot;
    public static float triangleSlopeU2MidBot;
    public static float triangleSlopeV2MidBot;
    /**
     * Colour slopes and long-edge colour, used only by drawShaded.
     */
    public static float triangleSlopeRTopMid;
    public static float triangleSlopeGTopMid;
    public static float triangleSlopeBTopMid;
    public static float triangleSlopeRTopBot;
    public static float triangleSlopeGTopBot;
    public static float triangleSlopeBTopBot;
    public static float triangleSlopeRMidBot;
    public static float triangleSlopeGMidBot;
    public static float triangleSlopeBMidBot;
    public static float triangleSpanR;
    public static float triangleSpanG;
    public static float triangleSpanB;
    /**
     * Fog level per depth index, built by initDepthTable; it stays null until then, so the fogged
     * draws require that call first.
     */
    public int depthTable[];
    /**
     * Factor turning a depth, 1 over invZ, into a depthTable index; initDepthTable leaves it at
     * 5000.
     */
    public float depthScale;
    /**
     * Depth up to which no fog applies; the fogged draws take the unfogged paths when all three
     * vertices are at or before it.
     */
    public float fogStart;
}
