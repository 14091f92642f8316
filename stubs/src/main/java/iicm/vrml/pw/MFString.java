/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

import java.io.IOException;
import java.util.Vector;

public class MFString extends Field
{
    private Vector values = new Vector();

    public int getValueCount()
    {
        return values.size();
    }

    public String getValue(int index)
    {
        return (String) values.elementAt(index);
    }

    void read(VrmlParser parser) throws IOException
    {
        values = new Vector();
        boolean list = parser.openList();
        while (!list || !parser.closeList())
            {
                values.add(parser.readString());
                if (!list)
                    break;
            }
    }
}
