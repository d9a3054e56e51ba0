package com.symeren.rel4dmt_pri_pul;

/**
 * 频谱预备工作
 */
class EmgFftFilter {

	float[] xp;  //输出的频谱

	int[] br_FFT; //FFT

	float[] wn_FFT; //FFT
	int nFFT;      //FFT  =nFFT3_4*4/3
	int nFFT2 ;    //FFT = nFFT/2
	int nFFT3_4;   //FFT = nFFT*3/4
	int NumValidSamples;

	static final float M_PI = (float) 3.14159265358979;

	//传入整帧数据

	EmgFftFilter(int NumSamples) { //频谱
		Reset(NumSamples);
	}

	void Reset(int NumSamples) {
		NumValidSamples = NumSamples;

		// nFFT is the smallest power of two not below NumSamples: 1000 gives 512, doubled to 1024;
		// 1024 stays 1024.
		nFFT = 1 << (32 - Integer.numberOfLeadingZeros(
				NumSamples) - 1); //长度最高存储位
		if(nFFT != NumValidSamples) {
			nFFT <<= 1;
		} // FFTs many vectors which are zero-padded to length at least equal to output_length

		nFFT2 = nFFT / 2;
		nFFT3_4 = nFFT * 3 / 4;

		// Cosine over three quarters of a period, so the sine lookups offset by nFFT/4 stay inside
		// the table.
		wn_FFT = new float[nFFT3_4]; //保存初始化过的数据
		br_FFT = new int[nFFT]; //保存初始化过的数据

		yr = new float[nFFT];
		yi = new float[nFFT];
		xp = new float[nFFT2];

		fft_table(wn_FFT, br_FFT, nFFT);
	}


	float[] yr;float[] yi; //中间空间周期可反复覆盖

	//【Function】计算信号频谱分布
	//对读取过来的数据进行FFT变换
	//如果读取过来的数据个数不够，将补零
	//计算频谱

	void After_Data_Acquistion(EmgRecx Rec, float input_scale) {
		int i = 0;
		int k;  // Index variable
		Rec.Dat_PoolFile.fm.position(0);

		for(i = 0; i < nFFT; i++) {
			if(i < NumValidSamples) {
				// Reads ints from file position 0. Only the first NumValidSamples are used; the
				// rest are zero.
				yr[i] = Rec.Dat_PoolFile.fm.getInt() * input_scale;
			} else {
				yr[i] = 0;
			} // zero pad input
			yi[i] = 0;
		}

		fftReal(yr, yi, wn_FFT, br_FFT, nFFT);

		// order output from low frequency to high frequency
		for(k = 0; k < nFFT2; k++) {
			// Real input gives a mirrored spectrum, so only the first nFFT/2 bins are kept, each
			// scaled by nFFT/2.
			xp[k] = (float) Math.sqrt(yr[k] * yr[k] + yi[k] * yi[k]) / nFFT2;
		}
	}

	/****************************************************************************

	wn    = twiddle factors    (output)
	br    = bit-reverse array  (output)
	N_FFT = FFT length         (input) (must be a power of 2)
	***************************************************************************/

	//N_FFT 产生数据的基本指标
	//不变表格 计算一次即可
	//FFT基本函数，不變表/////
	private static void fft_table(float[] wn_FFT, int[] br_FFT, int N_FFT) {
		int i;
		int ne = 1;
		int n_half = N_FFT >> 1;
		float arg = 2 * M_PI / N_FFT;

		// Create twiddles 0 to 3pi/2
		for(i = 0; i < (N_FFT * 3) >> 2; i++) {
			wn_FFT[i] = (float) Math.cos(i * arg);
		}

		br_FFT[0] = 0;
		while(ne < N_FFT) {
			for(i = 0; i < ne; i++) {
				// Builds the bit-reverse table by doubling. For N=8: 0,4,2,6,1,5,3,7.
				br_FFT[i + ne] = br_FFT[i] + n_half;
			}
			ne = ne << 1;
			n_half = n_half >> 1;
		}
	}

	/****************************************************************************

	xR, xI = real and imaginary input and output arrays. (input/output)
	wn    = twiddle factors    (input)
	br    = bit-reverse array  (input)
	N_FFT = FFT length         (input) (must be a power of 2)
	***************************************************************************/

	//FFT基本函数：变化数据////////////////////
	private static void fftReal(float[] xR, float[] xI, float[] wn_FFT, int[] br_FFT, int N_FFT) {

		int n_half;
		int i, j, k, e;
		int jxC, jxS;
		int jnh, ne;
		float xtmpR;

		// ======= FFT Computation===============

		//  FFT length 必须为 2 次幂
		float xRN_FFT2;
		float xtmpI;
		int jxC1;
		int jxS1;
		n_half = N_FFT >> 1;

		// n = 0
		jxC = 0;
		jxS = N_FFT >> 2;
		for(j = 0; N_FFT > 4 && j < n_half; j++) {
			jnh = j + n_half;

			xtmpR = xR[j];
			xR[j] = xR[jnh] + xtmpR;

			// The imaginary input is assumed zero and is overwritten in the first stage.
			xI[j] = 0.0f;
			xtmpR -= xR[jnh];
			jxC1 = jxC + 1;
			xR[jnh] = wn_FFT[jxC] * xtmpR;
			jxS1 = jxS + 1;
			// Offsetting the cosine index by N/4 gives -sin, forming the cos - j·sin twiddle.
			xI[jnh] = wn_FFT[jxS] * xtmpR;

			jxS = jxS1;
			jxC = jxC1;
		}

		// 其余各级蝶形运算
		n_half = n_half >> 1;
		//-------------------  Conventional FFT  回路总数,底数
		for(e = 2; e < N_FFT >> 2; e *= 2) //第一次和第二个已完成
		{
			ne = n_half << 1;

			for(j = 0; j < N_FFT; j += ne) {
				jxC1 = 0;
				jxS1 = N_FFT >> 2;

				for(k = j; k < j + n_half; k++) {
					jnh = k + n_half;

					xtmpR = xR[k];
					xtmpI = xI[k];

					xR[k] = xR[jnh] + xtmpR;
					xI[k] = xI[jnh] + xtmpI;
					xtmpR -= xR[jnh];
					xtmpI -= xI[jnh];
					xR[jnh] = wn_FFT[jxC1] * xtmpR - wn_FFT[jxS1] * xtmpI;
					xI[jnh] = wn_FFT[jxS1] * xtmpR + wn_FFT[jxC1] * xtmpI;

					jxC1 += e;
					jxS1 += e;
				}
			}

			n_half = n_half >> 1;
		}

		// ----- N = 4 computations -------------

		xRN_FFT2 = xR[0] - xR[1] + xR[2] - xR[3];

		for(j = 0; j < N_FFT; j += 4) {
			xtmpR = xR[j];
			xtmpI = xI[j];
			xR[j] = xR[j + 1] + xtmpR + xR[j + 2] + xR[j + 3];
			xI[j] = xI[j + 1] + xtmpI + xI[j + 2] + xI[j + 3];
			xR[j + 2] = xI[j + 1] + xtmpR - xR[j + 2] - xI[j + 3];
			xI[j + 2] = xtmpI - xR[j + 1] - xI[j + 2] + xR[j + 3];
		}

		xR[1] = xRN_FFT2;
		xI[1] = 0.0f;

		for(j = 0; j < N_FFT; j++) {
			i = br_FFT[j];

			// Swapping only when j < i exchanges each pair once.
			if(j < i) {
				xtmpR = xR[j];
				xR[j] = xR[i];
				xR[i] = xtmpR;

				xtmpR = xI[j];
				xI[j] = xI[i];
				xI[i] = xtmpR;
			}
		}
	}
}
