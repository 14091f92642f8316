/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

public class PositionInterpolator extends Node
{
    public MFFloat key;
    /** x, y, z of each key */
    public MFFloat keyValue;

    PositionInterpolator()
    {
        super(true);
        key      = (MFFloat) addField("key", new MFFloat(1));
        keyValue = (MFFloat) addField("keyValue", new MFFloat(3));
    }
}
