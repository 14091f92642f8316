/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

/** ROUTE fromNode.fromField TO toNode.toField, by the DEF names of the nodes. */
public class Route
{
    public String fromNode, fromField, toNode, toField;

    Route(String fromNode, String fromField, String toNode, String toField)
    {
        this.fromNode = fromNode;
        this.fromField = fromField;
        this.toNode = toNode;
        this.toField = toField;
    }
}
