/**
 * A ray with a start point and a look-at point. updateDirection copies the start into origin and
 * sets direction to the unit vector from position toward target, so it must be called again after
 * either point changes.
 */
public final class notionRay
{

    public notionRay()
    {
        position = new notionVector();
        target = new notionVector();
        origin = new notionVector();
        direction = new notionVector();
        position.x = position.y = position.z = 0.0D;
        target.x = target.y = target.z = 0.0D;
        origin.x = origin.y = origin.z = 0.0D;
        direction.x = direction.y = direction.z = 0.0D;
    }

    public final void normalize()
    {
        // If position equals target the length is zero and each direction component becomes NaN.
        double ms = Math.sqrt(direction.x * direction.x + direction.y * direction.y + direction.z * direction.z);
        direction.x /= ms;
        direction.y /= ms;
        direction.z /= ms;
    }

    public final void updateDirection()
    {
        origin.x = position.x;
        origin.y = position.y;
        origin.z = position.z;
        direction.x = target.x - position.x;
        direction.y = target.y - position.y;
        direction.z = target.z - position.z;
        normalize();
    }

    public notionVector position;
    public notionVector target;
    public notionVector origin;
    public notionVector direction;
}
