package com.brivorio.master.runtime;

/**
 * View parameters that can be set directly or blended between two views.
 */
public class ViewRuntime
{
    public float viewX=0.0f, viewY=0.0f;
    
    public float pivotX=0.5f, pivotY=0.5f;
    
    public float zoom  = 1.0f;
    
    public float fov; // degrees
    
    public float offsetX, offsetY;
    
    public float eyeX, eyeY, eyeZ;
    
    public float lookZ;
    
    public float fovX, fovY;
    
    public SceneRuntime scene;
    
    public ViewRuntime()
    {
    }
    
    public void init(SceneRuntime scene, 
        float viewX, float viewY, float pivotX, float pivotY, float zoom, float fov, float offsetX, float offsetY,
        float eyeX, float eyeY, float eyeZ, float lookZ, float fovX, float fovY)
    {
        this.scene = scene;
        this.viewX = viewX;
        this.viewY = viewY;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.zoom = zoom;
        this.fov = fov;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        
        this.eyeX = eyeX;
        this.eyeY = eyeY;
        this.eyeZ = eyeZ;
        this.lookZ = lookZ;
        this.fovX = fovX;
        this.fovY = fovY;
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
        // Each assignment reads only the field it writes, so a or b may be this. Keep that true
        // when adding fields. p 0 yields a and p 1 yields b.
        double p1 = 1.0-p;
        viewX = (float)(a.viewX * p1 + b.viewX * p);
        viewY = (float)(a.viewY * p1 + b.viewY * p);
        pivotX = (float)(a.pivotX * p1 + b.pivotX * p);
        pivotY = (float)(a.pivotY * p1 + b.pivotY * p);
        zoom = (float)(a.zoom * p1 + b.zoom * p);
        fov = interpolateAngle(a.fov, p1, b.fov, p);
        offsetX = (float)(a.offsetX * p1 + b.offsetX * p);
        offsetY = (float)(a.offsetY * p1 + b.offsetY * p);
        eyeX = (float)(a.eyeX * p1 + b.eyeX * p);
        eyeY = (float)(a.eyeY * p1 + b.eyeY * p);
        eyeZ = (float)(a.eyeZ * p1 + b.eyeZ * p);
        lookZ = (float)(a.lookZ * p1 + b.lookZ * p);
        fovX = interpolateAngle(a.fovX, p1, b.fovX, p);
        fovY = interpolateAngle(a.fovY, p1, b.fovY, p);
        return this;
    }
    
    // interpolates the cotangents of two angles given in degrees
    private static final float interpolateAngle(float angleA, double p1, float angleB, double p)
    {
        // The constant converts degrees to radians. For 90° and 45°, the cotangents are 0 and 1;
        // at p 0.5 the result is atan(1/0.5) ≈ 63.4°, not 67.5°. Results always lie between -90
        // and 90 degrees.
        return (float)(Math.atan(1/
        (p1/Math.tan(angleA*0.01745329238474369)+
            p/Math.tan(angleB*0.01745329238474369) )) /0.01745329238474369);
    }
    
    public void updateScene()
    {
        if ( scene != null ) {
            scene.notifyChanged(this);
        }
    }
    
    // input in degrees
    public static final float focalLength(float angle)
    {
        // 0.008726646 is half a degree in radians, so this is 0.5 / tan(angle / 2). 90° gives 0.5,
        // and 0° divides by zero.
        return 0.5f/(float)Math.tan(angle * 0.008726646f);
    }
}
