/**
 * A colour with float red, green and blue components,
 * used for the light sums of a triangle's corners.
 */
public class RgbColor
{
    public float red;
    public float green;
    public float blue;

    public RgbColor(float r, float g, float b)
    {
        this.red = r;
        this.green = g;
        this.blue = b;
    }

    public void set(RgbColor other)
    {
        this.red = other.red;
        this.green = other.green;
        this.blue = other.blue;
    }

    public void reset()
    {
        this.red = 0.0F;
        this.green = 0.0F;
        this.blue = 0.0F;
    }

    /** Limits each component to the range 0..1 */
    public void clamp()
    {
        this.red = Math.max(0.0F, Math.min(1.0F, this.red));
        this.green = Math.max(0.0F, Math.min(1.0F, this.green));
        this.blue = Math.max(0.0F, Math.min(1.0F, this.blue));
    }
}
