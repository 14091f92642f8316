/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

public class OrientationInterpolator extends Node
{
    public MFFloat key;
    /** axis x, y, z and angle of each key */
    public MFFloat keyValue;

    OrientationInterpolator()
    {
        super(true);
        key      = (MFFloat) addField("key", new MFFloat(1));
        keyValue = (MFFloat) addField("keyValue", new MFFloat(4));
    }
}
