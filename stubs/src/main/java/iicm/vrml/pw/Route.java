/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

/** ROUTE fromNode.field TO toNode.toField, by the DEF names of the nodes. */
public class Route
{
    public String fromNode, toNode, toField;

    Route(String fromNode, String toNode, String toField)
    {
        this.fromNode = fromNode;
        this.toNode = toNode;
        this.toField = toField;
    }
}
