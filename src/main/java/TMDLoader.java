/*
 * Reads a binary mesh from an applet resource straight into a notionMesh. The order is header,
 * counts, vertex positions, texture coordinates, normals and per-triangle index triples, followed
 * by building shared Corner objects that join a normal with scaled texture coordinates. The fourth
 * header character selects which optional sections are present. Every index table is range-checked
 * before it indexes an array, so a malformed file ends in IOException rather than an array error.
 * All reading happens in the constructor, through loadData on a BinFileWeb stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class TMDLoader implements AppletLink
{ 
   public BinFileWeb  loader;
   /**
    * Scale the 0..1 texture coordinates into texel units; a value of 0 makes every coordinate 0.
    */
   public int texWidth, texHeight;
   /**
    * The format digit from the header, 0 to 3; bit 0 and bit 1 are tested throughout loadData.
    */
   public int fmt;
 
   public TMDLoader(notionMesh data,
               String filename,
               int    texWidth, 
	       int    texHeight) 	   throws IOException 
   
   {
      this.texWidth  = texWidth;
      this.texHeight = texHeight;

      try 
      {
         // If the URL or connection cannot be opened, the IOException goes straight to the caller.
         loader = new BinFileWeb(appletRef.getApplet(), filename);
      }
      catch (IOException e) 
      {
         throw e;
      }

      try 
      {
         loadData(data);
      }
      catch(IOException e) 
      {
         System.out.println("TMDLoader: loadData() failed.");
         throw e;
      }        
   }


   /**
    * Throws IOException, with no message, if any entry is outside [0, limit); an empty array
    * passes.
    */
   private static void checkIndices(int[] handles, int limit) throws IOException
   {
      for (int k=0; k<handles.length; k++)
      {
         if (handles[k] < 0 || handles[k] >= limit)
            throw new IOException();
      }
   }


   private void loadData(notionMesh data) throws IOException 
   {
      DataInputStream in  = loader.getStream();  
      int i;
      try 
      {      
         char[] header = new char[4];
         // readChar takes two bytes each, so the header uses eight bytes of the stream.
         header[0] = in.readChar();
         header[1] = in.readChar();
         header[2] = in.readChar();
         header[3] = in.readChar();
      
         // bit 0: normals are computed from the faces, bit 1: no texture coordinates
         String format = new String(header);
         if (format.compareTo("TMD0") == 0)
	    fmt = 0;
         else
            if (format.compareTo("TMD1") == 0)
               fmt = 1;
            else if (format.compareTo("TMD2") == 0)
               fmt = 2;
            else if (format.compareTo("TMD3") == 0)
               fmt = 3;
            else 
	    {
               throw new IOException();
            }
      
         int vertexCount   = in.readInt();
         int uvCount   = in.readInt();
         int triangleCount = in.readInt();
         // The triangleCount bound keeps triangleCount*3 within int range for the handle arrays;
         // 800,000,000 triangles would otherwise overflow.
         if (vertexCount < 0 || uvCount < 0 || triangleCount < 0
             || triangleCount > Integer.MAX_VALUE/3)
            throw new IOException();
         data.vertexCount   = vertexCount;
         data.triangleCount = triangleCount;
      
         data.vertices = new notionVertex[data.vertexCount];
         for (i=0;i<data.vertexCount;i++) 
	 {
            data.vertices[i] = new notionVertex(in.readFloat(),in.readFloat(),in.readFloat());
         }
      
         int[] textureU  = new int[uvCount];
         int[] textureV  = new int[uvCount];

         if((fmt & 2) !=2)
         {
            for (i=0;i<uvCount;i++) 
            {
               // U is scaled by width, and V by height and then negated. A u of 0.5 with width 256
               // gives 128; a v of 0.25 with height 128 gives -32.
               textureU[i] = (int)(in.readFloat()*texWidth);
               textureV[i] = (int)(in.readFloat()*texHeight)*-1;
            }
         }

         // Holds one normal per vertex. With bit 0 set they start as fresh vectors and are filled
         // by adding up face normals further down; otherwise the file supplies them.
         Vector3[] normal = new Vector3[data.vertexCount];

         if ((fmt & 1) ==1) 
	 {         
            for (i=0; i<data.vertexCount; i++) 
               normal[i] = new Vector3();
         }
         else 
	 {
            for (i=0; i<data.vertexCount; i++) 
               normal[i] = new Vector3(in.readFloat(),
                                         in.readFloat(),
                                         in.readFloat());
         }

         data.triangles = new Triangle[data.triangleCount];       
         // Face normals are stored in the file only when bit 0 is clear.
         if ((fmt & 1) ==1) 
	    for (i=0; i<data.triangleCount; i++) data.triangles[i] = new Triangle();
         else 
	 {
            for (i=0; i<data.triangleCount; i++) 
	    {
               data.triangles[i] = new Triangle();
               // Face normals follow all the vertex normals, one triple per triangle.
               data.triangles[i].setNormal(in.readFloat(),
                                           in.readFloat(),
                                           in.readFloat());
            }
         }

         int[] vhandle = new int[data.triangleCount*3];
        
         // Index width follows the count: signed bytes below 127 vertices, shorts below 32768, and
         // ints otherwise. The writer of the file must use the same thresholds.
         if (data.vertexCount<127) 
	 {
            for (i=0; i<data.triangleCount; i++) 
	    {
               vhandle[i*3]   = in.readByte();
               vhandle[i*3+1] = in.readByte();
               vhandle[i*3+2] = in.readByte();
            }
         }
         else if (data.vertexCount<32768) 
	 {
            for (i=0; i<data.triangleCount; i++) 
	    {
               vhandle[i*3]   = in.readShort();
               vhandle[i*3+1] = in.readShort();
               vhandle[i*3+2] = in.readShort();
            }
         }
         else 
	 {
            for (i=0; i<data.triangleCount; i++) 
	    {
               vhandle[i*3]   = in.readInt();
               vhandle[i*3+1] = in.readInt();
               vhandle[i*3+2] = in.readInt();
            }
         }
         // Checked before any lookup, so a bad index becomes IOException instead of
         // ArrayIndexOutOfBoundsException.
         checkIndices(vhandle, data.vertexCount);

         for (i=0; i<data.triangleCount; i++) 
	 {
            // Triangles share the vertex objects, so changing a vertex affects every triangle that
            // uses it.
            data.triangles[i].vertices[0] = data.vertices[vhandle[i*3]];
            data.triangles[i].vertices[1] = data.vertices[vhandle[i*3+1]];
            data.triangles[i].vertices[2] = data.vertices[vhandle[i*3+2]];
         }
       
         // Allocated in every format, but filled and read only when bit 1 is clear.
         int[] thandle = new int[data.triangleCount*3];

         if ((fmt & 2) !=2) 
	 {

            // The texture index width uses the same thresholds, applied to uvCount.
            if (uvCount<127) 
	    {
               for (i=0; i<data.triangleCount; i++) 
	       {
                  thandle[i*3]   = in.readByte();
                  thandle[i*3+1] = in.readByte();
                  thandle[i*3+2] = in.readByte();
               }
            }
            else 
	    {
               if (uvCount<32768) 
	       {
                  for (i=0; i<data.triangleCount; i++) 
		  {
                     thandle[i*3]   = in.readShort();
                     thandle[i*3+1] = in.readShort();
                     thandle[i*3+2] = in.readShort();
                  }
               }
               else 
	       {
                  for (i=0; i<data.triangleCount; i++) 
		  {
                     thandle[i*3]   = in.readInt();
                     thandle[i*3+1] = in.readInt();
                     thandle[i*3+2] = in.readInt();
                  }
               }
            }
            checkIndices(thandle, uvCount);
         }

         // Normal indices exist only when normals come from the file. They are checked against
         // vertexCount because normal has one slot per vertex.
         int[] nhandle = new int[data.triangleCount*3];

         if ((fmt & 1) != 1) 
	 {       
            if (data.vertexCount<127) 
	    {
               for (i=0; i<data.triangleCount; i++) 
	       {
                  nhandle[i*3]   = in.readByte();
                  nhandle[i*3+1] = in.readByte();
                  nhandle[i*3+2] = in.readByte();
               }               
            }
            else 
	       if (data.vertexCount<32768) 
	       {
                  for (i=0; i<data.triangleCount; i++) 
		  {
                     nhandle[i*3]   = in.readShort();
                     nhandle[i*3+1] = in.readShort();
                     nhandle[i*3+2] = in.readShort();
                  }
               }
               else 
	       {
                  for (i=0; i<data.triangleCount; i++) 
		  {
                     nhandle[i*3]   = in.readInt();
                     nhandle[i*3+1] = in.readInt();
                     nhandle[i*3+2] = in.readInt();
                  }
               }
            checkIndices(nhandle, data.vertexCount);
         }

         // Corners are indexed by texture index in formats 0 and 1 and by vertex index in formats
         // 2 and 3, so the array takes the larger count to fit both.
         if (uvCount >= data.vertexCount) 
	 {
            data.cornerCount=uvCount;
            data.corners = new Corner[uvCount];
         } 
         else 
	 {
            data.cornerCount=data.vertexCount;
            data.corners = new Corner[data.vertexCount];
         }

         // Format 0 makes one corner per texture index. The first triangle that uses an index
         // decides its normal; later triangles sharing that index reuse the corner even if their
         // normal index differs.
         if (fmt == 0) 
	 {
            for (i=0; i<data.triangleCount; i++) 
	    {
               int v1 = thandle[i*3];
               int v2 = thandle[i*3+1];
               int v3 = thandle[i*3+2];
                                 
               
               if (data.corners[v1]==null) data.corners[v1] = new Corner(normal[nhandle[i*3]], textureU[v1],textureV[v1]);
               if (data.corners[v2]==null) data.corners[v2] = new Corner(normal[nhandle[i*3+1]],textureU[v2],textureV[v2]);
               if (data.corners[v3]==null) data.corners[v3] = new Corner(normal[nhandle[i*3+2]],textureU[v3],textureV[v3]);
                                                           
               data.triangles[i].corners[0] = data.corners[v1];
               data.triangles[i].corners[1] = data.corners[v2];
               data.triangles[i].corners[2] = data.corners[v3];
            }
         }
         else
	 {

            if ((fmt & 1) == 1) 
	    {
               // Each vertex normal becomes the normalized sum of the face normals of every
               // triangle using that vertex. Faces with normals (0,0,1) and (0,1,0) give a vertex
               // normal of about (0,0.707,0.707).
               for (i=0; i<data.triangleCount; i++) data.triangles[i].computeNormal();

               for (i=0; i<data.triangleCount; i++)
	       {
                  normal[vhandle[i*3]].add(data.triangles[i].normal);
                  normal[vhandle[i*3+1]].add(data.triangles[i].normal);
                  normal[vhandle[i*3+2]].add(data.triangles[i].normal);
               }
               for (i=0; i<data.vertexCount; i++) normal[i].normalize();

               if ((fmt & 2) !=2) 
	       {
                  // Format 1 keys corners by texture index but takes each corner's normal from the
                  // vertex at that triangle corner.
                  for (i=0; i<data.triangleCount; i++) 
	          {
                     int v1 = thandle[i*3];
                     int v2 = thandle[i*3+1];
                     int v3 = thandle[i*3+2];
                     if (data.corners[v1]==null) 
		        data.corners[v1] = new Corner(normal[vhandle[i*3]],textureU[v1],textureV[v1]);
               
                     if (data.corners[v2]==null) 
		        data.corners[v2] = new Corner(normal[vhandle[i*3+1]],textureU[v2],textureV[v2]);

                     if (data.corners[v3]==null) 
		        data.corners[v3] = new Corner(normal[vhandle[i*3+2]],textureU[v3],textureV[v3]);
                  

                     data.triangles[i].corners[0] = data.corners[v1];
                     data.triangles[i].corners[1] = data.corners[v2];
                     data.triangles[i].corners[2] = data.corners[v3];
                  }
               }
               else if ((fmt & 2) ==2) 
	       {
                  // Format 3 has no texture coordinates, so corners are keyed by vertex index with
                  // a UV of zero.
                  for (i=0; i<data.triangleCount; i++) 
	          {
                     int    v1 = vhandle[i*3];
                     int    v2 = vhandle[i*3+1];
                     int    v3 = vhandle[i*3+2];

                     if (data.corners[v1]==null) 
		        data.corners[v1] = new Corner(normal[vhandle[i*3]],0,0);
               
                     if (data.corners[v2]==null) 
		        data.corners[v2] = new Corner(normal[vhandle[i*3+1]],0,0);

                     if (data.corners[v3]==null) 
		        data.corners[v3] = new Corner(normal[vhandle[i*3+2]],0,0);
          

                     data.triangles[i].corners[0] = data.corners[v1];
                     data.triangles[i].corners[1] = data.corners[v2];
                     data.triangles[i].corners[2] = data.corners[v3];
                  }
               }
            }
            else if (fmt == 2) 
	    {
               for (i=0; i<data.triangleCount; i++) 
	       {
                  int    v1 = vhandle[i*3];
                  int    v2 = vhandle[i*3+1];
                  int    v3 = vhandle[i*3+2];

                  if (data.corners[v1]==null) 
		     data.corners[v1] = new Corner(normal[nhandle[i*3]],0,0);
               
                  if (data.corners[v2]==null) 
		     data.corners[v2] = new Corner(normal[nhandle[i*3+1]],0,0);

                  if (data.corners[v3]==null) 
		     data.corners[v3] = new Corner(normal[nhandle[i*3+2]],0,0);
          

                  data.triangles[i].corners[0] = data.corners[v1];
                  data.triangles[i].corners[1] = data.corners[v2];
                  data.triangles[i].corners[2] = data.corners[v3];
               }
            }
         }
      }
      catch (IOException e) 
      {
         throw e;
      }      
   }

  
}
