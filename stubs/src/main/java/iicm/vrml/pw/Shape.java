/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

public class Shape extends Node
{
    public SFNode appearance, geometry;

    Shape()
    {
        super(true);
        appearance = (SFNode) addField("appearance", new SFNode());
        geometry   = (SFNode) addField("geometry", new SFNode());
    }
}
