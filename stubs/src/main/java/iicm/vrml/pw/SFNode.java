/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

import java.io.IOException;

public class SFNode extends Field
{
    /** The node, or null for NULL. */
    public Node node;

    void read(VrmlParser parser) throws IOException
    {
        node = parser.readNode();
    }
}
