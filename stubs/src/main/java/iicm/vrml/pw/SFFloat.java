/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

import java.io.IOException;

/** SFFloat, also SFTime. */
public class SFFloat extends Field
{
    public float value;

    SFFloat(float value)
    {
        this.value = value;
    }

    void read(VrmlParser parser) throws IOException
    {
        value = parser.readFloat();
    }
}
