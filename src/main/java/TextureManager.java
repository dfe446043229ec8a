/*
 * Caches textures by name in two parallel Vectors, with keys[i] naming values[i]. One name can
 * hold two entries: a ShadedTexture from getImageTexture and a plain Bitmap from getTexture. Each
 * lookup scans linearly, and it loads and appends a new entry only on a miss.
 */
import java.util.Enumeration;
import java.util.Vector;

public class TextureManager
{
   public Vector   keys;
   public Vector   values;
   public DemoCanvas imageLoader;
   /**
    * The shade colour handed to every ShadedTexture built here.
    */
   public int  shade;


   public TextureManager(DemoCanvas loader,
               int  _shade)
   {
   
      imageLoader = loader;
      keys    = new Vector();
      values = new Vector();
      shade  = _shade;
   }


   public Bitmap getImageTexture(String mapname)
   {
     
      boolean match = false;
      Enumeration k = keys.elements();
      int index=0;
      for (int length=keys.size();index<length;index++)
      {
         // The enumeration advances in step with index, so on a match index points at the paired
         // value; the break keeps it there.
         if ((((String)(k.nextElement())).equals(mapname)) && values.elementAt(index) instanceof ShadedTexture)
	 {
	    match = true;
	    break;
	 }
      }




      if (match==true)
   
         return (Bitmap)values.elementAt(index);
      else
      {
         Bitmap tex = new ShadedTexture(imageLoader.loadImage(mapname),shade);
	 keys.addElement(mapname);
         values.addElement(tex);
         return tex;
      }
   }


   public Bitmap getTexture(String mapname)
   {
    
      boolean match = false;
      Enumeration k = keys.elements();
      int index=0;
      for (int length=keys.size();index<length;index++)
      {
         if ((((String)(k.nextElement())).equals(mapname)) && !(values.elementAt(index) instanceof ShadedTexture))
	 {
	    match = true;
	    break;
	 }
      }

      if (match==true)
      
	 return (Bitmap)values.elementAt(index);
      else
      {
	 Bitmap tex = new Bitmap(imageLoader.loadImage(mapname));
	 keys.addElement(mapname);
         values.addElement(tex);
         return tex;
      }
   }


}
