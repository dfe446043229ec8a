public class notionParticle
{

  public notionVector position;
  public float sizeX, sizeY;
  public int age, maxAge;
  public notionColor   color;

  public notionParticle()
  {
    position = new notionVector();
    sizeX = 0;
    sizeY = 0;
    color = new notionColor( 0.4f, 0.0f, 0.0f );
  }

  public notionParticle( notionVector pos, int x, int y )
  {
    position = new notionVector();
    position.copyFrom( pos );
    sizeX = x;
    sizeY = y;
    color = new notionColor( 0.3f, 0.0f, 0.0f );

  }

}
