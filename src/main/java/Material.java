/** A class representing a material. Each Material describes the surface
 *  characteristics of an object.
 */

public class Material 
{
  public int materialId;
  public Bitmap texture;
  public Bitmap lightmap;
  public Shader shader;
  public Blender blendMode;

  public Material(int materialId, Bitmap texture, Bitmap lightmap,
                  Shader shader, Blender blendMode )
  {
    this.materialId = materialId;
    this.texture   = texture;
    this.lightmap  = lightmap;
    this.shader    = shader;
    this.blendMode = blendMode;
  }

  public final Shader getShader()
  {
    return this.shader;
  }

  /**
   * Triangle.execute chooses its draw call from the low eight bits of this id.
   */
  public final int getMaterialId()
  {
    return this.materialId;
  }

  public final Bitmap getTexture()
  {
    return this.texture;
  }

  public final Bitmap getLightmap()
  {
    return this.lightmap;
  }

  /**
   * notionMesh gives one Material to all its triangles, so this changes the texture for every one
   * of them.
   */
  public void setTexture( Bitmap texture )
  {
    this.texture = texture;
  }
}
