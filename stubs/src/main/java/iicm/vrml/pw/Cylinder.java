/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

public class Cylinder extends Node
{
    public SFFloat radius, height;
    public SFBool side, top, bottom;

    Cylinder()
    {
        super(true);
        radius = (SFFloat) addField("radius", new SFFloat(1));
        height = (SFFloat) addField("height", new SFFloat(2));
        side   = (SFBool) addField("side", new SFBool(true));
        top    = (SFBool) addField("top", new SFBool(true));
        bottom = (SFBool) addField("bottom", new SFBool(true));
    }
}
