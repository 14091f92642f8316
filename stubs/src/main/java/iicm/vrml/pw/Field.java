/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

import java.io.IOException;

/** A field value, read from the parser where the field name left it. */
public abstract class Field
{
    abstract void read(VrmlParser parser) throws IOException;
}
