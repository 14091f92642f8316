/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

public class ImageTexture extends Node
{
    public MFString url;
    public SFBool repeatS, repeatT;

    ImageTexture()
    {
        super(true);
        url     = (MFString) addField("url", new MFString());
        repeatS = (SFBool) addField("repeatS", new SFBool(true));
        repeatT = (SFBool) addField("repeatT", new SFBool(true));
    }
}
