/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

import java.io.IOException;

/** A VRML syntax error; the message begins with the line. */
public class ParseException extends IOException
{
    private int line;

    public ParseException(int line, String message)
    {
        super("line " + line + ": " + message);
        this.line = line;
    }

    public int getLine()
    {
        return line;
    }
}
