public class IndexedTexture extends Texture
{
   public byte[] pixelData;
   public int[]  palette;
        

}
