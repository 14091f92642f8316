/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

public class Cone extends Node
{
    public SFFloat bottomRadius, height;
    public SFBool side, bottom;

    Cone()
    {
        super(true);
        bottomRadius = (SFFloat) addField("bottomRadius", new SFFloat(1));
        height       = (SFFloat) addField("height", new SFFloat(2));
        side         = (SFBool) addField("side", new SFBool(true));
        bottom       = (SFBool) addField("bottom", new SFBool(true));
    }
}
