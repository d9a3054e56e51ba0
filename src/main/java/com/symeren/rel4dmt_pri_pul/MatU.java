/*
 * Treats a flat float array as a square matrix whose size comes only from its length: fewer than
 * 16 elements means 3x3 (9 used), otherwise 4x4 (16 used). Static helpers work on raw arrays, and
 * the instance methods apply them to the owned array _m and return this for chaining. Mul can
 * write into one of its own operands without corrupting the result.
 */
package com.symeren.rel4dmt_pri_pul;

import java.util.Arrays;

class MatU {

    /**
     * Backing storage, fixed at construction; its length decides 3x3 versus 4x4 for every method.
     */
    final float[] _m;

    MatU(int ArraySize) {
        _m = new float[ArraySize];
        MatU.Identity(_m);
    }

    MatU(int ArraySize, float Scalar) {
        _m = new float[ArraySize];
        MatU.Fill(_m, Scalar);
    }

    /**
     * Takes only the first 9 or 16 values of m, so a 12-element array gives a 3x3 copy of its
     * first 9.
     */
    MatU(float[] m) {
        int ArraySize = ArraySize(m);
        _m = new float[ArraySize];
        MatU.Copy(m, _m);
    }

    MatU(MatU m) {
        int ArraySize = m.ArraySize();
        _m = new float[ArraySize];
        System.arraycopy(m._m, 0, _m, 0, ArraySize);
    }

    static int ArraySize(float[] m) {
        return (m.length < 16) ? 9 : 16;
    }

    int ArraySize() {
        return (_m.length < 16) ? 9 : 16;
    }

    static int Size(float[] m) {
        return (m.length < 16) ? 3 : 4;
    }

    int Size() {
        return (_m.length < 16) ? 3 : 4;
    }

    static void Fill(float[] m, float s) {
        Arrays.fill(m, s);
    }

    /**
     * Zeros the array, then sets the diagonal at index MatSize*i+i: indices 0,4,8 for 3x3, or
     * 0,5,10,15 for 4x4.
     */
    static void Identity(float[] m) {
        Arrays.fill(m, 0);
        int MatSize = Size(m);
        for (int i = 0; i < MatSize; ++i) {
            m[MatSize * i + i] = (float) 1;
        }
    }

    MatU Identity() {
        MatU.Identity(_m);
        return this;
    }

    static void Copy(float[] ms, float[] md) {
        int ArraySize = 16;
        if (ms.length < 16) {
            ArraySize = 9;  // 3*3
        }
        System.arraycopy(ms, 0, md, 0, ArraySize);
    }

    MatU Set(float[] m) {
        Copy(m, _m);
        return this;
    }

    MatU Set(float s) {
        Fill(_m, s);
        return this;
    }

    MatU Set(MatU m) {
        Copy(m._m, _m);
        return this;
    }

    /**
     * The result size follows md, or m1 when md is null. When md is null or is m1 or m2, products
     * go into a fresh array, are copied back into md if present, and that fresh array is returned.
     * Sums accumulate in double before narrowing to float.
     */
    static float[] Mul(boolean RowMajor, float[] m1, float[] m2, float[] md) {
        int ArraySize;
        if (md == null) {
            ArraySize = m1.length;
        } else {
            ArraySize = md.length;
        }
        int MatSize = (ArraySize < 16) ? 3 : 4;
        float[] _md = md;
        if (md == null || md == m1 || md == m2) {
            md = new float[MatSize * MatSize]; // temporary result when there is no target or it aliases an operand
        }
        if (RowMajor) {
            for (int Row = 0; Row < MatSize; ++Row) {
                for (int Col = 0; Col < MatSize; ++Col) {
                    double Sum = (double) 0;
                    for (int i = 0; i < MatSize; ++i) {
                        Sum += m1[MatSize * Row + i] * m2[MatSize * i + Col]; // row major, each row is continuous, each colume has gap
                    }
                    md[MatSize * Row + Col] = (float) Sum;
                }
            }
        } else // ColMajor
        {
            for (int Row = 0; Row < MatSize; ++Row) {
                for (int Col = 0; Col < MatSize; ++Col) {
                    double Sum = (double) 0;
                    for (int i = 0; i < MatSize; ++i) {
                        // Column-major keeps element (r,c) at MatSize*c+r, so this reads m1(Row,i)
                        // and m2(i,Col) in that layout.
                        Sum += m1[MatSize * i + Row] * m2[MatSize * Col + i]; // col major, each colume is continuous, each row has gap
                    }
                    md[MatSize * Col + Row] = (float) Sum;
                }
            }
        }
        if (_md != null && _md != md) {
            System.arraycopy(md, 0, _md, 0, MatSize * MatSize);
        }
        return md;
    }

    MatU Mul(boolean RowMajor, MatU m1, MatU m2) {
        MatU.Mul(RowMajor, m1._m, m2._m, _m);
        return this;
    }

    MatU Mul(boolean RowMajor, float[] m1, float[] m2) {
        MatU.Mul(RowMajor, m1, m2, _m);
        return this;
    }
}
