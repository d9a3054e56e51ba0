package com.symeren.rel4dmt_pri;

class RotationCalibrator {
  /**
   * Matrices are rebuilt only when an angle changes. Until a call passes other values than all
   * 255, M0Ri stays all zeros.
   */
  float Y0 = 255f;
  float P0 = 255f;
  float R0 = 255f;


  private final float[] M0R        = new float[16];
  private final float[] M0Ri       = new float[16];

  private final float[] Calibrate_M1R = new float[16];
  private final float[] Calibrate_MXR = new float[16];


  void UpdateZero(float Y, float P, float R) {
    if (Y0 != Y || P0 != P || R0 != R) {
      MonUtils.GetRotationMatrixFromOrientation(Y, P, R, M0R);
      // A rotation matrix's transpose is its inverse, so M0Ri undoes the zero orientation.
      MonUtils.MatrixTranspose(4, M0R, M0Ri);
      Y0 = Y;
      P0 = P;
      R0 = R;
    }
  }


  //Calibrator
  //{Y, P, R} --M0R--> |*| --M0Ri--> {Y, P, R}
  //     |*| --M1R--> {Y', P', R'}
  //      MXR <--------+
  void Calibrate(float[] YprRef, float[] MatRef) {
    // YprRef is overwritten in place with the orientation relative to the zero. Shared scratch
    // arrays make concurrent calls unsafe.
    final float[] M1R = Calibrate_M1R;
    final float[] MXR = Calibrate_MXR;
    //                   |*| --M0Ri--> {Y, P, R}
    //Start with M1R --> |*| --M1R--> {Y', P', R'}
    //      MXR <--------+
    MonUtils.GetRotationMatrixFromOrientation(YprRef[0], YprRef[1], YprRef[2], M1R);

    //M0Ri * M1R = MXR
    MonUtils.MatrixMul(true, 4, M0Ri, M1R, MXR);

    //MXR --> {Y, P, R}
    MonUtils.GetOrientationFromRotationMatrix(MXR, 4, YprRef);

    // MatRef is optional. When given, it needs at least 16 entries.
    if (MatRef != null) {
      System.arraycopy(MXR, 0, MatRef, 0, 16);
    }
  }
}
