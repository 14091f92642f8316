/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

import java.util.Hashtable;

/**
 * A node: its DEF name (objname, null without one) and its fields by name. A node of a type
 * this parser does not read has no fields.
 */
public class Node
{
    public String objname;
    Hashtable fields;

    Node(boolean hasFields)
    {
        if (hasFields)
            fields = new Hashtable();
    }

    Field addField(String name, Field field)
    {
        fields.put(name, field);
        return field;
    }

    Field getField(String name)
    {
        return (Field) fields.get(name);
    }
}
