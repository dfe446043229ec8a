/**
 * A mutable 3D float vector whose operations mostly change the vector itself and return it, so
 * calls chain: v.subtract(a).normalize() leaves in v the unit direction from a. cross computes x
 * and y into locals before overwriting, so the result is this × other even though fields change
 * midway. normalize turns a zero-length vector into zero instead of dividing by zero. rotate
 * combines the vector, the rotation and a copy of its inverse through a static quaternion shared
 * by every instance. transform multiplies the point as a row vector by the matrix, taking
 * translation from row 3.
 */
public class Vector3
{
  public float x;
  public float y;
  public float z;
  public static Quaternion temp = new Quaternion();
  
  public Vector3()
  {
    this.z = 0.0F;
    this.y = 0.0F;
    this.x = 0.0F;
  }
  
  public Vector3(float x, float y, float z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
  
  public Vector3(int ignored)
  {
    this.z = 0.0F;
    this.y = 0.0F;
    this.x = 0.0F;
  }
  
  public Vector3 add(Vector3 other)
  {
    this.x += other.x;
    this.y += other.y;
    this.z += other.z;
    return this;
  }
  
  public Vector3 cross(Vector3 other)
  {
    float crossX = this.y * other.z - this.z * other.y;
    float crossY = this.z * other.x - this.x * other.z;
    this.z = (this.x * other.y - this.y * other.x);
    this.x = crossX;
    this.y = crossY;
    return this;
  }
  
  public float dot(Vector3 other)
  {
    return this.x * other.x + this.y * other.y + this.z * other.z;
  }
  
  public float length()
  {
    return (float)Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
  }
  
  public void set(float x, float y, float z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
  
  public void set(Quaternion quaternion)
  {
    this.x = quaternion.qx;
    this.y = quaternion.qy;
    this.z = quaternion.qz;
  }
  
  public void copyFrom(Vector3 other)
  {
    this.x = other.x;
    this.y = other.y;
    this.z = other.z;
  }
  
  public Vector3 negate()
  {
    this.x = (-this.x);
    this.y = (-this.y);
    this.z = (-this.z);
    return this;
  }
  
  public Vector3 rotate(Quaternion rotation)
  {
    temp.setFromVector(this);
    temp.multiplyBy(rotation);
    set(rotation.inverseCopy().multiplyBy(temp));
    return this;
  }
  
  public Vector3 transform(Matrix4 transform)
  {
    float newX = this.x * transform.matrix[0][0] + this.y * transform.matrix[1][0] + this.z * transform.matrix[2][0] + transform.matrix[3][0];
    float newY = this.x * transform.matrix[0][1] + this.y * transform.matrix[1][1] + this.z * transform.matrix[2][1] + transform.matrix[3][1];
    float newZ = this.x * transform.matrix[0][2] + this.y * transform.matrix[1][2] + this.z * transform.matrix[2][2] + transform.matrix[3][2];
    this.x = newX;
    this.y = newY;
    this.z = newZ;
    return this;
  }
  
  public Vector3 scale(float factor)
  {
    this.x *= factor;
    this.y *= factor;
    this.z *= factor;
    return this;
  }
  
  public Vector3 normalize()
  {
    float length = length();
    if (length == 0.0F)
    {
      this.z = 0.0F;
      this.y = 0.0F;
      this.x = 0.0F;
    }
    else
    {
      this.x /= length;
      this.y /= length;
      this.z /= length;
    }
    return this;
  }
  
  public Vector3 subtract(Vector3 other)
  {
    this.x -= other.x;
    this.y -= other.y;
    this.z -= other.z;
    return this;
  }
}
