/*
 * Holds a set of view parameters that can be filled by init or blended from two other views, then
 * handed to the owning scene as its current state through setCurrent. Most fields blend linearly,
 * while the three field-of-view angles blend through their cotangents, and the static focalLength
 * turns such an angle into a focal length.
 */
package com.brivorio.master.runtime;

public class ViewRuntime
{
    public float theta=0.0f, phi=0.0f;
    
    public float cx=0.5f, cy=0.5f;
    
    public float aspect  = 1.0f;
    
    public float FOV; // degrees
    
    public float dist, x;
    
    public float y, z, minPhi;
    
    public float maxPhi;
    
    public float minFOV, maxFOV;
    
    public SceneRuntime scene;
    
    public ViewRuntime()
    {
    }
    
    /**
     * Assigns every field as given, with no range checks.
     */
    public void init(SceneRuntime scene, 
        float theta, float phi, float cx, float cy, float aspect, float FOV, float dist, float x,
        float y, float z, float minPhi, float maxPhi, float minFOV, float maxFOV)
    {
        this.scene = scene;
        this.theta = theta;
        this.phi = phi;
        this.cx = cx;
        this.cy = cy;
        this.aspect = aspect;
        this.FOV = FOV;
        this.dist = dist;
        this.x = x;
        
        this.y = y;
        this.z = z;
        this.minPhi = minPhi;
        this.maxPhi = maxPhi;
        this.minFOV = minFOV;
        this.maxFOV = maxFOV;
    }
    
    /** Set this View's state as an interpolation of the given states. Parameters a and b are allowed to be
     * the same as 'this'; a null one is replaced by the other.
     */
    public ViewRuntime setInterpolated(ViewRuntime a, ViewRuntime b, float p)
    {
        if ( a == null) a=b;
        if (a == null) {
            System.err.println("Warning: ViewRuntime.setInterpolated(null, null, " + p +") - not changing!" );
            return this;
        }
        if ( b==null ) b=a;
        // Each field reads a and b before it is written, which is why either of them may be this.
        // A p of 0 yields a, and a p of 1 yields b.
        double p1 = 1.0-p;
        theta = (float)(a.theta * p1 + b.theta * p);
        phi = (float)(a.phi * p1 + b.phi * p);
        cx = (float)(a.cx * p1 + b.cx * p);
        cy = (float)(a.cy * p1 + b.cy * p);
        aspect = (float)(a.aspect * p1 + b.aspect * p);
        // Angles go through interpolateAngle instead of a straight linear blend.
        FOV = interpolateAngle(a.FOV, p1, b.FOV, p);
        dist = (float)(a.dist * p1 + b.dist * p);
        x = (float)(a.x * p1 + b.x * p);
        y = (float)(a.y * p1 + b.y * p);
        z = (float)(a.z * p1 + b.z * p);
        minPhi = (float)(a.minPhi * p1 + b.minPhi * p);
        maxPhi = (float)(a.maxPhi * p1 + b.maxPhi * p);
        minFOV = interpolateAngle(a.minFOV, p1, b.minFOV, p);
        maxFOV = interpolateAngle(a.maxFOV, p1, b.maxFOV, p);
        return this;
    }
    
    // interpolates the cotangents of two angles given in degrees
    private static final float interpolateAngle(float angleA, double p1, float angleB, double p)
    {
        // Blends the cotangents with weights p1 and p and converts back with atan; the constant
        // turns degrees into radians and back. Equal angles give that angle back when the weights
        // sum to one, so 60 and 60 at p 0.5 give 60.
        return (float)(Math.atan(1/
        (p1/Math.tan(angleA*0.01745329238474369)+
            p/Math.tan(angleB*0.01745329238474369) )) /0.01745329238474369);
    }
    
    public void setCurrent()
    {
        if ( scene != null ) {
            // Without a scene nothing happens.
            scene.currentStateChanged(this);
        }
    }
    
    public void setScene(SceneRuntime scene)
    {
        this.scene = scene;
    }
    
    public float getTheta() { return theta; }
    public float getPhi() { return phi; }
    public float getCx() { return cx; }
    public float getCy() { return cy; }
    public float getAspect() { return aspect; }
    public float getFOV() { return FOV; }
    public float getDist() { return dist; }
    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    public float getMinPhi() { return minPhi; }
    public float getMaxPhi() { return maxPhi; }
    public float getMinFOV() { return minFOV; }
    public float getMaxFOV() { return maxFOV; }
    
    // input in degrees
    public static final float focalLength(float angle)
    {
        // Works on half the angle in radians, returning 0.5 divided by its tangent, so 90 degrees
        // gives 0.5.
        return 0.5f/(float)Math.tan(angle * 0.008726646f);
    }
}
