/*
 * Drives a two-sensor device over Bluetooth, or reads it through a WiFi device thread, and turns
 * incoming packets into float samples queued for consumers. OnConnect stops real-time streaming,
 * reads and parses the status reply, ends any active recording, sets the update interval and then
 * calls Start. Start sends the real-time begin command and launches a DataPumper thread, which
 * polls every 5 ms, fills Values and pushes a copy into AllValuesQueue. BtSync serializes commands
 * and packet reads between callers and the pumper. A pumper exits once mRunning is false or
 * mPumper no longer refers to it.
 */
package com.symeren.rel4dmt_pri;

import java.io.InterruptedIOException;
import java.util.Arrays;

class Pux_Dev extends Base_Dev {

  /**
   * Unit label and output range come from the GET_STA reply; they keep their previous values when
   * the reply is 48 characters or shorter, and a range of 0 to 0 selects ConvertToPsi in the
   * Bluetooth pumper.
   */
  String UnitText = "";
  float  OutputMin;
  float  OutputMax;

  static final int NumSensor = 2;

  /**
   * Command codes are two lowercase hex digits, so 0x0a gives "0a"; any argument follows after an
   * underscore, as in the UPDATE_MS command built in OnConnect.
   */
  static final String PUX_HCMD_NONE    = String.format("%02x", 0x00);
  static final String PUX_HCMD_REC_BEG = String.format("%02x", 0x01);
  static final String PUX_HCMD_REC_END = String.format("%02x", 0x02);
  static final String PUX_HCMD_RTM_BEG = String.format("%02x", 0x03);
  static final String PUX_HCMD_RTM_END = String.format("%02x", 0x04);
  static final String PUX_HCMD_UPDATE_MS = String.format("%02x", 0x05);
  static final String PUX_HCMD_GET_ALL = String.format("%02x", 0x0a);
  static final String PUX_HCMD_GET_STA = String.format("%02x", 0x0b);
  static final String PUX_HCMD_ERROR   = String.format("%02x", 0x63);

  /**
   * Latest value per sensor, written by the pumper under BtSync; a slot keeps its old value when a
   * packet carries fewer sensors.
   */
  float[]               Values           = new float[NumSensor];

  static final int ValuesQueueSize = 20;
  /**
   * Twenty preallocated rows reused by the ring; because equal indices mean empty, at most 19
   * samples are held and the oldest is overwritten after that.
   */
  final float[][]         AllValuesQueueBuffer = new float[ValuesQueueSize][NumSensor];
  final ReuseRingPool  AllValuesQueue       = new ReuseRingPool(AllValuesQueueBuffer);

  /**
   * Start replaces this and OnStop nulls it, and each pumper thread stops once it no longer refers
   * to itself.
   */
  DataPumper mPumper;

  boolean Recording;
  int Rec_RomAddr;
  byte[] RecordTime;
  int PresInterDev;
  

  Pux_Dev(MainActivity _Activity, int IDD, String LogName) {
    super(_Activity, IDD, LogName);
    ResetData();
  }


  @Override
  void ClearQueue() {
    synchronized(AllValuesQueue) {
      AllValuesQueue.Clear();
    }
  }
  
  
  @Override
  void ResetData() {
    ClearQueue();
    Arrays.fill(Values, 0);
  }


  @Override
  void OnStop() {
    super.OnStop();
    mPumper = null;
  }

  @Override
  void OnConnect(boolean success) {
    String Tag;
    
    if (success) {
      mShouldNotifyBattery = true;
      BlueInfo.IddIndex(IDD);
      Tag = LogName + ".OnConnect: ";
      // Any real-time stream is ended before the status query; a reply other than "0", including
      // null from BtCommand, aborts the rest of the connect sequence.
      if (!"0".equals(BtCommand(PUX_HCMD_RTM_END))) {
        TLog.e(Tag + "Stop: failed");
      } else {
        String StaStr = BtCommand(PUX_HCMD_GET_STA);
        if (StaStr == null) {
          String LogMsg = Tag + "GET_STA: failed";
          TLog.e(LogMsg);
          Toaster.Show(mActivity, mHandler, LogMsg, false);
        } else {
          
          // Status layout by character offset: 0-1 recording flag, 2-9 ROM address, 10-23 record
          // time, 24-31 PresInterDev, then optionally 32-39 and 40-47 as float bit patterns and
          // the rest as unit text.
          byte []buf = StaStr.getBytes();
          int pos = 0;
          Recording = DataUtils.DecodeHex(buf, pos, 2) !=0;
          pos +=2;
          Rec_RomAddr = DataUtils.DecodeHex(buf, pos, 8);
          pos +=8;
          RecordTime = DataUtils.DecodeTime(buf, pos);
          pos +=14;
          PresInterDev = DataUtils.DecodeHex(buf, pos, 8);
          pos +=8;
          
          // Range and unit are parsed only when more than 48 characters arrived, that is, at least
          // one unit character follows the two floats.
          if (buf.length - 32 > 16) {
            // The 8 characters carry raw IEEE bits, so 42c80000 becomes 100.0f.
            OutputMin = Float.intBitsToFloat(DataUtils.DecodeHex(buf, pos, 8));
            pos += 8;
            OutputMax = Float.intBitsToFloat(DataUtils.DecodeHex(buf, pos, 8));
            pos += 8;
            try {
              // Text runs from offset 48 to the end of the reply; a decoding failure leaves the
              // unit empty.
              UnitText = new String(buf, pos, buf.length - 48, "UTF-8").trim();
            } catch (Exception e) {
              UnitText = "";
            }
          }
          
          
          // An active recording must end with "0" before streaming is reconfigured; otherwise
          // Start is never reached.
          if (Recording && !"0".equals(BtCommand(PUX_HCMD_REC_END))) {
            String LogMsg = Tag + "REC_END: failed";
            TLog.e(LogMsg);
            Toaster.Show(mActivity, mHandler, LogMsg, false);
          } else {
            // The argument is zero-padded to 8 hex digits, giving "05_000000fa".
            String Cmd = PUX_HCMD_UPDATE_MS + "_" + String.format("%08x", 250);
            if (!"0".equals(BtCommand(Cmd))) {
              String LogMsg = Tag + "UPDATE_MS: failed";
              TLog.e(LogMsg);
              Toaster.Show(mActivity, mHandler, LogMsg, false);
            } else {
            if (Start()) {
              String LogMsg = Tag + "Start: success";
              TLog.i(LogMsg);
              Toaster.Show(mActivity, mHandler, LogMsg, false);
            } else {
              String LogMsg = Tag + "Start: failed";
              TLog.e(LogMsg);
              Toaster.Show(mActivity, mHandler, LogMsg, false);
            }
          }
        }
        
        
      }
      }
    } else {
      Toaster.Show(mActivity, mHandler, RSTR.ConnectionFailed, false);
    }
  }
  
  
  @Override
  boolean Start() {
    boolean    retvalue = false;
    BlueInfo B      = mActivity.BT_GetInfo(IDD);
    String Tag    = LogName + ".Start: ";

    TLog.i(Tag + "Starting...");

    // A running flag without a pumper is stale, so it is cleared to let the start proceed.
    synchronized (BtSync) {
      if (mRunning && mPumper == null) {
        mRunning = false;
      }
    }

    // In WiFi mode neither the connection nor the running check applies, so a second Start
    // replaces mPumper and the older thread exits on its next check.
    if (!Config.WifiMod && !B.Connected) {
      TLog.e(Tag + "No connection.");
    } else if (!Config.WifiMod && mRunning) {
      TLog.e(Tag + "Already running.");
      retvalue  = true;
    } else {
      synchronized (BtSync) {
        if (!Config.WifiMod && !"0".equals(BtCommand(PUX_HCMD_RTM_BEG))) {
          TLog.e(Tag + "Start Error.");
        } else {
          // Called before the pumper thread exists, so it runs before any sample from this start
          // is queued.
          mExecutor.All_InitDataAndVars(IDD);

          mRunning = true;
          StartMs          = System.currentTimeMillis();
          mPumper        = new DataPumper();
          new Thread(mPumper).start();

          TLog.i(Tag + "Started.");
          retvalue = true;
        }
      }
    }

    return retvalue;
  }


  @Override
  void Stop() {
    BlueInfo B  = mActivity.BT_GetInfo(IDD);
    String Tag = LogName + ".Stop: ";

    TLog.i(Tag + "Terminating...");


    if (!mRunning) {
      TLog.e(Tag + "Not running.");
    } else {
      // OnStop runs first and nulls mPumper, so the pumper loop exits even when the link is gone
      // or the stop command fails.
      OnStop();
      if (!Config.WifiMod && !B.Connected) {
        TLog.e(Tag + "No connection.");
      } else {
        synchronized (BtSync) {
          if (!Config.WifiMod && !"0".equals(BtCommand(PUX_HCMD_RTM_END))) {
            TLog.e(Tag + "Terminating error.");
          } else {
            TLog.i(Tag + "Terminated.");
          }
        }
      }
    }
  }


  /**
   * Sends one command and waits for its acknowledgement. Returns null when disconnected or after a
   * Bluetooth error, and the raw reply for GET_STA. Otherwise it returns "0" only if the link is
   * still up after a 100 ms pause. Throws in WiFi mode.
   */
  String BtCommand(String BtCmd) {
    byte[]        buf;
    String     BtRes;
    String Tag = LogName + ".BtCmd: ";

    if (Config.WifiMod) {
      String WiFiErrMsg = Tag + "In WiFi mode";
      TLog.e(WiFiErrMsg);
      throw new RuntimeException(WiFiErrMsg);
    }

    BlueInfo B = mActivity.BT_GetInfo(IDD);

    if (!B.Connected) {
      BtRes = null;
    } else {
      try {
        synchronized (BtSync) {
          boolean IsGetStaCmd = BtCmd.equals(PUX_HCMD_GET_STA);
          mActivity.BTX_SendPacket(IDD, BtCmd.getBytes());

          int NumPending = 0;
          while (true) {
            try {
              buf = mActivity.BTX_RecvPacket(IDD);
              BtRes = buf != null ? new String(buf) : null;
              // Null packets and replies starting with "!" are skipped; reads go on until an
              // accepted reply arrives, with no limit on count.
              if (BtRes == null || BtRes.startsWith("!")) {
                //retry
                continue;
              }

              if (IsGetStaCmd) {
                //Special format, returned as is
                return BtRes;
              }

              // Any other reply is discarded and the next packet is read.
              boolean AckOk = BtRes.equals("0");
              if (AckOk) {
                //case 0.
                break;
              }
              //retry;
            } catch (InterruptedIOException ie) {
              // The first read timeout is tolerated; the second is rethrown into the outer catch,
              // which reports it and returns null.
              if (++NumPending >= 2) {
                throw ie;
              }
              if (Config.BlueToast) {
                Toaster.Show(mActivity, mHandler, Tag + "pending..", false);
              }
            }
          }
        }
      } catch (Exception e) {
        mExecutor.OnBtError(IDD, e);
        return null;
      }


      try {
        // Holds the caller 100 ms after the acknowledgement, outside BtSync; an interruption is
        // ignored.
        Thread.sleep(100);
      } catch (Exception e) {
      }


      // The result reflects the link state after the pause, so a drop during it yields null
      // despite the acknowledgement.
      BtRes = B.Connected ? "0" : null;

    }

    return BtRes;
  }


  /**
   * Multiplies the reading by 3.75, then by 102 over VxxMv, and clamps at zero: Val 1000 with
   * VxxMv 3750 gives 3750 * 102 / 3750 = 102. The division is in float, so a VxxMv of zero gives
   * infinity or NaN rather than an exception.
   */
  static float ConvertToPsi(int VxxMv, int Val) {
    float voltage = 3.75f * Val;
    
    return Math.max(0f, voltage * 102 / VxxMv);
  }

  class DataPumper implements Runnable {
    int    mNumSamples;
    String Tag;

    /**
     * Each new pumper clears the queue and Values, so samples from a previous run are dropped.
     */
    DataPumper() {
      Tag = LogName + "Pumper: ";
      TLog.i(Tag + "Start.");
      ResetData();
    }


    private void runWifi() {
      WifiSensorThread t;
      int          Consume;
      int          S1;
      short[]       RawValues    = null;
      int          NumSensorReal = 0;

      while (true) {
        try {
          // Polls every 5 ms, slowing to 250 ms while the executor signals an intended stop.
          Thread.sleep(mExecutor.IntendedStop ? 250 : 5);
        } catch (Exception e) {
        }

        if (!mRunning || mPumper != this) {
          return;
        }

        t = mExecutor.Wifi_GetDeviceThread(IDD);
        if (t == null) {
          continue;
        }

        RawValues = null;
        NumSensorReal    = 0;
        synchronized (t.DLock) {
          if (!t.IsDataRunning) {
            //Data thread not running, wait
            continue;
          }
          // On an intended stop the unread data is discarded and the loop ends, after which run
          // logs termination.
          if (mExecutor.IntendedStop) {
            //Terminating...
            t.DLen = t.DPos;
            break;
          }
          NumSensorReal = t.NumDataInRecentPacket;

          int NumData = t.DLen - t.DPos;
          // Data is taken only once a full record is present; all pending values are then
          // consumed, so trailing values short of a record go with it.
          if (NumData >= NumSensorReal) {
            RawValues = new short[NumData];
            System.arraycopy(t.DBuf, t.DPos, RawValues, 0, NumData);
            t.DPos += NumData;
          }
        }

        if (RawValues == null) {
          //Thread running, but no more data
          continue;
        }


        // Rechecked under BtSync because Stop or Start may have replaced the pumper while the lock
        // was free.
        synchronized (BtSync) {
          if (!mRunning || mPumper != this) {
            break;
          }

          //Real input loop
          Consume = 0;
          while (RawValues.length - Consume >= NumSensorReal) {
            // Only the first two values of a record are kept; with 3 per record and 7 shorts,
            // records at offsets 0 and 3 are queued.
            final int NumCopy = Math.min(NumSensorReal, NumSensor);

            for (S1 = 0; S1 < NumCopy; ++S1) {
              Values[S1] = RawValues[Consume + S1];
            }
            Consume += NumSensorReal;

            synchronized (AllValuesQueue) {
              float[] NewQueue = (float[])AllValuesQueue.Add();
              // The pooled row is reused, so it is zeroed first, and sensors beyond NumCopy read
              // as 0.
              Arrays.fill(NewQueue, 0);
              System.arraycopy(Values, 0, NewQueue, 0, NumCopy);
            }

            ++mNumSamples;
            RecentDataMs = System.currentTimeMillis();

            if (mNumSamples % 25 == 0) {
              TLog.i(Tag + "Got " + mNumSamples + " samples");
            }
            
          }
        }
      }
    }


    /**
     * Reads one packet per pass under BtSync and decodes it into Values; it exits when the link
     * drops, the run flag clears, this pumper is replaced or an error other than a timeout occurs.
     */
    private void runBlue() {
      int        S;
      int        Idx;
      int        Vdd1;
      int        NumShorts;
      byte[]      buf;
      String   Msg;
      BlueInfo B = mActivity.BT_GetInfo(IDD);

      while (true) {
        try {
          
          Thread.sleep(mExecutor.IntendedStop ? 250
              : 5);
        } catch (Exception e) {
        }
            
        synchronized (BtSync) {
          if (!B.Connected || !mRunning || mPumper != this) {
            break;
          }

          //Real input loop
          try {
            buf = mActivity.BTX_RecvPacket(IDD);
            if (buf == null) {
              Msg = Tag + "Ignored invalid checksum..";
              if (Config.BlueToast) {
                Toaster.Show(mActivity, mHandler, Msg, false);
              }
              TLog.e(Msg);
            } else {
              // After one leading character each 4 characters give one field, so a 25-character
              // packet yields 6 fields, the minimum accepted.
              NumShorts = (buf.length - 1) / 4;
              int[] Shorts = new int[NumShorts];
              for (Idx = 0; Idx < NumShorts; Idx++) {
                Shorts[Idx] = DataUtils.DecodeHex(buf, Idx * 4 + 1, 4);
              }
              if (NumShorts < 6) {
                Msg = Tag + "Ignored invalid length of packet..";
                if (Config.BlueToast) {
                  Toaster.Show(mActivity, mHandler, Msg, false);
                }
                TLog.e(Msg);
              } else {

                mVBatMv = Shorts[3];
                // Linear map before ConstrainF with bounds 0 and 1: 3850 gives (3850 - 3600) / 500
                // = 0.5.
                mBattery = Utils.ConstrainF(0f, 1f, (mVBatMv - 3600f) / (4100 - 3600));
                // The battery level is announced once per connect, since OnConnect re-arms the
                // flag.
                if (mShouldNotifyBattery) {
                  mShouldNotifyBattery = false;
                  AToast.Show(LogName + " : Battery " + Math.round(mBattery * 100f) + "%");
                }

                Vdd1          = Shorts[1];

                //Two shorts per sensor after the 4 header shorts
                int NumDataInPacket = (NumShorts - 4) / 2;
                // Pairs beyond two sensors are ignored; with fewer pairs, the remaining Values
                // keep earlier readings, but the queued row holds 0 for them.
                final int NumCopy = Math.min(NumDataInPacket, NumSensor);
                for (S = 0; S < NumCopy; ++S) {

                  int V1 = Shorts[S * 2 + 4 + 0];
                  int V2 = Shorts[S * 2 + 4 + 1];

                  
                  // A positive range treats V1 as a fraction of 65536, so a range of 0 to 100 with
                  // V1 32768 gives 50; otherwise V2 goes through ConvertToPsi, with field 1 as
                  // divisor.
                  if (OutputMax - OutputMin > 0) {
                    float normalized = V1 / 65536f;
                    Values[S] = OutputMin + (OutputMax - OutputMin) * normalized;
                  } else {
                    Values[S] = ConvertToPsi(Vdd1, V2);
                  }
                }

                synchronized (AllValuesQueue) {
                  float[] NewQueue = (float[])AllValuesQueue.Add();
                  Arrays.fill(NewQueue, 0);
                  System.arraycopy(Values, 0, NewQueue, 0, NumCopy);
                }

                ++mNumSamples;
                RecentDataMs = System.currentTimeMillis();

                if (mNumSamples % 25 == 0) {
                  TLog.i(Tag + "Got " + mNumSamples + " samples");
                }
              }
            }
          } catch (InterruptedIOException e) {
            // A read timeout only logs and the loop retries; any other exception is reported to
            // the executor and ends this thread.
            Msg = Tag + "Delay...";
            if (Config.BlueToast) {
              Toaster.Show(mActivity, mHandler, Msg, false);
            }
            TLog.e(Msg);
          } catch (Exception e) {
            mExecutor.OnBtError(IDD, e);
            return;
          }
        }
      }
    }


    @Override
    public void run() {
      if (Config.WifiMod) {
        runWifi();
      } else {
        runBlue();
      }

      TLog.e(Tag + "Terminated.");
    }
  }
}
