import java.util.Enumeration;
import java.util.Vector;

public class TextureManager
{
   public Vector   keys;
   public Vector   values;
   public ImageLoader imageLoader;
   public int  shade;


   public TextureManager(ImageLoader loader,
               int  _shade)
   {
   
      imageLoader = loader;
      keys    = new Vector();
      values = new Vector();
      shade  = _shade;
   }


   public Texture getImageTexture(String mapname)
   {
     
      boolean match = false;
      Enumeration k = keys.elements();
      int index=0;
      for (int length=keys.size();index<length;index++)
      {
         if ((((String)(k.nextElement())).equals(mapname)))
	 {
	    match = true;
	    break;
	 }
      }




      if (match==true)
   
         return (Texture)values.elementAt(index);
      else
      {
         Texture tex = new ShadedTexture(imageLoader.loadImage(mapname),shade);
	 keys.addElement(mapname);
         values.addElement(tex);
         return (Texture)tex;
      }
   }


   public Texture getTexture(String mapname)
   {
    
      boolean match = false;
      Enumeration k = keys.elements();
      int index=0;
      for (int length=keys.size();index<length;index++)
      {
         if ((((String)(k.nextElement())).equals(mapname)))
	 {
	    match = true;
	    break;
	 }
      }

      if (match==true)
      
	 return (Texture)values.elementAt(index);
      else
      {
	 Texture tex = new Texture(imageLoader.loadImage(mapname));
	 keys.addElement(mapname);
         values.addElement(tex);
         return (Texture)tex;
      }
   }


}
