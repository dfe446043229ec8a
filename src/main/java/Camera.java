/**
 * A camera node: its place in the scene graph gives the view,
 * its near and far planes and field of view give the projection.
 */
public class Camera extends SceneNode
{
    public float near;
    public float far;
    public float fov;

    public Camera(float near, float far, float fov)
    {
        this.near = near;
        this.far = far;
        this.fov = fov;
    }

    public final float getFov()
    {
        return this.fov;
    }

    public final float getNear()
    {
        return this.near;
    }

    public final float getFar()
    {
        return this.far;
    }
}
