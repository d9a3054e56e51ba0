/*
 * Draws the header strip of a fragment: an optional device-state box on the left, an optional
 * drop-down button on the right, and a title label or button filling the space between. Layout
 * creates these children once and then only resizes them. Each draw recolours the state box from
 * the device's connection and data age. Each draw also rebuilds the title text, but only when its
 * inputs change. Taps and header swipes act on the hardware device or on the owning AIdexGask and
 * fragment, and the parent control is cast to AFrag in all of these paths.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

class AFragHead extends ACtrl {
    /**
     * Device id shown by this header; a negative value makes state-box taps do nothing and makes
     * GetDevNameEx return the fallback name.
     */
    int IDD = -1;
    /**
     * Cached inputs of the last title build; these sentinels and the null TT_FragClass, which
     * never equals Frag.getClass(), make the first OnDraw build the title.
     */
    private int TT_IDD = -32767;
    private int TT_FPG = -32767;
    private int TT_RecPartSpec = -32767;
    private int TT_EmgTestMode = -32767;
    private int TT_EmgAnalMode = -32767;
    private int TT_Pu2TestMode = -32767;
    private int TT_Pu2ExerMode = -32767;
    private Class<? extends AFrag> TT_FragClass = null;
    /**
     * Cache key for DevNameString; -2 differs from the initial IDD of -1, so the first draw
     * computes the name.
     */
    private int DevName_IDD = -2;
    private int DevName_PuxType;
    private String DevNameString = "";
    ADevState mDevState;
    ACtrl mTitle;
    /**
     * Current swipe offset with the off-axis part zeroed; OnDraw shifts the overlay rectangle by
     * it.
     */
    final Point mDragMov = new Point();
    /**
     * True from the moment a drag crosses the detection threshold until Up or Cancel.
     */
    boolean mDragOn;
    boolean mDragHorz;
    /**
     * True while the swipe has moved far enough along its locked axis to act on release.
     */
    boolean mDragPass;
    AButton mButton;
    /**
     * When set, no state box is made, the title keeps mCtrlText, and state-box handling is
     * skipped.
     */
    final boolean mNoDevice;
    /**
     * When set, the title is a plain label, no button is made, and taps and drags go to the base
     * ACtrl handlers.
     */
    final boolean mNoFragCtrl;

    /**
     * This form keeps fragment controls enabled: a title button, and a drop-down button in Idex
     * builds.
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
    void OnCreate(boolean FirstCreate) {

    }

    @Override
    boolean OnLayoutBegin(boolean FirstLayout) {
        // Children are created and placed only on non-first passes.
        if (!super.OnLayoutBegin(FirstLayout)) return false;
        if (!FirstLayout) {
            int _cw = mCtrlRect.width();
            int _ch = mCtrlRect.height();

            // The margin is 1% of the shorter side, at least 1; e.g. 600x60 gives round(0.6)=1, so
            // content is 598x58 starting at (1,1).
            int cm = Math.max(1, Math.round(Math.min(_cw, _ch) * 0.01f));
            int cw = _cw - cm * 2;
            int ch = _ch - cm * 2;
            int cl = cm;
            int cr = cl + cw;
            int ct = cm;
            int cb = ct + ch;

            int TitleL, TitleT, TitleR, TitleB; //AFragHeadXXX - Title
            float TitleTextSize = ACtrlUtil.UiButtonMaxTextSize;

            int DevNameL, DevNameT, DevNameR, DevNameB; //AFragXXX - DevState
            float DevTextSize;

            int ButtonL, ButtonT, ButtonR, ButtonB; //AFragHeadXXX - Button
            float ButtonTextSize;

            // DevName부분
            TitleL = cl;
            if (mNoDevice) {
                //DevName-Less Mode
            } else {
                // The state box is a square of the content height at the left. Text size is the
                // smaller of 5% of the width and half the height; e.g. 598x58 gives min(29.9,
                // 29)=29. The title starts one margin to the right of the box.
                DevTextSize = Math.min(cw * 0.05f, ch * 0.5f);
                DevNameL = cl;
                DevNameR = DevNameL + ch;
                DevNameT = ct;
                DevNameB = cb;

                // Children are attached only on first creation and later just resized, so repeated
                // layouts add no duplicates.
                if (mDevState == null) {
                    mDevState = new ADevState(mActivity, DevNameL, DevNameT, DevNameR, DevNameB);
                    Ctrl_AttachChild(mDevState);
                }
                mDevState.Ctrl_SetTextAttr(true, false, DevTextSize);
                mDevState.mCtrlRect.set(DevNameL, DevNameT, DevNameR, DevNameB);

                TitleL = DevNameR + cm;
            }

            // Button부분
            TitleR = cr;
            // Without the button the title reaches the right edge of the content.
            if (mNoFragCtrl || !Config.IdexBuild) {
                //No Ctrl-Fragment or Not Idex Mode are acceptable.
            } else {
                ButtonTextSize = Math.min(cw * 0.05f, ch * 0.5f);
                int ButtonSize = ch;

                // A square button of side ch is pinned to the right edge, and the title ends one
                // margin before it.
                ButtonL = cr - ButtonSize;
                ButtonT = ct;
                ButtonR = ButtonL + ButtonSize;
                ButtonB = ButtonT + ButtonSize;

                if (mButton == null) {
                    mButton = new AButton(mActivity, -1, "▼", ButtonL, ButtonT, ButtonR, ButtonB);
                    Ctrl_AttachChild(mButton);
                }
                mButton.Ctrl_SetTextAttr(true, true, ButtonTextSize);
                mButton.mCtrlRect.set(ButtonL, ButtonT, ButtonR, ButtonB);
                TitleR = ButtonL - cm;
            }

            TitleT = ct;
            TitleB = cb;

            // The title's type is fixed when it is created: a label when fragment controls are
            // off, otherwise a button whose commands OnCommand forwards to the gask.
            if (mTitle == null) {
                if (mNoFragCtrl) {
                    mTitle = new ALabel(mActivity, -1, mCtrlText, TitleL, TitleT, TitleR, TitleB);
                } else {
                    mTitle = new AButton(mActivity, -1, mCtrlText, TitleL, TitleT, TitleR, TitleB);
                }

                Ctrl_AttachChild(mTitle);
            }
            mTitle.Ctrl_SetTextAttr(true, true, TitleTextSize);
            mTitle.mCtrlRect.set(TitleL, TitleT, TitleR, TitleB);
        }
        // The first layout pass reports no layout
        return !FirstLayout;
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        // A tap on the state box toggles the hardware connection. If GetDevName, called with
        // virtual names suppressed, returns null, the channel is reported as virtual. While a
        // connection attempt is in progress, nothing is sent.
        if (!mNoDevice && Ctrl == mDevState) {
            if (IDD >= 0) {
                if (GetDevName(IDD, false, null) == null) {
                    AToast.Show("Virtual channel.");
                } else {
                    // Connect and disconnect act on the hardware id derived from IDD, not on IDD
                    // itself.
                    int IddHardware = BlueInfo.GetHardwareIdd(IDD);
                    BlueInfo B = mActivity.BT_GetInfo(IddHardware);
                    if (!B.InProgress) {
                        if (!B.Connected) {
                            mActivity.mExecutor.Dev_Connect(IddHardware);
                        } else {
                            mActivity.mExecutor.Dev_Disconnect(IddHardware);
                        }
                    }
                }
            }
        } else if (!mNoFragCtrl && (Ctrl == mTitle || Ctrl == mButton)) {
            // Taps on the title or button go to the gask that holds this header, found in the body
            // of the root AViewIdex; the title passes 1 and the button 0.
            final ACtrl Root = Ctrl_GetRoot();
            if (Root instanceof AViewIdex) {
                final AView View = (AView) Root;
                final AViewIdex Idex = (AViewIdex) View;

                AIdexGask Gask = AIdexGask.FindGaskWithFragPart(Idex.mBody.mGasks, 1, this);
                if (Gask != null) {
                    Gask.OnCommand(Gask, Ctrl != mButton ? 1 : 0);
                }
            }
        } else {
            // Other controls fall through to the base handler; the cases handled here return true.
            return super.OnCommand(Ctrl, CtrlId);
        }
        return true;
    }

    @Override
    boolean OnCmdDragEvent(CmdDragEvent Evt, ACtrl Target, int Cmd, Point DragBeg, Point DragEnd) {
        if (mNoFragCtrl) {
            return super.OnCmdDragEvent(Evt, Target, Cmd, DragBeg, DragEnd);
        } else {
            // Thresholds scale with the smaller of ww and wh; e.g. 1000 gives 10 to start a drag
            // and 100 along the axis to count as a pass.
            int MinSide = Math.min(ww, wh);

            float DetectW = MinSide * 0.01f;
            float HorzPassW = MinSide * 0.1f;
            float VertPassH = MinSide * 0.1f;

            // Release acts only on a started drag that passed; Cancel only clears the drag state.
            // Both return false.
            if (Evt == CmdDragEvent.Up || Evt == CmdDragEvent.Cancel) {
                if (mDragOn && mDragPass) {
                    if (Evt == CmdDragEvent.Up) {
                        // In Idex builds, a vertical swipe asks the parent gask for work 6 in Idex
                        // mode and does nothing otherwise. A horizontal swipe asks for work 5 in
                        // Idex mode and switches the fragment's page otherwise. Non-Idex builds
                        // treat both directions like the horizontal case.
                        final AFrag Frag = (AFrag) mCtrlParent;
                        if (Config.IdexBuild) {
                            if (!mDragHorz) {
                                if (ADocx.IdexMode) {
                                    if (Frag.mCtrlParent instanceof AIdexGask)
                                        ((AIdexGask) Frag.mCtrlParent).OnSelectWork(6);
                                }
                            } else {
                                if (ADocx.IdexMode) {
                                    if (Frag.mCtrlParent instanceof AIdexGask)
                                        ((AIdexGask) Frag.mCtrlParent).OnSelectWork(5);
                                } else {
                                    Frag.SwitchPage();
                                }
                            }
                        } else {
                            if (ADocx.IdexMode) {
                                if (Frag.mCtrlParent instanceof AIdexGask)
                                    ((AIdexGask) Frag.mCtrlParent).OnSelectWork(5);
                            } else {
                                Frag.SwitchPage();
                            }
                        }
                    }
                }
                mDragOn = false;
                return false;
            } else if (Evt == CmdDragEvent.Move) {
                int DelX = DragEnd.x - DragBeg.x;
                int DelY = DragEnd.y - DragBeg.y;
                int AbsX = Math.abs(DelX);
                int AbsY = Math.abs(DelY);
                // A drag starts once either axis moves by DetectW, and its direction is locked at
                // that point, with ties counted as horizontal. That first move only shows the hint
                // toast and returns true.
                if (!mDragOn) {
                    if (AbsX >= DetectW || AbsY >= DetectW) {
                        mDragOn = true;
                        mDragPass = false;
                        mDragHorz = (AbsX >= AbsY); //Horizontal Swipe
                        String Msg;
                        if (!Config.IdexBuild) {
                            Msg = "Swipe: View switch";
                        } else {
                            if (mDragHorz) {
                                Msg = "Swipe horizontal: View switch";
                            } else {
                                Msg = "Swipe vertical: View maximize/restore";
                            }
                        }

                        AToast.Show(Msg);
                        return true;
                    }
                }
                // Only the locked axis is kept, and pass is re-evaluated on every move, so moving
                // back under the threshold cancels the action on release.
                if (mDragOn) {
                    mDragMov.set(DelX, DelY);
                    if (mDragHorz) {
                        mDragMov.y = 0;
                        mDragPass = (Math.abs(mDragMov.x) >= HorzPassW);
                    } else {
                        mDragMov.x = 0;
                        mDragPass = (Math.abs(mDragMov.y) >= VertPassH);
                    }
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Resolves the display name through the config of the parent fragment's document, and returns
     * NullName when the fragment, document or config is missing. Under AIdex.IsMode(3) the prefix
     * is forced to PUL for Pu1Exer documents and to A2P for all others.
     */
    String GetDevName(int IDD, boolean PassVirtual, String NullName) {
        AFrag F = (AFrag)mCtrlParent;
        if(F != null && F.mDoc != null && F.mDoc.AppConf != null) {
            String PredefinedDvtName = null;
            if(AIdex.IsMode(3)) {
                if(F != null && F.mDoc instanceof Pu1Exer)
                    PredefinedDvtName = "PUL";
                else
                    PredefinedDvtName = "A2P";
            }
            NullName = GetDevNameEx(F.mDoc.AppConf, IDD, PassVirtual, NullName, PredefinedDvtName);
        }
        return NullName;
    }
    /**
     * Builds the prefix plus a 1-based two-digit index. Indices past the configured channel count
     * restart at 1 with a <V> suffix if PassVirtual is set; otherwise NullName comes back
     * unchanged. E.g. with 4 channels, index 2 gives "-03" and index 5 gives "-02<V>". Class 0
     * reads count and name slot 1, class 1 reads slot 0, and classes 2 and 3 share slot 2.
     */
    static String GetDevNameEx(AConfData Conf, int IDD, boolean PassVirtual, String NullName, String ForceDvtName) {
        if(IDD >= 0) {
            final int C = BlueInfo.IddClass(IDD);
            final int D = BlueInfo.IddIndex(IDD);
            switch (C) {
                case 0: {
                    final int NumChns = Conf.mNumChns[1];
                    final String DvtName = (ForceDvtName != null ? ForceDvtName : AIdex.ModTypeNames[1]);
                    if (D < NumChns) {
                        NullName = String.format("%s-%02d", DvtName, D + 1);
                    } else if (PassVirtual) {
                        NullName = String.format("%s-%02d<V>", DvtName, (D - NumChns) + 1);
                    }
                    break;
                }
                case 1: {
                    final int NumChns = Conf.mNumChns[0];
                    final String DvtName = (ForceDvtName != null ? ForceDvtName : AIdex.ModTypeNames[0]);
                    if (D < NumChns) {
                        NullName = String.format("%s-%02d", DvtName, D + 1);
                    } else if (PassVirtual) {
                        NullName = String.format("%s-%02d<V>", DvtName, (D - NumChns) + 1);
                    }
                    break;
                }
                case 2:
                case 3: {
                    final int NumChns = Conf.mNumChns[2];
                    // For classes 2 and 3 the prefix follows the device's pux type unless a forced
                    // name is given.
                    final String DvtName = (ForceDvtName != null ? ForceDvtName : (AIdex.IsPuxTypePul(D) ? "PUL" : "A2P"));
                    if (D < NumChns) {
                        NullName = String.format("%s-%02d", DvtName, D + 1);
                    } else if (PassVirtual) {
                        NullName = String.format("%s-%02d<V>", DvtName, (D - NumChns) + 1);
                    }
                    break;
                }
            }
        }
        return NullName;
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        // -1 for non-pux ids, otherwise 1 for the PUL type and 0 for the rest; it is part of the
        // name cache key because the prefix depends on it.
        final int PuxType = (!BlueInfo.IsPux(IDD) ? -1 :
                AIdex.IsPuxTypePul(BlueInfo.IddIndex(IDD)) ? 1 : 0);
        // The name is recomputed only when IDD or the pux type changes; virtual names are allowed,
        // and "NUL" is returned when no name resolves.
        if(!mNoDevice && (DevName_IDD != IDD || DevName_PuxType != PuxType)) {
            DevName_IDD = IDD;
            DevName_PuxType = PuxType;
            DevNameString = GetDevName(DevName_IDD, true, "NUL");
        }

        //ADevState
        if(!mNoDevice && mDevState != null) {
            final int StaIndex, DevColor;
            boolean Running = false;
            long RecentMs = 0;

            // The box shows one of five states: disconnected, connecting, connected but idle,
            // running with fresh data, or running with stale data.
            final BlueInfo B = mActivity.BT_GetInfo(BlueInfo.GetHardwareIdd(IDD));
            final Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);

            if (B.Connected) {
                if (Dev != null) {
                    Running = Dev.mRunning;
                    RecentMs = Dev.RecentDataMs;
                }

                if (!Running) {
                    StaIndex = 2;   //StaN
                    DevColor = -12797832; //SeaGreen
                } else if (System.currentTimeMillis() - RecentMs >= 1500) {
                    StaIndex = 4;   //StaD
                    DevColor = -17920; //Gold
                } else {
                    StaIndex = 3;   //StaC
                    DevColor = -16728077; //SkyBlue
                }
            } else if (B.InProgress) {
                StaIndex = 1;       //StaI
                DevColor = -65536; //Red
            } else {
                StaIndex = 0;       //StaF
                DevColor = -3355444; //LightGray
            }

            mDevState.StaIndex = StaIndex;
            mDevState.mCtrlBgColor = DevColor;
        }

        //Title부분
        final AFrag Frag = ((AFrag) mCtrlParent);
        // Title inputs are the record part spec (0 without a record), the EMG test mode (-1 if
        // absent), the pux test type and the exercise kind. The last two are -1 when they don't
        // apply, and exercise fragments suppress the pux test type.
        final int _RecPartSpec = (Frag.mRec == null ? 0 : Frag.mRec.mPartSpec);
        final int _EmgTestMode = (Frag.mRec == null ? -1 : Frag.mRec.GetXpInt("EmgTestMode", -1));
        final int _Pu2TestMode = (!BlueInfo.IsPux(IDD) || Frag instanceof AFragPu1Exer ||
                Frag instanceof AFragPu2Exe1 || Frag instanceof AFragPu2Exe2 ? -1 :
                AIdex.IsPuxTypePul(BlueInfo.IddIndex(IDD)) ? 1 : 0); //A2P Pul

        final int _Pu2ExerMode =
                (Frag instanceof AFragPu1Exer ? 2 : //PUL
                        Frag instanceof AFragPu2Exe1 ? 0 : //Balance
                                Frag instanceof AFragPu2Exe2 ? 1 : //Keep
                                        -1);


        final Class<? extends AFrag> _FragClass = Frag.getClass();

        // The title text is rebuilt only when one of these inputs differs from the cached copy.
        if (TT_IDD != IDD ||
                TT_RecPartSpec != _RecPartSpec ||
                TT_EmgTestMode != _EmgTestMode ||
                TT_Pu2TestMode != _Pu2TestMode ||
                TT_Pu2ExerMode != _Pu2ExerMode ||
                TT_FragClass != _FragClass
        ) {
            TT_IDD = IDD;
            TT_RecPartSpec = _RecPartSpec;
            TT_EmgTestMode = _EmgTestMode;
            TT_Pu2TestMode = _Pu2TestMode;
            TT_Pu2ExerMode = _Pu2ExerMode;
            TT_FragClass = _FragClass;

            String NewTitle;

            if (mNoDevice) {
                NewTitle = mCtrlText;
            } else {
                String ModeStr = null;
                // Mode text is chosen in this order: EMG test mode, then pux test type, then
                // exercise kind, then a word picked from the fragment class name.
                if (_EmgTestMode >= 0) {
                    String Prefix;
                    if (TT_FragClass.getSimpleName().contains("Test"))
                        Prefix = "Test: ";
                    else
                        Prefix = "Analysis: ";
                    // An out-of-range mode is shown as a 1-based number; e.g. mode 7 with five
                    // names gives "Mode? 8".
                    if (_EmgTestMode >= 0 && _EmgTestMode < EmgTest.TestMode_Names.length)
                        ModeStr = Prefix + EmgTest.TestMode_Names[_EmgTestMode];
                    else
                        ModeStr = Prefix + "Mode? " + (1 + _EmgTestMode);
                } else if (_Pu2TestMode >= 0) {
                    if (_Pu2TestMode == 0) {
                        ModeStr = "Test: A2P";
                    } else {
                        ModeStr = "Test: PUL";
                    }
                } else if (_Pu2ExerMode >= 0) {
                    if (_Pu2ExerMode == 0) {
                        ModeStr = "Exer: Balance";
                    } else if (_Pu2ExerMode == 1) {
                        ModeStr = "Exer: Keep";
                    } else {
                        ModeStr = "Exer: PUL";
                    }
                } else if (TT_FragClass != null) {
                    final String ClsName = TT_FragClass.getSimpleName();
                    if (ClsName.contains("Test")) {
                        ModeStr = "Test";
                    } else if (ClsName.contains("Anal")) {
                        ModeStr = "Analysis";
                    } else if (ClsName.contains("Exe")) {
                        ModeStr = "Exercise";
                    }
                }

                // ModeStr + DevNameString
                if (ModeStr != null)
                    NewTitle = "[" + DevNameString + "] " + ModeStr;
                else
                    NewTitle = "[" + DevNameString + "]";

                // The second line is the EMG or monitor part description, or the document filename
                // when there is none; the lines are joined with CR LF.
                String PartSpecStr = null;
                if (BlueInfo.IsEmg(TT_IDD))
                    PartSpecStr = AIdex.GetEmgPartDesc(TT_RecPartSpec, null);
                else if (BlueInfo.IsMon(TT_IDD))
                    PartSpecStr = AIdex.GetMonPartDesc(TT_RecPartSpec, null);

                ADocx Doc = Frag.mDoc;
                if (PartSpecStr == null && Doc != null && Doc.Filename != null)
                    PartSpecStr = Doc.Filename;
                if (PartSpecStr != null) {
                    NewTitle += "\r\n" + PartSpecStr;
                }
            }
            mTitle.mCtrlText = NewTitle;
        }

        // While dragging, the outer rect is shifted by the drag offset and grown on each side by
        // 10% of its width and height. It is then filled translucent, in lightened red once the
        // swipe passes and lightened black before that.
        if (mDragOn) {
            int ax = mDragMov.x;
            int ay = mDragMov.y;

            final Rect rc = mCtrlRectOut;
            int InfX = rc.width() * 1 / 10;
            int InfY = rc.height() * 1 / 10;
            mWindow.OvRect_Reset();
            mWindow.OvRect_Fill = true;
            mWindow.OvRect_Color = Utils.Lighten(mDragPass ? -65536 : -16777216) & 0x88ffffff;
            mWindow.OvRect_Rect.set(rc);
            mWindow.OvRect_Rect.offset(ax, ay);
            mWindow.OvRect_Rect.inset(-InfX, -InfY);
        }
    }
}
