//
// Force field bodies add their colour, within a prescribed radius
// of the control point, with magnitude attenuated by the distance
//

public class LensFlare extends Light
{
    /*
    ** the range over which the force field has any effect
    */
    
    public float             near;
    public float             far;
    
    /*
    ** computed values for range attenuation
    */
    
    public float             farSq;
    public float             scale;
    public float             falloff;
    
    /*
    ** a temporary vector used for calculating attenuation
    */
    
    public Vector3           probe;
    
    /**
     * Default range: full effect within 5 units, none from 250 on.
     */
    public LensFlare ()
    {
        setRange (5.0f, 250.0f);
        
        // allocate temp. vector
        probe = new Vector3 ();
    }
    
    public void emit (Triangle triangle)
    {
        // The three corners are handled identically; each adds into its own static colour total in
        // Light, so several lights sum.
        float k;

        // compute the attenuated colour for the first vertex point
        probe.copyFrom (super.localPosition);
        probe.subtract (triangle.vertices[0].position);
        if ((k = probe.dot (triangle.corners[0].normal)) > 0.0f)
        {
            float d, t;
            
            // Comparing squared lengths needs no square root; at or beyond far the corner gets
            // nothing.
            if ((d = probe.dot (probe)) < farSq)
            {
                // t is 1 at the near distance and 0 at the far one; t*t*(3-2t) eases smoothly
                // between them.
                t  = (farSq - d) * falloff;
                // k is not divided by the distance, so it also grows with it. Range 10..100,
                // vertex 20 straight below: k = 20 * 2/90 * 0.997, about 0.443.
                k  = k * (t * t * (3.0f - (2.0f * t))) * scale;
                Light.cornerColor0.red += getColor ().red * k;
                Light.cornerColor0.green += getColor ().green * k;
                Light.cornerColor0.blue += getColor ().blue * k;
            }
        }

        // Second corner, same steps.
        probe.copyFrom (super.localPosition);
        probe.subtract (triangle.vertices[1].position);
        if ((k = probe.dot (triangle.corners[1].normal)) > 0.0f)
        {
            float d, t;
            
            if ((d = probe.dot (probe)) < farSq)
            {
                t  = (farSq - d) * falloff;
                k  = k * (t * t * (3.0f - (2.0f * t))) * scale;
                Light.cornerColor1.red += getColor ().red * k;
                Light.cornerColor1.green += getColor ().green * k;
                Light.cornerColor1.blue += getColor ().blue * k;
            }
        }
        
        // Third corner, same steps.
        probe.copyFrom (super.localPosition);
        probe.subtract (triangle.vertices[2].position);
        if ((k = probe.dot (triangle.corners[2].normal)) > 0.0f)
        {
            float d, t;
                
            if ((d = probe.dot (probe)) < farSq)
            {
                t  = (farSq - d) * falloff;
                k  = k * (t * t * (3.0f - (2.0f * t))) * scale;
                Light.cornerColor2.red += getColor ().red * k;
                Light.cornerColor2.green += getColor ().green * k;
                Light.cornerColor2.blue += getColor ().blue * k;
            }
        }
    }
    
    //
    // given a range, spread the forcefield's effect around that space
    //
    
    public void setRange (float r1, float r2)
    {
        near    = r1;
        far     = r2;

        // compute decay scale factors
        farSq   = far * far;
        // If r1 equals r2, scale and falloff become infinite.
        scale   = 2.0f / (far - near);
        falloff = 1.0f / (farSq - (near * near));
    }
}
