/*
 * Builds a base frame from two orientation angles, then a view frame inside it, and maps between
 * view-plane points and screen positions. setOrientation fills baseX, baseY and baseZ. setView
 * reads these to fill viewX, viewY and viewDir, and keeps its array, whose third entry times scale
 * is the view-plane distance; project and unproject read all of these, so calls must follow that
 * order. The mapping is equidistant in angle: screen radius equals the angle off the view axis
 * times 2/pi times scale.
 */
package unnamed;

// Projection between sphere angles and screen coordinates for a given
// orientation and view.

public class Projector 
{
    /**
     * Screen radius for a point 90 degrees off the view axis; 255 unless setScale is given a
     * positive value.
     */
    public float           scale = 255.0f ;
    public float           viewDir[] = new float[3] ;
    public float           viewX[] = new float[3] ;
    public float           viewY[] = new float[3] ;
    public float           baseZ[] = new float[3] ;
    public float           baseY[] = new float[3] ;
    public float           baseX[] = new float[3] ;
    /**
     * Array passed to the latest setView, kept by reference; its third entry times scale is the
     * view-plane distance.
     */
    public float           angles[] = null ;

    private final void cross (final float[] a, final float[] b, float[] c)
    {
        c[0] = a[1] * b[2] - a[2] * b[1] ;
        c[1] = a[2] * b[0] - a[0] * b[2] ;
        c[2] = a[0] * b[1] - a[1] * b[0] ;
    }

    private final float dot (final float[] a, final float[] b)
    {
        return (a[0] * b[0] + a[1] * b[1] + a[2] * b[2]) ;
    }

    public final void setScale (float newScale)
    {
        scale = newScale > 0 ? newScale : 255.0f ;
    }
    
    /**
     * Forms the ray of the view-plane point (angles[0], angles[1]) and returns its third
     * component, from which callers can tell front from back. A ray with almost no sideways part
     * lands at the origin. Otherwise its sideways direction is kept and its length set from the
     * angle off axis: with scale 255, a ray 45 degrees off maps to radius 127.5. Because z is
     * taken as absolute, a point behind maps like its mirror in front.
     */
    public final float project (final float[] angles, float[] screenXY)
    {
        float       sphericalView[] =
                    {
                        angles[0] * viewX[0] + angles[1] * viewY[0] +
                           this.angles[2] * scale * viewDir[0],
                        angles[0] * viewX[1] + angles[1] * viewY[1] +
                           this.angles[2] * scale * viewDir[1],
                        angles[0] * viewX[2] + angles[1] * viewY[2] +
                           this.angles[2] * scale * viewDir[2]
                    } ;
        float       xyLength = (float)Math.sqrt (sphericalView[0] * sphericalView[0] +
                                                 sphericalView[1] * sphericalView[1]) ;

        if (xyLength < 0.00001f)
        {
            screenXY[0] = screenXY[1] = 0 ; 
            return (sphericalView[2]) ;
        }
        
        // 0.63661975 is 2 / pi.
        float       multipler = (float)Math.atan2 (xyLength, Math.abs (sphericalView[2])) * 0.63661975f * scale / xyLength ;

        screenXY[0] = multipler * sphericalView[0] ;   
        screenXY[1] = multipler * sphericalView[1] ;   
   
        return (sphericalView[2]) ;
    }

    /**
     * Turns angles[0] and angles[1] into two orthogonal unit vectors, baseX and baseZ; baseY is
     * their cross product, completing the frame.
     */
    public final void setOrientation (final float[] angles)
    {
		float       cosPhi, sinPhi ;
		float       cosTheta, sinTheta ;

		cosPhi = (float)Math.cos (angles[0]);
		sinPhi = (float)Math.sin (angles[0]);
		cosTheta = (float)Math.cos (angles[1]);
		sinTheta = (float)Math.sin (angles[1]);
            
		baseX[0] = sinPhi * sinTheta;
		baseX[1] = cosTheta;
		baseX[2] = cosPhi * sinTheta;
  
		baseZ[0] = sinPhi * cosTheta;
		baseZ[1] = -sinTheta;
		baseZ[2] = cosPhi * cosTheta;
      
		cross (baseX, baseZ, baseY);
     }

    /**
     * Builds the same pair of vectors from the view angles and expresses them in the base frame
     * with components in Y, X, Z order, giving viewY and viewDir; viewX is their cross product.
     */
    public final void setView (final float[] angles) 
    {
        this.angles = angles ;
		float 	cosPhi = (float)Math.cos (angles[0]);
		float 	sinPhi = (float)Math.sin (angles[0]);
		float 	cosTheta = (float)Math.cos (angles[1]);
		float 	sinTheta = (float)Math.sin (angles[1]);
      		  	
		float[] 	localX = new float[3] ;
		float[] 	localZ = new float[3] ;
   
		localX[0] = sinPhi * sinTheta;
		localX[1] = cosTheta;
		localX[2] = cosPhi * sinTheta;
       	
		localZ[0] = sinPhi * cosTheta;
		localZ[1] = -sinTheta;
		localZ[2] = cosPhi * cosTheta;

		viewY[0] = dot (baseY, localX);
		viewY[1] = dot (baseX, localX);
		viewY[2] = dot (baseZ, localX);

		viewDir[0] = dot (baseY, localZ);
		viewDir[1] = dot (baseX, localZ);
		viewDir[2] = dot (baseZ, localZ);
        
		cross (viewY, viewDir, viewX);
    }
     
    /**
     * Inverts project: z is used only for its sign, then replaced by the view-plane distance. A
     * screen radius r gives the angle r / scale times pi/2, so radius 127.5 at scale 255 gives
     * pi/4. The ray for that angle is scaled to meet the plane, and its viewX and viewY parts are
     * written to angles. Returns false when the ray does not reach the plane in front or, at the
     * centre, when viewDir's third part is too small.
     */
    public final boolean unproject (float z, final float[] xy, float[] angles)
    {
        final float     minimum = 1e-5f ;
        float           sign = z >= 0.f ? 1.f : -1.f ;
        float           radius = (float)Math.sqrt (xy[0] * xy[0] + xy[1] * xy[1]) ;

        z = this.angles[2] * scale ;    
        
        if (radius < minimum)
        {
            if (sign * viewDir[2] > minimum)
            {
                angles[0] = z * viewX[2] / viewDir[2] ;
                angles[1] = z * viewY[2] / viewDir[2] ;
                return (true) ;
            }

            return (false) ;
        }

        double      theta = 1.5707964f * radius / scale ;
        float       sinTheta = (float)Math.sin (theta) ;
        float       cosTheta = (float)Math.cos (theta) ;
        float       signedRadius = sign * radius ;
        float       denominator = xy[0] * sinTheta * viewDir[0] +
                                  xy[1] * sinTheta * viewDir[1] +
                                  signedRadius * cosTheta * viewDir[2];
        if (denominator <= minimum)
            return (false) ;
        
        float       factor = z * (1 / denominator) ;

        angles[0] = factor * (
                                xy[0] * viewX[0] * sinTheta +    
                                xy[1] * viewX[1] * sinTheta +
                                signedRadius * viewX[2] * cosTheta) ;

        angles[1] = factor * (
                                xy[0] * viewY[0] * sinTheta +
                                xy[1] * viewY[1] * sinTheta +
                                signedRadius * viewY[2] * cosTheta) ;

        return (true) ;
    }
    
    /**
     * Sets a neutral orientation and a view with plane distance 1, so project and unproject work
     * before any caller setup.
     */
    public Projector ()
    {
        float[]     angles = new float[] { 0, 0, 1 } ;

        setOrientation (angles) ;
        setView (angles) ;
    }
};
