/*
 * Draws the header bar at the top of an AFrag, which must be its parent. It places an optional
 * device-status box on the left, an optional drop-down button on the right (only in Idex builds),
 * and a title between them. Clicks on the device box connect or disconnect the device's hardware.
 * Clicks on the title or button send menu commands to the owning gask, and swipes switch or
 * maximize the view. OnDraw rebuilds the device name and title text only when their inputs change,
 * caching them in the DevName_* and TT_* fields.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

class AFragHead extends ACtrl {
	/**
	 * When true, no device box is built, device clicks fall through, and the title stays the
	 * constructor text.
	 */
	final boolean mNoDevice;
	/**
	 * When true, the title is a plain label with no button, and title clicks and drags fall
	 * through to the superclass.
	 */
	final boolean mNoFragCtrl;

	/**
	 * This form always keeps the frag controls enabled.
	 */
	AFragHead(MainActivity Activity, int CtrlId, String Text, boolean NoDevice) {
		super(Activity, CtrlId);
		mNoDevice = NoDevice;
		mNoFragCtrl = false;
		mCtrlText = Text;
	}

	AFragHead(MainActivity Activity, int CtrlId, String Text, boolean NoDevice, boolean NoFragCtrl) {
		super(Activity, CtrlId);
		mNoDevice = NoDevice;
		mNoFragCtrl = NoFragCtrl;
		mCtrlText = Text;
	}

	@Override
	boolean OnLayoutBegin(boolean FirstLayout) {
		if (!super.OnLayoutBegin(FirstLayout))
			return false;
		// Layout runs only on non-first passes. Children are created lazily and afterwards only
		// repositioned, so repeated layouts never attach duplicates.
		if (!FirstLayout) {
			int _cw = mCtrlRect.width();
			int _ch = mCtrlRect.height();
			// Margin is 1% of the shorter side, at least 1 px; e.g. 600x40 gives round(0.4)=0,
			// raised to 1, so cw=598 and ch=38.
			int cm = Math.max(1, Math.round(Math.min(_cw, _ch) * 0.01f));
			int cw = _cw - cm * 2;
			int ch = _ch - cm * 2;

			int cl = cm, cr = cl + cw, ct = cm, cb = ct + ch;

			// 设备
			int TitleL;
			if (mNoDevice)
				TitleL = cm;
			else {
				// Font is capped by 5% of width or half the height; e.g. cw=598, ch=38 gives
				// min(29.9, 19)=19.
				float DevTextSize = Math.min(cw * 0.05f, ch * 0.5f);
				// The device box is square, with its side equal to the content height.
				int DevNameL = cm, DevNameR = DevNameL + ch;
				if (mDevState == null) {
					mDevState = new ADevState(mActivity, DevNameL, ct, DevNameR, cb);
					Ctrl_AttachChild(mDevState);
				}
				mDevState.Ctrl_SetTextAttr(true, false, DevTextSize);
				mDevState.mCtrlRect.set(DevNameL, ct, DevNameR, cb);
				TitleL = DevNameR + cm;
			}

			// FragCtrl
			int TitleR;
			if (!mNoFragCtrl && Config.IdexBuild) {
				float ButtonTextSize = Math.min(cw * 0.05f, ch * 0.5f);
				int ButtonSize = ch;
				// The square button is flush with the right content edge; e.g. cr=599, ch=38 gives
				// ButtonL=561.
				int ButtonL = cr - ButtonSize, ButtonT = ct, ButtonR = ButtonL + ButtonSize, ButtonB = ButtonT
						+ ButtonSize;
				if (mButton == null) {
					mButton = new AButton(mActivity, -1, "▼", ButtonL, ButtonT, ButtonR, ButtonB);
					Ctrl_AttachChild(mButton);
				}
				mButton.Ctrl_SetTextAttr(true, true, ButtonTextSize);
				mButton.mCtrlRect.set(ButtonL, ButtonT, ButtonR, ButtonB);
				// Continuing the example, TitleR=560 and TitleL=1+38+1=40, so the title keeps a
				// one-margin gap on each side.
				TitleR = ButtonL - cm;
			} else
				TitleR = cr;

			// 标题
			int TitleT = ct, TitleB = cb;
			float TitleTextSize = ACtrlUtil.UiButtonMaxTextSize;
			if (mTitle == null) {
				// The title's type is fixed at first creation: a label with no frag controls,
				// otherwise a clickable button.
				if (mNoFragCtrl) {
					mTitle = new ALabel(mActivity, -1, mCtrlText, TitleL, TitleT, TitleR, TitleB);
				} else {
					mTitle = new AButton(mActivity, -1, mCtrlText, TitleL, TitleT, TitleR, TitleB);
				}
				Ctrl_AttachChild(mTitle);
			}
			mTitle.Ctrl_SetTextAttr(true, true, TitleTextSize);
			mTitle.mCtrlRect.set(TitleL, TitleT, TitleR, TitleB);

			return true;
		}
		return false;
	}

	@Override
	void OnCreate(boolean FirstCreate) {
	}

	@Override
	boolean OnCommand(Object Ctrl, int CtrlId) {
		if (!mNoDevice && Ctrl == mDevState) {
			// GetDevName returns null here for an index at or past the configured channel count
			// (and also when config is missing), which is reported as virtual. The toggle is
			// skipped while a connection attempt is in progress.
			if (IDD >= 0) {
				String DevName = GetDevName(IDD, false, null);
				if (DevName == null)
					AToast.Show("Virtual channel.");
				else {
					int IddHardware = BlueInfo.GetHardwareIdd(IDD);
					BlueInfo B = mActivity.BT_GetInfo(IddHardware);
					if (!B.InProgress) {
						if (!B.Connected)
							mActivity.mExecutor.Dev_Connect(IddHardware);
						else
							mActivity.mExecutor.Dev_Disconnect(IddHardware);
					}
				}
			}
			return true;
		}
		// A title click sends Cmd_Menu2 and a button click sends Cmd_Menu1 to the gask whose frag
		// part holds this head. The click is consumed even if no gask matches.
		if (!mNoFragCtrl && (Ctrl == mTitle || Ctrl == mButton)) {
			ACtrl Root = Ctrl_GetRoot();
			if (Root instanceof AViewIdex) {
				AViewIdex Idex = (AViewIdex) Root;
				AIdexGask Gask = AIdexGask.FindGaskWithFragPart(Idex.mBody.mGasks, AIdexGask.SearchWithFragHead, this);
				if (Gask != null) {
					Gask.OnCommand(Gask, (Ctrl != mButton ? AIdexGask.Cmd_Menu2 : AIdexGask.Cmd_Menu1));
				}
			}
			return true;
		}
		return super.OnCommand(Ctrl, CtrlId);
	}

	// Drag之后的状态
	boolean mDragOn, mDragHorz, mDragPass;
	final Point mDragMov = new Point();

	@Override
	boolean OnCmdDragEvent(CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		if (mNoFragCtrl)
			return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);

		// Thresholds scale with the shorter window side; e.g. 1000 gives detection at 10 px and a
		// pass at 100 px.
		int MinSide = Math.min(ww, wh);
		float DetectW = MinSide * 0.01f, HorzPassW = MinSide * 0.1f, VertPassH = MinSide * 0.1f;

		if (Evt == CmdDragEvent.Up || Evt == CmdDragEvent.Cancel) {
			// Only an Up with the threshold passed commits. A horizontal swipe, or any swipe
			// outside Idex builds, switches page; a vertical swipe in Idex builds maximizes or
			// restores, and only in IdexMode.
			if (mDragOn && mDragPass && Evt == CmdDragEvent.Up) {
				AFrag Frag = (AFrag) mCtrlParent;
				if (!Config.IdexBuild || mDragHorz)
					if (ADocx.IdexMode) {
						if (Frag.mCtrlParent instanceof AIdexGask)
							((AIdexGask) Frag.mCtrlParent).OnSelectWork(AIdexGask.NWork_SwtPage);
					} else
						Frag.SwitchPage();
				else {
					if (ADocx.IdexMode) {
						if (Frag.mCtrlParent instanceof AIdexGask)
							((AIdexGask) Frag.mCtrlParent).OnSelectWork(AIdexGask.NWork_SwtFull);
					}
				}
			}
			mDragOn = false;
		} else if (Evt == CmdDragEvent.Move) {
			int DelX = DragEnd.x - DragBeg.x, DelY = DragEnd.y - DragBeg.y;
			int AbsX = Math.abs(DelX), AbsY = Math.abs(DelY);

			// The first move past the detect threshold locks the direction by the larger axis,
			// with ties going horizontal, and consumes the event. Later moves measure the pass
			// against the locked axis only.
			if (!mDragOn && (AbsX >= DetectW || AbsY >= DetectW)) {
				mDragOn = true;
				mDragPass = false;
				mDragHorz = AbsX >= AbsY;
				String Msg;
				if (!Config.IdexBuild)
					Msg = "Swipe: View switch";
				else if (mDragHorz)
					Msg = "Swipe horizontal: View switch";
				else
					Msg = "Swipe vertical: View maximize/restore";
				AToast.Show(Msg);
				return true;
			}

			if (mDragOn) {
				mDragMov.set(DelX, DelY);
				if (mDragHorz) {
					mDragMov.y = 0;
					mDragPass = Math.abs(mDragMov.x) >= HorzPassW;
				} else {
					mDragMov.x = 0;
					mDragPass = Math.abs(mDragMov.y) >= VertPassH;
				}
			}
		}

		return false;
	}

	/**
	 * Returns NullName when the frag, document or config is missing. In Exer mode the type name is
	 * forced according to the document class.
	 */
	String GetDevName(int IDD, boolean PassVirtual, String NullName) {
		AFrag F = (AFrag) mCtrlParent;
		if (F == null || F.mDoc == null || F.mDoc.AppConf == null)
			return NullName;

		String PredefinedDvtName = null;
		if (AIdex.IsMode(AIdex.Exer)) {
			if (F != null && F.mDoc instanceof Pu1Exer)
				PredefinedDvtName = "PUL";
			else
				PredefinedDvtName = "A2P";
		}

		return GetDevNameEx(F.mDoc.AppConf, IDD, PassVirtual, NullName, PredefinedDvtName);
	}

	/**
	 * Builds the type name plus a 1-based two-digit index when the index is below the configured
	 * count; e.g. "PUL", D=2, NumChns=4 gives "PUL-03". With PassVirtual, D=5 gives "PUL-02<V>". A
	 * negative IDD, an unlisted class, or a virtual index without PassVirtual yields NullName.
	 */
	static String GetDevNameEx(AConfData Conf, int IDD, boolean PassVirtual, String NullName, String ForceDvtName) {
		String Name = NullName;

		int C, D, NumChns;
		String DvtName;
		if (IDD >= 0) {
			C = BlueInfo.IddClass(IDD);
			D = BlueInfo.IddIndex(IDD);
			
			switch (C) {
			case BlueInfo.ClassMon:
				NumChns = Conf.mNumChns[ADocx.DvtMon];
				if (ForceDvtName != null)
					DvtName = ForceDvtName;
				else
					DvtName = AIdex.ModTypeNames[1];
				if (D < NumChns)
					Name = String.format("%s-%02d", DvtName, (D + 1));
				else if (PassVirtual)
					Name = String.format("%s-%02d<V>", DvtName, (D - NumChns + 1));
				break;
			case BlueInfo.ClassEmg:
				NumChns = Conf.mNumChns[ADocx.DvtEmg];
				if (ForceDvtName != null)
					DvtName = ForceDvtName;
				else
					DvtName = AIdex.ModTypeNames[0];
				if (D < NumChns)
					Name = String.format("%s-%02d", DvtName, (D + 1));
				else if (PassVirtual)
					Name = String.format("%s-%02d<V>", DvtName, (D - NumChns + 1));
				break;
			case BlueInfo.ClassPus:
			case BlueInfo.ClassPul:
				NumChns = Conf.mNumChns[ADocx.DvtPu2];
				if (ForceDvtName != null)
					DvtName = ForceDvtName;
				else if (AIdex.IsPuxTypePul(D))
					DvtName = "PUL";
				else
					DvtName = "A2P";
				if (D < NumChns)
					Name = String.format("%s-%02d", DvtName, (D + 1));
				else if (PassVirtual)
					Name = String.format("%s-%02d<V>", DvtName, (D - NumChns + 1));
				break;
			}
		}

		return Name;
	}

	/**
	 * Stays -1 until assigned; negative values resolve to the null name.
	 */
	int IDD = -1;
	ACtrl mTitle;
	AButton mButton;
	ADevState mDevState;

	/**
	 * Starts at -2, so it never equals the initial IDD and the first draw computes the name.
	 */
	private int DevName_IDD = -2, DevName_PuxType;
	private String DevNameString = "";

	/**
	 * The -32767 sentinels force the title to be built on the first draw.
	 */
	private int TT_IDD = -32767, TT_FPG = -32767, TT_RecPartSpec = -32767, TT_EmgTestMode = -32767,
			TT_EmgAnalMode = -32767, TT_Pu2TestMode = -32767, TT_Pu2ExerMode = -32767;
	private Class<? extends AFrag> TT_FragClass = null;

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		// Root Label
		int PuxType;
		// -1 means not Pux, 1 means PUL type, otherwise 0. It is part of the name cache key
		// because Pux names depend on it.
		if (!BlueInfo.IsPux(IDD))
			PuxType = -1;
		else if (AIdex.IsPuxTypePul(BlueInfo.IddIndex(IDD)))
			PuxType = 1;
		else
			PuxType = 0;
		if (!mNoDevice && (DevName_IDD != IDD || DevName_PuxType != PuxType)) {
			DevName_IDD = IDD;
			DevName_PuxType = PuxType;
			DevNameString = GetDevName(DevName_IDD, true, "NUL");
		}

		// Status index runs 0 disconnected, 1 connecting, 2 connected but not running, 3 running
		// with data within 1500 ms, 4 running with stale data.
		if (!mNoDevice && mDevState != null) {
			BlueInfo B = mActivity.BT_GetInfo(BlueInfo.GetHardwareIdd(IDD));
			Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);
			int StaIndex;
			int DevColor;
			if (B.Connected) {
				boolean Running;
				long RecentMs;
				if (Dev != null) {
					Running = Dev.mRunning;
					RecentMs = Dev.RecentDataMs;
				} else {
					Running = false;
					RecentMs = 0;
				}
				if (!Running) {
					StaIndex = 2;
					DevColor = 0xFF3CB878;
				} else if (System.currentTimeMillis() - RecentMs >= 1500) {
					StaIndex = 4;
					DevColor = 0xFFFFBA00;
				} else {
					StaIndex = 3;
					DevColor = 0xFF00BFF3;
				}
			} else if (B.InProgress) {
				StaIndex = 1;
				DevColor = 0xFFFF0000;
			} else {
				StaIndex = 0;
				DevColor = 0xFFCCCCCC;
			}
			mDevState.StaIndex = StaIndex;
			mDevState.mCtrlBgColor = DevColor;
		}

		// RootTitle
		AFrag Frag = (AFrag) mCtrlParent;
		int _RecPartSpec = (Frag.mRec == null ? 0 : Frag.mRec.mPartSpec);
		int _EmgTestMode = (Frag.mRec == null ? -1 : Frag.mRec.GetXpInt("EmgTestMode", -1));
		int _Pu2ExerMode;
		if (Frag instanceof AFragPu1Exer)
			_Pu2ExerMode = 2;
		else if (Frag instanceof AFragPu2Exe1)
			_Pu2ExerMode = 0;
		else if (Frag instanceof AFragPu2Exe2)
			_Pu2ExerMode = 1;
		else
			_Pu2ExerMode = -1;
		// Exercise screens are titled by their exercise, not as a test.
		int _Pu2TestMode = ((PuxType < 0 || _Pu2ExerMode >= 0) ? -1 : PuxType);
		Class<? extends AFrag> _FragClass = Frag.getClass();

		if (TT_IDD != IDD || TT_RecPartSpec != _RecPartSpec || TT_EmgTestMode != _EmgTestMode
				|| TT_Pu2TestMode != _Pu2TestMode || TT_Pu2ExerMode != _Pu2ExerMode || TT_FragClass != _FragClass) {
			TT_IDD = IDD;
			TT_RecPartSpec = _RecPartSpec;
			TT_EmgTestMode = _EmgTestMode;
			TT_Pu2TestMode = _Pu2TestMode;
			TT_Pu2ExerMode = _Pu2ExerMode;
			TT_FragClass = _FragClass;

			String NewTitle;
			if (mNoDevice)
				NewTitle = mCtrlText;
			else {
				String ModeStr = null;
				// Mode priority is EMG test mode, then Pux test, then exercise, then a class-name
				// fallback. An out-of-range EMG mode is shown 1-based, e.g. 7 gives "Mode? 8".
				if (_EmgTestMode >= 0) {
					String Prefix;
					if (TT_FragClass.getSimpleName().contains("Test"))
						Prefix = "Test: ";
					else
						Prefix = "Analysis: ";
					if (_EmgTestMode >= 0 && _EmgTestMode < EmgTest.TestMode_Names.length)
						ModeStr = Prefix + EmgTest.TestMode_Names[_EmgTestMode];
					else
						ModeStr = Prefix + "Mode? " + (_EmgTestMode + 1);
				} else if (_Pu2TestMode >= 0) {
					if (_Pu2TestMode == 0)
						ModeStr = "Test: A2P";
					else
						ModeStr = "Test: PUL";
				} else if (_Pu2ExerMode >= 0) {
					if (_Pu2ExerMode == 0)
						ModeStr = "Exer: Balance";
					else if (_Pu2ExerMode == 1)
						ModeStr = "Exer: Keep";
					else
						ModeStr = "Exer: PUL";
				} else if (TT_FragClass != null) {
					String ClsName = TT_FragClass.getSimpleName();
					if (ClsName.contains("Test"))
						ModeStr = "Test";
					else if (ClsName.contains("Anal"))
						ModeStr = "Analysis";
					else if (ClsName.contains("Exe"))
						ModeStr = "Exercise";
				}

				if (ModeStr != null)
					NewTitle = "[" + DevNameString + "] " + ModeStr;
				else
					NewTitle = "[" + DevNameString + "]";

				// The second title line is the part description for EMG or Mon devices, otherwise
				// the document filename. It is omitted if neither exists.
				String PartSpecStr = null;
				if (BlueInfo.IsEmg(TT_IDD))
					PartSpecStr = AIdex.GetEmgPartDesc(TT_RecPartSpec, null);
				else if (BlueInfo.IsMon(TT_IDD))
					PartSpecStr = AIdex.GetMonPartDesc(TT_RecPartSpec, null);
				ADocx Doc = Frag.mDoc;

				if (PartSpecStr == null && Doc != null && Doc.Filename != null)
					PartSpecStr = Doc.Filename;
				if (PartSpecStr != null)
					NewTitle = NewTitle + "\r\n" + PartSpecStr;
			}

			mTitle.mCtrlText = NewTitle;
		}

		// While dragging, the overlay is the outer rect shifted by the drag offset and grown 10%
		// per side. It uses lightened red once the pass threshold is met, lightened black before,
		// with alpha masked to at most 0x88.
		if (mDragOn) {
			int ax = mDragMov.x, ay = mDragMov.y;
			Rect rc = mCtrlRectOut;

			int InfX = rc.width() * 1 / 10;
			int InfY = rc.height() * 1 / 10;
			mWindow.OvRect_Reset();
			mWindow.OvRect_Fill = true;
			mWindow.OvRect_Color = Utils.Lighten(mDragPass ? 0xFFFF0000 : 0xFF000000) & 0x88FFFFFF;
			mWindow.OvRect_Rect.set(rc);
			mWindow.OvRect_Rect.offset(ax, ay);
			mWindow.OvRect_Rect.inset(-InfX, -InfY);
		}
	}
}
