/**
 * Rasterizes screen-space triangles into a frame buffer's color and depth arrays, in affine,
 * perspective-correct, palette, additive and fogged forms. Each public draw method sorts the
 * vertices with sortVertices, derives per-row edge gradients and per-pixel gradients into static
 * fields, then walks the rows of the upper and lower halves and hands each row to a private span
 * routine. The span routines read those static gradients, the static texture arrays and, for fog,
 * the instance's fogTable, so their inputs are only those set by the draw call that invokes them.
 * setFogRange must run before drawFogged or drawFogBlended, because those index fogTable.
 */
public class notionRasterizer implements RenderDriver {
    public ScreenBuffer target;
    /**
     * Pixels per row of the frame buffer, taken from its bitmap width; the pixel at column x and
     * row y lives at index y * stride + x in both pixels and depths.
     */
    public int stride;
    /**
     * Reference to the frame buffer's own color array, so span writes land directly in the buffer;
     * the additive blends treat each int as three packed 8-bit channels.
     */
    public int[] pixels;
    /**
     * Reference to the buffer's depth array; a depth-tested span draws a pixel only where the
     * stored value is smaller than the interpolated invZ, and then stores that invZ.
     */
    public float[] depths;
    public int[] rowCache;
    /**
     * Vertices of the triangle being drawn, ordered by sortVertices. They are static, so every
     * instance shares them and later steps always see the values from the most recent draw call;
     * swapVertex is only scratch for the swaps.
     */
    public static notionVertex topVertex;
    public static notionVertex midVertex;
    public static notionVertex bottomVertex;
    public static notionVertex swapVertex;
    /**
     * Texture corners kept in the same order as the sorted vertices; each is swapped together with
     * its vertex so u and v stay attached to the right screen position.
     */
    public static Corner topUv;
    public static Corner midUv;
    public static Corner bottomUv;
    public static Corner swapUv;
    /**
     * Row heights of the three edges after sorting, top to mid, top to bottom and mid to bottom,
     * each zero or positive. invDy is reused as a reciprocal scratch for each height and later for
     * midXDelta.
     */
    public static float dyTopMid;
    public static float dyTopBottom;
    public static float dyMidBottom;
    public static float invDy;
    /**
     * Per-row changes of x, u, v and invZ along the top-to-mid edge. Like the other edge gradients
     * they are written only when the edge has nonzero height, so a flat edge keeps whatever an
     * earlier triangle left there.
     */
    public static float dxTopMid;
    public static float duTopMid;
    public static float dvTopMid;
    public static float dzTopMid;
    /**
     * Per-row gradients along the long top-to-bottom edge, the only edge that spans every row of
     * the triangle.
     */
    public static float dxTopBottom;
    public static float duTopBottom;
    public static float dvTopBottom;
    public static float dzTopBottom;
    /**
     * Per-row gradients along the mid-to-bottom edge, used only while walking the lower half.
     */
    public static float dxMidBottom;
    public static float duMidBottom;
    public static float dvMidBottom;
    public static float dzMidBottom;
    /**
     * Values of the long edge on the middle vertex's row, reached by stepping the top-to-bottom
     * gradients dyTopMid rows down from the top vertex; midXDelta is the signed width of the
     * triangle on that row, from the middle vertex to the long edge.
     */
    public static float xAtMid;
    public static float uAtMid;
    public static float vAtMid;
    public static float midXDelta;
    public static float zAtMid;
    /**
     * Per-pixel changes of u and v along a row, the same for every row of the triangle. dcdx packs
     * both into one int in the layout a span's coord uses: u's step times 256 in the upper 16
     * bits, v's step scaled by the texture's fWidth in the lower 16.
     */
    public static float dudx;
    public static float dvdx;
    public static int dcdx;
    /**
     * Per-pixel gradients multiplied by 16, the length of a perspective block, so a span can jump
     * straight to the start of its next block.
     */
    public static float dudxBlock;
    public static float dvdxBlock;
    /**
     * Per-pixel change of invZ along a row; span routines add it once per pixel to keep their
     * depth in step with the pixel index.
     */
    public static float dzdx;
    public static float dzdxBlock;
    /**
     * Texture data bound by each draw call for its span routine: indexTexels holds one byte per
     * texel, palette and colorMap turn those bytes into colors, and texels holds colors directly.
     * The & 255 in every lookup reads the signed bytes as 0 to 255.
     */
    public static byte[] indexTexels;
    public static int[] palette;
    public static int[] texels;
    public static int[] colorMap;
    /**
     * Fog level per whole distance, filled by setFogRange: 0 below fogNear, rising to 31 at fogFar
     * and staying 31 beyond it.
     */
    public int[] fogTable;
    /**
     * fogFar scales 1 / invZ into a fogTable index; fogNear is compared with the same product to
     * decide whether a triangle needs fog at all.
     */
    public float fogFar;
    public float fogNear;

    public notionRasterizer(ScreenBuffer frameBuffer, int width, int height) {
        // Stores references to the buffer's arrays rather than copies, so every span writes
        // straight into the buffer that was passed in.
        this.target = frameBuffer;
        this.stride = frameBuffer.bitmap.width;
        this.pixels = frameBuffer.pixelArray;
        this.depths = frameBuffer.zBuffer;
        this.rowCache = new int[this.stride];
    }

    public final void begin() {
    }

    // Splits the triangle at the middle vertex and walks both halves row by row.
    public void drawAffine(Triangle triangle, Bitmap texture) {
        // Sorting first puts the vertex with the smallest screenY in topVertex and reorders topUv,
        // midUv and bottomUv to match; every step below relies on that order.
        sortVertices(triangle);
        // screenY values are whole rows, since they are multiplied by stride into int offsets
        // below, and after sorting none of these heights is negative.
        dyTopMid = midVertex.screenY - topVertex.screenY;
        dyTopBottom = bottomVertex.screenY - topVertex.screenY;
        dyMidBottom = bottomVertex.screenY - midVertex.screenY;
        float topU = topUv.u;
        float topV = topUv.v;
        float midU = midUv.u;
        float midV = midUv.v;
        float bottomU = bottomUv.u;
        float bottomV = bottomUv.v;
        // Each edge gradient is its total change divided by its height in rows. A zero-height edge
        // is skipped to avoid dividing by zero; its fields keep old values, but the row loop that
        // would use them then runs no rows, or steps only after its last row is drawn.
        if (dyTopMid != 0.0f) {
            invDy = 1.0f / dyTopMid;
            dxTopMid = (midVertex.screenX - topVertex.screenX) * invDy;
            duTopMid = (midU - topU) * invDy;
            dvTopMid = (midV - topV) * invDy;
        }
        if (dyTopBottom != 0.0f) {
            invDy = 1.0f / dyTopBottom;
            dxTopBottom = (bottomVertex.screenX - topVertex.screenX) * invDy;
            duTopBottom = (bottomU - topU) * invDy;
            dvTopBottom = (bottomV - topV) * invDy;
        }
        if (dyMidBottom != 0.0f) {
            invDy = 1.0f / dyMidBottom;
            dxMidBottom = (bottomVertex.screenX - midVertex.screenX) * invDy;
            duMidBottom = (bottomU - midU) * invDy;
            dvMidBottom = (bottomV - midV) * invDy;
        }
        // Example: top at x 10 on row 0, bottom at x 30 on row 20, middle at x 5 on row 10.
        // dxTopBottom is 1, so xAtMid is 20 and midXDelta is 15, which puts the long edge to the
        // right of the middle vertex.
        xAtMid = topVertex.screenX + (dxTopBottom * dyTopMid);
        uAtMid = topU + (duTopBottom * dyTopMid);
        vAtMid = topV + (dvTopBottom * dyTopMid);
        midXDelta = xAtMid - midVertex.screenX;
        // A zero width on the middle row means the three vertices lie on one line, so there is
        // nothing to fill and no per-pixel gradient can be formed.
        if (midXDelta == 0.0f) {
            return;
        }
        // Pushing the width one pixel further from zero keeps the divisor at least 1 in size. In
        // the example above 15 becomes 16, so a u difference of 8 between the long edge and the
        // middle vertex gives dudx of 0.5 per pixel.
        if (midXDelta < 0.0f) {
            midXDelta -= 1.0f;
        } else {
            midXDelta += 1.0f;
        }
        invDy = 1.0f / midXDelta;
        dudx = (uAtMid - midU) * invDy;
        dvdx = (vAtMid - midV) * invDy;
        // Packing both steps lets a span advance u and v with a single int addition per pixel;
        // fillSpan shows how a packed value becomes a texel index.
        dcdx = (((int) (dudx * 256.0f)) << 16) + (((int) (dvdx * texture.fWidth)) & 0xFFFF);
        // row, rowEnd and bottomRow are offsets of row starts in pixels; the first half stops
        // before the middle vertex's row.
        int row = topVertex.screenY * this.stride;
        int rowEnd = midVertex.screenY * this.stride;
        int bottomRow = bottomVertex.screenY * this.stride;
        texels = texture.pixelData;
        float startX = topVertex.screenX;
        float endX = startX;
        float u = topU;
        float v = topV;
        float startXStep = 0.0f;
        float uStep = 0.0f;
        float vStep = 0.0f;
        float endXStep = 0.0f;
        // When the long edge lies left of the middle vertex it bounds the row starts and carries u
        // and v; otherwise the top-to-mid edge is on the left and carries them. Only the left
        // edge's texture values are tracked, because each span starts its texture walk there and
        // steps right with dcdx.
        if (xAtMid < midVertex.screenX) {
            startXStep = dxTopBottom;
            uStep = duTopBottom;
            vStep = dvTopBottom;
            endXStep = dxTopMid;
        } else {
            startXStep = dxTopMid;
            uStep = duTopMid;
            vStep = dvTopMid;
            endXStep = dxTopBottom;
        }
        // Pass 0 draws from the top row up to but not including the middle row; pass 1 draws from
        // the middle row through the bottom row inclusive. Example: rows 10, 14 and 20 give 4
        // rows, then 7 rows.
        for (int half = 0; half < 2; half++) {
            while (row < rowEnd) {
                // Each span covers pixels from the truncated left x up to but not including the
                // truncated right x, and u and v enter it as values times 256, u in the upper 16
                // bits and v in the lower 16.
                fillSpan(row + ((int) startX), row + ((int) endX), (((int) (u * 256.0f)) << 16) + (((int) (v * 256.0f)) & 0xFFFF));
                startX += startXStep;
                endX += endXStep;
                u += uStep;
                v += vStep;
                row += this.stride;
            }
            // Moving the limit one row past bottomRow makes the lower half include the bottom
            // vertex's own row.
            rowEnd = bottomRow + this.stride;
            // If the long edge is on the left, only the right end restarts at the middle vertex
            // and the left edge carries on with its u and v. Otherwise the left end, its texture
            // values and all its steps restart from the middle vertex.
            if (xAtMid < midVertex.screenX) {
                endX = midVertex.screenX;
                endXStep = dxMidBottom;
            } else {
                startX = midVertex.screenX;
                u = midU;
                v = midV;
                startXStep = dxMidBottom;
                uStep = duMidBottom;
                vStep = dvMidBottom;
            }
        }
    }

    /**
     * Same setup and row walk as drawAffine, with invZ also interpolated per row and per pixel so
     * drawDepthSpan can depth-test each pixel and add the texel onto the color already there.
     */
    public final void drawAdditive(Triangle triangle, Bitmap texture) {
        sortVertices(triangle);
        dyTopMid = midVertex.screenY - topVertex.screenY;
        dyTopBottom = bottomVertex.screenY - topVertex.screenY;
        dyMidBottom = bottomVertex.screenY - midVertex.screenY;
        float topU = topUv.u;
        float topV = topUv.v;
        float midU = midUv.u;
        float midV = midUv.v;
        float bottomU = bottomUv.u;
        float bottomV = bottomUv.v;
        if (dyTopMid != 0.0f) {
            invDy = 1.0f / dyTopMid;
            dxTopMid = (midVertex.screenX - topVertex.screenX) * invDy;
            duTopMid = (midU - topU) * invDy;
            dvTopMid = (midV - topV) * invDy;
            // Each edge here also gets an invZ gradient, stepped once per row as depth.
            dzTopMid = (midVertex.invZ - topVertex.invZ) * invDy;
        }
        if (dyTopBottom != 0.0f) {
            invDy = 1.0f / dyTopBottom;
            dxTopBottom = (bottomVertex.screenX - topVertex.screenX) * invDy;
            duTopBottom = (bottomU - topU) * invDy;
            dvTopBottom = (bottomV - topV) * invDy;
            dzTopBottom = (bottomVertex.invZ - topVertex.invZ) * invDy;
        }
        if (dyMidBottom != 0.0f) {
            invDy = 1.0f / dyMidBottom;
            dxMidBottom = (bottomVertex.screenX - midVertex.screenX) * invDy;
            duMidBottom = (bottomU - midU) * invDy;
            dvMidBottom = (bottomV - midV) * invDy;
            dzMidBottom = (bottomVertex.invZ - midVertex.invZ) * invDy;
        }
        xAtMid = topVertex.screenX + (dxTopBottom * dyTopMid);
        uAtMid = topU + (duTopBottom * dyTopMid);
        vAtMid = topV + (dvTopBottom * dyTopMid);
        zAtMid = topVertex.invZ + (dzTopBottom * dyTopMid);
        midXDelta = xAtMid - midVertex.screenX;
        if (midXDelta == 0.0f) {
            return;
        }
        if (midXDelta < 0.0f) {
            midXDelta -= 1.0f;
        } else {
            midXDelta += 1.0f;
        }
        invDy = 1.0f / midXDelta;
        dudx = (uAtMid - midU) * invDy;
        dvdx = (vAtMid - midV) * invDy;
        // dzdx is found like dudx, from the invZ gap between the long edge and the middle vertex
        // across the widened middle-row width.
        dzdx = (zAtMid - midVertex.invZ) * invDy;
        dcdx = (((int) (dudx * 256.0f)) << 16) + (((int) (dvdx * texture.fWidth)) & 0xFFFF);
        int row = topVertex.screenY * this.stride;
        int rowEnd = midVertex.screenY * this.stride;
        int bottomRow = bottomVertex.screenY * this.stride;
        texels = texture.pixelData;
        float startX = topVertex.screenX;
        float endX = startX;
        float u = topU;
        float v = topV;
        // depth follows the left edge along with u and v and is handed to the span as the invZ of
        // the row's first pixel.
        float depth = topVertex.invZ;
        float startXStep = 0.0f;
        float uStep = 0.0f;
        float vStep = 0.0f;
        float depthStep = 0.0f;
        float endXStep = 0.0f;
        if (xAtMid < midVertex.screenX) {
            startXStep = dxTopBottom;
            uStep = duTopBottom;
            vStep = dvTopBottom;
            depthStep = dzTopBottom;
            endXStep = dxTopMid;
        } else {
            startXStep = dxTopMid;
            uStep = duTopMid;
            vStep = dvTopMid;
            depthStep = dzTopMid;
            endXStep = dxTopBottom;
        }
        for (int half = 0; half < 2; half++) {
            while (row < rowEnd) {
                drawDepthSpan(row + ((int) startX), row + ((int) endX), (((int) (u * 256.0f)) << 16) + (((int) (v * 256.0f)) & 0xFFFF), depth);
                startX += startXStep;
                endX += endXStep;
                u += uStep;
                v += vStep;
                depth += depthStep;
                row += this.stride;
            }
            rowEnd = bottomRow + this.stride;
            if (xAtMid < midVertex.screenX) {
                endX = midVertex.screenX;
                endXStep = dxMidBottom;
            } else {
                startX = midVertex.screenX;
                u = midU;
                v = midV;
                depth = midVertex.invZ;
                startXStep = dxMidBottom;
                uStep = duMidBottom;
                vStep = dvMidBottom;
                depthStep = dzMidBottom;
            }
        }
    }

    public void drawTextured(Triangle triangle, Bitmap texture, Shader shader) {
    }

    public void drawLightmapped(Triangle triangle, Bitmap texture, Bitmap lightmap) {
    }

    public void drawShaded(Triangle triangle, Bitmap texture) {
    }

    public void drawLightmapped(Triangle triangle, Bitmap texture, Bitmap lightmap, Shader shader) {
    }

    public boolean isReady() {
        return false;
    }

    /**
     * Perspective-correct draw of an indexed texture through its palette, with no depth test and
     * no depth write.
     */
    public void drawPaletted(Triangle triangle, notionPalettedTexture texture) {
        sortVertices(triangle);
        dyTopMid = midVertex.screenY - topVertex.screenY;
        dyTopBottom = bottomVertex.screenY - topVertex.screenY;
        dyMidBottom = bottomVertex.screenY - midVertex.screenY;
        // Texture coordinates are multiplied by invZ so they can be interpolated linearly across
        // the screen; the span routines divide by the interpolated invZ to recover true u and v.
        // Example: u 64 at invZ 0.5 is carried as 32.
        float topU = topUv.u * topVertex.invZ;
        float topV = topUv.v * topVertex.invZ;
        float midU = midUv.u * midVertex.invZ;
        float midV = midUv.v * midVertex.invZ;
        float bottomU = bottomUv.u * bottomVertex.invZ;
        float bottomV = bottomUv.v * bottomVertex.invZ;
        if (dyTopMid != 0.0f) {
            invDy = 1.0f / dyTopMid;
            dxTopMid = (midVertex.screenX - topVertex.screenX) * invDy;
            duTopMid = (midU - topU) * invDy;
            dvTopMid = (midV - topV) * invDy;
            dzTopMid = (midVertex.invZ - topVertex.invZ) * invDy;
        }
        if (dyTopBottom != 0.0f) {
            invDy = 1.0f / dyTopBottom;
            dxTopBottom = (bottomVertex.screenX - topVertex.screenX) * invDy;
            duTopBottom = (bottomU - topU) * invDy;
            dvTopBottom = (bottomV - topV) * invDy;
            dzTopBottom = (bottomVertex.invZ - topVertex.invZ) * invDy;
        }
        if (dyMidBottom != 0.0f) {
            invDy = 1.0f / dyMidBottom;
            dxMidBottom = (bottomVertex.screenX - midVertex.screenX) * invDy;
            duMidBottom = (bottomU - midU) * invDy;
            dvMidBottom = (bottomV - midV) * invDy;
            dzMidBottom = (bottomVertex.invZ - midVertex.invZ) * invDy;
        }
        xAtMid = topVertex.screenX + (dxTopBottom * dyTopMid);
        uAtMid = topU + (duTopBottom * dyTopMid);
        vAtMid = topV + (dvTopBottom * dyTopMid);
        zAtMid = topVertex.invZ + (dzTopBottom * dyTopMid);
        midXDelta = xAtMid - midVertex.screenX;
        if (midXDelta == 0.0f) {
            return;
        }
        if (midXDelta < 0.0f) {
            midXDelta -= 1.0f;
        } else {
            midXDelta += 1.0f;
        }
        invDy = 1.0f / midXDelta;
        dudx = (uAtMid - midU) * invDy;
        dvdx = (vAtMid - midV) * invDy;
        dzdx = (zAtMid - midVertex.invZ) * invDy;
        // Block gradients let the span jump u, v and invZ sixteen pixels ahead to compute the next
        // exact texture coordinate.
        dudxBlock = dudx * 16.0f;
        dvdxBlock = dvdx * 16.0f;
        dzdxBlock = dzdx * 16.0f;
        int row = topVertex.screenY * this.stride;
        int rowEnd = midVertex.screenY * this.stride;
        int bottomRow = bottomVertex.screenY * this.stride;
        // indexTexels and palette are bound here for fillPerspectiveSpan; texels is left as an
        // earlier call set it.
        indexTexels = texture.indices;
        palette = texture.palette;
        float startX = topVertex.screenX;
        float endX = startX;
        float u = topU;
        float v = topV;
        float depth = topVertex.invZ;
        float startXStep = 0.0f;
        float uStep = 0.0f;
        float vStep = 0.0f;
        float depthStep = 0.0f;
        float endXStep = 0.0f;
        if (xAtMid < midVertex.screenX) {
            startXStep = dxTopBottom;
            uStep = duTopBottom;
            vStep = dvTopBottom;
            depthStep = dzTopBottom;
            endXStep = dxTopMid;
        } else {
            startXStep = dxTopMid;
            uStep = duTopMid;
            vStep = dvTopMid;
            depthStep = dzTopMid;
            endXStep = dxTopBottom;
        }
        for (int half = 0; half < 2; half++) {
            while (row < rowEnd) {
                // u, v and depth are passed as floats still scaled by invZ; the span does the
                // division at each block boundary.
                fillPerspectiveSpan(row + ((int) startX), row + ((int) endX), u, v, depth);
                startX += startXStep;
                endX += endXStep;
                u += uStep;
                v += vStep;
                depth += depthStep;
                row += this.stride;
            }
            rowEnd = bottomRow + this.stride;
            if (xAtMid < midVertex.screenX) {
                endX = midVertex.screenX;
                endXStep = dxMidBottom;
            } else {
                startX = midVertex.screenX;
                u = midU;
                v = midV;
                depth = midVertex.invZ;
                startXStep = dxMidBottom;
                uStep = duMidBottom;
                vStep = dvMidBottom;
                depthStep = dzMidBottom;
            }
        }
    }

    /**
     * Depth-tested perspective draw of a direct-color texture; a notionPalettedTexture is routed
     * to drawPaletted instead, which draws it without a depth test.
     */
    public void drawPerspective(Triangle triangle, Bitmap texture) {
        if (texture instanceof notionPalettedTexture) {
            drawPaletted(triangle, (notionPalettedTexture) texture);
            return;
        }
        sortVertices(triangle);
        dyTopMid = midVertex.screenY - topVertex.screenY;
        dyTopBottom = bottomVertex.screenY - topVertex.screenY;
        dyMidBottom = bottomVertex.screenY - midVertex.screenY;
        float topU = topUv.u * topVertex.invZ;
        float topV = topUv.v * topVertex.invZ;
        float midU = midUv.u * midVertex.invZ;
        float midV = midUv.v * midVertex.invZ;
        float bottomU = bottomUv.u * bottomVertex.invZ;
        float bottomV = bottomUv.v * bottomVertex.invZ;
        if (dyTopMid != 0.0f) {
            invDy = 1.0f / dyTopMid;
            dxTopMid = (midVertex.screenX - topVertex.screenX) * invDy;
            duTopMid = (midU - topU) * invDy;
            dvTopMid = (midV - topV) * invDy;
            dzTopMid = (midVertex.invZ - topVertex.invZ) * invDy;
        }
        if (dyTopBottom != 0.0f) {
            invDy = 1.0f / dyTopBottom;
            dxTopBottom = (bottomVertex.screenX - topVertex.screenX) * invDy;
            duTopBottom = (bottomU - topU) * invDy;
            dvTopBottom = (bottomV - topV) * invDy;
            dzTopBottom = (bottomVertex.invZ - topVertex.invZ) * invDy;
        }
        if (dyMidBottom != 0.0f) {
            invDy = 1.0f / dyMidBottom;
            dxMidBottom = (bottomVertex.screenX - midVertex.screenX) * invDy;
            duMidBottom = (bottomU - midU) * invDy;
            dvMidBottom = (bottomV - midV) * invDy;
            dzMidBottom = (bottomVertex.invZ - midVertex.invZ) * invDy;
        }
        xAtMid = topVertex.screenX + (dxTopBottom * dyTopMid);
        uAtMid = topU + (duTopBottom * dyTopMid);
        vAtMid = topV + (dvTopBottom * dyTopMid);
        zAtMid = topVertex.invZ + (dzTopBottom * dyTopMid);
        midXDelta = xAtMid - midVertex.screenX;
        if (midXDelta == 0.0f) {
            return;
        }
        if (midXDelta < 0.0f) {
            midXDelta -= 1.0f;
        } else {
            midXDelta += 1.0f;
        }
        invDy = 1.0f / midXDelta;
        dudx = (uAtMid - midU) * invDy;
        dvdx = (vAtMid - midV) * invDy;
        dzdx = (zAtMid - midVertex.invZ) * invDy;
        dudxBlock = dudx * 16.0f;
        dvdxBlock = dvdx * 16.0f;
        dzdxBlock = dzdx * 16.0f;
        int row = topVertex.screenY * this.stride;
        int rowEnd = midVertex.screenY * this.stride;
        int bottomRow = bottomVertex.screenY * this.stride;
        texels = texture.pixelData;
        float startX = topVertex.screenX;
        float endX = startX;
        float u = topU;
        float v = topV;
        float depth = topVertex.invZ;
        float startXStep = 0.0f;
        float uStep = 0.0f;
        float vStep = 0.0f;
        float depthStep = 0.0f;
        float endXStep = 0.0f;
        if (xAtMid < midVertex.screenX) {
            startXStep = dxTopBottom;
            uStep = duTopBottom;
            vStep = dvTopBottom;
            depthStep = dzTopBottom;
            endXStep = dxTopMid;
        } else {
            startXStep = dxTopMid;
            uStep = duTopMid;
            vStep = dvTopMid;
            depthStep = dzTopMid;
            endXStep = dxTopBottom;
        }
        for (int half = 0; half < 2; half++) {
            while (row < rowEnd) {
                // depthPerspectiveSpan writes color and depth together for each pixel that passes
                // the depth test.
                depthPerspectiveSpan(row + ((int) startX), row + ((int) endX), u, v, depth);
                startX += startXStep;
                endX += endXStep;
                u += uStep;
                v += vStep;
                depth += depthStep;
                row += this.stride;
            }
            rowEnd = bottomRow + this.stride;
            if (xAtMid < midVertex.screenX) {
                endX = midVertex.screenX;
                endXStep = dxMidBottom;
            } else {
                startX = midVertex.screenX;
                u = midU;
                v = midV;
                depth = midVertex.invZ;
                startXStep = dxMidBottom;
                uStep = duMidBottom;
                vStep = dvMidBottom;
                depthStep = dzMidBottom;
            }
        }
    }

    /**
     * Same perspective setup as drawPaletted, but each span adds palette colors onto the existing
     * pixels with per-channel saturation, and no depth is tested or written.
     */
    public void drawPalettedAdditive(Triangle triangle, notionPalettedTexture texture) {
        sortVertices(triangle);
        dyTopMid = midVertex.screenY - topVertex.screenY;
        dyTopBottom = bottomVertex.screenY - topVertex.screenY;
        dyMidBottom = bottomVertex.screenY - midVertex.screenY;
        float topU = topUv.u * topVertex.invZ;
        float topV = topUv.v * topVertex.invZ;
        float midU = midUv.u * midVertex.invZ;
        float midV = midUv.v * midVertex.invZ;
        float bottomU = bottomUv.u * bottomVertex.invZ;
        float bottomV = bottomUv.v * bottomVertex.invZ;
        if (dyTopMid != 0.0f) {
            invDy = 1.0f / dyTopMid;
            dxTopMid = (midVertex.screenX - topVertex.screenX) * invDy;
            duTopMid = (midU - topU) * invDy;
            dvTopMid = (midV - topV) * invDy;
            dzTopMid = (midVertex.invZ - topVertex.invZ) * invDy;
        }
        if (dyTopBottom != 0.0f) {
            invDy = 1.0f / dyTopBottom;
            dxTopBottom = (bottomVertex.screenX - topVertex.screenX) * invDy;
            duTopBottom = (bottomU - topU) * invDy;
            dvTopBottom = (bottomV - topV) * invDy;
            dzTopBottom = (bottomVertex.invZ - topVertex.invZ) * invDy;
        }
        if (dyMidBottom != 0.0f) {
            invDy = 1.0f / dyMidBottom;
            dxMidBottom = (bottomVertex.screenX - midVertex.screenX) * invDy;
            duMidBottom = (bottomU - midU) * invDy;
            dvMidBottom = (bottomV - midV) * invDy;
            dzMidBottom = (bottomVertex.invZ - midVertex.invZ) * invDy;
        }
        xAtMid = topVertex.screenX + (dxTopBottom * dyTopMid);
        uAtMid = topU + (duTopBottom * dyTopMid);
        vAtMid = topV + (dvTopBottom * dyTopMid);
        zAtMid = topVertex.invZ + (dzTopBottom * dyTopMid);
        midXDelta = xAtMid - midVertex.screenX;
        if (midXDelta == 0.0f) {
            return;
        }
        if (midXDelta < 0.0f) {
            midXDelta -= 1.0f;
        } else {
            midXDelta += 1.0f;
        }
        invDy = 1.0f / midXDelta;
        dudx = (uAtMid - midU) * invDy;
        dvdx = (vAtMid - midV) * invDy;
        dzdx = (zAtMid - midVertex.invZ) * invDy;
        dudxBlock = dudx * 16.0f;
        dvdxBlock = dvdx * 16.0f;
        dzdxBlock = dzdx * 16.0f;
        int row = topVertex.screenY * this.stride;
        int rowEnd = midVertex.screenY * this.stride;
        int bottomRow = bottomVertex.screenY * this.stride;
        indexTexels = texture.indices;
        palette = texture.palette;
        float startX = topVertex.screenX;
        float endX = startX;
        float u = topU;
        float v = topV;
        float depth = topVertex.invZ;
        float startXStep = 0.0f;
        float uStep = 0.0f;
        float vStep = 0.0f;
        float depthStep = 0.0f;
        float endXStep = 0.0f;
        if (xAtMid < midVertex.screenX) {
            startXStep = dxTopBottom;
            uStep = duTopBottom;
            vStep = dvTopBottom;
            depthStep = dzTopBottom;
            endXStep = dxTopMid;
        } else {
            startXStep = dxTopMid;
            uStep = duTopMid;
            vStep = dvTopMid;
            depthStep = dzTopMid;
            endXStep = dxTopBottom;
        }
        for (int half = 0; half < 2; half++) {
            while (row < rowEnd) {
                // blendPerspectiveSpan reads depth only to divide out the perspective at each
                // block boundary.
                blendPerspectiveSpan(row + ((int) startX), row + ((int) endX), u, v, depth);
                startX += startXStep;
                endX += endXStep;
                u += uStep;
                v += vStep;
                depth += depthStep;
                row += this.stride;
            }
            rowEnd = bottomRow + this.stride;
            if (xAtMid < midVertex.screenX) {
                endX = midVertex.screenX;
                endXStep = dxMidBottom;
            } else {
                startX = midVertex.screenX;
                u = midU;
                v = midV;
                depth = midVertex.invZ;
                startXStep = dxMidBottom;
                uStep = duMidBottom;
                vStep = dvMidBottom;
                depthStep = dzMidBottom;
            }
        }
    }

    /**
     * Perspective draw of an indexed texture whose colors come from texture.shadeTable, with the
     * shade row picked per pixel by the fog level at that pixel's distance.
     */
    public void drawFogged(Triangle triangle, ShadedTexture texture) {
        // Triangles entirely nearer than the fog start are drawn without fog.
        if (((1.0f / triangle.vertices[0].invZ) * this.fogFar) <= this.fogNear && ((1.0f / triangle.vertices[1].invZ) * this.fogFar) <= this.fogNear && ((1.0f / triangle.vertices[2].invZ) * this.fogFar) <= this.fogNear) {
            // The test computes fogFar / invZ for all three vertices, the same quantity the fog
            // spans use as a fogTable index; a ShadedTexture is accepted by drawPaletted, which
            // draws it with its plain palette.
            drawPaletted(triangle, texture);
            return;
        }
        sortVertices(triangle);
        float topU = topUv.u * topVertex.invZ;
        float topV = topUv.v * topVertex.invZ;
        float midU = midUv.u * midVertex.invZ;
        float midV = midUv.v * midVertex.invZ;
        float bottomU = bottomUv.u * bottomVertex.invZ;
        float bottomV = bottomUv.v * bottomVertex.invZ;
        // Here the heights are taken after the invZ-scaled coordinates; the two steps are
        // independent of each other, so the order has no effect.
        dyTopMid = midVertex.screenY - topVertex.screenY;
        dyTopBottom = bottomVertex.screenY - topVertex.screenY;
        dyMidBottom = bottomVertex.screenY - midVertex.screenY;
        if (dyTopMid != 0.0f) {
            invDy = 1.0f / dyTopMid;
            dxTopMid = (midVertex.screenX - topVertex.screenX) * invDy;
            duTopMid = (midU - topU) * invDy;
            dvTopMid = (midV - topV) * invDy;
            dzTopMid = (midVertex.invZ - topVertex.invZ) * invDy;
        }
        if (dyTopBottom != 0.0f) {
            invDy = 1.0f / dyTopBottom;
            dxTopBottom = (bottomVertex.screenX - topVertex.screenX) * invDy;
            duTopBottom = (bottomU - topU) * invDy;
            dvTopBottom = (bottomV - topV) * invDy;
            dzTopBottom = (bottomVertex.invZ - topVertex.invZ) * invDy;
        }
        if (dyMidBottom != 0.0f) {
            invDy = 1.0f / dyMidBottom;
            dxMidBottom = (bottomVertex.screenX - midVertex.screenX) * invDy;
            duMidBottom = (bottomU - midU) * invDy;
            dvMidBottom = (bottomV - midV) * invDy;
            dzMidBottom = (bottomVertex.invZ - midVertex.invZ) * invDy;
        }
        xAtMid = topVertex.screenX + (dxTopBottom * dyTopMid);
        uAtMid = topU + (duTopBottom * dyTopMid);
        vAtMid = topV + (dvTopBottom * dyTopMid);
        zAtMid = topVertex.invZ + (dzTopBottom * dyTopMid);
        midXDelta = xAtMid - midVertex.screenX;
        if (midXDelta == 0.0f) {
            return;
        }
        if (midXDelta < 0.0f) {
            midXDelta -= 1.0f;
        } else {
            midXDelta += 1.0f;
        }
        invDy = 1.0f / midXDelta;
        dudx = (uAtMid - midU) * invDy;
        dvdx = (vAtMid - midV) * invDy;
        dzdx = (zAtMid - midVertex.invZ) * invDy;
        dudxBlock = dudx * 16.0f;
        dvdxBlock = dvdx * 16.0f;
        dzdxBlock = dzdx * 16.0f;
        int row = topVertex.screenY * this.stride;
        int rowEnd = midVertex.screenY * this.stride;
        int bottomRow = bottomVertex.screenY * this.stride;
        indexTexels = texture.indices;
        // colorMap takes the place of palette: the fog span adds a shade-row offset to each texel
        // byte before the lookup.
        colorMap = texture.shadeTable;
        float startX = topVertex.screenX;
        float endX = startX;
        float u = topU;
        float v = topV;
        float depth = topVertex.invZ;
        float startXStep = 0.0f;
        float uStep = 0.0f;
        float vStep = 0.0f;
        float depthStep = 0.0f;
        float endXStep = 0.0f;
        if (xAtMid < midVertex.screenX) {
            startXStep = dxTopBottom;
            uStep = duTopBottom;
            vStep = dvTopBottom;
            depthStep = dzTopBottom;
            endXStep = dxTopMid;
        } else {
            startXStep = dxTopMid;
            uStep = duTopMid;
            vStep = dvTopMid;
            depthStep = dzTopMid;
            endXStep = dxTopBottom;
        }
        for (int half = 0; half < 2; half++) {
            while (row < rowEnd) {
                // fogPerspectiveSpan derives the fog level from depth at each block boundary, so
                // depth must start at the row's left-edge invZ.
                fogPerspectiveSpan(row + ((int) startX), row + ((int) endX), u, v, depth);
                startX += startXStep;
                endX += endXStep;
                u += uStep;
                v += vStep;
                depth += depthStep;
                row += this.stride;
            }
            rowEnd = bottomRow + this.stride;
            if (xAtMid < midVertex.screenX) {
                endX = midVertex.screenX;
                endXStep = dxMidBottom;
            } else {
                startX = midVertex.screenX;
                u = midU;
                v = midV;
                depth = midVertex.invZ;
                startXStep = dxMidBottom;
                uStep = duMidBottom;
                vStep = dvMidBottom;
                depthStep = dzMidBottom;
            }
        }
    }

    /**
     * Additive counterpart of drawFogged: triangles with every vertex inside the near distance go
     * to drawPalettedAdditive, and the rest add fog-shaded colors onto the frame through
     * blendFogSpan with no depth test.
     */
    public void drawFogBlended(Triangle triangle, ShadedTexture texture) {
        if (((1.0f / triangle.vertices[0].invZ) * this.fogFar) <= this.fogNear && ((1.0f / triangle.vertices[1].invZ) * this.fogFar) <= this.fogNear && ((1.0f / triangle.vertices[2].invZ) * this.fogFar) <= this.fogNear) {
            drawPalettedAdditive(triangle, texture);
            return;
        }
        sortVertices(triangle);
        float topU = topUv.u * topVertex.invZ;
        float topV = topUv.v * topVertex.invZ;
        float midU = midUv.u * midVertex.invZ;
        float midV = midUv.v * midVertex.invZ;
        float bottomU = bottomUv.u * bottomVertex.invZ;
        float bottomV = bottomUv.v * bottomVertex.invZ;
        dyTopMid = midVertex.screenY - topVertex.screenY;
        dyTopBottom = bottomVertex.screenY - topVertex.screenY;
        dyMidBottom = bottomVertex.screenY - midVertex.screenY;
        if (dyTopMid != 0.0f) {
            invDy = 1.0f / dyTopMid;
            dxTopMid = (midVertex.screenX - topVertex.screenX) * invDy;
            duTopMid = (midU - topU) * invDy;
            dvTopMid = (midV - topV) * invDy;
            dzTopMid = (midVertex.invZ - topVertex.invZ) * invDy;
        }
        if (dyTopBottom != 0.0f) {
            invDy = 1.0f / dyTopBottom;
            dxTopBottom = (bottomVertex.screenX - topVertex.screenX) * invDy;
            duTopBottom = (bottomU - topU) * invDy;
            dvTopBottom = (bottomV - topV) * invDy;
            dzTopBottom = (bottomVertex.invZ - topVertex.invZ) * invDy;
        }
        if (dyMidBottom != 0.0f) {
            invDy = 1.0f / dyMidBottom;
            dxMidBottom = (bottomVertex.screenX - midVertex.screenX) * invDy;
            duMidBottom = (bottomU - midU) * invDy;
            dvMidBottom = (bottomV - midV) * invDy;
            dzMidBottom = (bottomVertex.invZ - midVertex.invZ) * invDy;
        }
        xAtMid = topVertex.screenX + (dxTopBottom * dyTopMid);
        uAtMid = topU + (duTopBottom * dyTopMid);
        vAtMid = topV + (dvTopBottom * dyTopMid);
        zAtMid = topVertex.invZ + (dzTopBottom * dyTopMid);
        midXDelta = xAtMid - midVertex.screenX;
        if (midXDelta == 0.0f) {
            return;
        }
        if (midXDelta < 0.0f) {
            midXDelta -= 1.0f;
        } else {
            midXDelta += 1.0f;
        }
        invDy = 1.0f / midXDelta;
        dudx = (uAtMid - midU) * invDy;
        dvdx = (vAtMid - midV) * invDy;
        dzdx = (zAtMid - midVertex.invZ) * invDy;
        dudxBlock = dudx * 16.0f;
        dvdxBlock = dvdx * 16.0f;
        dzdxBlock = dzdx * 16.0f;
        int row = topVertex.screenY * this.stride;
        int rowEnd = midVertex.screenY * this.stride;
        int bottomRow = bottomVertex.screenY * this.stride;
        indexTexels = texture.indices;
        colorMap = texture.shadeTable;
        float startX = topVertex.screenX;
        float endX = startX;
        float u = topU;
        float v = topV;
        float depth = topVertex.invZ;
        float startXStep = 0.0f;
        float uStep = 0.0f;
        float vStep = 0.0f;
        float depthStep = 0.0f;
        float endXStep = 0.0f;
        if (xAtMid < midVertex.screenX) {
            startXStep = dxTopBottom;
            uStep = duTopBottom;
            vStep = dvTopBottom;
            depthStep = dzTopBottom;
            endXStep = dxTopMid;
        } else {
            startXStep = dxTopMid;
            uStep = duTopMid;
            vStep = dvTopMid;
            depthStep = dzTopMid;
            endXStep = dxTopBottom;
        }
        for (int half = 0; half < 2; half++) {
            while (row < rowEnd) {
                // blendFogSpan reads depth both for the perspective division and for the fog-table
                // distance.
                blendFogSpan(row + ((int) startX), row + ((int) endX), u, v, depth);
                startX += startXStep;
                endX += endXStep;
                u += uStep;
                v += vStep;
                depth += depthStep;
                row += this.stride;
            }
            rowEnd = bottomRow + this.stride;
            if (xAtMid < midVertex.screenX) {
                endX = midVertex.screenX;
                endXStep = dxMidBottom;
            } else {
                startX = midVertex.screenX;
                u = midU;
                v = midV;
                depth = midVertex.invZ;
                startXStep = dxMidBottom;
                uStep = duMidBottom;
                vStep = dvMidBottom;
                depthStep = dzMidBottom;
            }
        }
    }

    public void drawTriangle(Triangle triangle) {
    }

    public void drawBlended(Triangle triangle) {
    }

    // Builds the fog level table (0..32) indexed by distance.
    public void setFogRange(float near, float far) {
        this.fogFar = far;
        this.fogNear = near;
        // The table is sized about 1000 entries past fogFar, so distances somewhat beyond the far
        // limit still read level 31.
        this.fogTable = new int[((int) (far + 1.0f)) + 1000];
        // Distances below near get level 0, meaning shade row 0; a new Java int array already
        // holds zeros, so this loop only restates them.
        for (int i = 0; i < ((int) near); i++) {
            this.fogTable[i] = 0;
        }
        // fogLevel falls linearly from the square root of 32 to 0 between near and far, and the
        // stored level is 31 minus its square, so fog grows slowly near fogNear and faster toward
        // fogFar. Example: near 100, far 200: at distance 150 fogLevel is about 2.83, its square
        // is 8, giving level 23.
        float fogRoot = (float) Math.sqrt(32.0d);
        float fogStep = fogRoot / (far - near);
        float fogLevel = fogRoot;
        for (int i = (int) near; i < ((int) far); i++) {
            // At the near end the square is about 32, so the raw value is negative and the lower
            // clamp turns it into 0; no entry in this range exceeds 31.
            this.fogTable[i] = 31 - ((int) (fogLevel * fogLevel));
            if (this.fogTable[i] > 32) {
                this.fogTable[i] = 32;
            }
            if (this.fogTable[i] < 0) {
                this.fogTable[i] = 0;
            }
            fogLevel -= fogStep;
        }
        // From the truncated far distance onward every entry holds the strongest level, 31.
        for (int i = (int) far; i < ((int) far) + 1000; i++) {
            this.fogTable[i] = 31;
        }
    }

    /**
     * Affine span with a depth test: each pixel whose stored depth is below the interpolated invZ
     * gets that invZ and has the texel added onto its color. coord and depth advance by the static
     * dcdx and dzdx on every pixel, including those that fail the test, so later pixels stay
     * aligned.
     */
    private final void drawDepthSpan(int index, int end, int coord, float depth) {
        while (index < end) {
            if (this.depths[index] < depth) {
                this.depths[index] = depth;
                // Saturating per-channel add of the texel onto the pixel.
                int sum = (this.pixels[index] & 0xFEFEFE) + (texels[(((coord & 0xFF00) + (coord >> 24)) & 0xFFFF)] & 0xFEFEFE);
                // Both inputs lose the low bit of each channel, so each 8-bit sum fits in 9 bits
                // and its overflow lands in bit 8, 16 or 24, bits cleared in both operands. carry
                // minus carry shifted right 8 turns each overflow bit into 255 for that channel.
                // Example: blue 200 plus 100 gives 300, bit 8 is set, and the OR makes blue 255.
                int carry = sum & 0x1010100;
                this.pixels[index] = (carry - (carry >> 8)) | sum;
            }
            depth += dzdx;
            coord += dcdx;
            index++;
        }
    }

    /**
     * Affine span with no depth test that copies texels into pixels. coord & 0xFF00 keeps v's
     * integer part times 256, and coord >> 24 adds the top byte, u's integer part; the sum is
     * masked to 16 bits. Example: u 3.5 and v 2.25 give coord 0x03800240 and index 2 * 256 + 3 =
     * 515.
     */
    private final void fillSpan(int index, int end, int coord) {
        while (index < end) {
            this.pixels[index] = texels[(((coord & 0xFF00) + (coord >> 24)) & 0xFFFF)];
            coord += dcdx;
            index++;
        }
    }

    // Perspective-correct texture coordinates are recomputed every 16 pixels and interpolated between.
    private final void fillPerspectiveSpan(int index, int end, float u, float v, float depth) {
        // The span's end values are extrapolated from its start with the per-pixel gradients, so
        // the leftover pixels after the last full block can be aimed at the true end point.
        int length = end - index;
        float endU = u + (length * dudx);
        float endV = v + (length * dvdx);
        float endDepth = depth + (length * dzdx);
        // length >> 4 counts whole 16-pixel blocks; a span of 37 pixels gives 2 blocks and a
        // remainder of 5.
        int blocks = length >> 4;
        while (blocks > 0) {
            // At each block edge the invZ-scaled u and v are divided by invZ to get true texture
            // coordinates, once at the block start and once 16 pixels on; between those two points
            // the coordinates step linearly.
            float invDepth = 1.0f / depth;
            float texU = u * invDepth;
            float texV = v * invDepth;
            float nextInvDepth = 1.0f / (depth + dzdxBlock);
            float nextU = u + dudxBlock;
            float nextV = v + dvdxBlock;
            float nextTexU = nextU * nextInvDepth;
            float nextTexV = nextV * nextInvDepth;
            int coord = (((int) (texV * 256.0f)) + (((int) (texU * 256.0f)) << 16));
            // Coordinates are in 1/256 texel units, so the per-pixel step across 16 pixels is the
            // difference times 256 / 16, that is times 16. Example: texU rising from 10 to 12
            // gives a u step of 32, an eighth of a texel per pixel.
            int coordStep = (((int) ((nextTexV - texV) * 16.0f)) + (((int) ((nextTexU - texU) * 16.0f)) << 16));
            for (int k = 0; k < 16; k++) {
                this.pixels[index] = palette[indexTexels[(((coord & 0xFF00) + (coord >> 24)) & 0xFFFF)] & 255];
                index++;
                // depth accumulates per pixel so that after 16 pixels it equals the start of the
                // next block, where it is divided again.
                depth += dzdx;
                coord += coordStep;
            }
            blocks--;
            // u and v jump by the block gradients instead of summing sixteen per-pixel steps.
            u = nextU;
            v = nextV;
        }
        // The remainder starts from the accumulated depth, continuing exactly where the last block
        // stopped.
        float invDepth = 1.0f / depth;
        float texU = u * invDepth;
        float texV = v * invDepth;
        float endInvDepth = 1.0f / endDepth;
        float endTexU = endU * endInvDepth;
        float endTexV = endV * endInvDepth;
        // The remainder, fewer than 16 pixels, interpolates toward the span's end coordinates,
        // dividing by the pixel count plus one so the step stops short of the end. Example: 5
        // pixels and a 3-texel gap give scale 256 / 6 and a step of 128, half a texel per pixel.
        float scale = 256.0f / ((end - index) + 1);
        int coord = (((int) (texV * 256.0f)) + (((int) (texU * 256.0f)) << 16));
        int coordStep = (((int) ((endTexV - texV) * scale)) + (((int) ((endTexU - texU) * scale)) << 16));
        while (index < end) {
            this.pixels[index] = palette[indexTexels[(((coord & 0xFF00) + (coord >> 24)) & 0xFFFF)] & 255];
            index++;
            depth += dzdx;
            coord += coordStep;
        }
    }

    /**
     * Same block-wise perspective walk as fillPerspectiveSpan, but each palette color is added
     * onto the existing pixel with the saturating per-channel sum from drawDepthSpan; nothing is
     * depth-tested and depth only feeds the perspective division.
     */
    private final void blendPerspectiveSpan(int index, int end, float u, float v, float depth) {
        int length = end - index;
        float endU = u + (length * dudx);
        float endV = v + (length * dvdx);
        float endDepth = depth + (length * dzdx);
        int blocks = length >> 4;
        while (blocks > 0) {
            float invDepth = 1.0f / depth;
            float texU = u * invDepth;
            float texV = v * invDepth;
            float nextInvDepth = 1.0f / (depth + dzdxBlock);
            float nextU = u + dudxBlock;
            float nextV = v + dvdxBlock;
            float nextTexU = nextU * nextInvDepth;
            float nextTexV = nextV * nextInvDepth;
            int coord = (((int) (texV * 256.0f)) + (((int) (texU * 256.0f)) << 16));
            int coordStep = (((int) ((nextTexV - texV) * 16.0f)) + (((int) ((nextTexU - texU) * 16.0f)) << 16));
            for (int k = 0; k < 16; k++) {
                // The palette color and the pixel both lose their channel low bits before the add,
                // so an odd channel value counts one less.
                int sum = (this.pixels[index] & 0xFEFEFE) + (palette[indexTexels[(((coord & 0xFF00) + (coord >> 24)) & 0xFFFF)] & 255] & 0xFEFEFE);
                int carry = sum & 0x1010100;
                this.pixels[index] = (carry - (carry >> 8)) | sum;
                index++;
                depth += dzdx;
                coord += coordStep;
            }
            blocks--;
            u = nextU;
            v = nextV;
        }
        float invDepth = 1.0f / depth;
        float texU = u * invDepth;
        float texV = v * invDepth;
        float endInvDepth = 1.0f / endDepth;
        float endTexU = endU * endInvDepth;
        float endTexV = endV * endInvDepth;
        float scale = 256.0f / ((end - index) + 1);
        int coord = (((int) (texV * 256.0f)) + (((int) (texU * 256.0f)) << 16));
        int coordStep = (((int) ((endTexV - texV) * scale)) + (((int) ((endTexU - texU) * scale)) << 16));
        while (index < end) {
            int sum = (this.pixels[index] & 0xFEFEFE) + (palette[indexTexels[(((coord & 0xFF00) + (coord >> 24)) & 0xFFFF)] & 255] & 0xFEFEFE);
            int carry = sum & 0x1010100;
            this.pixels[index] = (carry - (carry >> 8)) | sum;
            index++;
            depth += dzdx;
            coord += coordStep;
        }
    }

    /**
     * Block-wise perspective walk over direct-color texels with a depth test: a pixel is written,
     * color and depth together, only where the stored depth is below the interpolated invZ. Pixels
     * that fail still advance depth and coord so later pixels stay aligned.
     */
    private final void depthPerspectiveSpan(int index, int end, float u, float v, float depth) {
        int length = end - index;
        float endU = u + (length * dudx);
        float endV = v + (length * dvdx);
        float endDepth = depth + (length * dzdx);
        int blocks = length >> 4;
        while (blocks > 0) {
            float invDepth = 1.0f / depth;
            float texU = u * invDepth;
            float texV = v * invDepth;
            float nextInvDepth = 1.0f / (depth + dzdxBlock);
            float nextU = u + dudxBlock;
            float nextV = v + dvdxBlock;
            float nextTexU = nextU * nextInvDepth;
            float nextTexV = nextV * nextInvDepth;
            int coord = (((int) (texV * 256.0f)) + (((int) (texU * 256.0f)) << 16));
            int coordStep = (((int) ((nextTexV - texV) * 16.0f)) + (((int) ((nextTexU - texU) * 16.0f)) << 16));
            for (int k = 0; k < 16; k++) {
                // The per-pixel depth used for the test is the same running value the block
                // boundaries divide by, so the test and the perspective stay in step.
                if (this.depths[index] < depth) {
                    this.depths[index] = depth;
                    this.pixels[index] = texels[(((coord & 0xFF00) + (coord >> 24)) & 0xFFFF)];
                }
                index++;
                depth += dzdx;
                coord += coordStep;
            }
            blocks--;
            u = nextU;
            v = nextV;
        }
        float invDepth = 1.0f / depth;
        float texU = u * invDepth;
        float texV = v * invDepth;
        float endInvDepth = 1.0f / endDepth;
        float endTexU = endU * endInvDepth;
        float endTexV = endV * endInvDepth;
        float scale = 256.0f / ((end - index) + 1);
        int coord = (((int) (texV * 256.0f)) + (((int) (texU * 256.0f)) << 16));
        int coordStep = (((int) ((endTexV - texV) * scale)) + (((int) ((endTexU - texU) * scale)) << 16));
        while (index < end) {
            if (this.depths[index] < depth) {
                this.depths[index] = depth;
                this.pixels[index] = texels[(((coord & 0xFF00) + (coord >> 24)) & 0xFFFF)];
            }
            index++;
            depth += dzdx;
            coord += coordStep;
        }
    }

    /**
     * Block-wise perspective walk that also interpolates fog: at each block boundary the distance
     * fogFar / invZ indexes fogTable, and the level is stepped linearly across the block in 16.16
     * fixed point, with the texel byte and the level together picking a colorMap entry.
     */
    private final void fogPerspectiveSpan(int index, int end, float u, float v, float depth) {
        int length = end - index;
        float endU = u + (length * dudx);
        float endV = v + (length * dvdx);
        float endDepth = depth + (length * dzdx);
        int blocks = length >> 4;
        while (blocks > 0) {
            float invDepth = 1.0f / depth;
            float texU = u * invDepth;
            float texV = v * invDepth;
            // fog holds the table level shifted left 16, so fractional steps between two boundary
            // levels are kept. Example: levels 4 and 6 give fog 0x40000 and a fogStep of 0x2000,
            // an eighth of a level per pixel.
            int fog = (this.fogTable[(int) (this.fogFar * invDepth)] << 16);
            float nextInvDepth = 1.0f / (depth + dzdxBlock);
            float nextU = u + dudxBlock;
            float nextV = v + dvdxBlock;
            float nextTexU = nextU * nextInvDepth;
            float nextTexV = nextV * nextInvDepth;
            // nextFog reads the table at the distance 16 pixels on, using the same reciprocal as
            // the next texture coordinates.
            int nextFog = (this.fogTable[(int) (this.fogFar * nextInvDepth)] << 16);
            int coord = (((int) (texV * 256.0f)) + (((int) (texU * 256.0f)) << 16));
            int coordStep = (((int) ((nextTexV - texV) * 16.0f)) + (((int) ((nextTexU - texU) * 16.0f)) << 16));
            // In the lookup below, (fog >> 8) & 0x1F00 turns the level's integer part into a row
            // offset: level 5, fog 0x50000, becomes 0x500, the start of shade row 5, to which the
            // texel byte is added.
            int fogStep = (nextFog - fog) >> 4;
            for (int k = 0; k < 16; k++) {
                // The fog level selects one of 32 shade rows of 256 colors.
                this.pixels[index] = colorMap[(indexTexels[(((coord & 0xFF00) + (coord >> 24)) & 0xFFFF)] & 255) + ((fog >> 8) & 0x1F00)];
                index++;
                depth += dzdx;
                coord += coordStep;
                fog += fogStep;
            }
            blocks--;
            u = nextU;
            v = nextV;
        }
        float invDepth = 1.0f / depth;
        float texU = u * invDepth;
        float texV = v * invDepth;
        int fog = (this.fogTable[(int) (this.fogFar * invDepth)] << 16);
        float endInvDepth = 1.0f / endDepth;
        float endTexU = endU * endInvDepth;
        float endTexV = endV * endInvDepth;
        // endFog reads the table at the distance of the extrapolated span end, endDepth, just as
        // the texture end point uses it.
        int endFog = (this.fogTable[(int) (this.fogFar * endInvDepth)] << 16);
        float scale = 256.0f / ((end - index) + 1);
        int coord = (((int) (texV * 256.0f)) + (((int) (texU * 256.0f)) << 16));
        int coordStep = (((int) ((endTexV - texV) * scale)) + (((int) ((endTexU - texU) * scale)) << 16));
        int fogStep = (endFog - fog) >> 4;
        while (index < end) {
            this.pixels[index] = colorMap[(indexTexels[(((coord & 0xFF00) + (coord >> 24)) & 0xFFFF)] & 255) + ((fog >> 8) & 0x1F00)];
            index++;
            depth += dzdx;
            coord += coordStep;
            fog += fogStep;
        }
    }

    /**
     * Additive form of fogPerspectiveSpan: the shade-row color chosen by texel byte and fog level
     * is added onto the pixel with per-channel saturation, and no depth is tested or written.
     */
    private final void blendFogSpan(int index, int end, float u, float v, float depth) {
        int length = end - index;
        float endU = u + (length * dudx);
        float endV = v + (length * dvdx);
        float endDepth = depth + (length * dzdx);
        int blocks = length >> 4;
        while (blocks > 0) {
            float invDepth = 1.0f / depth;
            float texU = u * invDepth;
            float texV = v * invDepth;
            int fog = (this.fogTable[(int) (this.fogFar * invDepth)] << 16);
            float nextInvDepth = 1.0f / (depth + dzdxBlock);
            float nextU = u + dudxBlock;
            float nextV = v + dvdxBlock;
            float nextTexU = nextU * nextInvDepth;
            float nextTexV = nextV * nextInvDepth;
            int nextFog = (this.fogTable[(int) (this.fogFar * nextInvDepth)] << 16);
            int coord = (((int) (texV * 256.0f)) + (((int) (texU * 256.0f)) << 16));
            int coordStep = (((int) ((nextTexV - texV) * 16.0f)) + (((int) ((nextTexU - texU) * 16.0f)) << 16));
            int fogStep = (nextFog - fog) >> 4;
            for (int k = 0; k < 16; k++) {
                // The fogged color and the pixel are summed with the same masked carry trick as
                // the other additive spans, so each channel tops out at 255.
                int sum = (this.pixels[index] & 0xFEFEFE) + (colorMap[(indexTexels[(((coord & 0xFF00) + (coord >> 24)) & 0xFFFF)] & 255) + ((fog >> 8) & 0x1F00)] & 0xFEFEFE);
                int carry = sum & 0x1010100;
                this.pixels[index] = (carry - (carry >> 8)) | sum;
                index++;
                depth += dzdx;
                coord += coordStep;
                fog += fogStep;
            }
            blocks--;
            u = nextU;
            v = nextV;
        }
        float invDepth = 1.0f / depth;
        float texU = u * invDepth;
        float texV = v * invDepth;
        int fog = (this.fogTable[(int) (this.fogFar * invDepth)] << 16);
        float endInvDepth = 1.0f / endDepth;
        float endTexU = endU * endInvDepth;
        float endTexV = endV * endInvDepth;
        int endFog = (this.fogTable[(int) (this.fogFar * endInvDepth)] << 16);
        float scale = 256.0f / ((end - index) + 1);
        int coord = (((int) (texV * 256.0f)) + (((int) (texU * 256.0f)) << 16));
        int coordStep = (((int) ((endTexV - texV) * scale)) + (((int) ((endTexU - texU) * scale)) << 16));
        int fogStep = (endFog - fog) >> 4;
        while (index < end) {
            int sum = (this.pixels[index] & 0xFEFEFE) + (colorMap[(indexTexels[(((coord & 0xFF00) + (coord >> 24)) & 0xFFFF)] & 255) + ((fog >> 8) & 0x1F00)] & 0xFEFEFE);
            int carry = sum & 0x1010100;
            this.pixels[index] = (carry - (carry >> 8)) | sum;
            index++;
            depth += dzdx;
            coord += coordStep;
            fog += fogStep;
        }
    }

    public void end() {
    }

    // Orders the vertices top to bottom, ties broken left to right.
    private void sortVertices(Triangle triangle) {
        // Starts from the triangle's stored order and fixes it with three compare-and-swaps: top
        // against mid, top against bottom, then mid against bottom. After the first two the
        // smallest screenY is in topVertex; the third orders the remaining two. Example: (x 8, row
        // 5), (3, 2), (1, 5) end as (3, 2), (1, 5), (8, 5).
        topVertex = triangle.vertices[0];
        midVertex = triangle.vertices[1];
        bottomVertex = triangle.vertices[2];
        topUv = triangle.corners[0];
        midUv = triangle.corners[1];
        bottomUv = triangle.corners[2];
        // The test reads: the lower-placed vertex is on an earlier row, or on the same row and
        // further left. Two vertices with equal row and equal x stay where they are.
        if (midVertex.screenY <= topVertex.screenY && (midVertex.screenY < topVertex.screenY || midVertex.screenX < topVertex.screenX)) {
            swapVertex = topVertex;
            topVertex = midVertex;
            midVertex = swapVertex;
            // Each vertex swap is mirrored on the corners so u and v stay with their vertex.
            swapUv = topUv;
            topUv = midUv;
            midUv = swapUv;
        }
        if (bottomVertex.screenY <= topVertex.screenY && (bottomVertex.screenY < topVertex.screenY || bottomVertex.screenX < topVertex.screenX)) {
            swapVertex = topVertex;
            topVertex = bottomVertex;
            bottomVertex = swapVertex;
            swapUv = topUv;
            topUv = bottomUv;
            bottomUv = swapUv;
        }
        if (bottomVertex.screenY <= midVertex.screenY && (bottomVertex.screenY < midVertex.screenY || bottomVertex.screenX < midVertex.screenX)) {
            swapVertex = midVertex;
            midVertex = bottomVertex;
            bottomVertex = swapVertex;
            swapUv = midUv;
            midUv = bottomUv;
            bottomUv = swapUv;
        }
    }
}
