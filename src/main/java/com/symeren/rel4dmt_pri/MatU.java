/*
 * Holds a 3x3 or 4x4 float matrix in a flat array and provides static helpers plus instance
 * wrappers that act on that array. The dimension is never stored: it comes from array length, so
 * any array shorter than 16 counts as 3x3 (9 elements) and 16 or longer counts as 4x4. Instance
 * methods that modify the matrix return this so calls can be chained.
 */
package com.symeren.rel4dmt_pri;

import java.util.Arrays;

class MatU {
    final float[] _m;

    MatU(int ArraySize)
    {
        _m = new float[ArraySize];
        Identity(_m);
    }

    MatU(int ArraySize, float Scalar)
    {
        _m = new float[ArraySize];
        Fill(_m, Scalar);
    }

    MatU(float[] m)
    {
        int ArraySize = ArraySize(m);
        _m = new float[ArraySize];
        Copy(m, _m);
    }

    MatU(MatU m)
    {
        int ArraySize = m.ArraySize();
        _m = new float[ArraySize];
        System.arraycopy(m._m, 0, _m, 0, ArraySize);
    }

    /**
     * Lengths 9 to 15 give 9 and 16 or more give 16; an array shorter than 9 still reports 9.
     */
    static int ArraySize(float[] m)
    {
        return (m.length < 16) ? 9 : 16;
    }

    int ArraySize()
    {
        return (_m.length < 16) ? 9 : 16;
    }

    static int Size(float[] m)
    {
        return (m.length < 16) ? 3 : 4;
    }

    int Size()
    {
        return (_m.length < 16) ? 3 : 4;
    }

    static void Fill(float[] m, float s)
    {
        Arrays.fill(m, s);
    }

    /**
     * Zeros the whole array, then sets the diagonal at MatSize*i+i, e.g. indices 0, 4, 8 for 3x3
     * and 0, 5, 10, 15 for 4x4.
     */
    static void Identity(float[] m)
    {
        Arrays.fill(m, (float)0.0f);
        int MatSize = Size(m);
        for(int i = 0; i < MatSize; i++)
        {
            m[MatSize * i + i] = 1.0f;
        }
    }

    MatU Identity()
    {
        Identity(_m);
        return this;
    }

    /**
     * Copies 9 or 16 elements as decided by the source length, so md must be at least that long.
     */
    static void Copy(float[] ms, float[] md)
    {
        int ArraySize = (ms.length < 16) ? 9 : 16;
        System.arraycopy(ms, 0, md, 0, ArraySize);
    }

    MatU Set(float[] m)
    {
        Copy(m, _m);
        return this;
    }
    MatU Set(float s)
    {
        Fill(_m, s);
        return this;
    }

    MatU Set(MatU m)
    {
        Copy(m._m, _m);
        return this;
    }

    /**
     * Products are summed in double and rounded once to float. Row-major reads element (Row,Col)
     * at MatSize*Row+Col, column-major at MatSize*Col+Row; for 4x4, (1,2) is index 6 versus 9.
     * Size comes from md, or from m1 when md is null.
     */
    static float[] Mul(boolean RowMajor, float[] m1, float[] m2, float[] md)
    {
        int ArraySize = (md == null) ? m1.length : md.length;
        int MatSize = (ArraySize < 16) ? 3 : 4;
        float[] _md = md;
        // Use a temporary result when the destination is missing or aliases an operand
        if((md == null) || (md == m1) || (md == m2))
        {
            // Writing in place would overwrite operand values still needed by later sums; the
            // scratch result is copied back into the caller's md below.
            md = new float[MatSize * MatSize];
        };

        if(RowMajor)
        {
            for(int Row = 0; Row < MatSize; Row++)
            {
                for(int Col = 0; Col < MatSize; Col++)
                {
                    double Sum = 0;
                    for(int i = 0; i < MatSize; i++)
                    {
                        Sum += m1[MatSize * Row + i] * m2[MatSize * i + Col];
                    }
                    md[MatSize * Row + Col] = (float) Sum;;
                }
            }
        }
        else
        {
            for(int Row = 0; Row < MatSize; Row++)
            {
                for(int Col = 0; Col < MatSize; Col++)
                {
                    double Sum = 0;
                    for(int i = 0; i < MatSize; i++)
                    {
                        Sum += m1[MatSize * i + Row] * m2[MatSize * Col + i];
                    }
                    md[MatSize * Col + Row] = (float) Sum;;
                }
            }
        }

        if((_md != null) && (_md != md))
        {
            System.arraycopy(md, 0, _md, 0, MatSize * MatSize);
        }
        // Returns whichever array received the result: the scratch array whenever one was
        // allocated, even after it was copied into the caller's md.
        return md;
    }

    MatU Mul(boolean RowMajor, MatU m1, MatU m2)
    {
        Mul(RowMajor, m1._m, m2._m, this._m);
        return this;
    }

    MatU Mul(boolean RowMajor, float[] m1, float[] m2)
    {
        Mul(RowMajor, m1, m2, this._m);
        return this;
    }
}
