/*
 * Holds a symmetric 4x4 error quadric as ten coefficients plus an area weight. init turns a plane
 * (nx, ny, nz, d) into its outer product, add sums quadrics, and evaluate gives the error at a
 * point with w = 1. The optimize overloads find the lowest-error point, either anywhere or on a
 * segment. They use static scratch matrices and vectors that every instance shares, so no objects
 * are allocated per call.
 */
package com.brivorio.master.polyreduce;

/**
 * Quadric cost representation.
 * Supports quadrics with an area coefficient
 * (i.e. the quadric is an arbitrary symmetric 4x4 matrix)
 *
 * No assumptions are made as to the accumulation style.
 */
public class Quadric {

    public Quadric() {
        clear();
    }

    public Quadric(Quadric other) {
        xx = other.xx;
        xy = other.xy;
        xz = other.xz;
        xw = other.xw;
        yy = other.yy;
        yz = other.yz;
        yw = other.yw;
        zz = other.zz;
        zw = other.zw;
        ww = other.ww;
        area = other.area;
    }

    public Quadric(double nx, double ny, double nz, double nd) {
        this(nx, ny, nz, nd, 1.0);
    }

    public Quadric(double nx, double ny, double nz, double nd, double area) {
        init(nx, ny, nz, nd, area);
    }

    public Quadric(float[] normal, double offset) {
        this(normal, offset, 1.0);
    }

    public Quadric(double[] normal, double offset) {
        this(normal, offset, 1.0);
    }

    public Quadric(float[] normal, double offset, double area) {
        init(normal[0], normal[1], normal[2], offset, area);
    }

    public Quadric(double[] normal, double offset, double area) {
        init(normal[0], normal[1], normal[2], offset, area);
    }

    public void copy(Quadric other) {
        xx = other.xx;
        xy = other.xy;
        xz = other.xz;
        xw = other.xw;
        yy = other.yy;
        yz = other.yz;
        yw = other.yw;
        zz = other.zz;
        zw = other.zw;
        ww = other.ww;
        area = other.area;
    }

    public void clear() {
        clear(0.0);
    }

    /**
     * Sets the area as well as all ten coefficients to val.
     */
    public void clear(double val) {
        area = val;
        ww = val;
        zw = val;
        zz = val;
        yw = val;
        yz = val;
        yy = val;
        xw = val;
        xz = val;
        xy = val;
        xx = val;
    }

    public double area() {
        return area;
    }

    /**
     * Stores the outer product of (nx, ny, nz, nd), so evaluate then returns (nx*x + ny*y + nz*z +
     * nd)^2, the squared distance to the plane when the normal has unit length. The area is stored
     * but not multiplied into the coefficients.
     */
    public void init(double nx, double ny, double nz, double nd, double area) {
        this.xx = nx * nx;
        this.xy = nx * ny;
        this.xz = nx * nz;
        this.xw = nx * nd;
        this.yy = ny * ny;
        this.yz = ny * nz;
        this.yw = ny * nd;
        this.zz = nz * nz;
        this.zw = nz * nd;
        this.ww = nd * nd;
        this.area = area;
    }

    /**
     * Writes the upper-left 3x3 block row by row, mirrors the off-diagonal terms and narrows each
     * value to float.
     */
    public void getTensor(Matrix3 out) {
        out.elements[0] = (float)xx;
        out.elements[1] = (float)xy;
        out.elements[2] = (float)xz;
        out.elements[3] = (float)xy;
        out.elements[4] = (float)yy;
        out.elements[5] = (float)yz;
        out.elements[6] = (float)xz;
        out.elements[7] = (float)yz;
        out.elements[8] = (float)zz;
    }

    /**
     * The linear part (xw, yw, zw), also narrowed to float.
     */
    public void getVector(Vector3 out) {
        out.x = (float)xw;
        out.y = (float)yw;
        out.z = (float)zw;
    }

    /**
     * Sets the coefficients according to the ordering:
     * 0:xx, 1:xy, 2:xz, 3:xw, 4:yy, 5:yz, 6:yw, 7:zz, 8:zw, 9:ww
     */
    public void set_coefficients(double[] v) {
        // Leaves the area unchanged.
        xx = v[0];
        xy = v[1];
        xz = v[2];
        xw = v[3];
        yy = v[4];
        yz = v[5];
        yw = v[6];
        zz = v[7];
        zw = v[8];
        ww = v[9];
    }

    public void set_area(double area) {
        this.area = area;
    }

    public void set(Quadric other) {
        area = other.area;
        xx = other.xx;
        xy = other.xy;
        xz = other.xz;
        xw = other.xw;
        yy = other.yy;
        yz = other.yz;
        yw = other.yw;
        zz = other.zz;
        zw = other.zw;
        ww = other.ww;
    }

    public void add(Quadric other) {
        area += other.area;
        xx += other.xx;
        xy += other.xy;
        xz += other.xz;
        xw += other.xw;
        yy += other.yy;
        yz += other.yz;
        yw += other.yw;
        zz += other.zz;
        zw += other.zw;
        ww += other.ww;
    }

    public void subtract(Quadric other) {
        area -= other.area;
        xx -= other.xx;
        xy -= other.xy;
        xz -= other.xz;
        xw -= other.xw;
        yy -= other.yy;
        yz -= other.yz;
        yw -= other.yw;
        zz -= other.zz;
        zw -= other.zw;
        ww -= other.ww;
    }

    /**
     * Scales the ten coefficients only; the area keeps its value.
     */
    public void multBy(double s) {
        xx *= s;
        xy *= s;
        xz *= s;
        xw *= s;
        yy *= s;
        yz *= s;
        yw *= s;
        zz *= s;
        zw *= s;
        ww *= s;
    }

    /**
     * Expands p^T Q p for p = (x, y, z, 1), counting each off-diagonal term twice. For example,
     * the plane x = 1, built with init(1,0,0,-1), gives 9 - 6 + 1 = 4 at x = 3.
     */
    public double evaluate(double x, double y, double z) {
        return x * x * xx + 2 * x * y * xy + 2 * x * z * xz + 2 * x * xw +
                y * y * yy +  2 * y * z * yz + 2 * y * yw +
                z * z * zz + 2 * z * zw + ww;
    }

    public double evaluate(double[] v) {
        return evaluate(v[0], v[1], v[2]);
    }

    public double evaluate(float[] v) {
        return evaluate(v[0], v[1], v[2]);
    }

    // optimize(Vector3) scratch vars
    private static Matrix3 tensorInverse = new Matrix3();
    private static Matrix3 tensor = new Matrix3();
    private static Vector3 vector = new Vector3();

    /**
     * Sets the gradient to zero by solving tensor * p = -(xw, yw, zw). If the determinant is
     * within 1e-12 of zero, it returns false and leaves result untouched.
     */
    public boolean optimize(Vector3 result) {
        getTensor(tensor);
        double det = tensor.invert(tensorInverse);
        if (VecMath.FEQ(det, 0.0, VecMath.FEQ_EPS2)) {
            return false;
        }
        getVector(vector);
        tensorInverse.mult(vector, result);
        result.negate();
        return true;
    }

    // optimize(Vector3, Vector3, Vector3) scratch vars
    private static Vector3 delta = new Vector3();
    private static Vector3 partial = new Vector3();
    private static Vector3 scratch = new Vector3();
    private static Matrix3 tensorScratch = new Matrix3();

    /**
     * Minimizes the error along p(t) = end + t*(start - end). Setting the derivative to zero gives
     * t, which is clamped to [0, 1], so the result lies between end (t = 0) and start (t = 1). For
     * example, with the identity tensor, a zero linear part, start (2,0,0) and end (-2,0,0), t is
     * 16/32 = 0.5 and the result is the origin.
     */
    public boolean optimize(Vector3 result, Vector3 start, Vector3 end) {
        delta.copyFrom(start);
        delta.subtract(end);
        getTensor(tensorScratch);
        tensorScratch.mult(end, partial);
        tensorScratch.mult(delta, scratch);

        // This is zero when start equals end or when the tensor has no curvature along the
        // segment; result is then left untouched.
        double denom = 2.0 * delta.dot(scratch);
        if (VecMath.FEQ(denom, 0.0, VecMath.FEQ_EPS2)) {
           return false;
        }
        getVector(vector);
        // Because the tensor A is symmetric, the two middle terms are equal, so with b the linear
        // part the numerator is -2(b·delta + delta·A·end).
        double t = (-2.0 * vector.dot(delta) - delta.dot(partial) - end.dot(scratch)) / (2.0 * delta.dot(scratch));
        if (t < 0.0) {
            t = 0.0;
        } else if (t > 1.0) {
            t = 1.0;
        }
        delta.multBy(t);
        delta.add(end);
        result.copyFrom(delta);
        return true;
    }

    // quadric coefficients and area
    private double xx;
    private double xy;
    private double xz;
    private double xw;

    private double yy;
    private double yz;
    private double yw;

    private double zz;
    private double zw;

    private double ww;
    private double area;
}
