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

   public notionMesh(String fname,
	          int _material,
                 Bitmap _texture,
                 Bitmap _lightmap,
                 Shader shader,
                 Blender blender,
                 int flags)
   {
      if (_texture != null) 
      {
         try 
         {
            new TMDLoader(this, fname,_texture.getWidth(), _texture.getHeight());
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
            new TMDLoader(this, fname,0,0);
         }
         catch (IOException e) 
         {
            System.out.println("TriMeshData: not able to get 3d-data from .TMD file");
            throw new RuntimeException(e);
         }
      }

      material = new Material(_material,_texture, _lightmap, shader, blender);
      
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
