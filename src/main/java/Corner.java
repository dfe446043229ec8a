public class Corner
{

  public Vector3 position;
  public float sizeX, sizeY;
  public int age, maxAge;
  public RgbColor   color;

  public Corner()
  {
    position = new Vector3();
    sizeX = 0;
    sizeY = 0;
    color = new RgbColor( 0.4f, 0.0f, 0.0f );
  }

  public Corner( Vector3 pos, int x, int y )
  {
    position = new Vector3();
    position.copyFrom( pos );
    sizeX = x;
    sizeY = y;
    color = new RgbColor( 0.3f, 0.0f, 0.0f );

  }

}
