/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

import java.io.IOException;

public class SFBool extends Field
{
    private boolean value;

    SFBool(boolean value)
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    void read(VrmlParser parser) throws IOException
    {
        value = parser.readBool();
    }
}
