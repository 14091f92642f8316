/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

public class Appearance extends Node
{
    public SFNode material, texture;

    Appearance()
    {
        super(true);
        material = (SFNode) addField("material", new SFNode());
        texture  = (SFNode) addField("texture", new SFNode());
        addField("textureTransform", new SFNode());
    }
}
