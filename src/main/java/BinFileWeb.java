/*
 * Opens a binary resource for an applet and exposes it as a DataInputStream. The name is resolved
 * against the code base first, and against the document base only when that URL is malformed. A
 * file that is missing at the code base is not retried at the document base; that error comes out
 * of getInputStream instead.
 */
import java.applet.Applet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class BinFileWeb
{
   public DataInputStream stream = null;
   public boolean failed = false;

   /**
    * Leaves stream null, so getStream returns null for an instance built this way.
    */
   public BinFileWeb()
   {

   }


   public BinFileWeb(Applet	applet,
                 String filename) throws IOException
   {
    

      URL url;
    
      try
      {
         url = new URL(applet.getCodeBase(),filename);
      }
      catch (MalformedURLException e)
      {
         try
	 {
	    url = new URL(applet.getDocumentBase(),filename);
	 }
	 catch (MalformedURLException ee)
	 {
	    failed = true;
	    System.out.println("BinFileWeb: File \""+filename+" could not be found in neither"+
	                       "DocumentBase nor CodeBase!");
	    throw new IOException("BinFileWeb: Couldn't open file "+filename);
	 }
      }
      URLConnection URLcon;
      try
      {
         URLcon = url.openConnection();
      }
      catch (IOException e)
      {
         failed = true;
         throw e;
      }
      InputStream istream;
      try
      {
         istream = URLcon.getInputStream();
      }
      catch (IOException e)
      {
         failed = true;
         throw e;
      }
     
      stream = new DataInputStream(istream);
     
   }


   public DataInputStream getStream()
   {
      return stream;
   }

}
