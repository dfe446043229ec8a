/**
 * Holds one triangle corner's normal, two pairs of texture coordinates and a colour; each
 * constructor gives it a normal and colour of its own.
 */
public class Corner
{

  public Vector3 normal;
  public float u, v;
  public int u2, v2;
  public RgbColor   color;

  public Corner()
  {
    normal = new Vector3();
    u = 0;
    v = 0;
    color = new RgbColor( 0.4f, 0.0f, 0.0f );
  }

  public Corner( Vector3 normal, int u, int v )
  {
    this.normal = new Vector3();
    this.normal.copyFrom( normal );
    this.u = u;
    this.v = v;
    color = new RgbColor( 0.3f, 0.0f, 0.0f );

  }

}
