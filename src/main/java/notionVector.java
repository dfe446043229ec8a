/**
 * A mutable 3D point or direction with public double components, zero by default.
 */
public final class notionVector
{
    public double x;
    public double y;
    public double z;

    public notionVector()
    {
    }
}
