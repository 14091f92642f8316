/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against and that
 * no registry serves: the subset of VRML97 that the importer walks.
 */
package iicm.vrml.pw;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a VRML97 file ("#VRML V2.0 utf8"): nodes with DEF and USE, ROUTEs, and the node types
 * of this package. Other node types are read over and kept as plain Nodes without fields;
 * PROTO is not read. Errors are ParseExceptions with the line they were found on.
 */
public class VrmlParser
{
    private String text;
    private int pos;
    private int line = 1;

    private Hashtable defs = new Hashtable();
    private Vector routes = new Vector();

    // the token read ahead: its text, its line, and whether it is a quoted string
    private String token;
    private int tokenLine;
    private boolean quoted;

    public VrmlParser(Reader in) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            sb.append(buf, 0, n);
        text = sb.toString();
    }

    /** The nodes of the file, in order, as the children of a Group. */
    public Group parse() throws IOException
    {
        if (!text.startsWith("#VRML V2.0"))
            throw new ParseException(1, "not a VRML97 file (no #VRML V2.0 header)");
        Group root = new Group();
        next();
        while (token != null)
            {
                if (isWord("ROUTE"))
                    route();
                else if (isWord("PROTO") || isWord("EXTERNPROTO"))
                    throw error(token + " is not supported");
                else
                    {
                        Node node = readNode();
                        if (node != null)
                            root.children.add(node);
                    }
            }
        return root;
    }

    /** The ROUTEs of the file, in order. */
    public Vector getRoutes()
    {
        return routes;
    }

    private void route() throws IOException
    {
        next();
        String[] from = routeEnd();
        if (!isWord("TO"))
            throw error("TO expected in ROUTE, found " + describe());
        next();
        String[] to = routeEnd();
        routes.add(new Route(from[0], to[0], to[1]));
    }

    private String[] routeEnd() throws IOException
    {
        String s = word();
        int dot = s.indexOf('.');
        if (dot <= 0 || dot == s.length() - 1)
            throw new ParseException(tokenLine, "node.field expected in ROUTE, found " + s);
        String name = s.substring(0, dot);
        if (defs.get(name) == null)
            throw new ParseException(tokenLine, "ROUTE names an undefined node " + name);
        next();
        return new String[] { name, s.substring(dot + 1) };
    }

    /** A node statement: DEF name node, USE name, NULL or a node. */
    Node readNode() throws IOException
    {
        if (isWord("NULL"))
            {
                next();
                return null;
            }
        if (isWord("USE"))
            {
                next();
                String name = word();
                Node node = (Node) defs.get(name);
                if (node == null)
                    throw error("USE of an undefined node " + name);
                next();
                return node;
            }
        String name = null;
        if (isWord("DEF"))
            {
                next();
                name = word();
                next();
            }
        String type = word();
        int typeLine = tokenLine;
        Node node = newNode(type);
        node.objname = name;
        if (name != null)
            defs.put(name, node);
        next();
        expect("{");
        if (node.fields == null)
            skipBody();
        else
            while (!isSymbol("}"))
                {
                    if (token == null)
                        throw new ParseException(typeLine, type + " is not closed");
                    if (isWord("ROUTE"))
                        {
                            route();
                            continue;
                        }
                    Field field = node.getField(word());
                    if (field == null)
                        throw error("unknown field " + token + " of " + type);
                    next();
                    field.read(this);
                }
        next();
        return node;
    }

    private Node newNode(String type)
    {
        if (type.equals("Transform"))               return new Transform();
        if (type.equals("Group"))                   return new Group();
        if (type.equals("Shape"))                   return new Shape();
        if (type.equals("Appearance"))              return new Appearance();
        if (type.equals("Material"))                return new Material();
        if (type.equals("ImageTexture"))            return new ImageTexture();
        if (type.equals("IndexedFaceSet"))          return new IndexedFaceSet();
        if (type.equals("Coordinate"))              return new Coordinate();
        if (type.equals("TextureCoordinate"))       return new TextureCoordinate();
        if (type.equals("Color"))                   return new Color();
        if (type.equals("Cone"))                    return new Cone();
        if (type.equals("Cylinder"))                return new Cylinder();
        if (type.equals("PositionInterpolator"))    return new PositionInterpolator();
        if (type.equals("OrientationInterpolator")) return new OrientationInterpolator();
        if (type.equals("TimeSensor"))              return new TimeSensor();
        return new Node(false);
    }

    /** Reads over the body of a node of another type, up to its closing brace. */
    private void skipBody() throws IOException
    {
        int depth = 0;
        int startLine = tokenLine;
        while (depth > 0 || !isSymbol("}"))
            {
                if (token == null)
                    throw new ParseException(startLine, "node is not closed");
                if (isSymbol("{") || isSymbol("["))
                    depth++;
                else if (isSymbol("}") || isSymbol("]"))
                    depth--;
                else if (isWord("DEF"))
                    {
                        // a name defined inside may be the end of a ROUTE
                        next();
                        String name = word();
                        next();
                        defs.put(name, new Node(false));
                        continue;
                    }
                next();
            }
    }

    // ---- values, for the fields ----

    float readFloat() throws IOException
    {
        float f;
        try
            {
                if (quoted || token == null)
                    throw new NumberFormatException();
                f = Float.parseFloat(token);
            }
        catch (NumberFormatException e)
            {
                throw error("number expected, found " + describe());
            }
        next();
        return f;
    }

    int readInt() throws IOException
    {
        int i;
        try
            {
                if (quoted || token == null)
                    throw new NumberFormatException();
                if (token.startsWith("0x") || token.startsWith("0X"))
                    i = (int) Long.parseLong(token.substring(2), 16);
                else
                    i = Integer.parseInt(token);
            }
        catch (NumberFormatException e)
            {
                throw error("integer expected, found " + describe());
            }
        next();
        return i;
    }

    boolean readBool() throws IOException
    {
        boolean b = isWord("TRUE");
        if (!b && !isWord("FALSE"))
            throw error("TRUE or FALSE expected, found " + describe());
        next();
        return b;
    }

    String readString() throws IOException
    {
        if (!quoted)
            throw error("string expected, found " + describe());
        String s = token;
        next();
        return s;
    }

    /** True, and the bracket read, if a list in brackets follows. */
    boolean openList() throws IOException
    {
        if (!isSymbol("["))
            return false;
        next();
        return true;
    }

    /** True, and the bracket read, at the end of a list. */
    boolean closeList() throws IOException
    {
        if (token == null)
            throw error("] expected");
        if (!isSymbol("]"))
            return false;
        next();
        return true;
    }

    ParseException error(String message)
    {
        return new ParseException(token == null ? line : tokenLine, message);
    }

    // ---- tokens ----

    private boolean isWord(String w)
    {
        return token != null && !quoted && token.equals(w);
    }

    private boolean isSymbol(String s)
    {
        return isWord(s);
    }

    private String word() throws IOException
    {
        if (token == null || quoted || "{}[]".indexOf(token.charAt(0)) >= 0)
            throw error("name expected, found " + describe());
        return token;
    }

    private void expect(String s) throws IOException
    {
        if (!isSymbol(s))
            throw error(s + " expected, found " + describe());
        next();
    }

    private String describe()
    {
        if (token == null)
            return "the end of the file";
        return quoted ? "\"" + token + "\"" : token;
    }

    /** Reads the next token: a symbol { } [ ], a quoted string, or a word or number. */
    private void next() throws IOException
    {
        quoted = false;
        // blanks, commas and comments
        while (pos < text.length())
            {
                char c = text.charAt(pos);
                if (c == '#')
                    {
                        while (pos < text.length() && text.charAt(pos) != '\n' && text.charAt(pos) != '\r')
                            pos++;
                        continue;
                    }
                if (c == '\n' || (c == '\r' && (pos + 1 == text.length() || text.charAt(pos + 1) != '\n')))
                    line++;
                if (c > ' ' && c != ',')
                    break;
                pos++;
            }
        tokenLine = line;
        if (pos >= text.length())
            {
                token = null;
                return;
            }
        char c = text.charAt(pos);
        if ("{}[]".indexOf(c) >= 0)
            {
                token = String.valueOf(c);
                pos++;
                return;
            }
        if (c == '"')
            {
                StringBuffer sb = new StringBuffer();
                pos++;
                while (true)
                    {
                        if (pos >= text.length())
                            throw new ParseException(tokenLine, "string is not closed");
                        c = text.charAt(pos++);
                        if (c == '"')
                            break;
                        if (c == '\\' && pos < text.length())
                            c = text.charAt(pos++);
                        if (c == '\n')
                            line++;
                        sb.append(c);
                    }
                token = sb.toString();
                quoted = true;
                return;
            }
        int start = pos;
        while (pos < text.length())
            {
                c = text.charAt(pos);
                if (c <= ' ' || c == ',' || c == '#' || c == '"' || "{}[]".indexOf(c) >= 0)
                    break;
                pos++;
            }
        token = text.substring(start, pos);
    }
}
