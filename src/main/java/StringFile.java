/*
 * Opens a text resource for an applet and reads it line by line. The URL is built from the code
 * base, falling back to the document base only when that URL is malformed. failed is set on any
 * open or read error.
 */
import java.applet.Applet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class StringFile
{
   public DataInputStream reader = null;
   public boolean failed = false;


   public StringFile(Applet	applet,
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
	    System.out.println("StringFile: File \""+filename+" could not be found in neither"+
	                       "DocumentBase nor CodeBase!");
	    throw new IOException("StringFile: Couldn't open file "+filename);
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
     
      reader = new DataInputStream(istream);
    
   }

   
   public String readLine() throws IOException
   {
      // Once a read has failed, every later call returns null without touching the stream; at end
      // of input readLine also returns null.
      if (failed)
         return null;
      else
      {
         try
         {
            return reader.readLine();
         }
         catch (IOException e)
         {
            failed = true;
            throw e;
         }
      }
   }
}
