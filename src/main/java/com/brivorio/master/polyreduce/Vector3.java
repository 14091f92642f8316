/*
 * Three-component float vector for mesh geometry. Methods that return a Vector3 build a new
 * object, while the void ones change this vector in place. Double inputs are narrowed to float.
 */
package com.brivorio.master.polyreduce;

public class Vector3 {
    public float x, y, z;

    /**
     * Offsets of x, y and z within a group of three floats.
     */
    private final int INDEX_X = 0, INDEX_Y = 1, INDEX_Z = 2;
    private final double EPSILON = 1.0E-6;

    public Vector3(double xx, double yy, double zz) {
        x = (float) xx;
        y = (float) yy;
        z = (float) zz;
    }

    public Vector3(float xx, float yy, float zz) {
        x = xx;
        y = yy;
        z = zz;
    }

    public Vector3(Vector3 other) {
        copyFrom(other);
    }

    public Vector3(float[] xyz) {
        x = xyz[INDEX_X];
        y = xyz[INDEX_Y];
        z = xyz[INDEX_Z];
    }

    public Vector3(double[] xyz) {
        x = (float) xyz[INDEX_X];
        y = (float) xyz[INDEX_Y];
        z = (float) xyz[INDEX_Z];
    }

    /**
     * Reads the three floats starting at index, so with a flat xyz table, index 3*j selects vertex
     * j.
     */
    public Vector3(float[] xyz, int index) {
        x = xyz[index + INDEX_X];
        y = xyz[index + INDEX_Y];
        z = xyz[index + INDEX_Z];
    }

    public Vector3() {
        this(0.0, 0.0, 0.0);
    }

    void copyFrom(Vector3 other) {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    void copyFrom(float[] xyz) {
        x = xyz[INDEX_X];
        y = xyz[INDEX_Y];
        z = xyz[INDEX_Z];
    }

    void copyFrom(float[] xyz, int index) {
        x = xyz[index + INDEX_X];
        y = xyz[index + INDEX_Y];
        z = xyz[index + INDEX_Z];
    }

    void set(float xx, float yy, float zz) {
        x = xx;
        y = yy;
        z = zz;
    }

    public void add(Vector3 other) {
        x += other.x;
        y += other.y;
        z += other.z;
    }

    public void subtract(Vector3 other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
    }

    public void subtract(float[] xyz) {
        x -= xyz[INDEX_X];
        y -= xyz[INDEX_Y];
        z -= xyz[INDEX_Z];
    }

    public void multBy(double a) {
        x *= a;
        y *= a;
        z *= a;
    }

    public void divBy(double a) {
        x /= a;
        y /= a;
        z /= a;
    }

    public void divBy(Vector3 v, float val) {
        x = v.x / val;
        y = v.y / val;
        z = v.z / val;
    }

    public Vector3 plus(Vector3 other) {
        return new Vector3(x + other.x, y + other.y, z + other.z);
    }

    public Vector3 minus(Vector3 other) {
        return new Vector3(x - other.x, y - other.y, z - other.z);
    }

    public Vector3 negative() {
        return new Vector3(-x, -y, -z);
    }

    public void negate() {
        x = -x;
        y = -y;
        z = -z;
    }

    public Vector3 mult(double a) {
        return new Vector3(x * a, y * a, z * a);
    }

    public Vector3 div(double a) {
        return new Vector3(x / a, y / a, z / a);
    }

    public double dot(Vector3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public double dot(float[] xyz) {
        return x * xyz[INDEX_X] + y * xyz[INDEX_Y] + z * xyz[INDEX_Z];
    }

    public static double dot(float[] xyz1, float[] xyz2) {
        return xyz1[0] * xyz2[0] + xyz1[1] * xyz2[1] + xyz1[2] * xyz2[2];
    }

    /**
     * Standard cross product; e.g. (1,0,0)×(0,1,0) gives (0,0,1).
     */
    public Vector3 cross(Vector3 other) {
        return new Vector3((y * other.z - other.y * z), (-x * other.z + other.x * z), (x * other.y - other.x
                * y));
    }

    /**
     * Stores v1×v2 into this vector.
     */
    public void cross(Vector3 v1, Vector3 v2) {
        x = (v1.y * v2.z - v2.y * v1.z);
        y = (-v1.x * v2.z + v2.x * v1.z);
        z = (v1.x * v2.y - v2.x * v1.y);
    }

    public double norm() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Squared length, computed without the square root.
     */
    public double norm2() {
        return x * x + y * y + z * z;
    }

    /**
     * A zero vector is left unchanged instead of being divided by zero.
     */
    public static void unitize(float[] xyz) {
        double l = Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1] + xyz[2] * xyz[2]);
        if ((l == 1) || (l == 0))
            return;
        xyz[0] /= l;
        xyz[1] /= l;
        xyz[2] /= l;
    }

    /**
     * Returns the length before scaling; e.g. (3,4,0) becomes (0.6,0.8,0) and 5 is returned. The
     * early return gives the squared length, which equals the length exactly when it is 0 or 1.
     */
    public double unitize() {
        double l = norm2();
        if ((l == 1) || (l == 0))
            return l;
        l = Math.sqrt(l);
        x /= l;
        y /= l;
        z /= l;
        return l;
    }

    /**
     * Same as unitize(), but scales v rather than this vector.
     */
    public double unitize(Vector3 v) {
        double l = v.norm2();
        if ((l == 1) || (l == 0))
            return l;
        l = Math.sqrt(l);
        v.x /= l;
        v.y /= l;
        v.z /= l;
        return l;
    }

    /**
     * Projects onto (x, y), passing z to Vec2.divBy. When z is 0 or 1 that call is skipped, so (x,
     * y) comes back unchanged.
     */
    public Vec2 proj(Vector3 v) {
        Vec2 up1 = new Vec2(v.x, v.y);
        if ((v.z == 1) || (v.z == 0))
            return (up1);
        up1.divBy(v.z);
        return (up1);
    }

    public String toString() {
        return new StringBuffer().append("[").append(x).append(",").append(y).append(",").append(z).append("]")
                .toString();
    }
}
