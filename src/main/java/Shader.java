/** Shading parameters of a material; no scene sets any. */
public class Shader
{
}
