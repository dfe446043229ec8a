/**
 * Holds a rotation as four floats and changes them in place; most methods return this so calls can
 * be chained. inverseCopy hands back one shared static instance, which the next call to it
 * overwrites.
 */
public class Quaternion
{
   public float qx   = 0.0f;
   public float qy   = 0.0f;
   public float qz   = 0.0f;
   public float qw   = 1.0f;
   public static Quaternion tempQuat  = new Quaternion(1);
   public static Vector3 tempVector = new Vector3(1);  
   
   public Quaternion()
   {
      qy   = 0.0f;
      qx   = 0.0f;
      qw   = 1.0f;
   }

   private Quaternion(int x)
   {
   }


   public Quaternion inverseInto(Quaternion result)
   {

      result.copyFrom(this);
      result.invert();
      return result;
   }

   public Quaternion inverseCopy()
   {
    
            tempQuat.copyFrom(this);
            tempQuat.invert();
          
            return tempQuat;
   }


   public float lengthSquared()
   {
      return(qx*qx+qy*qy+qz*qz+qw*qw);
   }


   public void copyFrom(Quaternion b)
   {
      qx = b.qx;
      qy = b.qy;
      qz = b.qz;
      qw = b.qw;
   }


   public void setFromVector(Vector3 b)
   {
      qx = b.x;
      qy = b.y;
      qz = b.z;
      qw = 0.0f;
   }


   public void setAxisAngle(Vector3 axis,float angle)
   {

      //if its outside the range of 0-2PI, mod it
      if (angle<0.0f || angle>=Math.PI*2)
      {
         // Wraps the angle into one turn and halves it in the same step. For 3*PI the fraction 1.5
         // becomes 0.5, giving 0.5*PI, which is half of the wrapped PI. For -PI/2 the fraction
         // -0.25 becomes 0.75, giving 0.75*PI.
         float modAngle =(angle/(float)(Math.PI*2));
         modAngle-=Math.floor(modAngle);
         angle=modAngle*(float)Math.PI;
      }
      else angle*=0.5f;

      float sinA = (float)Math.sin(angle);
    
      qx = axis.x*sinA;
      qy = axis.y*sinA;
      qz = axis.z*sinA;

      qw  = (float)Math.cos(angle);

	
   }


   public Quaternion invert()
   {
      // The conjugate is divided by the squared length; a zero quaternion makes div infinite.
      float div = 1.0f/lengthSquared();
     

      qx  = -qx*div;
      qy  = -qy*div;
      qz  = -qz*div;
      qw *=div;

   
      return this;
   }


   public Quaternion multiplyBy(Quaternion b)
   {
           
         // Replaces this with b times this, with b on the left. The temporaries are needed because
         // the qw line still reads the old qx, qy and qz.
         float nw = b.qx*qw+b.qy*qz-b.qz*qy+b.qw*qx;
         float nx = -b.qx*qz+b.qy*qw+b.qz*qx+b.qw*qy;
         float ny = b.qx*qy-b.qy*qx+b.qz*qw+b.qw*qz;

         qw = -b.qx*qx-b.qy*qy-b.qz*qz+b.qw*qw;
         qx = nw;
         qy = nx;
         qz = ny;

     
        return this;
   }
}
