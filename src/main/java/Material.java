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

  public Material(int mID, Bitmap texture, Bitmap lightmap,
                  Shader shader, Blender bmType )
  {
    this.materialId = mID;
    this.texture   = texture;
    this.lightmap  = lightmap;
    this.shader    = shader;
    this.blendMode = bmType;
  }

  public final Shader getShader()
  {
    return this.shader;
  }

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

  public void setTexture( Bitmap texture )
  {
    this.texture = texture;
  }
}
