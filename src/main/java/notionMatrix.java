/**
 * A 4x4 double matrix stored as elements[row][column], with the translation kept in row 3. Each
 * rotation multiplies the current matrix on the right, mixing two columns in every row, so
 * successive rotation calls apply in call order. setProduct writes m1 times m2 into this matrix.
 */
public final class notionMatrix
{

    public notionMatrix()
    {
        elements = new double[4][4];
    }

    public final void setIdentity()
    {
        clear();
        for(int a = 0; a < 4; a++)
            elements[a][a] = 1.0D;

    }

    /**
     * Subtracts from row 3, so on an identity matrix row 3 becomes (-x, -y, -z, 1).
     */
    public final void translate(double x, double y, double z)
    {
        elements[3][0] -= x;
        elements[3][1] -= y;
        elements[3][2] -= z;
    }

    /**
     * Each element is a row of m1 dotted with a column of m2, summed directly into this matrix's
     * element.
     */
    public final void setProduct(notionMatrix m1, notionMatrix m2)
    {
        for(int a = 0; a < 4; a++)
        {
            for(int b = 0; b < 4; b++)
            {
                elements[a][b] = 0.0D;
                for(int x = 0; x < 4; x++)
                    elements[a][b] += m1.elements[a][x] * m2.elements[x][b];

            }

        }

    }

    public final void rotateX(double angle)
    {
        (new notionMatrix()).setIdentity();
        double sinAngle = Math.sin(angle);
        double cosAngle = Math.cos(angle);
        for(int a = 0; a < 4; a++)
        {
            double yTemp = elements[a][1] * cosAngle - elements[a][2] * sinAngle;
            elements[a][2] = elements[a][1] * sinAngle + elements[a][2] * cosAngle;
            elements[a][1] = yTemp;
        }

    }

    public final void rotateY(double angle)
    {
        double sinAngle = Math.sin(angle);
        double cosAngle = Math.cos(angle);
        for(int a = 0; a < 4; a++)
        {
            // The new column 0 goes into xTemp first because the new column 2 still needs the old
            // column 0.
            double xTemp = elements[a][0] * cosAngle - elements[a][2] * sinAngle;
            elements[a][2] = elements[a][0] * sinAngle + elements[a][2] * cosAngle;
            elements[a][0] = xTemp;
        }

    }

    public final void rotateZ(double angle)
    {
        double sinAngle = Math.sin(angle);
        double cosAngle = Math.cos(angle);
        for(int a = 0; a < 4; a++)
        {
            double xTemp = elements[a][0] * cosAngle - elements[a][1] * sinAngle;
            elements[a][1] = elements[a][0] * sinAngle + elements[a][1] * cosAngle;
            elements[a][0] = xTemp;
        }

    }

    public final void clear()
    {
        for(int a = 0; a < 4; a++)
        {
            for(int b = 0; b < 4; b++)
                elements[a][b] = 0.0D;

        }

    }

    public double elements[][];
}
