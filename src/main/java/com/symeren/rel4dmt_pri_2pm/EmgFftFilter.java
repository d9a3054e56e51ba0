/*
 * Computes the magnitude spectrum of a recording's samples. Reset rounds the size up to a power of
 * two and builds the cosine and bit-reversal tables. Reset must run before anything else because
 * every array is sized there, so the constructor calls it. After_Data_Acquistion reads ints from
 * the pool file buffer, scales them and pads them with zeros. It then runs the in-place FFT and
 * keeps half-spectrum magnitudes in xp.
 */
package com.symeren.rel4dmt_pri_2pm;

class EmgFftFilter
{
	final static float M_PI = 3.1415927F;

    int NumValidSamples = 0;
    int nFFT = 0;
    int nFFT2 = 0;
    int nFFT3_4 = 0;
    float[] wn_FFT = new float[nFFT3_4];
    int[] br_FFT = new int[nFFT];
    float[] yr;
    float[] yi;
    float[] xp;
    
    EmgFftFilter( int NumSamples )
    {
        Reset( NumSamples );
    }
	void Reset( int NumSamples )
	{		
		NumValidSamples = NumSamples;
		
		// round up to the next power of two
		nFFT = 1 << ( 32 - Integer.numberOfLeadingZeros( NumSamples ) - 1 );
		// With NumSamples 1000, the highest set bit gives 512, which does not match, so nFFT
		// becomes 1024. An exact 1024 is kept as is.
		if ( nFFT != NumValidSamples )
			nFFT = nFFT << 1;
		
		nFFT2 = nFFT / 2;
		// The table covers three quarters of a period so that sine values come from the same
		// table: entry j + N/4 equals cos(2πj/N + π/2), which is -sin(2πj/N).
		nFFT3_4 = ( nFFT * 3 ) / 4;
		
		wn_FFT = new float[ nFFT3_4 ];
		br_FFT = new int[ nFFT ];
		
		yr = new float[ nFFT ];
		yi = new float[ nFFT ];
		xp = new float[ nFFT2 ];
		
		fft_table( wn_FFT, br_FFT, nFFT );
	}
	void After_Data_Acquistion( EmgRecx Rec, float input_scale )
	{
		int i;
		
		// Rewinds the buffer so the sequential getInt reads start at the first sample.
		Rec.Dat_PoolFile.fm.position( 0 );
		
		for ( i = 0; i < nFFT ; i++ )
		{
			if ( i < NumValidSamples )
				yr[i] = Rec.Dat_PoolFile.fm.getInt() * input_scale;
			else
				yr[i] = 0;
			yi[i] = 0;
		}
		
		fftReal( yr, yi, wn_FFT, br_FFT, nFFT );
		
		for( i = 0; i < nFFT2; i++ )
		{
			// Only the first nFFT/2 bins are kept, since the input is real and the rest mirror
			// them. Each magnitude is divided by nFFT/2.
			xp[i] = (float)Math.sqrt( yr[i] * yr[i] + yi[i] * yi[i] ) / nFFT2;
		}
	}
	
	/**
	 * Bit-reversal entries are built by doubling: for N 8 the table is {0,4,2,6,1,5,3,7}.
	 */
	private static void fft_table( float[] wn_FFT, int[] br_FFT, int N_FFT )
	{
		float arg = 2*M_PI/N_FFT;

		for ( int i = 0; i < ( N_FFT*3>>2 ); i++ )
		{
			wn_FFT[i] = (float)Math.cos( i * arg );
		}
		int n_half = N_FFT >> 1;
		br_FFT[0] = 0;
		for( int ne = 1; ne < N_FFT; ne <<= 1 )
		{
			for( int jp = 0; jp < ne; jp++ )
			{
				br_FFT[jp+ne] = br_FFT[jp] + n_half;
			}
			n_half >>= 1;
		}
	}
	
	/**
	 * Decimation-in-frequency FFT done in place. The first stage relies on the input's imaginary
	 * part being zero. The middle stages are radix-2, the last stage does size-4 butterflies, and
	 * the output ends in natural order after bit-reversal.
	 */
	private static void fftReal( float[] xR, float[] xI, float[] wn_FFT, int[] br_FFT, int N_FFT )
	{
		int j, k, jxS, jxC, n_half;

		n_half = N_FFT >> 1;
		jxC = 0;
		jxS = N_FFT >> 2;
		for( j = 0; N_FFT > 4 && j < n_half; j++ ) 
		{
			int jnh = j + n_half;
			float xtmpR = xR[j];
			
			xR[j] = xR[jnh] + xtmpR;
			xI[j] = 0;

			xtmpR -= xR[jnh];
			xR[jnh] = wn_FFT[jxC++] * xtmpR;			
			xI[jnh] = wn_FFT[jxS++] * xtmpR;
		}
		
		n_half >>= 1; //N>>2
		for ( int ne = 2; ne < ( N_FFT>>2 ); ne <<= 1 )
		{
			int n_half2 = n_half << 1;
			for( k = 0; k < N_FFT; k += n_half2 ) 
			{
				int jxC1 = 0;
				int jxS1 = N_FFT >> 2;
				for( j = k; j < k+n_half; j++ ) 
				{
					int jnh = j + n_half;
					float xtmpR = xR[j];
					float xtmpI = xI[j];
					
					xR[j] = xR[jnh] + xtmpR;
					xI[j] = xI[jnh] + xtmpI;
					
					xtmpR -= xR[jnh];
					xtmpI -= xI[jnh];
					
					xR[jnh] = wn_FFT[jxC1] * xtmpR - wn_FFT[jxS1] * xtmpI;
					xI[jnh] = wn_FFT[jxS1] * xtmpR + wn_FFT[jxC1] * xtmpI;
					
					jxC1 += ne;
					jxS1 += ne;
				}
			}
			n_half >>= 1;
		}
		
		// The value for bin N/2 is saved before the loop below overwrites its inputs. It is stored
		// at index 1, which the bit-reversal swap then moves to N/2.
		float xRN_FFT2 = xR[0] - xR[1] + xR[2] - xR[3];
		for( j = 0; j < N_FFT; j = j+4 ) 
		{
			float xtmpR = xR[j];
			float xtmpI = xI[j];
			
			xR[j] 	= xR[j+1] + xtmpR + xR[j+2] + xR[j+3];
			xI[j] 	= xI[j+1] + xtmpI + xI[j+2] + xI[j+3];
			xR[j+2] = xI[j+1] + xtmpR		  - xR[j+2] - xI[j+3];
			xI[j+2] = xtmpI	  - xR[j+1] - xI[j+2] + xR[j+3];
		}
		xR[1] = xRN_FFT2;
		xI[1] = 0;
					 
		// bit-reversal reordering
		for ( j = 0;j < N_FFT; j++ ) 
		{
			int br_FFT_j = br_FFT[j];
			// Swapping only when j is less than br[j] exchanges each pair once instead of twice.
			if( j < br_FFT_j ) 
			{
				float tmp = xR[j];
				xR[j]=xR[br_FFT_j];
				xR[br_FFT_j]=tmp;
				
				tmp = xI[j];
				xI[j] = xI[br_FFT_j];
				xI[br_FFT_j] = tmp;
			}
		}
	}	
}
