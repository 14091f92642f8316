/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

public class TextureCoordinate extends Node
{
    /** s, t of each point */
    public MFFloat point;

    TextureCoordinate()
    {
        super(true);
        point = (MFFloat) addField("point", new MFFloat(2));
    }
}
