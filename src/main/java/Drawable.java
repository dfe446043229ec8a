/** Marks the scene nodes that put triangles into the pipeline. */
public interface Drawable
{
}
