/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

import java.io.IOException;

/** SFVec3f, also SFColor and, with four values, SFRotation (axis x, y, z, angle). */
public class SFVec3f extends Field
{
    public float[] value;

    SFVec3f(float[] value)
    {
        this.value = value;
    }

    void read(VrmlParser parser) throws IOException
    {
        for (int j = 0;  j < value.length;  j++)
            value[j] = parser.readFloat();
    }
}
