/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

public class IndexedFaceSet extends Node
{
    public SFNode coord, texCoord, color;
    public MFInt32 coordIndex, texCoordIndex, colorIndex;
    public SFBool ccw, colorPerVertex, solid;
    public SFFloat creaseAngle;

    IndexedFaceSet()
    {
        super(true);
        coord          = (SFNode) addField("coord", new SFNode());
        texCoord       = (SFNode) addField("texCoord", new SFNode());
        color          = (SFNode) addField("color", new SFNode());
        addField("normal", new SFNode());
        coordIndex     = (MFInt32) addField("coordIndex", new MFInt32());
        texCoordIndex  = (MFInt32) addField("texCoordIndex", new MFInt32());
        colorIndex     = (MFInt32) addField("colorIndex", new MFInt32());
        addField("normalIndex", new MFInt32());
        ccw            = (SFBool) addField("ccw", new SFBool(true));
        colorPerVertex = (SFBool) addField("colorPerVertex", new SFBool(true));
        addField("normalPerVertex", new SFBool(true));
        addField("convex", new SFBool(true));
        solid          = (SFBool) addField("solid", new SFBool(true));
        creaseAngle    = (SFFloat) addField("creaseAngle", new SFFloat(0));
    }
}
