/** Blend mode of a material; no scene sets any. */
public class Blender
{
}
