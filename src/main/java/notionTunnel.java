/**
 * Draws an animated tunnel into an int pixel array. Each frame, the eye and look-at points follow
 * slow sinusoids of the motion counter, lookAt builds the view matrix, and one ray is cast from
 * the origin through each vertex of a grid spaced 12 pixels apart. projectVertex turns each ray
 * into fixed-point coordinates u (angle around the tunnel), v (depth plus scroll) and t, kept in
 * per-vertex arrays. The quad routines then fill each 12x12 cell by interpolating those values
 * between its four corners. render copies background texels, renderBlended averages texture texels
 * into the existing pixels, and only renderBlended advances motion.
 */
public final class notionTunnel
{
    public notionMatrix transform;
    public int cols;
    public int rows;
    public int width;
    public int height;

    public notionTunnel(Bitmap background, Bitmap texture, int width, int height)
    {
        this.width = width;
        this.height = height;
        // There is one vertex every 12 pixels plus one, so a width of 320 gives 27 columns and 26
        // cells covering 312 pixels, leaving the last 8 undrawn.
        cols = width / 12 + 1;
        rows = height / 12 + 1;

        // u, v and t hold one value per vertex at index row * cols + column.
        u = new int[cols * rows];
        v = new int[cols * rows];
        t = new int[cols * rows];
        camera = new notionRay();
        orient = new notionCamera();
        transform = new notionMatrix();
        backgroundData = background.pixelData;
        textureData = texture.pixelData;
    }
    
    public final void render(int target[]) {
        // 6.282 approximates 2π, so originX repeats every 1130 steps of motion, and each
        // coordinate has its own period.
        orient.originX = Math.cos((6.282D * (double)motion) / 1130D) * 2.8D;
        orient.originY = Math.sin((6.282D * (double)motion) / 1140D) * 3.7D;
        orient.originZ = Math.sin((6.282D * (double)motion) / 1150D) * 3.6D;
        orient.targetX = Math.cos((6.282D * (double)motion) / 1161D) * 1.43D;
        orient.targetY = Math.sin((6.282D * (double)motion) / 1155D) * 1.43D;
        orient.targetZ = Math.sin((6.282D * (double)motion) / 1106D) * 1.43D;
        orient.lookAt(transform);
        camera.position.x = 0.0D;
        camera.position.y = 0.0D;
        camera.position.z = 0.0D;
        for(int y = 0; y < rows; y++)
        {
            for(int x = 0; x < cols; x++)
            {
                // cols / 2 is integer division, so with 27 columns x2 runs from -13 to 13; z2
                // fixes the depth of the view plane.
                double x2 = (double)x - cols / 2;
                double y2 = (double)y - rows / 2;
                double z2 = 1.43D;
                // Only the upper 3x3 of transform is used, so its translation row has no effect
                // here; matrix rows 1 and 2 land in z and y respectively.
                camera.target.x = transform.elements[0][0] * x2 + transform.elements[0][1] * y2 + transform.elements[0][2] * z2;
                camera.target.z = transform.elements[1][0] * x2 + transform.elements[1][1] * y2 + transform.elements[1][2] * z2;
                camera.target.y = transform.elements[2][0] * x2 + transform.elements[2][1] * y2 + transform.elements[2][2] * z2;
                camera.updateDirection();
                projectVertex(x, y, camera, 0);
            }

        }

        int index = 0;
        for(int row = 0; row < rows - 1; row++)
        {
            for(int column = 0; column < cols - 1; column++)
            {
                // The four corners are this vertex, its right neighbour and the two vertices below
                // them.
                drawQuad(target, column * 12, row * 12, index, index + 1, index + cols, (index + cols) + 1);
                index++;
            }

            // Skips the last vertex of each row, which has no cell to its right, so index stays
            // equal to row * cols + column.
            index++;
        }

    }
    
    public final void renderBlended(int target[]) {
        orient.originX = Math.cos((6.282D * (double)motion) / 180D) * 1.4;
        orient.originY = Math.sin((6.282D * (double)motion) / 450D);
        orient.originZ = Math.sin((6.282D * (double)motion) / 1160D) * 2D;
        orient.targetX = Math.cos((6.282D * (double)motion) / 701D) * 1.43D;
        orient.targetY = Math.sin((6.282D * (double)motion) / 925D) * 1.43D;
        orient.targetZ = Math.sin((6.282D * (double)motion) / 1406D) * 1.43D;
        orient.lookAt(transform);
        camera.position.x = 0.0D;
        camera.position.y = 0.0D;
        camera.position.z = 0.0D;
        for(int y = 0; y < rows; y++)
        {
            for(int x = 0; x < cols; x++)
            {
                double x2 = (double)x - cols / 2;
                double y2 = (double)y - rows / 2;
                double z2 = 1.43D;
                camera.target.x = transform.elements[0][0] * x2 + transform.elements[0][1] * y2 + transform.elements[0][2] * z2;
                camera.target.z = transform.elements[1][0] * x2 + transform.elements[1][1] * y2 + transform.elements[1][2] * z2;
                camera.target.y = transform.elements[2][0] * x2 + transform.elements[2][1] * y2 + transform.elements[2][2] * z2;
                camera.updateDirection();
                projectVertex(x, y, camera, 0);
            }

        }

        int index = 0;
        for(int row = 0; row < rows - 1; row++)
        {
            for(int column = 0; column < cols - 1; column++)
            {
                drawQuadBlended(target, column * 12, row * 12, index, index + 1, index + cols, (index + cols) + 1);
                index++;
            }

            index++;
        }

        motion++;
    }

    /**
     * Fills the 12x12 cell whose top-left pixel is (x, y). The left and right edge values step
     * down one twelfth of their span per scanline, and each scanline steps from the left edge to
     * the right edge in twelve equal integer steps. The target must hold at least width * (y + 12)
     * pixels.
     */
    private void drawQuad(int target[], int x, int y, int topLeft, int topRight, int bottomLeft, int bottomRight)
    {
        int l1_u = u[topLeft];
        int l1_v = v[topLeft];
        int l1_t = t[topLeft];
        int r1_u = u[topRight];
        int r1_v = v[topRight];
        int r1_t = t[topRight];
        int l2_u = u[bottomLeft];
        int l2_v = v[bottomLeft];
        int l2_t = t[bottomLeft];
        int r2_u = u[bottomRight];
        int r2_v = v[bottomRight];
        int r2_t = t[bottomRight];
        // Integer division truncates toward zero, so a span shorter than 12 units gives a step of
        // zero.
        int dl_u = (l2_u - l1_u) / 12;
        int dl_v = (l2_v - l1_v) / 12;
        int dl_t = (l2_t - l1_t) / 12;
        int dr_u = (r2_u - r1_u) / 12;
        int dr_v = (r2_v - r1_v) / 12;
        int dr_t = (r2_t - r1_t) / 12;
        // u wraps around at 65536, so step the shorter way round
        if(l2_u - l1_u > 32768)
            dl_u = (l2_u - l1_u - 65536) / 12;
        if(r2_u - r1_u > 32768)
            dr_u = (r2_u - r1_u - 65536) / 12;
        if(l2_u - l1_u < -32768)
            dl_u = (l2_u - l1_u + 65536) / 12;
        if(r2_u - r1_u < -32768)
            dr_u = (r2_u - r1_u + 65536) / 12;
        for(int dx = 0; dx < 12; dx++)
        {
            int e_u = r1_u - l1_u;
            int e_v = r1_v - l1_v;
            int e_t = r1_t - l1_t;
            int de_u;
            int de_v;
            int de_t;
            // The same shortest-way rule used for the edges is applied across the scanline; v and
            // t are not wrapped.
            if(e_u > 32768)
            {
                de_u = (e_u - 65536) / 12;
                de_v = e_v / 12;
                de_t = e_t / 12;
            } else
            if(e_u < -32768)
            {
                de_u = (e_u + 65536) / 12;
                de_v = e_v / 12;
                de_t = e_t / 12;
            } else
            {
                de_u = e_u / 12;
                de_v = e_v / 12;
                de_t = e_t / 12;
            }
            int dst = (y + dx) * width + x;
            int u = l1_u;
            int v = l1_v;
            int t = l1_t;
            for(int i = 0; i < 12; i++)
            {
                // Bits 8–15 of v pick the texture row and bits 8–15 of u pick the column, so u =
                // 0x1234, v = 0x5678 reads index 0x5612. The index never exceeds 0xffff, so
                // backgroundData needs at least 65536 entries.
                target[dst++] = backgroundData[(v & 0xff00) + (u >> 8 & 255) & 0xffffff];
                u += de_u;
                v += de_v;
                t += de_t;
            }

            l1_u += dl_u;
            l1_v += dl_v;
            l1_t += dl_t;
            r1_u += dr_u;
            r1_v += dr_v;
            r1_t += dr_t;
        }
    }
  
    /**
     * Walks the cell exactly as drawQuad does, but samples textureData and mixes it with the
     * target.
     */
    private void drawQuadBlended(int target[], int x, int y, int topLeft, int topRight, int bottomLeft, int bottomRight)
    {
        int l1_u = u[topLeft];
        int l1_v = v[topLeft];
        int l1_t = t[topLeft];
        int r1_u = u[topRight];
        int r1_v = v[topRight];
        int r1_t = t[topRight];
        int l2_u = u[bottomLeft];
        int l2_v = v[bottomLeft];
        int l2_t = t[bottomLeft];
        int r2_u = u[bottomRight];
        int r2_v = v[bottomRight];
        int r2_t = t[bottomRight];
        int dl_u = (l2_u - l1_u) / 12;
        int dl_v = (l2_v - l1_v) / 12;
        int dl_t = (l2_t - l1_t) / 12;
        int dr_u = (r2_u - r1_u) / 12;
        int dr_v = (r2_v - r1_v) / 12;
        int dr_t = (r2_t - r1_t) / 12;
        // u wraps around at 65536, so step the shorter way round
        if(l2_u - l1_u > 32768)
            dl_u = (l2_u - l1_u - 65536) / 12;
        if(r2_u - r1_u > 32768)
            dr_u = (r2_u - r1_u - 65536) / 12;
        if(l2_u - l1_u < -32768)
            dl_u = (l2_u - l1_u + 65536) / 12;
        if(r2_u - r1_u < -32768)
            dr_u = (r2_u - r1_u + 65536) / 12;
        for(int dx = 0; dx < 12; dx++)
        {
            int e_u = r1_u - l1_u;
            int e_v = r1_v - l1_v;
            int e_t = r1_t - l1_t;
            int de_u;
            int de_v;
            int de_t;
            if(e_u > 32768)
            {
                de_u = (e_u - 65536) / 12;
                de_v = e_v / 12;
                de_t = e_t / 12;
            } else
            if(e_u < -32768)
            {
                de_u = (e_u + 65536) / 12;
                de_v = e_v / 12;
                de_t = e_t / 12;
            } else
            {
                de_u = e_u / 12;
                de_v = e_v / 12;
                de_t = e_t / 12;
            }
            int dst = (y + dx) * width + x;
            int u = l1_u;
            int v = l1_v;
            int t = l1_t;
            for(int i = 0; i < 12; i++)
            {
                // average the texel with the pixel already in the target
                target[dst] = (((textureData[(v & 0xff00) + (u >> 8 & 255) & 0xffff] & 0xfefefe) >> 1) + ((target[dst++] & 0xfefefe) >> 1));
                u += de_u;
                v += de_v;
                t += de_t;
            }

            l1_u += dl_u;
            l1_v += dl_v;
            l1_t += dl_t;
            r1_u += dr_u;
            r1_v += dr_v;
            r1_t += dr_t;
        }
    }
    
    public void projectVertex(int x, int y, notionRay camera, double shade)
    {
        int index = y * cols + x;
        // Dividing by the x-z length puts dirX and dirZ on the unit circle and makes dirY the rise
        // per unit of horizontal distance.
        double invLength = 1D / Math.sqrt(camera.direction.x * camera.direction.x + camera.direction.z * camera.direction.z);
        double dirX = invLength * camera.direction.x;
        double dirY = invLength * camera.direction.y;
        double dirZ = invLength * camera.direction.z;
        double u_ = 0.0D;
        // atan covers only half a turn, so the sign of dirZ picks the half: dirZ < 0 maps into (0,
        // 32768) and dirZ > 0 into (-32768, 0), giving 65536 units per full turn. A dirZ of zero
        // leaves u at 0.
        if(dirZ < 0.0D)
            u_ = (Math.atan(dirX / dirZ) * (256D * 128D)) / 3.141D + 16384D;
        else
        if(dirZ > 0.0D)
            u_ = (Math.atan(dirX / dirZ) * (256D * 128D)) / 3.141D - 16384D;
        // v grows linearly with the slope: dirY of 0 gives about 5210 and dirY of 1 about 15630.
        double v_ = (dirY * 40.703999999999997D) * 256D + 5210.112D;
        // With the shade of 0 passed by render and renderBlended, t_ is never positive and is
        // clamped to 0.
        double t_ = shade - Math.abs(dirY) * 256D * 24D;
        if(t_ < 0.0D)
            t_ = 0.0D;
        if(t_ > 65536D)
            t_ = 65536D;
        u[index] = (int)u_;
        // Adding 512 per frame moves v's high byte by 2, scrolling the texture two rows each time
        // motion advances.
        v[index] = (int)v_ + motion * 512;
        t[index] = (int)t_;
    }
    
    public notionRay camera;
    public notionCamera orient;
    public int u[];
    public int v[];
    public int t[];
    public int backgroundData[];
    public int textureData[];
    public double last = -1D;
    /**
     * Frame counter that drives the camera sinusoids and the v scroll, starting at 1690.
     */
    public int motion = 1690;

}
