/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

public class Color extends Node
{
    /** r, g, b of each colour */
    public MFFloat color;

    Color()
    {
        super(true);
        color = (MFFloat) addField("color", new MFFloat(3));
    }
}
