/**
 * Bitmap subtype that holds a byte array of indices and an int array palette.
 */
public class notionPalettedTexture extends Bitmap
{
   public byte[] indices;
   public int[]  palette;
        

}
