/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

/** Group; also the root that VrmlParser.parse returns. */
public class Group extends Node
{
    public MFNode children;

    Group()
    {
        super(true);
        children = (MFNode) addField("children", new MFNode());
        addField("bboxCenter", new SFVec3f(new float[3]));
        addField("bboxSize", new SFVec3f(new float[] { -1, -1, -1 }));
    }
}
