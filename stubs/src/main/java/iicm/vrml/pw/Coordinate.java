/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

public class Coordinate extends Node
{
    /** x, y, z of each point */
    public MFFloat point;

    Coordinate()
    {
        super(true);
        point = (MFFloat) addField("point", new MFFloat(3));
    }
}
