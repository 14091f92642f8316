/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

public class Material extends Node
{
    public SFFloat shininess, transparency;
    public SFVec3f diffuseColor, specularColor;

    Material()
    {
        super(true);
        addField("ambientIntensity", new SFFloat(0.2f));
        diffuseColor     = (SFVec3f) addField("diffuseColor", new SFVec3f(new float[] { 0.8f, 0.8f, 0.8f }));
        addField("emissiveColor", new SFVec3f(new float[3]));
        shininess        = (SFFloat) addField("shininess", new SFFloat(0.2f));
        specularColor    = (SFVec3f) addField("specularColor", new SFVec3f(new float[3]));
        transparency     = (SFFloat) addField("transparency", new SFFloat(0));
    }
}
