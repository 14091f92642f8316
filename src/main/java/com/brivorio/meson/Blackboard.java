package com.brivorio.meson;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A blackboard is a named Meson script context: the global variables, the instances of script
 * classes, the functions (formulas written in scripts and built-ins registered by gluons) and
 * the queued assignments of one player or editor view.  README.md describes the language.
 *
 * <p>Values are interned Strings, Doubles, FastVectors (lists), Java objects and formulas.  A
 * formula is an unevaluated expression tree: an Object[] whose element 0 is a char[] holding two
 * operator characters per operand (a prefix operator applied to the operand, then the infix
 * operator that joins it to the value so far; ' ' is none), followed by the operands (literal
 * Strings and Doubles, Java objects, nested trees).  A node is evaluated strictly left to right;
 * the parser nests nodes for precedence.  For example
 * { {' ','@',' ','\u00ac',' ','\u2248'}, "Area.A.image", "text", "Hi" } is Area.A.image->text=="Hi"
 * ('@' reads a global, '\u00ac' is "->", '\u2248' "==").  A global holding a formula is computed
 * each time it is read.
 *
 * <p>Several threads may use one blackboard; each keeps its own call frames.  The blackboard's
 * own monitor is left to its users (gluons wait on it); it is never held while scripts run.
 */
public class Blackboard {
    /** Suppresses the read-eval loop's prompt */
    public static boolean quietMode = false;
    public static final Class BYTE_ARRAY_CLASS = byte[].class;

    // Operator characters that stand for two-character source operators
    static final char ARROW = '\u00ac', EQ = '\u2248', NE = '\u2260', LE = '\u2264', GE = '\u2265';
    private static final String TRUE = "true", FALSE = "false";
    private static final Object NONE = new Object();
    private static final String[] CORE_FUNCTIONS = {
        "Meson.gluon", "Meson.setCurrentDataSource", "Meson.setCurrentDataObject" };

    private static FastHashtable boards = new FastHashtable(8);
    private static final ThreadLocal currentFrame = new ThreadLocal();

    private final String name;
    /** Guards the tables below; held only for table work, never while a script runs. */
    private final Object store = new Object();
    private FastHashtable globals = new FastHashtable(1024);
    /** instance name "Type.name" -> type */
    private FastHashtable instanceSet = new FastHashtable(251);
    /** type -> FastVector of its instance names, in order of creation */
    private FastHashtable typeInstances = new FastHashtable(63);
    /** key -> the class key whose value serves it ("Image.Class.x" for "Image.A.x"), or NONE */
    private FastHashtable defaults = new FastHashtable(1024);
    private FastHashtable statics = new FastHashtable(13);
    private FastHashtable functions = new FastHashtable(63);
    private FastVector gluons = new FastVector(8, 8);
    private FastHashtable intercepts = new FastHashtable(8);
    private FastHashtable javaClasses = new FastHashtable(63);
    private FastHashtable triggerValues = new FastHashtable(13);
    private FastVector queue = new FastVector(16, 0);
    private final ReentrantLock supplementalLock = new ReentrantLock();
    private TimeSource timeSource;
    private boolean vt100;
    private volatile boolean dead;
    private int references;
    private String lastReport;

    /**
     * The blackboard of this name, made on first use.
     */
    public static synchronized Blackboard getInstance(String name) {
        Blackboard bb = (Blackboard) boards.get(name);
        if (bb == null || bb.dead) {
            bb = new Blackboard(name);
            boards.put(name, bb);
        }
        return bb;
    }

    private Blackboard(String name) {
        this.name = name;
        Gluon core = new CoreGluon();
        for (int i = 0; i < CORE_FUNCTIONS.length; i++) functions.put(CORE_FUNCTIONS[i], core);
        setGlobal("Meson.version", new Double(1.0));
        setGlobal("Meson.versionFull", "1.0");
    }

    public String toString() {
        return name;
    }

    // ------------------------------------------------------------------ globals

    /**
     * Reads a global (a String or StringPair key), computing it when it holds a formula.  A
     * missing attribute Type.name.attr falls back to Type.Class.attr, then to the classes named
     * by Type.Class.super.  The type asks for a conversion (see README): missing values read as
     * "" (String), 0 (Double), an empty list (FastVector), null (Integer colours, Java types).
     */
    public Object getGlobal(Object key, Class type) {
        return coerce(readGlobalSafely(keyOf(key)), type);
    }

    /**
     * Sets a global; a formula (Object[] tree) makes it computed, any other value replaces the
     * formula.  Static globals may still be set from Java.
     */
    public void setGlobal(Object key, Object value) {
        store(keyOf(key), value);
    }

    public void setGlobals(Object[] keysAndValues) {
        setGlobals(keysAndValues, keysAndValues.length);
    }

    /** Sets the first n entries of the array, which alternates keys and values */
    public void setGlobals(Object[] keysAndValues, int n) {
        for (int i = 0; i + 1 < n; i += 2) setGlobal(keysAndValues[i], keysAndValues[i + 1]);
    }

    /** Stores an expression tree as the global's formula */
    public void setGlobalDirect(String key, Object expr) {
        store(key, expr);
    }

    /** The global's value or formula as stored (its class default if unset), or null */
    public Object getGlobalDirect(String key) {
        synchronized (store) {
            return lookup(key);
        }
    }

    /** Whether the global is set, or has a class default and its instance exists */
    public boolean globalExists(String key) {
        synchronized (store) {
            if (globals.get(key) != null) return true;
            return instanceSet.get(instanceOf(key)) != null && lookup(key) != null;
        }
    }

    /** Makes the named globals read-only for scripts */
    public void declareStatic(String[] keys) {
        synchronized (store) {
            for (int i = 0; i < keys.length; i++) statics.put(keys[i], TRUE);
        }
    }

    /** A key equal to first+last, made once and kept by the caller to save concatenations */
    public StringPair newStringPair(String first, String last) {
        return new StringPair(first, last);
    }

    // Cursor over the names of the globals; -1 is the end
    public long iterator() {
        return globals.iterator();
    }

    public long advance(long cursor) {
        return globals.advance(cursor);
    }

    public String getKey(long cursor) {
        return (String) globals.getKey(cursor);
    }

    static String keyOf(Object key) {
        if (key instanceof String) return (String) key;
        if (key instanceof StringPair) {
            StringPair p = (StringPair) key;
            if (!(p.tag instanceof String)) p.tag = p.toString();
            return (String) p.tag;
        }
        return String.valueOf(key);
    }

    private void store(String key, Object value) {
        if (value == null) value = "";
        else if (value instanceof String) value = ((String) value).intern();
        synchronized (store) {
            if (globals.put(key, value) == null) {
                int d1 = key.indexOf('.');
                int d2 = d1 < 0 ? -1 : key.indexOf('.', d1 + 1);
                if (d2 > 0) addInstance(key.substring(0, d2));
                if (key.indexOf(".Class.") > 0) defaults.clear();
            } else if (key.endsWith(".Class.super")) {
                defaults.clear();
            }
        }
    }

    /** The stored value serving key, or null; call with the store lock held */
    private Object lookup(String key) {
        Object v = globals.get(key);
        if (v != null) return v;
        Object dk = defaults.get(key);
        if (dk == null) {
            dk = findDefault(key);
            defaults.put(key, dk);
        }
        return dk == NONE ? null : globals.get(dk);
    }

    private Object findDefault(String key) {
        int d1 = key.indexOf('.');
        int d2 = d1 < 0 ? -1 : key.indexOf('.', d1 + 1);
        if (d2 < 0) return NONE;
        String type = key.substring(0, d1);
        String attr = key.substring(d2);
        for (int depth = 0; type != null && depth < 16; depth++) {
            String ck = type + ".Class" + attr;
            if (!ck.equals(key) && globals.get(ck) != null) return ck;
            type = superOf(type);
        }
        return NONE;
    }

    private String superOf(String type) {
        Object s = globals.get(type + ".Class.super");
        return s instanceof String && s != "" ? (String) s : null;
    }

    /** "Type.name" of an attribute key "Type.name.attr", else "" */
    static String instanceOf(String key) {
        int d1 = key.indexOf('.');
        int d2 = d1 < 0 ? -1 : key.indexOf('.', d1 + 1);
        return d2 < 0 ? "" : key.substring(0, d2);
    }

    private Object readGlobalSafely(String key) {
        try {
            return readGlobal(key);
        } catch (MesonException ex) {
            report(key + ": " + ex.getMessage(), ex);
            return "";
        }
    }

    private Object readGlobal(String key) throws MesonException {
        Object v;
        synchronized (store) {
            v = lookup(key);
        }
        if (v == null) return "";
        return isFormula(v) ? eval(v, new Frame(null, instanceOf(key), null)) : v;
    }

    // ------------------------------------------------------------------ instances and classes

    /**
     * An instance whose class has a .dataSource takes the data source current while it is made
     * (a program loading from an archive reads its files there), unless it sets its own.
     */
    private void addInstance(String inst) {
        if (inst.endsWith(".Class") || instanceSet.get(inst) != null) return;
        String type = inst.substring(0, inst.indexOf('.'));
        instanceSet.put(inst, type);
        FastVector v = (FastVector) typeInstances.get(type);
        if (v == null) typeInstances.put(type, v = new FastVector(16, 0));
        v.add(inst);
        Object ds = globals.get("Meson.currentDataSource");
        String key = inst + ".dataSource";
        if (ds != null && ds != "" && globals.get(key) == null && findDefault(key) != NONE) globals.put(key, ds);
    }

    /**
     * The names "Type.name" of all instances of the type and of the types whose Class.super
     * chain reaches it; never null.
     */
    public FastVector getInstances(String type) {
        FastVector r = new FastVector(16, 0);
        synchronized (store) {
            for (long i = typeInstances.iterator(); i != -1; i = typeInstances.advance(i)) {
                String t = (String) typeInstances.getKey(i);
                for (int depth = 0; t != null && depth < 16; depth++) {
                    if (t.equals(type)) {
                        FastVector v = (FastVector) typeInstances.getValue(i);
                        for (int j = 0; j < v.size(); j++) r.add(v.get(j));
                        break;
                    }
                    t = superOf(t);
                }
            }
        }
        return r;
    }

    // ------------------------------------------------------------------ typing

    static boolean isFormula(Object o) {
        return o instanceof Object[] && ((Object[]) o).length > 1 && ((Object[]) o)[0] instanceof char[];
    }

    static boolean truthy(Object o) {
        if (o == TRUE) return true;
        if (o instanceof Double) {
            double d = ((Double) o).doubleValue();
            return d != 0 && d == d;
        }
        return TRUE.equals(o);
    }

    /** The number a String spells, or null; no exception is thrown for ordinary words */
    static Double number(Object o) {
        if (o instanceof Double) return (Double) o;
        if (o instanceof Number) return new Double(((Number) o).doubleValue());
        if (!(o instanceof String)) return null;
        String s = ((String) o).trim();
        if (s.length() == 0) return null;
        char c = s.charAt(0);
        if (!(c >= '0' && c <= '9') && c != '-' && c != '+' && c != '.') return null;
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static double toDouble(Object o) {
        Double d = number(o);
        return d == null ? 0 : d.doubleValue();
    }

    /** Text of a value: whole numbers without ".0" */
    static String format(Object o) {
        if (o instanceof String) return (String) o;
        if (o instanceof Double) {
            double d = ((Double) o).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
            return o.toString();
        }
        return o == null ? "" : o.toString();
    }

    private Object coerce(Object v, Class type) {
        if (v == null) v = "";
        if (type == null || type == Object.class) return v;
        if (type == String.class) return format(v).intern();
        if (type == Double.class) return v instanceof Double ? v : new Double(toDouble(v));
        if (type == Integer.class) return colour(v);
        if (type == FastVector.class) {
            if (v instanceof FastVector) return v;
            FastVector list = new FastVector(1, 0);
            if (v != "") list.add(v);
            return list;
        }
        return type.isInstance(v) ? v : null;
    }

    /**
     * Colours: "fff" (opaque RGB, one hex digit each), "8f00" (ARGB, one digit each), "ff0000",
     * "80ff0000", "0x80ff0000" (as written) or a number; "" and other text give null.
     */
    static Integer colour(Object v) {
        if (v instanceof Integer) return (Integer) v;
        if (v instanceof Double) return new Integer((int) ((Double) v).longValue());
        if (!(v instanceof String)) return null;
        String s = (String) v;
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) return new Integer((int) Long.parseLong(s.substring(2), 16));
            int len = s.length();
            if (len == 3 || len == 4 || len == 6 || len == 8) {
                long x = Long.parseLong(s, 16);
                if (len == 6) return new Integer((int) (0xFF000000L | x));
                if (len == 8) return new Integer((int) x);
                int c = len == 3 ? 0xF : 0;
                for (int i = 0; i < len; i++) c = (c << 4) | Character.digit(s.charAt(i), 16);
                // Each digit is doubled: "f80" is 0xFFFF8800
                int r = 0;
                for (int i = 0; i < 4; i++) r |= ((c >> (4 * i)) & 0xF) * 0x11 << (8 * i);
                return new Integer(r);
            }
            Double d = number(s);
            return d == null ? null : new Integer((int) d.longValue());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    // ------------------------------------------------------------------ locals and evaluation

    /**
     * The locals of one function call (or one formula read, or one loaded program).  While the
     * arguments of a call are evaluated, reads fall back to the calling frame (parent).
     */
    static final class Frame {
        FastHashtable locals;
        String self;
        Frame parent;

        Frame(FastHashtable locals, String self, Frame parent) {
            this.locals = locals;
            this.self = self;
            this.parent = parent;
        }

        Object get(String local) {
            for (Frame f = this; f != null; f = f.parent) {
                if (f.locals != null) {
                    Object v = f.locals.get(local);
                    if (v != null) return v;
                }
                if (local.equals("self")) return f.self == null ? "" : f.self;
            }
            return "";
        }

        void put(String local, Object value) {
            if (locals == null) locals = new FastHashtable(8);
            locals.put(local, value);
        }
    }

    private Frame frame() {
        Frame f = (Frame) currentFrame.get();
        return f != null ? f : new Frame(null, "", null);
    }

    /** Reads a local of the running function (in a built-in: of the script calling it) */
    public Object getLocal(String local, Class type) {
        Frame f = frame();
        Object v = f.get(local);
        if (type != null && isFormula(v)) {
            try {
                v = eval(v, f);
            } catch (MesonException ex) {
                report(local + ": " + ex.getMessage(), ex);
                v = "";
            }
        }
        return coerce(v, type);
    }

    /** Sets a local of the script calling the running built-in, to hand a result back */
    public void setLocal(String local, Object value) {
        frame().put(local, value instanceof String ? ((String) value).intern() : value);
    }

    /** Evaluates an expression tree (or returns a plain value), then converts it to type */
    public Object evaluate(Object expr, Class type) throws MesonException {
        return coerce(eval(expr, frame()), type);
    }

    /**
     * Converts element i of the list to types[i] (elements past the types' end are only
     * evaluated).  The list is converted in place, unless it holds formulas: then a new list is
     * returned and the stored one keeps them.
     */
    public FastVector evaluate(FastVector v, Class[] types) throws MesonException {
        FastVector r = v;
        for (int i = 0; i < v.size(); i++) {
            if (isFormula(v.get(i)) && r == v) {
                r = new FastVector(v.size(), 0);
                for (int j = 0; j < i; j++) r.add(v.get(j));
            }
            r.add(i, evaluate(v.get(i), i < types.length ? types[i] : null));
        }
        return r;
    }

    /**
     * The operator characters of a node, two per operand; a shorter array counts as padded with
     * spaces in front (MesonAdapter writes "  (" for a call of one argument).
     */
    private static char[] opsOf(Object[] node) {
        char[] ops = (char[]) node[0];
        int want = 2 * (node.length - 1);
        if (ops.length >= want) return ops;
        char[] padded = new char[want];
        Arrays.fill(padded, ' ');
        System.arraycopy(ops, 0, padded, want - ops.length, ops.length);
        return padded;
    }

    private Object eval(Object expr, Frame f) throws MesonException {
        if (!isFormula(expr)) return expr == null ? "" : expr;
        Object[] node = (Object[]) expr;
        return evalNode(node, node.length - 1, f);
    }

    /** Evaluates the first n operands of a node, left to right */
    private Object evalNode(Object[] node, int n, Frame f) throws MesonException {
        char[] ops = opsOf(node);
        if (n > 1 && ops[3] == ',') {
            FastVector list = new FastVector(n, 0);
            for (int i = 0; i < n; i++) list.add(operand(ops[2 * i], node[i + 1], f));
            return list;
        }
        Object acc = "";
        boolean taken = false;
        for (int i = 0; i < n; i++) {
            char prefix = ops[2 * i];
            char infix = ops[2 * i + 1];
            char next = i + 1 < n ? ops[2 * i + 3] : ' ';
            Object raw = node[i + 1];
            switch (infix) {
            case '?':
                taken = truthy(acc);
                acc = taken ? operand(prefix, raw, f) : "";
                continue;
            case ':':
                if (!taken) acc = operand(prefix, raw, f);
                continue;
            case '|':
                acc = truthy(acc) || truthy(operand(prefix, raw, f)) ? TRUE : FALSE;
                continue;
            case '&':
                acc = truthy(acc) && truthy(operand(prefix, raw, f)) ? TRUE : FALSE;
                continue;
            case ARROW:
                acc = attribute(acc, (String) raw, next == '(' || next == '=');
                continue;
            case '(':
                acc = call(acc, prefix, raw, f);
                continue;
            case '=':
                acc = assign(acc, operand(prefix, raw, f), f);
                continue;
            }
            // An operand that is called or assigned to stands for its name
            Object v = next == '(' || next == '=' ? reference(prefix, raw, f) : operand(prefix, raw, f);
            acc = i == 0 && infix == ' ' ? v : binary(acc, infix, v, f);
        }
        return acc;
    }

    private Object operand(char prefix, Object raw, Frame f) throws MesonException {
        switch (prefix) {
        case '{':
            return raw;
        case '^':
            return f.get((String) raw);
        case '.':
            return readGlobal(selfKey(f, (String) raw));
        }
        Object v = isFormula(raw) ? eval(raw, f) : raw == null ? "" : raw;
        switch (prefix) {
        case '@':
            return deref(v, f);
        case '-':
            return new Double(-toDouble(v));
        case '!':
            return truthy(v) ? FALSE : TRUE;
        }
        return v;
    }

    /** A global's name, "^local", a Java method (JavaRef), or else the operand's value */
    private Object reference(char prefix, Object raw, Frame f) throws MesonException {
        if (raw instanceof String) {
            switch (prefix) {
            case ' ':
            case '@':
                return raw;
            case '^':
                return "^" + raw;
            case '.':
                return selfKey(f, (String) raw);
            }
        }
        if (prefix == ' ' && isAttribute(raw)) {
            Object[] node = (Object[]) raw;
            return attribute(evalNode(node, node.length - 2, f), (String) node[node.length - 1], true);
        }
        return operand(prefix, raw, f);
    }

    /** Whether the tree ends in ->attr */
    static boolean isAttribute(Object raw) {
        if (!isFormula(raw)) return false;
        Object[] node = (Object[]) raw;
        int n = node.length - 1;
        return n > 1 && opsOf(node)[2 * n - 1] == ARROW;
    }

    private static String selfKey(Frame f, String attr) throws MesonException {
        if (f.self == null || f.self.length() == 0) {
            throw new MesonException("." + attr + " outside an instance");
        }
        return f.self + "." + attr;
    }

    /** @ : a name reads the global, a formula is computed */
    private Object deref(Object v, Frame f) throws MesonException {
        if (v instanceof String) return readGlobal((String) v);
        if (v instanceof StringPair) return readGlobal(keyOf(v));
        return isFormula(v) ? eval(v, f) : v;
    }

    private Object attribute(Object target, String attr, boolean asReference) throws MesonException {
        if (target instanceof String) {
            String key = target + "." + attr;
            return asReference ? key : readGlobal(key);
        }
        if (asReference && target != null) return new JavaRef(target, attr);
        throw new MesonException("->" + attr + " needs an instance name, not " + format(target));
    }

    private Object assign(Object target, Object value, Frame f) throws MesonException {
        if (!(target instanceof String)) throw new MesonException("cannot assign to " + format(target));
        String t = (String) target;
        if (t.startsWith("^")) {
            f.put(t.substring(1), value);
            return value;
        }
        synchronized (store) {
            if (statics.get(t) != null) throw new MesonException(t + " is static");
        }
        store(t, value);
        return value;
    }

    private Object binary(Object a, char op, Object b, Frame f) throws MesonException {
        switch (op) {
        case '@':
            return deref(b, f);
        case ';':
            return b;
        case '+': {
            Double x = number(a), y = number(b);
            if (x != null && y != null) return new Double(x.doubleValue() + y.doubleValue());
            return (format(a) + format(b)).intern();
        }
        case '-':
            return new Double(toDouble(a) - toDouble(b));
        case '*':
            return new Double(toDouble(a) * toDouble(b));
        case '/':
            return new Double(toDouble(a) / toDouble(b));
        case '%':
            return new Double(toDouble(a) % toDouble(b));
        case '<':
            return toDouble(a) < toDouble(b) ? TRUE : FALSE;
        case '>':
            return toDouble(a) > toDouble(b) ? TRUE : FALSE;
        case LE:
            return toDouble(a) <= toDouble(b) ? TRUE : FALSE;
        case GE:
            return toDouble(a) >= toDouble(b) ? TRUE : FALSE;
        case EQ:
            return same(a, b) ? TRUE : FALSE;
        case NE:
            return same(a, b) ? FALSE : TRUE;
        case '[': {
            int i = (int) toDouble(b);
            FastVector v = (FastVector) coerce(a, FastVector.class);
            return i >= 0 && i < v.size() ? v.get(i) : "";
        }
        }
        throw new MesonException("unknown operator " + op);
    }

    /** Numbers compare as numbers, Strings by text, other values by equals */
    static boolean same(Object a, Object b) {
        if (a == b) return true;
        Double x = number(a), y = number(b);
        if (x != null && y != null) return x.doubleValue() == y.doubleValue();
        if (a instanceof String || b instanceof String) return format(a).equals(format(b));
        return a != null && a.equals(b);
    }

    // ------------------------------------------------------------------ calls

    /** A method of a Java object, named by obj->method before a call */
    static final class JavaRef {
        Object target;
        String method;

        JavaRef(Object target, String method) {
            this.target = target;
            this.method = method;
        }
    }

    private Object call(Object callee, char prefix, Object raw, Frame f) throws MesonException {
        if (callee instanceof JavaRef) {
            JavaRef r = (JavaRef) callee;
            return callJava(r.target.getClass(), r.target, r.method, operand(prefix, raw, f));
        }
        if (callee instanceof String && ((String) callee).startsWith("^")) {
            callee = f.get(((String) callee).substring(1));
        }
        if (!(callee instanceof String) && !isFormula(callee)) {
            throw new MesonException("cannot call " + format(callee));
        }
        String fn = isFormula(callee) ? "" : ((String) callee).intern();
        Gluon g;
        synchronized (store) {
            g = (Gluon) functions.get(fn);
        }
        if (g != null) return builtIn(g, fn, operand(prefix, raw, f), f);
        // Named arguments (^name=value) become locals of the callee; other reads see the caller
        Frame argFrame = new Frame(null, f.self, f);
        Object arg = operand(prefix, raw, argFrame);
        Frame callFrame = new Frame(argFrame.locals, instanceOf(fn), null);
        callFrame.put("arg", arg);
        if (isFormula(callee)) return eval(callee, callFrame);
        return function(fn, callFrame, arg, true);
    }

    /**
     * Runs a built-in in the caller's frame: named arguments and the locals it sets stay there;
     * only "arg" is put back afterwards.
     */
    private Object builtIn(Gluon g, String fn, Object arg, Frame f) throws MesonException {
        Object savedArg = f.locals == null ? null : f.locals.get("arg");
        Object outer = currentFrame.get();
        f.put("arg", arg);
        currentFrame.set(f);
        try {
            Object r = g.builtIn(this, fn);
            return r == null ? "" : r;
        } catch (MesonException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new MesonException(fn + ": " + ex, ex);
        } finally {
            currentFrame.set(outer);
            f.put("arg", savedArg);
        }
    }

    private Object function(String fn, Frame callFrame, Object arg, boolean strict) throws MesonException {
        Object v;
        synchronized (store) {
            v = lookup(fn);
        }
        if (v == null) {
            v = callJavaStatic(fn, arg);
            if (v != NONE) return v;
            if (strict) throw new MesonException("undefined function " + fn);
            return "";
        }
        return isFormula(v) ? eval(v, callFrame) : v;
    }

    /**
     * Calls the script function or built-in fn (String or StringPair) with arg as its "arg"
     * local and returns its value; an undefined function returns "".  Errors are reported on
     * System.err.
     */
    public Object invoke(Object fn, Object arg) {
        String key = keyOf(fn).intern();
        try {
            Gluon g;
            synchronized (store) {
                g = (Gluon) functions.get(key);
            }
            if (g != null) return builtIn(g, key, arg, new Frame(null, "", null));
            Frame callFrame = new Frame(null, instanceOf(key), null);
            callFrame.put("arg", arg);
            return function(key, callFrame, arg, false);
        } catch (MesonException ex) {
            report(key + ": " + ex.getMessage(), ex);
            return "";
        }
    }

    /** Registers Java built-ins; names are compared by identity, so pass interned Strings */
    public void registerFunctionHandlers(String[] names, Gluon g) {
        synchronized (store) {
            for (int i = 0; i < names.length; i++) functions.put(names[i].intern(), g);
        }
    }

    /** Script calls of the static method cls.method go to the method of that name in handler */
    public void interceptGetMethodCall(String cls, String method, String handlerCls) {
        synchronized (store) {
            intercepts.put(cls + "." + method, handlerCls);
        }
    }

    private Class javaClass(String cls) {
        Object c;
        synchronized (store) {
            c = javaClasses.get(cls);
        }
        if (c == null) {
            try {
                c = Class.forName(cls);
            } catch (Throwable th) {
                c = NONE;
            }
            synchronized (store) {
                javaClasses.put(cls, c);
            }
        }
        return c == NONE ? null : (Class) c;
    }

    /** pkg.Class.method(args) or pkg.Class.new(args); NONE when fn names no Java class */
    private Object callJavaStatic(String fn, Object arg) throws MesonException {
        int dot = fn.lastIndexOf('.');
        if (dot <= 0) return NONE;
        Class c = javaClass(fn.substring(0, dot));
        if (c == null) return NONE;
        String handler;
        synchronized (store) {
            handler = (String) intercepts.get(fn);
        }
        if (handler != null && javaClass(handler) != null) c = javaClass(handler);
        return callJava(c, null, fn.substring(dot + 1), arg);
    }

    /**
     * Calls a constructor ("new"), a static method (target null) or a method of target whose
     * parameter count fits the arguments: the elements of a list argument, none for "", else
     * the one value.  A leading Blackboard parameter receives this blackboard.  Methods whose
     * parameter types fit the values are preferred.
     */
    private Object callJava(Class c, Object target, String method, Object arg) throws MesonException {
        Object[] args = arg instanceof FastVector ? new Object[((FastVector) arg).size()]
                      : arg == "" ? new Object[0] : new Object[] { arg };
        for (int i = 0; arg instanceof FastVector && i < args.length; i++) args[i] = ((FastVector) arg).get(i);
        Member[] members = method.equals("new") ? (Member[]) c.getConstructors() : (Member[]) c.getMethods();
        for (int pass = 0; pass < 4; pass++) {
            if (pass == 2) {
                // A call written f("") may mean one empty String
                if (args.length > 0 || arg != "") break;
                args = new Object[] { "" };
            }
            for (int m = 0; m < members.length; m++) {
                Member member = members[m];
                boolean ctor = member instanceof Constructor;
                if (!ctor && (!member.getName().equals(method)
                              || Modifier.isStatic(member.getModifiers()) != (target == null))) continue;
                Class[] pt = ctor ? ((Constructor) member).getParameterTypes() : ((Method) member).getParameterTypes();
                int skip = pt.length > 0 && pt[0] == Blackboard.class ? 1 : 0;
                if (pt.length - skip != args.length) continue;
                boolean fit = true;
                for (int i = 0; fit && pass % 2 == 0 && i < args.length; i++) fit = fits(args[i], pt[i + skip]);
                if (!fit) continue;
                Object[] jargs = new Object[pt.length];
                if (skip == 1) jargs[0] = this;
                for (int i = 0; i < args.length; i++) jargs[i + skip] = javaValue(args[i], pt[i + skip]);
                try {
                    Object r = ctor ? ((Constructor) member).newInstance(jargs) : ((Method) member).invoke(target, jargs);
                    if (r == null) return "";
                    if (r instanceof Number) return new Double(((Number) r).doubleValue());
                    if (r instanceof Boolean) return ((Boolean) r).booleanValue() ? TRUE : FALSE;
                    if (r instanceof String || r instanceof Character) return r.toString().intern();
                    return r;
                } catch (InvocationTargetException ex) {
                    throw new MesonException(method + ": " + ex.getTargetException(), ex.getTargetException());
                } catch (Exception ex) {
                    throw new MesonException(method + ": " + ex, ex);
                }
            }
        }
        throw new MesonException("no Java method " + c.getName() + "." + method + " for " + args.length + " arguments");
    }

    private static boolean fits(Object v, Class t) {
        if (t == Boolean.TYPE || t == Boolean.class) return v == TRUE || v == FALSE;
        if (t == Character.TYPE) return v instanceof String && ((String) v).length() == 1;
        if (t == Double.TYPE || t == Double.class || t == Float.TYPE || t == Float.class) return number(v) != null;
        if (t.isPrimitive() || t == Integer.class || t == Long.class) {
            Double d = number(v);
            return d != null && d.doubleValue() == Math.rint(d.doubleValue());
        }
        if (t == String.class) return v instanceof String || v instanceof Double;
        return t.isInstance(v);
    }

    private Object javaValue(Object v, Class t) {
        if (t == Double.TYPE || t == Double.class) return new Double(toDouble(v));
        if (t == Integer.TYPE || t == Integer.class) return new Integer((int) toDouble(v));
        if (t == Float.TYPE || t == Float.class) return new Float((float) toDouble(v));
        if (t == Long.TYPE || t == Long.class) return new Long((long) toDouble(v));
        if (t == Short.TYPE || t == Short.class) return new Short((short) toDouble(v));
        if (t == Byte.TYPE || t == Byte.class) return new Byte((byte) toDouble(v));
        if (t == Boolean.TYPE || t == Boolean.class) return truthy(v) ? Boolean.TRUE : Boolean.FALSE;
        if (t == Character.TYPE) return new Character(format(v).length() > 0 ? format(v).charAt(0) : ' ');
        return coerce(v, t);
    }

    /** The three built-ins every blackboard has */
    private final class CoreGluon implements Gluon {
        public void init(Blackboard bb) {
        }

        public void reinit(Blackboard bb) {
        }

        public void destroy(Blackboard bb) {
        }

        public void restoring(Blackboard bb) {
        }

        public Object builtIn(Blackboard bb, String fn) throws Exception {
            if (fn == "Meson.gluon") {
                String cls = (String) getLocal("arg", String.class);
                synchronized (store) {
                    for (int i = 0; i < gluons.size(); i++) {
                        if (gluons.get(i).getClass().getName().equals(cls)) return "";
                    }
                }
                Gluon g = (Gluon) Class.forName(cls).newInstance();
                synchronized (store) {
                    gluons.add(g);
                }
                g.init(Blackboard.this);
            } else if (fn == "Meson.setCurrentDataSource") {
                setGlobal("Meson.currentDataSource", format(getLocal("arg", null)));
            } else if (fn == "Meson.setCurrentDataObject") {
                setGlobal("Meson.currentDataObject", getLocal("arg", String.class));
            }
            return "";
        }
    }

    // ------------------------------------------------------------------ programs

    /** Loads a program from a stream (read to its end, not closed); null is an IOException */
    public void load(String sourceName, InputStream in) throws IOException {
        if (in == null) throw new IOException(sourceName + " not found");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
        load(sourceName, bytes.toString("UTF8"));
    }

    /**
     * Runs a program statement by statement.  An error is reported on System.err with the
     * source name and line, and loading goes on with the next statement.
     */
    public void load(String sourceName, String text) {
        run(sourceName, text, false);
    }

    /** Runs one statement line, as a program of its own */
    public void loadParameter(String line) {
        run("Parameter", line, false);
    }

    /**
     * Parses a program (statements separated by newlines or ';', no instance blocks) into one
     * expression tree; for a program that is one formula {...}, the formula's tree.  Errors
     * name the line.
     */
    public Object parse(String text) throws MesonException {
        Parser p = new Parser(text);
        FastVector terms = new FastVector(4, 0);
        StringBuffer ops = new StringBuffer();
        while (!p.at(Parser.END)) {
            if (p.accept(";") || p.accept(Parser.NEWLINE)) continue;
            if (p.blockStart() || p.at(">>")) throw p.error("instance blocks only in programs");
            terms.add(p.statement());
            ops.append(';');
        }
        if (terms.size() == 0) return "";
        Parser.Term t = Parser.build(terms, ops.substring(1));
        return t.prefix == '{' ? t.operand : t.tree();
    }

    private void run(String source, String text, boolean echo) {
        Parser p;
        try {
            p = new Parser(text);
        } catch (MesonException ex) {
            report(source + ", " + ex.getMessage(), ex);
            return;
        }
        Frame top = new Frame(null, "", null);
        while (!p.at(Parser.END)) {
            int line = p.line();
            Object tree;
            try {
                if (p.accept(";") || p.accept(Parser.NEWLINE)) continue;
                if (p.blockStart()) {
                    top.self = p.blockName();
                    synchronized (store) {
                        addInstance(top.self);
                    }
                    continue;
                }
                if (p.accept(">>")) {
                    top.self = "";
                    continue;
                }
                tree = p.statement().tree();
                p.endStatement();
            } catch (MesonException ex) {
                report(source + ", " + ex.getMessage(), ex);
                p.skipStatement();
                continue;
            }
            try {
                Object v = eval(tree, top);
                if (echo && v != "") System.out.println(isFormula(v) ? "{...}" : format(v));
            } catch (MesonException ex) {
                report(source + ", line " + line + ": " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Reads statements from in and prints their values, until the end of the input.  A
     * statement may go on over several lines while brackets or an instance block are open.
     */
    public void readEvalLoop(InputStream in, String prompt) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF8"));
            StringBuffer chunk = new StringBuffer();
            while (!dead) {
                if (!quietMode && chunk.length() == 0) {
                    System.out.print(vt100 ? "\033[1m" + prompt + "\033[0m" : prompt);
                    System.out.flush();
                }
                String line = r.readLine();
                if (line == null) return;
                chunk.append(line).append('\n');
                if (Parser.open(chunk.toString())) continue;
                run("Console", chunk.toString(), true);
                chunk.setLength(0);
            }
        } catch (IOException ex) {
            report("Console: " + ex, null);
        }
    }

    public void setVT100Mode(boolean on) {
        vt100 = on;
    }

    /** Prints an error on System.err, once while it repeats */
    private void report(String message, Throwable ex) {
        if (message.equals(lastReport)) return;
        lastReport = message;
        System.err.println(vt100 ? "\033[31m" + message + "\033[0m" : message);
        Throwable nested = ex instanceof MesonException ? ((MesonException) ex).nested : null;
        if (nested instanceof RuntimeException || nested instanceof Error) nested.printStackTrace();
    }

    // ------------------------------------------------------------------ frames of the player

    /** Queues an assignment, made later by applyQueuedAssignments (any thread) */
    public void queueAssignment(Object key, Object value) {
        synchronized (queue) {
            queue.add(key);
            queue.add(value);
        }
    }

    /** Queues the pairs of an array that alternates keys and values */
    public void queueAssignments(Object[] keysAndValues) {
        synchronized (queue) {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                queue.add(keysAndValues[i]);
                queue.add(keysAndValues[i + 1]);
            }
        }
    }

    /** Makes the queued assignments, in the order they were queued; the player calls it each frame */
    public void applyQueuedAssignments() {
        Object[] pending;
        synchronized (queue) {
            pending = new Object[queue.size()];
            for (int i = 0; i < pending.length; i++) pending[i] = queue.get(i);
            queue.clear();
        }
        setGlobals(pending);
    }

    /**
     * Runs the triggers; the player calls it each frame.  Trigger.X.exec runs when the value of
     * Trigger.X.test becomes true; HairTrigger.X.exec runs when the value of any of the
     * ';'-separated parts of HairTrigger.X.test changes.
     */
    public void runTriggers() {
        FastVector triggers = getInstances("Trigger");
        FastVector hair = getInstances("HairTrigger");
        for (int i = 0; i < hair.size(); i++) triggers.add(hair.get(i));
        for (int i = 0; i < triggers.size(); i++) {
            String t = (String) triggers.get(i);
            boolean isHair = t.startsWith("HairTrigger.");
            Object now;
            try {
                Object test = getGlobalDirect(t + ".test");
                Frame f = new Frame(null, t, null);
                if (isHair) {
                    FastVector parts = new FastVector(4, 0);
                    Object[] node = isFormula(test) ? (Object[]) test : null;
                    char[] ops = node == null ? null : opsOf(node);
                    boolean sequence = node != null && node.length > 2;
                    for (int j = 3; sequence && j < ops.length; j += 2) sequence = ops[j] == ';';
                    if (sequence) {
                        for (int j = 1; j < node.length; j++) parts.add(operand(ops[2 * j - 2], node[j], f));
                    } else {
                        parts.add(test == null ? "" : eval(test, f));
                    }
                    now = parts;
                } else {
                    now = truthy(test == null ? "" : eval(test, f)) ? TRUE : FALSE;
                }
            } catch (MesonException ex) {
                report(t + ".test: " + ex.getMessage(), ex);
                continue;
            }
            Object before;
            synchronized (store) {
                before = triggerValues.put(t, now);
            }
            boolean fire;
            if (isHair) {
                fire = before != null && !sameList((FastVector) before, (FastVector) now);
            } else {
                fire = now == TRUE && before != TRUE;
            }
            if (fire) invoke(t + ".exec", "");
        }
    }

    private static boolean sameList(FastVector a, FastVector b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!same(a.get(i), b.get(i))) return false;
        }
        return true;
    }

    public void setTimeSource(TimeSource source) {
        timeSource = source;
    }

    /** Microseconds from the time source, else from the system's clock */
    public long getTimeMicros() {
        TimeSource ts = timeSource;
        return ts != null ? (long) (ts.getTime() * 1e6) : System.nanoTime() / 1000;
    }

    /** A running average of timings: each sample counts a tenth */
    public static double mix(double average, double sample) {
        return average == 0 ? sample : 0.9 * average + 0.1 * sample;
    }

    // ------------------------------------------------------------------ life

    /** A snapshot of the globals and instances, for restore */
    public Object checkpoint() {
        synchronized (store) {
            return new FastHashtable[] { copy(globals), copy(instanceSet), copy(typeInstances) };
        }
    }

    /** Tells the gluons (restoring), then rolls the globals and instances back to the snapshot */
    public void restore(Object checkpoint) {
        FastHashtable[] cp = (FastHashtable[]) checkpoint;
        for (int i = 0; i < gluons.size(); i++) ((Gluon) gluons.get(i)).restoring(this);
        synchronized (queue) {
            queue.clear();
        }
        synchronized (store) {
            globals = copy(cp[0]);
            instanceSet = copy(cp[1]);
            typeInstances = copy(cp[2]);
            defaults.clear();
            triggerValues.clear();
        }
    }

    private static FastHashtable copy(FastHashtable t) {
        FastHashtable c = new FastHashtable(t.size());
        for (long i = t.iterator(); i != -1; i = t.advance(i)) {
            Object v = t.getValue(i);
            if (v instanceof FastVector) {
                // Lists may be changed in place (instance lists grow); copy them
                FastVector l = (FastVector) v, n = new FastVector(l.size(), 0);
                for (int j = 0; j < l.size(); j++) n.add(l.get(j));
                v = n;
            }
            c.put(t.getKey(i), v);
        }
        return c;
    }

    /**
     * Counts the users of the blackboard (applets, the splash); when the count falls to 0 the
     * blackboard dies: its gluons are destroyed and isDead turns true.
     */
    public void referenceCount(int delta) {
        boolean die;
        synchronized (store) {
            references += delta;
            die = delta < 0 && references <= 0 && !dead;
            if (die) dead = true;
        }
        if (!die) return;
        for (int i = 0; i < gluons.size(); i++) ((Gluon) gluons.get(i)).destroy(this);
        synchronized (this) {
            notifyAll();
        }
    }

    public boolean isDead() {
        return dead;
    }

    /** A second reentrant lock, which keeps pixel buffers still while scanners read them */
    public void acquireSupplementalLock() {
        supplementalLock.lock();
    }

    public void releaseSupplementalLock() {
        supplementalLock.unlock();
    }

    /** Runs the method on the AWT event thread and returns its result */
    public Object invokeAWT(final Method m, final Object target, final Object[] args) throws Exception {
        if (EventQueue.isDispatchThread()) return m.invoke(target, args);
        final Object[] result = new Object[2];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result[0] = m.invoke(target, args);
                } catch (Exception ex) {
                    result[1] = ex;
                }
            }
        });
        if (result[1] != null) throw (Exception) result[1];
        return result[0];
    }

    /** An offscreen image, or null for an empty size */
    public Image createImage(int width, int height) {
        if (width <= 0 || height <= 0) return null;
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    // ------------------------------------------------------------------ the parser

    /**
     * Reads Meson source into trees.  While parsing, an expression is a Term: a prefix operator
     * and an operand; a node of operands joined by infix operators becomes a Term with prefix ' '.
     */
    static final class Parser {
        static final Object END = new Object(), NEWLINE = new Object(), WORD = new Object(),
                            DOTWORD = new Object(), NUMBER = new Object(), STRING = new Object();
        private static final String OPERATORS = "+-*/%<>=!&|?:;,()[]{}^@";

        private FastVector kinds = new FastVector(64, 0);
        private FastVector values = new FastVector(64, 0);
        private FastVector lines = new FastVector(64, 0);
        private int pos;

        static final class Term {
            char prefix;
            Object operand;

            Term(char prefix, Object operand) {
                this.prefix = prefix;
                this.operand = operand;
            }

            /** As a tree of its own */
            Object[] tree() {
                if (prefix == ' ' && isFormula(operand)) return (Object[]) operand;
                return new Object[] { new char[] { prefix, ' ' }, operand };
            }
        }

        Parser(String text) throws MesonException {
            int len = text.length(), line = 1, depth = 0;
            for (int i = 0; i < len;) {
                char c = text.charAt(i);
                char n = i + 1 < len ? text.charAt(i + 1) : '\0';
                int start = i;
                if (c == '\n') {
                    if (depth <= 0) add(NEWLINE, null, line);
                    line++;
                    i++;
                } else if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '/' && n == '/') {
                    while (i < len && text.charAt(i) != '\n') i++;
                } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(n))) {
                    i++;
                    while (i < len && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) i++;
                    if (i < len && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                        i++;
                        if (i < len && (text.charAt(i) == '-' || text.charAt(i) == '+')) i++;
                        while (i < len && Character.isDigit(text.charAt(i))) i++;
                    }
                    try {
                        add(NUMBER, Double.valueOf(text.substring(start, i)), line);
                    } catch (NumberFormatException ex) {
                        throw new MesonException("line " + line + ": bad number " + text.substring(start, i));
                    }
                } else if (isWordStart(c) || (c == '.' && isWordStart(n))) {
                    i++;
                    while (i < len && (isWordStart(text.charAt(i)) || Character.isDigit(text.charAt(i))
                                       || text.charAt(i) == '.')) i++;
                    if (c == '.') add(DOTWORD, text.substring(start + 1, i).intern(), line);
                    else add(WORD, text.substring(start, i).intern(), line);
                } else if (c == '"') {
                    StringBuffer sb = new StringBuffer();
                    int first = line;
                    for (i++; i < len && text.charAt(i) != '"'; i++) {
                        char s = text.charAt(i);
                        if (s == '\n') line++;
                        if (s == '\\' && i + 1 < len) {
                            s = text.charAt(++i);
                            if (s == 'n') s = '\n';
                            else if (s == 't') s = '\t';
                        }
                        sb.append(s);
                    }
                    if (i >= len) throw new MesonException("line " + first + ": unterminated string");
                    i++;
                    add(STRING, sb.toString().intern(), first);
                } else {
                    String two = text.substring(i, Math.min(i + 2, len));
                    if (two.equals("<<") || two.equals(">>") || two.equals("==") || two.equals("!=")
                        || two.equals("<=") || two.equals(">=") || two.equals("->")) {
                        add(two.intern(), null, line);
                        i += 2;
                    } else if (OPERATORS.indexOf(c) >= 0) {
                        if (c == '(' || c == '[' || c == '{') depth++;
                        if (c == ')' || c == ']' || c == '}') depth--;
                        add(String.valueOf(c).intern(), null, line);
                        i++;
                    } else {
                        throw new MesonException("line " + line + ": unexpected character " + c);
                    }
                }
            }
            add(END, null, line);
        }

        private static boolean isWordStart(char c) {
            return Character.isLetter(c) || c == '_';
        }

        /** Whether text leaves a bracket or an instance block open (the read-eval loop reads on) */
        static boolean open(String text) {
            try {
                Parser p = new Parser(text);
                int depth = 0, blocks = 0;
                for (int i = 0; i < p.kinds.size(); i++) {
                    Object t = p.kinds.get(i);
                    if (t == "(" || t == "[" || t == "{") depth++;
                    if (t == ")" || t == "]" || t == "}") depth--;
                    if (t == "<<") blocks++;
                    if (t == ">>") blocks--;
                }
                return depth > 0 || blocks > 0;
            } catch (MesonException ex) {
                return ex.getMessage().endsWith("unterminated string");
            }
        }

        private void add(Object kind, Object value, int line) {
            kinds.add(kind);
            values.add(value);
            lines.add(new Integer(line));
        }

        int line() {
            return ((Integer) lines.get(pos)).intValue();
        }

        boolean at(Object kind) {
            return kinds.get(pos) == kind;
        }

        boolean accept(Object kind) {
            if (!at(kind)) return false;
            pos++;
            return true;
        }

        MesonException error(String message) {
            Object t = kinds.get(pos);
            String near = t == END ? "end" : t == NEWLINE ? "end of line" : t instanceof String ? (String) t
                        : format(values.get(pos));
            return new MesonException("line " + line() + ": " + message + " near " + near);
        }

        private void expect(Object kind) throws MesonException {
            if (!accept(kind)) throw error("expected " + kind);
        }

        boolean blockStart() {
            return at(WORD) && kinds.get(pos + 1) == "<<";
        }

        String blockName() {
            String s = (String) values.get(pos);
            pos += 2;
            return s;
        }

        void endStatement() throws MesonException {
            if (!at(END) && !at(NEWLINE) && !at(";") && !at(">>")) throw error("expected end of statement");
        }

        /** After an error: on to the next line (outside brackets) */
        void skipStatement() {
            while (!at(END) && !at(NEWLINE)) pos++;
        }

        static Term build(FastVector terms, String infixes) {
            if (terms.size() == 1) return (Term) terms.get(0);
            char[] ops = new char[2 * terms.size()];
            Object[] node = new Object[terms.size() + 1];
            node[0] = ops;
            for (int i = 0; i < terms.size(); i++) {
                Term t = (Term) terms.get(i);
                ops[2 * i] = t.prefix;
                ops[2 * i + 1] = i == 0 ? ' ' : infixes.charAt(i - 1);
                node[i + 1] = t.operand;
            }
            return new Term(' ', node);
        }

        private static Term prefix(char op, Term t) {
            if (t.prefix == ' ') return new Term(op, t.operand);
            return new Term(op, t.tree());
        }

        /** One statement of a program: a list, or an assignment, call, ... */
        Term statement() throws MesonException {
            return list();
        }

        /** Statements separated by ';' inside brackets; empty ones are skipped */
        private Term sequence() throws MesonException {
            FastVector terms = new FastVector(4, 0);
            StringBuffer ops = new StringBuffer();
            while (true) {
                while (accept(";"));
                if (at(")") || at("}") || at("]") || at(END)) break;
                terms.add(list());
                ops.append(';');
                if (!at(";")) break;
            }
            if (terms.size() == 0) return new Term(' ', "");
            return build(terms, ops.substring(1));
        }

        private Term list() throws MesonException {
            Term t = assignment();
            if (!at(",")) return t;
            FastVector terms = new FastVector(4, 0);
            StringBuffer ops = new StringBuffer();
            terms.add(t);
            while (accept(",")) {
                terms.add(assignment());
                ops.append(',');
            }
            return build(terms, ops.toString());
        }

        private Term assignment() throws MesonException {
            Term left = conditional();
            if (!at("=")) return left;
            boolean named = left.operand instanceof String && "@^. ".indexOf(left.prefix) >= 0;
            if (!named && !(left.prefix == ' ' && isAttribute(left.operand))) throw error("cannot assign");
            pos++;
            FastVector terms = new FastVector(2, 0);
            terms.add(left);
            terms.add(assignment());
            return build(terms, "=");
        }

        private Term conditional() throws MesonException {
            Term c = binary(0);
            if (!accept("?")) return c;
            FastVector terms = new FastVector(3, 0);
            terms.add(c);
            terms.add(assignment());
            if (!accept(":")) return build(terms, "?");
            terms.add(assignment());
            return build(terms, "?:");
        }

        private static final String[][] LEVELS = {
            { "|" }, { "&" }, { "==", "!=", "<", ">", "<=", ">=" }, { "+", "-" }, { "*", "/", "%" } };
        private static final String[][] CODES = {
            { "|" }, { "&" }, { "\u2248", "\u2260", "<", ">", "\u2264", "\u2265" }, { "+", "-" }, { "*", "/", "%" } };

        private Term binary(int level) throws MesonException {
            if (level == LEVELS.length) return unary();
            FastVector terms = new FastVector(2, 0);
            StringBuffer ops = new StringBuffer();
            terms.add(binary(level + 1));
            for (boolean more = true; more;) {
                more = false;
                for (int i = 0; i < LEVELS[level].length; i++) {
                    if (accept(LEVELS[level][i])) {
                        terms.add(binary(level + 1));
                        ops.append(CODES[level][i]);
                        more = true;
                        break;
                    }
                }
            }
            return build(terms, ops.toString());
        }

        private Term unary() throws MesonException {
            if (accept("-")) {
                Term t = unary();
                if (t.prefix == ' ' && t.operand instanceof Double) {
                    return new Term(' ', new Double(-((Double) t.operand).doubleValue()));
                }
                return prefix('-', t);
            }
            if (accept("!")) return prefix('!', unary());
            if (accept("@")) return prefix('@', unary());
            return postfix();
        }

        private Term postfix() throws MesonException {
            FastVector terms = new FastVector(2, 0);
            StringBuffer ops = new StringBuffer();
            terms.add(primary());
            while (true) {
                if (accept("(")) {
                    terms.add(sequence());
                    expect(")");
                    ops.append('(');
                } else if (accept("->")) {
                    if (!at(WORD)) throw error("expected an attribute name");
                    terms.add(new Term(' ', values.get(pos++)));
                    ops.append(ARROW);
                } else if (accept("[")) {
                    terms.add(sequence());
                    expect("]");
                    ops.append('[');
                } else {
                    return build(terms, ops.toString());
                }
            }
        }

        private Term primary() throws MesonException {
            Object kind = kinds.get(pos);
            Object value = values.get(pos);
            if (kind == NUMBER || kind == STRING) {
                pos++;
                return new Term(' ', value);
            }
            if (kind == WORD) {
                pos++;
                String w = (String) value;
                // true, false and words starting with _ are literals; other words name globals
                if (w == TRUE || w == FALSE || w.startsWith("_")) return new Term(' ', w);
                return new Term('@', w);
            }
            if (kind == DOTWORD) {
                pos++;
                return new Term('.', value);
            }
            if (accept("^")) {
                if (!at(WORD)) throw error("expected a local name");
                return new Term('^', values.get(pos++));
            }
            if (accept("(")) {
                Term t = sequence();
                expect(")");
                return t;
            }
            if (accept("{")) {
                Term t = sequence();
                expect("}");
                return new Term('{', t.tree());
            }
            throw error("unexpected");
        }
    }
}
