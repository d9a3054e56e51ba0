package com.symeren.rel4dmt_pri_2pm;

import java.util.Arrays;

/**
 * A square float matrix stored flat. An array shorter than 16 is treated as 3x3 (9 elements used)
 * and any longer one as 4x4 (first 16 used).
 */
class MatU
{
	final float		_m[];

	// Make an identity matrix. Size = 9 || 16
	MatU(int ArraySize)
	{
		_m = new float [ArraySize];
		Identity(_m);
	}
	// Make a filled matrix. Size = 9 || 16
	MatU(int ArraySize, float Scalar)
	{
		_m = new float [ArraySize];
		Fill(_m, Scalar);
	}
	/**
	 * The copy is sized by the source length rule. A source shorter than 9 elements makes
	 * arraycopy throw.
	 */
	MatU(float [] m)
	{
		int ArraySize = ArraySize(m);
		_m = new float [ArraySize];
		Copy(m, _m);
	}
	MatU(MatU m)
	{
		int ArraySize = m.ArraySize();
		_m = new float [ArraySize];
		System.arraycopy(m._m, 0, _m, 0, ArraySize);
	}
	static int ArraySize(float [] m)			{ return ( m.length < 16 ) ? 9 : 16; }
	int ArraySize()								{ return ( _m.length < 16 ) ? 9 : 16; }
	static int Size(float [] m)					{ return ( m.length < 16 ) ? 3 : 4; }
	int Size()									{ return ( _m.length < 16 ) ? 3 : 4; }
	static void Fill(float [] m, float s)		{ Arrays.fill(m, s); }
	static void Identity(float [] m)
	{
		Arrays.fill(m, 0.0f);
		int MatSize = Size(m);
		for (int i=0; i<MatSize; i++)
			m[ MatSize*i + i ] = 1.0f;
	}
	MatU Identity()
	{
		Identity(this._m);
		return this;
	}
	// NB: Size is implied from array length.
	static void Copy(float [] ms, float [] md)
	{
		int ArraySize = (ms.length < 16) ? 9 : 16;
		System.arraycopy(ms, 0, md, 0, ArraySize);
	}
	MatU Set(float [] m)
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
		Copy(m._m, this._m);
		return this;
	}
	//  NB: Row Col for RowMajor
	//  NB: Col Row for ColumnMajor
	//  NB: Result can be the same array as either m1 or m2
	//  NB: Size is implied from array length.
	static float [] Mul(boolean RowMajor, float [] m1, float [] m2, float [] md)
	{
		// With no destination, the matrix size comes from m1.
		int ArraySize = (md == null) ? m1.length : md.length;
		int MatSize = (ArraySize < 16) ? 3 : 4;
		float [] _md = md;
		// If md aliases an input, the sums go into a fresh array first so the inputs are not
		// overwritten mid-product. They are then copied back, and the fresh array is what gets
		// returned.
		if (_md == null || _md == m1 || _md == m2)
			md = new float [MatSize * MatSize];
		if (RowMajor)
		{	// NB: RowMajor m1[Row,i], m2[i,Col], md[Row,Col]
			for (int Row=0; Row<MatSize; Row++)
			{
				for (int Col=0; Col<MatSize; Col++)
				{
					// Accumulates in double and rounds to float once per element.
					double Sum = 0;
					for (int i=0; i<MatSize; i++)
						Sum += m1[ MatSize*Row + i ] * m2[ MatSize*i + Col ];
					md[ MatSize*Row + Col ] = (float)Sum;
				}
			}
		}
		else	// ColumnMajor
		{	// NB: ColumnMajor m1[i,Row], m2[Col,i], md[Col,Row]
			for (int Row=0; Row<MatSize; Row++)
			{
				for (int Col=0; Col<MatSize; Col++)
				{
					double Sum = 0;
					for (int i=0; i<MatSize; i++)
						Sum += m1[ MatSize*i + Row ] * m2[ MatSize*Col + i ];
					md[ MatSize*Col + Row ] = (float)Sum;
				}
			}
		}
		if (_md != null && _md != md)
			System.arraycopy(md, 0, _md, 0, MatSize*MatSize);
		return md;
	}
	MatU Mul(boolean RowMajor, MatU m1, MatU m2)
	{
		Mul(RowMajor, m1._m, m2._m, this._m);
		return this;
	}
	MatU Mul(boolean RowMajor, float [] m1, float [] m2)
	{
		Mul(RowMajor, m1, m2, this._m);
		return this;
	}
}
