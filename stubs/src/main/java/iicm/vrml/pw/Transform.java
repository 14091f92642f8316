/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

/** Transform: children in the frame of translation, rotation and scale about center. */
public class Transform extends Group
{
    public SFVec3f translation, rotation, scale, scaleOrientation, center;

    Transform()
    {
        super();
        translation      = (SFVec3f) addField("translation", new SFVec3f(new float[3]));
        rotation         = (SFVec3f) addField("rotation", new SFVec3f(new float[] { 0, 0, 1, 0 }));
        scale            = (SFVec3f) addField("scale", new SFVec3f(new float[] { 1, 1, 1 }));
        scaleOrientation = (SFVec3f) addField("scaleOrientation", new SFVec3f(new float[] { 0, 0, 1, 0 }));
        center           = (SFVec3f) addField("center", new SFVec3f(new float[3]));
    }
}
