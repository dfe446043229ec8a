/**
 * Holds an eye point, a look-at point and a roll in degrees, and lookAt turns them into a 4x4 view
 * matrix. lookAt flips the sign of Y on both points and finds the heading of the eye-to-target
 * direction in the x-z plane. It also finds that direction's pitch above the x-z plane. It negates
 * both angles and rotates an identity matrix about Y, then X, then Z. The result is a translation
 * by the negated target times that rotation. normalizedAngle gives the angle of a 2D vector in [0,
 * 2π); for example (-1, 1) maps atan(-1) = -π/4, plus π, to 3π/4.
 */
public class notionCamera
{
    public static double QUARTER_PI = 0.7853981D;
    public static double HALF_PI = 1.5707963D;
    public static double THREE_QUARTER_PI = 2.3561945D;
    public static double PI = 3.1415927D;
    public static double FIVE_QUARTER_PI = 3.9269908D;
    public static double THREE_HALF_PI = 4.712389D;
    public static double SEVEN_QUARTER_PI = 5.4977871D;
    public static double TWO_PI = 6.2831853D;
    public static double DEGREES_PER_RADIAN = 57.29578D;
    public double originX;
    public double originY;
    public double originZ;
    public double targetX;
    public double targetY;
    public double targetZ;
    public double roll;

    public notionCamera()
    {
        originZ = 0.0D;
        originX = originY = targetX = targetY = targetZ = roll = 0.0D;
    }

    public void lookAt(notionMatrix result)
    {
        double x1 = originX;
        double y1 = -originY;
        double z1 = originZ;
        double x2 = targetX;
        double y2 = -targetY;
        double z2 = targetZ;
        double p1x = x2 - x1;
        double p1y = y2 - y1;
        double p1z = z2 - z1;
        // Zero components are nudged to a tiny value, so the heading and pitch below always come
        // from the atan branch of normalizedAngle.
        if(p1x == 0.0D)
            p1x = 1.0E-9D;
        if(p1z == 0.0D)
            p1z = 1.0E-9D;
        if(p1y == 0.0D)
            p1y = 1.0E-9D;
        double h = normalizedAngle(p1x, p1z);
        // This equals p1x·cos h + p1z·sin h, the length of the direction projected onto the x-z
        // plane, so the next line measures the pitch against that horizontal length.
        double dTemp = p1x * Math.cos(TWO_PI - h) - p1z * Math.sin(TWO_PI - h);
        double v = normalizedAngle(dTemp, p1y);
        double h2 = h * DEGREES_PER_RADIAN - 90D;
        double v2 = v * DEGREES_PER_RADIAN;
        double h3 = -h2;
        h3 /= DEGREES_PER_RADIAN;
        double v3 = -v2;
        v3 /= DEGREES_PER_RADIAN;
        double rollRadians = roll / DEGREES_PER_RADIAN;
        notionMatrix r1 = new notionMatrix();
        notionMatrix r2 = new notionMatrix();
        r1.setIdentity();
        r2.setIdentity();
        r2.translate(targetX, -targetY, targetZ);
        r1.rotateY(h3);
        r1.rotateX(v3);
        r1.rotateZ(rollRadians);
        result.setProduct(r2, r1);
    }

    private double normalizedAngle(double dx, double dy)
    {
        if(dx == 0.0D)
        {
            if(dy == 0.0D)
                return 0.0D;
            if(dy < 0.0D)
                return THREE_HALF_PI;
            else
                return HALF_PI;
        }
        if(dy == 0.0D)
        {
            if(dx < 0.0D)
                return PI;
            else
                return 0.0D;
        }
        double tempAngle = Math.atan(dy / dx);
        if(dx < 0.0D)
            tempAngle += PI;
        for(; tempAngle < 0.0D; tempAngle += TWO_PI);
        for(; tempAngle >= TWO_PI; tempAngle -= TWO_PI);
        return tempAngle;
    }
}
