/** A class representing a material. Each Material describes the surface
 *  characteristics of an object.
 */

public class notionMaterial 
{
  public int materialId;
  public notionImage texture;
  public notionImage lightmap;
  public notionShader shader;
  public notionBlendMode blendMode;

  public notionMaterial(int mID, notionImage texture, notionImage lightmap,
                  notionShader shader, notionBlendMode bmType )
  {
    this.materialId = mID;
    this.texture   = texture;
    this.lightmap  = lightmap;
    this.shader    = shader;
    this.blendMode = bmType;
  }

  public final notionShader getShader()
  {
    return this.shader;
  }

  public final int getMaterialId()
  {
    return this.materialId;
  }

  public final notionImage getTexture()
  {
    return this.texture;
  }

  public final notionImage getLightmap()
  {
    return this.lightmap;
  }

  public void setTexture( notionImage texture )
  {
    this.texture = texture;
  }
}
