/*
 * Holds a triangle mesh: the vertices, shared corners and triangles are filled by TMDLoader. The
 * file-loading constructor then creates one Material and assigns it, with the given flags, to
 * every triangle. Any load failure is printed and rethrown as RuntimeException.
 */
import java.io.IOException;

public class notionMesh 
{
   public notionVertex[] vertices;
   public int     vertexCount;
   public Corner[] corners;
   public int      cornerCount;
   public Triangle[] triangles;
   public int      triangleCount;
   public Material material;

   public notionMesh()
   {
   }

   public notionMesh(String fileName,
	          int materialId,
                 Bitmap texture,
                 Bitmap lightmap,
                 Shader shader,
                 Blender blender,
                 int flags)
   {
      // Without a texture the loader scales texture coordinates by 0, so every corner gets a UV of
      // 0,0.
      if (texture != null) 
      {
         try 
         {
            new TMDLoader(this, fileName,texture.getWidth(), texture.getHeight());
         }
         catch (IOException e) 
         {
            System.out.println("TriMeshData: not able to get 3d-data from .TMD file");
            throw new RuntimeException(e);
         }
      }
      else 
      {
         try 
         {
            new TMDLoader(this, fileName,0,0);
         }
         catch (IOException e) 
         {
            System.out.println("TriMeshData: not able to get 3d-data from .TMD file");
            throw new RuntimeException(e);
         }
      }

      // Built only after loading, because the loop below needs the triangleCount and triangles
      // that TMDLoader sets.
      material = new Material(materialId,texture, lightmap, shader, blender);
      
      for (int i=0; i<triangleCount; i++) 
      {
         triangles[i].setMaterial(material);
	 triangles[i].setFlags(flags);
      }
   }


   public final Material getMaterial()
   {
      return material;
   }


   public final Triangle[] getTriangles()
   {
      return triangles;
   }


   /**
    * Returns the material's id; the flags applied to the triangles are not read here.
    */
   public final int getMaterialFlags()
   {
      return material.getMaterialId();
   }


   public final Bitmap getMaterialTexture()
   {
      return material.getTexture();
   }


   public final notionVertex[] getVertices()
   {
      return vertices;
   }

   
  

}
