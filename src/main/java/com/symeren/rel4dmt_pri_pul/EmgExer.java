/*
 * Detects repetitions on one channel by checking fixed thresholds. Start resets the counters and
 * starts the recorder. Update is called repeatedly; under Rec.Dat_Sync it scans the newest samples
 * and counts consecutive samples that stay inside the enabled bounds. Once that count, converted
 * to seconds, reaches Cfg_KeepTime, OnHoldTimeReach records a repetition. It then either stops the
 * exercise, logging it when enabled, or rests for Cfg_Del seconds before checking resumes. Save
 * writes the settings and the repetition count as JSON.
 */
package com.symeren.rel4dmt_pri_pul;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

//单通道-定值阈值
class EmgExer extends ADocx{
	//自动检测-超阈值舞台
	//阈值类型定义
	//指令.主从-一次性
	static final int _Cmd_LoAboveVal=20330001; //定值上阈值
	static final int _Cmd_LoBelowVal=20330002; //定值下阈值
	static final int _Cmd_LoKeepTime=20330003; //定值保持时
	static final int _Cmd_LoRpt    =20330004; //定值次数
	static final int _Cmd_LoDel    =20330005; //定值启动
	static final int _Cmd_LoFlt    =20330006;
	static final int _Cmd_Start    =20330007;
	static final int _Cmd_UpGrp    =20230000; //更新组


	//阈值参数
	int Cfg_Scl; //百分比-自动情况 100
	float Cfg_SclPre; //UI变化同步-浮点-最大滚动条值便宜移动

	boolean Cfg_AboveEnb;
	int Cfg_AboveVal;  //上限阈值
	int Cfg_KeepTime; //持续时间门限

	boolean Cfg_BelowEnb;
	int Cfg_BelowVal; //下限阈值

	float Now_Val; //测量值-实时

	//参考:忽略次数,延迟时间
	int Cfg_Rpt; //动作次数-自动加载
	int Cfg_Del; //动作间歇
	/**
	 * 0 makes Update test Rec.GetOneRms per sample; any other value uses Rec.GetOneDat.
	 */
	int Cfg_Flt;
	int Now_Rpt; //动作次数-实时


	//辅助显示隐藏,动态状态
	int Mix_Rpt; //联系:Now_Rpt

	/**
	 * Holds an EmgExStep value: Run while checking samples, Del while resting, Nul when stopped.
	 */
	int mExStep; //零,运动:运行,开放.时间:抬起,持续,延时
	/**
	 * Wall-clock milliseconds at which the rest began; Update compares it with Cfg_Del * 1000.
	 */
	long mExDelTime; //延时开始-毫秒

	/**
	 * mNumOk counts consecutive in-bounds samples; mSecOk is that count as whole seconds.
	 */
	int mNumOk;
	int mSecOk; //数目,秒

	/**绘图同步拖动的命令类型*/
	int mDragCmd = -1;

	void Save(String Name) {
		File OutFile = ADocx.GetUserFile(Name);

		FileOutputStream os = null;
		try {
			JSONObject J = new JSONObject();

			Utils.JsonPut(J, "Cfg_AboveEnb", Cfg_AboveEnb);
			Utils.JsonPut(J, "Cfg_AboveVal", Cfg_AboveVal);
			Utils.JsonPut(J, "Cfg_BelowEnb", Cfg_BelowEnb);
			Utils.JsonPut(J, "Cfg_BelowVal", Cfg_BelowVal);
			Utils.JsonPut(J, "Cfg_KeepTime", Cfg_KeepTime);
			Utils.JsonPut(J, "Cfg_Rpt", Cfg_Rpt);
			Utils.JsonPut(J, "Cfg_Del", Cfg_Del);
			Utils.JsonPut(J, "Cfg_Flt", Cfg_Flt);

			Utils.JsonPut(J, "Now_Rpt", Now_Rpt);

			// Only checked with assertions enabled; otherwise a null file makes the stream
			// constructor throw, and the catch returns without writing.
			assert OutFile != null;

			os = new FileOutputStream(OutFile, false);
			os.write(J.toString(1).getBytes());
			os.flush();
		} catch (Exception e) {
			return;
		} finally {
			// Runs on success and failure, so the stream is closed even when writing fails.
			Utils.ForceClose(os);
		}
	}

	@Override
	void Start(ARecx _Rec) {
		super.Start(_Rec);
		EmgRecx Rec = (EmgRecx)_Rec;

		// Counters are zeroed before the recorder starts, so the first Update starts counting from
		// zero.
		ResetExerVars(true);
		AppStartMs = System.currentTimeMillis();

		if (!Rec.IsRunning()) {
			Rec.Start();
		}
	}

	@Override
	void Stop(ARecx _Rec) {
		super.Stop(_Rec);
		EmgRecx Rec = (EmgRecx)_Rec;
		mExStep = EmgExStep.Nul;

		if (Rec.IsRunning()) {
			Rec.Stop();
		}
		// Rec.Save returns a name prefix; the metrics file sits beside the recording with a .met
		// suffix.
		if (Logging) {
			String NamePrefix = Rec.Save(1, AppKey, AppStartMs);
			Save(NamePrefix + ".met");
		}
	}

	EmgExer(AConfData Conf, int Key) {
		super(1, Conf, Key);
		Cfg_Scl = 100;
		Cfg_SclPre = Cfg_Scl;
		Cfg_AboveEnb = true;
		Cfg_AboveVal = 20;
		Cfg_KeepTime = 10;

		Cfg_BelowEnb = true;
		Cfg_BelowVal = 50;

		// Both branches set the same values.
		if(ADocx.IdexMode){
			Cfg_Rpt = 1; //动作次数-自动
			Cfg_Del=1; //动作间歇
		}else{
			Cfg_Rpt = 1; //动作次数-自动
			Cfg_Del=1; //动作间歇
		}

		Mix_Rpt = -1;
	}

	EmgExer(EmgExer Other) {
		super(Other.mDocType, Other.AppConf, Other.AppKey);
		// Copies the settings and live values, but not mExStep, mExDelTime, mNumOk or mSecOk.
		From(Other);
	}

	void From(EmgExer Other) {
		Cfg_Scl = Other.Cfg_Scl;
		Cfg_SclPre = Other.Cfg_SclPre;
		Cfg_AboveEnb = Other.Cfg_AboveEnb;
		Cfg_KeepTime = Other.Cfg_KeepTime;
		Cfg_AboveVal = Other.Cfg_AboveVal;

		Cfg_BelowEnb = Other.Cfg_BelowEnb;
		Cfg_BelowVal = Other.Cfg_BelowVal;

		Now_Val = Other.Now_Val;

		Cfg_Rpt = Other.Cfg_Rpt;
		Cfg_Del = Other.Cfg_Del;
		Cfg_Flt = Other.Cfg_Flt;
		Now_Rpt = Other.Now_Rpt;
		Mix_Rpt = Other.Mix_Rpt;
	}

	/**
	 * Marks every setting with -1 and disables both bounds, so Update accepts every sample.
	 */
	void Invalidate() {
		Cfg_Scl = -1; //百分比-自动情况 100
		Cfg_SclPre = -1; //UI变化同步-浮点-最大滚动条值便宜移动

		Cfg_AboveEnb = false;
		Cfg_AboveVal = -1; //上限阈值
		Cfg_KeepTime = -1; //持续时间门限

		Cfg_BelowEnb = false;
		Cfg_BelowVal = -1; //下限阈值

		Now_Val = -1; //测量值-实时

		Cfg_Rpt = -1; //动作次数-自动加载
		Cfg_Del = -1; //动作间歇
		Cfg_Flt = -1;
		Now_Rpt = -1; //动作次数-实时

		Mix_Rpt = -1; //联系:Now_Rpt
	}

	// 清除上一次保存的内容

	void ResetExerVars(boolean ForExercise) {
		if (ForExercise) {
			mExStep = EmgExStep.Run;
		} else {
			mExStep = EmgExStep.Nul;
		}
		mExDelTime = 0;
		mNumOk = 0;
		mSecOk = 0;

		// With ForExercise false, Now_Val and Now_Rpt keep their values; only the step and hold
		// counters are cleared.
		if (ForExercise) {
			Now_Val = 0;
			Now_Rpt = 0;
		}
	}


	// 重复次数是否达到最大值
	boolean OnHoldTimeReach(EmgRecx Rec) {
		boolean Done = true;
		// Pairs with the OnExerEvent(true, true) call Update makes on the first in-bounds sample
		// of a hold.
		OnExerEvent(true, false); //运动结束
		mNumOk = 0;
		mSecOk = 0;

		Now_Rpt++;
		// With Cfg_Rpt = 3, the third completed hold makes Now_Rpt 3, stops the channel and
		// returns true.
		if (Now_Rpt >= Cfg_Rpt) {
			// 当前通道完成
			Stop(Rec);
			String DvtName = AIdex.ModTypeNames[0];
			AToast.Show(DvtName + " Channel" + (Rec.mChannel + 1) + " completed");
		} else {
			// 次数未达到
			Done = false;
			// A positive Cfg_Del starts a rest; with zero, checking continues at once with the
			// next sample.
			if (Cfg_Del > 0) {
				mExStep = EmgExStep.Del;
				mExDelTime = System.currentTimeMillis(); //开始休息
			} else {
				mExStep = EmgExStep.Run; //没有间歇,继续检测
			}
		}
		return Done;
	}

	//检查新样本是否在阈值范围内保持足够时间
	void Update(EmgRecx Rec, float DeltaTime, int NumNewSamps) {
		if (IsRunning()) {
			if (mExStep == EmgExStep.Del) {
				// With Cfg_Del = 1, checking resumes once 1000 ms have passed; samples that arrive
				// during the rest are never checked.
				if (System.currentTimeMillis() - mExDelTime >= Cfg_Del * 1000) {
					mExStep = EmgExStep.Run; //开始检测
				}
			} else //运动模式 ,运行状态
			{
				synchronized (Rec.Dat_Sync) {
					if (NumNewSamps > 0) {
						//更新计数值
						int NumCheck = Math.min(NumNewSamps, Rec.Dat_Read);
						int RangeBeg = Rec.Dat_Read - NumCheck; //新鲜数据起始段-位置
						int RangeEnd = Rec.Dat_Read;

						for (int i = RangeBeg; i < RangeEnd; i++) {
							float Val; //当前值
							if (Cfg_Flt == 0) {
								Val = Rec.GetOneRms(i);
							} else {
								Val = Rec.GetOneDat(i);
							} //原始利用接口

							boolean Ok = true; //符合标准
							// With both bounds enabled a sample must satisfy Cfg_AboveVal <= Val
							// <= Cfg_BelowVal; with the defaults 20 and 50, a value of 20 passes
							// and 51 fails.
							if (Ok && Cfg_AboveEnb) { //正向只动作
								if (Val < Cfg_AboveVal) {
									Ok = false;
								}
							}

							if (Ok && Cfg_BelowEnb) {
								if (Val > Cfg_BelowVal) {
									Ok = false;
								}
							}

							if (Ok) { //继续保存
								if (mNumOk == 0) {
									OnExerEvent(true, true);
								}
								mNumOk++;
								// Seconds are floored, so with Cfg_KeepTime 10 a hold counts only
								// once a full 10 s of samples have accumulated.
								mSecOk = (int) Math.floor(Rec.DataToTime(mNumOk)); //内部存储是按照真实时间存储
								if (mSecOk >= Cfg_KeepTime) {
									boolean Ret = OnHoldTimeReach(Rec);
									if (Ret || mExStep == EmgExStep.Del) {
										// The loop ends when the channel finishes or when a
										// repetition enters Del, so the rest pause is honoured.
										break;
									}
								}
							} else {
								// Any out-of-bounds sample restarts the hold from zero.
								mNumOk = 0;
								mSecOk = 0;
							}
						}
					}
				}
			}
		}
	}
}
