public class notionVertex
{
   public Vector3 position;
   public Vector3    normal;

   public int group;        
   public int subGroup; 
   public int material;
   public float alpha;  
   
   public int red   = 0;   
   public int green = 0;   
   public int blue  = 0;  

   public notionVertex()
   {
      position = new Vector3();
      normal = new Vector3();
   }


   public notionVertex(float a, float b, float c)
   {
      position = new Vector3(a,b,c);
      normal = new Vector3();
   }
}
