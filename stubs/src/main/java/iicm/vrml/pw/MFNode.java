/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

import java.io.IOException;
import java.util.Vector;

public class MFNode extends Field
{
    private Vector nodes = new Vector();

    public int getNodeCount()
    {
        return nodes.size();
    }

    public Node getNode(int index)
    {
        return (Node) nodes.elementAt(index);
    }

    void add(Node node)
    {
        nodes.add(node);
    }

    void read(VrmlParser parser) throws IOException
    {
        boolean list = parser.openList();
        while (!list || !parser.closeList())
            {
                Node node = parser.readNode();
                if (node != null)
                    nodes.add(node);
                if (!list)
                    break;
            }
    }
}
