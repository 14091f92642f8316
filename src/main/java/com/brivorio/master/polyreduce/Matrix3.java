package com.brivorio.master.polyreduce;

/**
 * A class for 3x3 matrix operations.
 *
 */

public class Matrix3 {
    /**
     * Row-major layout: element (r, c) is at index 3r + c.
     */
    float[] elements = new float[9];

    public Matrix3() {

    } // constructor

    /**
     * This constructor takes three (row) Vector3's to initialize the
     * matrix's elements
     */
    public Matrix3(Vector3 r1, Vector3 r2, Vector3 r3) {
        elements[0] = r1.x;
        elements[1] = r1.y;
        elements[2] = r1.z;
        elements[3] = r2.x;
        elements[4] = r2.y;
        elements[5] = r2.z;
        elements[6] = r3.x;
        elements[7] = r3.y;
        elements[8] = r3.z;
    }

    public Matrix3(Matrix3 v) {
        System.arraycopy(v.elements, 0, elements, 0, 9);
    } // constructor

    public Matrix3(float ang1, float ang2, float ang3) {
        setAngles(ang1, ang2, ang3);
    } // constructor

    public void setAngles(float ang1, float ang2, float ang3) {
        Vector3 i;
        Vector3 j = new Vector3();
        Vector3 k;

        // ang1, ang2 and ang3 feed a, g and b in that order. Rows i, j, k are stored as the matrix
        // rows.
        float cosg = (float) Math.cos(ang2);
        float sing = (float) Math.sin(ang2);
        float cosa = (float) Math.cos(ang1);
        float sina = (float) Math.sin(ang1);
        float cosb = (float) Math.cos(ang3);
        float sinb = (float) Math.sin(ang3);

        // k is a unit vector for any angles, since cos²g sin²a + sin²g + cos²g cos²a = 1. With all
        // angles zero, k = (0,0,1) and i = (1,0,0).
        k = new Vector3(-cosg * sina, sing, cosg * cosa);

        i = new Vector3(cosa * cosb + sinb * sing * sina,
                sinb * cosg,
                sina * cosb - sinb * sing * cosa);

        j.cross(k, i);

        this.elements[0] = i.x;
        this.elements[1] = i.y;
        this.elements[2] = i.z;
        this.elements[3] = j.x;
        this.elements[4] = j.y;
        this.elements[5] = j.z;
        this.elements[6] = k.x;
        this.elements[7] = k.y;
        this.elements[8] = k.z;


    } // setAngles()


    /**
     * Premultiplies by a matrix, that is, produces v * this.
     */
    public void preMultiply(Vector3 v, Vector3 product) {
        // compute vector matrix product
        // v * this
        // elements ordered by row
        product.x = v.x * elements[0] + v.y * elements[3] + v.z * elements[6];
        // v.x is read again after product.x was written, so product must not be v.
        product.y = v.x * elements[1] + v.y * elements[4] + v.z * elements[7];
        product.z = v.x * elements[2] + v.y * elements[5] + v.z * elements[8];
    } // preMultiply()


    public void copy(Matrix3 v) {
        System.arraycopy(v.elements, 0, elements, 0, 9);
    } // copy()

    /**
     * Sets all elements to v
     */
    public void set(float v) {
        for (int i = 0; i < 9; i++)
            elements[i] = v;
    } // set()

    /**
     * r and c must each be 0 to 2. Other pairs either read the wrong element or fall outside the
     * array.
     */
    public double elt(int r, int c) {
        return elements[3 * r + c];
    } // elt()

    public void setElt(int r, int c, double v) {
        elements[3 * r + c] = (float) v;
    } // setElt()

    public void subtractEltBy(int r, int c, double v) {
        elements[3 * r + c] -= v;
    } // subtractEltBy()

    public void add(Matrix3 v) {
        for (int i = 0; i < 9; i++)
            elements[i] += v.elements[i];
    } // add()

    public void subtract(Matrix3 v) {
        for (int i = 0; i < 9; i++)
            elements[i] -= v.elements[i];
    } // subtract()

    public void multBy(double s) {
        for (int i = 0; i < 9; i++)
            elements[i] *= s;
    } // multBy()

    /**
     * There is no zero check here. s = 0 fills the matrix with infinities or NaN.
     */
    public void divBy(double s) {
        for (int i = 0; i < 9; i++)
            elements[i] /= s;
    } // divBy()

    public void divEltBy(int r, int c, double s) {
        // A zero divisor throws an ArithmeticException.
        if (s == 0) {
            throw new ArithmeticException("Division by zero in Matr3.divEltBy()");
        } // if
        elements[3 * r + c] /= s;
    } // divEltBy()

    public Vector3 mult(Vector3 v) {
        // compute product with vector
        Vector3 prod = new Vector3();

        // Computes this * v as a column vector, which is the transpose of preMultiply.
        for (int i = 0; i < 3; i++) {
            float t = 0;
            int e = 3 * i;
            t += elements[e++] * v.x;
            t += elements[e++] * v.y;
            t += elements[e] * v.z;
            if (i == 0)
                prod.x = t;
            else if (i == 1)
                prod.y = t;
            else
                prod.z = t;
        } // for
        return prod;
    } // mult()

    /***
     * Computes the product with a vector into prod instead
     * of creating a new point
     */
    public void mult(Vector3 v, Vector3 prod) {
        // compute product with vector

        float t;

        // prod.x is written before v.x is read for rows 1 and 2, so prod must not be v.
        for (int i = 0; i < 3; i++) {
            t = 0;
            t += elements[3 * i] * v.x;
            t += elements[3 * i + 1] * v.y;
            t += elements[3 * i + 2] * v.z;

            if (i == 0)
                prod.x = t;
            else if (i == 1)
                prod.y = t;
            else
                prod.z = t;
        } // for
    } // mult()


    // temporary matrix used by invert()
    private static Matrix3 scratchMatrix = new Matrix3();

    /**
     * Inverts this 3 x 3 matrix into inv and returns the
     * determinant of the matrix, or 0 if it is singular.
     */
    public double invert(Matrix3 inv) {
        // Gauss-Jordan elimination with partial pivoting. For diag(2,4,5) it returns 40 and inv =
        // diag(0.5,0.25,0.2). Because the source is copied to scratchMatrix first, inv may be
        // this. scratchMatrix is static, so no two invert calls may run at the same time.
        float det = 1;

        // initialize temp matrix
        scratchMatrix.copy(this);
        // initialize inverse for accumulation
        inv.set(0);
        for (int i = 0; i < 3; i++)
            inv.elements[3 * i + i] = 1;

        // loop over columns
        for (int j = 0; j < 3; j++) {
            int mr = j;
            double max = -1;

            // compute the pivot
            for (int i = j; i < 3; i++) {
                // The row with the largest absolute value in column j becomes the pivot. This
                // reduces rounding error.
                if (Math.abs(scratchMatrix.elements[3 * i + j]) > max) {
                    max = Math.abs(scratchMatrix.elements[3 * i + j]);
                    mr = i;
                } // if
            } // for
            // matrix is singular
            if (max <= 0) return 0;

            // swap rows if necessary
            if (mr != j) {
                for (int ni = j; ni < 3; ni++) {
                    float temp = scratchMatrix.elements[3 * j + ni];
                    scratchMatrix.elements[3 * j + ni] = scratchMatrix.elements[3 * mr + ni];
                    scratchMatrix.elements[3 * mr + ni] = temp;
                } // for
                for (int ni = 0; ni < 3; ni++) {
                    float temp = inv.elements[3 * j + ni];
                    inv.elements[3 * j + ni] = inv.elements[3 * mr + ni];
                    inv.elements[3 * mr + ni] = temp;
                } // for
                // Each row swap flips the sign of the determinant.
                det = -det;
            } // if

            float pivot = scratchMatrix.elements[3 * j + j];
            det *= pivot;

            // normalize row:divide all elements by pivot
            for (int ni = j + 1; ni < 3; ni++)
                scratchMatrix.elements[3 * j + ni] /= pivot;
            for (int ni = 0; ni < 3; ni++)
                inv.elements[3 * j + ni] /= pivot;

            // reduce all pivot columns to zeros
            for (mr = j + 1; mr < 3; mr++) {
                // Only columns right of j are updated. Column j below the pivot is treated as zero
                // and is never written.
                float s = scratchMatrix.elements[3 * mr + j];
                // subtract away the scratch_matrix element
                for (int ni = j + 1; ni < 3; ni++)
                    scratchMatrix.elements[3 * mr + ni] -= scratchMatrix.elements[3 * j + ni] * s;
                for (int ni = 0; ni < 3; ni++)
                    inv.elements[3 * mr + ni] -= inv.elements[3 * j + ni] * s;
            } // for each row
        } // for each pivot

        // Back substitution clears the entries above the diagonal, using the normalized rows of
        // scratchMatrix.
        for (int end = 2; end > 0; --end) {
            // mr iterates over the rows of inv
            // from top to one above the diagonal
            for (int mr = 0; mr < end; mr++) {
                float s = scratchMatrix.elements[3 * mr + end];
                for (int ni = 0; ni < 3; ni++)
                    inv.elements[3 * mr + ni] -= inv.elements[3 * end + ni] * s;
            } // for mr
        } // for end

        return det;
    } // invert()


    public void print() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                System.out.print(elements[3 * i + j] + " ");
            } // for j
            System.out.println();
        } // for i
    } // print()


} // class Matrix3
