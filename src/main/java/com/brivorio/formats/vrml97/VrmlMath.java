package com.brivorio.formats.vrml97;

import com.brivorio.formats.Matrix3;
import com.brivorio.formats.Vector3;

/**
 * A frame of the VRML scene graph as the importer walks it, and the rotation conversions.
 * <p>
 * A project object holds a position, an orientation and a pivot but no scale, and the project's
 * axes are VRML's with z turned round. So each Transform gives an object for its translation,
 * rotation and center, while its scale, and whatever of the frames around it the objects cannot
 * take, is applied to the points inside: a point p of a frame is S B p in the project's object,
 * where B is the frame's matrix and S turns z round.
 */
public
class VrmlMath
{
    /** Position keys are taken through the newMatrix of the frame around the animated Transform. */
    static final boolean NEW_TRANSFORM = true;

    Transform transform;

    /**
     * The linear parts that the frame applies to its points: newMatrix is the frame's own, and
     * oldMatrix that of the frame around it. Both hold a map L so that preMultiply(v) is L v.
     */
    static class Transform
    {
        Matrix3 oldMatrix;
        Matrix3 newMatrix;
    }

    /** The frame of the file's top level. */
    public VrmlMath() {
        transform = new Transform();
        transform.oldMatrix = identity();
        transform.newMatrix = identity();
    }

    /**
     * The frame inside a Transform of this frame, with its rotation and its scale about
     * scaleOrientation (axis-angle quadruples). Its object turns by the rotation, so its matrix
     * is R^-1 B R K, where B is this frame's matrix and K the scale.
     */
    VrmlMath enter(float[] rotation, float[] scale, float[] scaleOrientation) {
        Matrix3 k = new Matrix3();
        k.x.set(scale[0], 0, 0);
        k.y.set(0, scale[1], 0);
        k.z.set(0, 0, scale[2]);
        k.setColumns();
        k = product(product(rotation(scaleOrientation, false), k), rotation(scaleOrientation, true));
        Matrix3 b = product(product(rotation(rotation, true), transform.newMatrix), rotation(rotation, false));
        VrmlMath inner = new VrmlMath();
        inner.transform.oldMatrix = transform.newMatrix;
        inner.transform.newMatrix = product(b, k);
        return inner;
    }

    /** The point (x, y, z triples from offset) in the project's object: S B p. */
    Vector3 toMaster(float[] points, int offset) {
        Vector3 v = transform.newMatrix.preMultiply(new Vector3(points[offset], points[offset+1], points[offset+2]));
        v.z = - v.z;
        return v;
    }

    /** All x, y, z triples in the project's object, as a new array. */
    float[] toMaster(float[] points) {
        float[] out = new float[points.length];
        for (int j = 0;  j + 2 < points.length;  j += 3)
            {
                Vector3 v = toMaster(points, j);
                out[j] = v.x;
                out[j+1] = v.y;
                out[j+2] = v.z;
            }
        return out;
    }

    /**
     * True if the frame keeps the turning sense of VRML: with z turned round as well, the
     * triangles must then be turned over to keep their front sides.
     */
    boolean reversesFaces() {
        Matrix3 m = transform.newMatrix;
        return m.x.x * (m.y.y * m.z.z - m.y.z * m.z.y)
            - m.x.y * (m.y.x * m.z.z - m.y.z * m.z.x)
            + m.x.z * (m.y.x * m.z.y - m.y.y * m.z.x) > 0;
    }

    /**
     * The Euler angles (theta, phi, psi in x, y, z; radians) that the project's orientation takes
     * for the rotation of the axis-angle quadruple; a rotation of VRML is given with its axis' z
     * turned round.
     */
    static Vector3 eulerAngles(float[] axisAngle) {
        Matrix3 m = rotation(axisAngle, true);
        // the inverse of Matrix3.setAngles: z is (-cos phi sin theta, sin phi, cos phi cos theta)
        // and the x row's and y row's y are sin psi cos phi and cos psi cos phi
        float phi = (float) Math.asin(Math.max(-1, Math.min(1, m.z.y)));
        if (Math.abs(m.z.y) > 0.99999f)
            return new Vector3((float) Math.atan2(m.x.z, m.x.x), phi, 0);
        return new Vector3((float) Math.atan2(- m.z.x, m.z.z), phi,
                           (float) Math.atan2(m.x.y, m.y.y));
    }

    static float radToDeg(float rad) {
        return (float) (rad * 180 / Math.PI);
    }

    private static Matrix3 identity() {
        return new Matrix3(0, 0, 0);
    }

    /**
     * The matrix of an axis-angle rotation, or with inverse set of the opposite one (the rows of
     * Matrix3.setAxisAngle, read by preMultiply, turn the other way).
     */
    private static Matrix3 rotation(float[] axisAngle, boolean inverse) {
        if (axisAngle[3] == 0  ||  (axisAngle[0] == 0  &&  axisAngle[1] == 0  &&  axisAngle[2] == 0))
            return identity();
        return new Matrix3().setAxisAngle(axisAngle[0], axisAngle[1], axisAngle[2],
                                          inverse ? axisAngle[3] : - axisAngle[3]);
    }

    /** The map a b: b first, then a. */
    private static Matrix3 product(Matrix3 a, Matrix3 b) {
        Matrix3 m = new Matrix3();
        m.compose(a, b);
        return m;
    }
}
