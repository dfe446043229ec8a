/**
 * Pairs a model position with a separate clip position vector and integer screen, depth and frame
 * fields, which start at zero in both constructors.
 */
public class notionVertex
{
   public Vector3 position;
   public Vector3    clipPosition;

   public int screenX;        
   public int screenY; 
   public int depth;
   public float invZ;  
   
   public int outcode = 0;   
   public int viewFrame = 0;   
   public int screenFrame = 0;  

   public notionVertex()
   {
      position = new Vector3();
      clipPosition = new Vector3();
   }


   public notionVertex(float a, float b, float c)
   {
      position = new Vector3(a,b,c);
      clipPosition = new Vector3();
   }
}
