/*
 * Takes the magnitude spectrum of a recording's samples with an in-place radix-2 FFT. Reset rounds
 * the sample count up to a power of two and builds the cosine and bit-reversal tables for that
 * size. After_Data_Acquistion reads the samples, zero-pads them, runs fftReal and stores the
 * lower-half magnitudes in xp. Reset must run before a transform, because the tables and buffers
 * depend on nFFT.
 */
package com.symeren.rel4dmt_pri;

class EmgFftFilter {

    static final float M_PI = 3.1415926535897932384626433f;
    int nFFT;
    int nFFT2;
    int nFFT3_4;
    /**
     * These initializers run while the sizes are still 0, so both arrays start empty; Reset
     * replaces them.
     */
    float[] wn_FFT = new float[nFFT3_4];
    int[] br_FFT = new int[nFFT];

    float[] yr;
    float[] yi;
    float[] xp;
    int NumValidSamples;

    EmgFftFilter(int NumSamples) {
        Reset(NumSamples);
    }

    //
    // reset using actual sample size
    //
    void Reset(int NumSamples)
    {
        NumValidSamples = NumSamples;
        // round up to the next power of two
        nFFT = 1 << (32 - Integer.numberOfLeadingZeros(NumSamples) - 1);
        if (nFFT != NumValidSamples)
            nFFT <<= 1;

        nFFT2 = nFFT / 2;
        nFFT3_4 = nFFT * 3 / 4;
        wn_FFT = new float[nFFT3_4];
        br_FFT = new int[nFFT];

        yr = new float[nFFT];
        yi = new float[nFFT];
        xp = new float[nFFT2]; //copy Magnitudes to this

        fft_table(wn_FFT, br_FFT, nFFT);
    }
    
    
    // After data aquisition is done, for at least nFFT points of data
    void After_Data_Acquistion(EmgRecx Rec, float input_scale) {

        // Reading restarts at the first stored value on every call, and each getInt is scaled by
        // input_scale.
        Rec.Dat_PoolFile.fm.position (0);
        
        for (int i = 0; i < nFFT; i++) {
            if (i < NumValidSamples) {
                yr[i] = Rec.Dat_PoolFile.fm.getInt() * input_scale;
            } else
                yr[i] = 0;
            yi[i] = 0;
        }

        fftReal(yr, yi, wn_FFT, br_FFT, nFFT);

        // Only bins below nFFT/2 are kept, each magnitude divided by nFFT/2.
        for (int i = 0; i < nFFT2; i++)
            xp[i] = (float)Math.sqrt(yr[i] * yr[i] + yi[i] * yi[i]) / nFFT2;
    }

    // Make fft tables
    private static void fft_table(float[] wn_FFT, int[] br_FFT, int N_FFT) {
        int n_half = N_FFT >> 1;

        /* Computing cosine table */
        float arg = 2 * M_PI / N_FFT; // angular frequency
        // 3N/4 cosines suffice: starting an index N/4 later gives cos(x+π/2), which is -sin(x), so
        // one table serves both twiddle parts.
        for (int i = 0; i < (N_FFT * 3 >> 2); i++)
            // Cosine from 0 to 3PI/2, the numbers repeat
            wn_FFT[i] = (float) Math.cos(i * arg);

        /* Computing bit reversal table */
        br_FFT[0] = 0;
        // Each pass reflects the entries built so far with the next lower bit added; for N=8 the
        // table becomes 0,4,2,6,1,5,3,7.
        for (int ne = 1; ne < N_FFT; ne <<= 1) {
            for (int jp = 0; jp < ne; jp++)
                br_FFT[jp + ne] = br_FFT[jp] + n_half;
            n_half >>= 1;
        }
    }

    // FFT of real input data of size N_FFT (at least 4)
    private static void fftReal(float[] xR, float[] xI, float[] wn_FFT, int[] br_FFT, int N_FFT)
    {
        //pre-butterflies
        int n_half = N_FFT >> 1;
        int jxC = 0;
        int jxS = N_FFT >> 2;
        // The first decimation-in-frequency stage assumes zero imaginary input, so each twiddle
        // product reduces to a real value times cos or -sin; it is skipped for N=4.
        for( int j = 0; N_FFT > 4 && j < n_half; j++ ) { //Single butterflies only
            int jnh = j + n_half;
            float xtmpR = xR[j];
            xR[j] = xR[jnh] + xtmpR;
            xI[j] = 0.0f;

            xtmpR -= xR[jnh];
            xR[jnh] = wn_FFT[jxC++] * xtmpR;
            xI[jnh] = wn_FFT[jxS++] * xtmpR;
        }

        n_half >>= 1;
        // Middle radix-2 stages: ne is the twiddle stride, doubling as the butterfly span n_half
        // halves. For N=16 one stage runs, with n_half 4 and ne 2.
        for( int ne = 2; ne < ( N_FFT >> 2 ); ne <<= 1 ) {
            int P2 = n_half << 1;
            for( int k = 0; k < N_FFT; k += P2 ) //4, 8, 16..
            {
                jxC = 0;
                jxS = N_FFT >> 2; // starting at cos and 2*cos, so steps are the same
                for( int j = k; j < k + n_half; j++ ) { //j+4, j+8, j+16...
                    int jnh = j + n_half;
                    float xtmpR = xR[j];
                    float xtmpI = xI[j];
                    xR[j] = xR[jnh] + xtmpR;
                    xI[j] = xI[jnh] + xtmpI;

                    xtmpR -= xR[jnh];
                    xtmpI -= xI[jnh];

                    xR[jnh] = wn_FFT[jxC] * xtmpR - wn_FFT[jxS] * xtmpI;
                    xI[jnh] = wn_FFT[jxS] * xtmpR + wn_FFT[jxC] * xtmpI;
                    jxC += ne;
                    jxS += ne;
                }
            }
            n_half >>= 1;
        }
        // The alternating sum of the first four values becomes the N/2 (Nyquist) bin; it is parked
        // at index 1 so the bit-reversal below moves it to N/2.
        float xRN_FFT2 = xR[0] - xR[1] + xR[2] - xR[3];
        // The last two stages merge into one pass over each block of four. Only positions k and
        // k+2 are written, and bit reversal maps them below N/2, the only bins a real input needs.
        for( int k = 0; k < N_FFT; k += 4 ) {
            float xtmpR = xR[k];
            float xtmpI = xI[k];
            xR[k] = xR[k + 1] + xtmpR + xR[k + 2] + xR[k + 3];
            xI[k] = xI[k + 1] + xtmpI + xI[k + 2] + xI[k + 3];
            xR[k + 2] = xI[k + 1] + xtmpR - xR[k + 2] - xI[k + 3];
            xI[k + 2] = xtmpI - xR[k + 1] - xI[k + 2] + xR[k + 3];
        }

        //bit reverse unscrambling
        xR[1] = xRN_FFT2;
        xI[1] = 0.0f;
        for( int j = 0; j < N_FFT; j++ ) {
            int br_FFT_j = br_FFT[j];
            // Swapping only when j is below its partner moves each pair exactly once.
            if( j < br_FFT_j ) {
                float tmp = xR[j];
                xR[j] = xR[br_FFT_j];
                xR[br_FFT_j] = tmp;
                tmp = xI[j];
                xI[j] = xI[br_FFT_j];
                xI[br_FFT_j] = tmp;
            }
        }
    } // end of fftReal
}
