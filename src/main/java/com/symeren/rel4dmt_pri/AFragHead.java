/*
 * Header strip for a fragment, with a device-state box on the left, a title in the middle and, on
 * Idex builds, a small switch button on the right. OnLayoutBegin creates and positions these
 * children. OnDraw refreshes the device status color and rebuilds the title text only when its
 * inputs change. OnCommand turns taps into connect/disconnect or into commands for the enclosing
 * Idex gasket. Drag state is kept across OnCmdDragEvent calls in the mDrag fields; OnDraw reads it
 * to paint an overlay, and the Up event acts on it. Several methods cast mCtrlParent to AFrag, so
 * the parent must be one.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

class AFragHead extends ACtrl {
    /**
     * mNoDevice hides the device box and keeps the title as the fixed text. mNoFragCtrl makes the
     * title a plain label, drops the right button, ignores title taps and hands drags to the
     * superclass.
     */
    final boolean        mNoDevice,mNoFragCtrl;
    ADevState        mDevState;
    ACtrl          mTitle;
    AButton mButton; //Idex gasket view workset switcher

    AFragHead(MainActivity Activity, int CtrlId, String Text, boolean NoDevice) {
        super(Activity, CtrlId);
        mNoDevice = NoDevice;
        mNoFragCtrl=false;
        mCtrlText = Text;
    }

    /**
     * Same as the first constructor, but lets the caller turn off the switch button, title
     * commands and drag handling.
     */
    AFragHead(MainActivity Activity, int CtrlId, String Text, boolean NoDevice,boolean NoFragCtrl) {
        super(Activity, CtrlId);
        mNoDevice = NoDevice;
        mNoFragCtrl=NoFragCtrl;
        mCtrlText = Text;
    }

    /**
     * IDD of the device this header shows; -1 until set. Negative values skip the connect toggle
     * and give the NullName fallback as the device name.
     */
    int    IDD = -1; //State

    @Override boolean OnLayoutBegin(boolean FirstLayout) {
        if (!super.OnLayoutBegin(FirstLayout)) {
            return (false);
        }
        // The first layout pass returns false without building children; they are built and sized
        // on later passes.
        if (FirstLayout)  {
            return (false);
        }
        int _cw = mCtrlRect.width(), _ch = mCtrlRect.height();
        // Margin is 1% of the shorter side, at least 1: an 800x60 rect gives round(0.6)=1, so the
        // inner area is 798x58.
        int cm = Math.max( 1, Math.round(Math.min(_cw,_ch) * 0.01f) ); // Device/name info text margin
        int cw = _cw - cm*2 , ch = _ch - cm*2;
        int cl = cm    , cr = cl + cw;
        int ct = cm    , cb = ct + ch;

        // Device / name
        int TitleL;
        if (mNoDevice) {
            TitleL = cm;
        } else {
            float DevTextSize = Math.min( cw*0.05f, ch*0.50f );
            // The device box is a square as wide as the inner height, at the left inner edge; the
            // title starts one margin to its right.
            int DevNameL = cl, DevNameR = cl+ch;
            // Children are created once and reused; later passes only update text size and rect.
            if (mDevState == null) {
                mDevState = new ADevState(mActivity, DevNameL,ct, DevNameR,cb);
                Ctrl_AttachChild(mDevState);
            }
            mDevState.Ctrl_SetTextAttr(true, false, DevTextSize);
            mDevState.mCtrlRect.set( DevNameL,ct, DevNameR,cb );
            TitleL = DevNameR + cm;
        }
        int TitleR;
        // The switch button is a square of side ch at the right inner edge, only on Idex builds
        // with fragment control on; otherwise the title runs to the right inner edge.
        if (!mNoFragCtrl && Config.IdexBuild) {
            float ButtonTextSize = Math.min(cw * 0.05f, ch * 0.50f);
            int ButtonSize = ch;
            int ButtonL = cr - ButtonSize, ButtonT = ct;
            int ButtonR = ButtonL + ButtonSize, ButtonB = ButtonT + ButtonSize;
            if (mButton == null) {
                mButton = new AButton(mActivity, -1, "▼", ButtonL, ButtonT, ButtonR, ButtonB);
                Ctrl_AttachChild(mButton);
            }
            mButton.Ctrl_SetTextAttr(true, true, ButtonTextSize);
            mButton.mCtrlRect.set(ButtonL, ButtonT, ButtonR, ButtonB);
            TitleR = ButtonL - cm;
        }else{
            TitleR = cr;
        }

        int TitleT=ct,TitleB=cb; float TitleTextSize=ACtrlUtil.UiButtonMaxTextSize;
        // The title kind is fixed at first creation: a label when mNoFragCtrl is set, else a
        // button whose taps OnCommand handles.
        if (mTitle == null) {
            ACtrl MCtrlTitle;
            if (mNoFragCtrl) {
                MCtrlTitle = new ALabel(mActivity, -1, mCtrlText, TitleL, TitleT, TitleR, TitleB);
            }else {
                MCtrlTitle = new AButton(mActivity, -1, mCtrlText, TitleL, TitleT, TitleR, TitleB);
            }
            Ctrl_AttachChild((mTitle=MCtrlTitle));
        }
        mTitle.Ctrl_SetTextAttr(true, true, TitleTextSize);
        mTitle.mCtrlRect.set(TitleL, TitleT, TitleR, TitleB);
        return (true);
    }

    @Override void OnCreate(boolean FirstCreate) {
    }

    // Layout dragging
    boolean        mDragHorz, mDragOn,mDragPass;
    final Point    mDragMov = new Point();

    @Override boolean OnCommand(Object Ctrl, int CtrlId) {
        // A tap on the device box toggles the hardware connection for IDD unless one is already in
        // progress. A null name from GetDevName with PassVirtual false means no real channel name
        // was found, so only a toast is shown. The tap is consumed even when IDD is negative.
        if (!mNoDevice && Ctrl == mDevState) { //'Connect/Disconnect' Bluetooth connection
            if (IDD >= 0) {
                if (GetDevName(IDD,false,null) == null) {
                    AToast.Show("Virtual channel.");
                }else {
                    int IddHardware = BlueInfo.GetHardwareIdd(IDD);
                    BlueInfo B = mActivity.BT_GetInfo(IddHardware);
                    if (!B.InProgress) {
                        if (!B.Connected) {
                            mActivity.mExecutor.Dev_Connect(IddHardware);
                        }else {
                            mActivity.mExecutor.Dev_Disconnect(IddHardware);
                        }
                    }
                }
            }
            return (true);
        }

        // The title and the button both forward to the gasket of the Idex root that holds this
        // header, with command 0 for the button and 1 for the title. The tap is consumed even when
        // no gasket is found.
        if (!mNoFragCtrl && (Ctrl == mTitle||Ctrl == mButton)) { //Idex gasket view workset switcher
            ACtrl Root = Ctrl_GetRoot();
            if (Root instanceof AViewIdex) {
                AViewIdex Idex = (AViewIdex)Root;
                AIdexGask Gask = AIdexGask.FindGaskWithFragPart(Idex.mBody.mGasks, 1, this);
                if (Gask != null) {
                    Gask.OnCommand(Gask,Ctrl==mButton?0:1);
                }
            }
            return (true);
        }
        return (super.OnCommand(Ctrl,CtrlId));
    }

    @Override boolean OnCmdDragEvent(CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg,Point DragEnd) {
        if (mNoFragCtrl) {
            return(super.OnCmdDragEvent(Evt,Ctrl,Cmd,DragBeg,DragEnd));
        }

        // Thresholds scale with the smaller of ww and wh: at 1000 a drag starts after 10 units of
        // movement and passes after 100 along its locked axis.
        int MinSide = Math.min(ww,wh);
        float DetectW= MinSide*0.01f; //A press and move this length would start the drag
        float HorzPassW=MinSide*0.10f; //Horizontal layout drag, length needed to pass
        float VertPassH=MinSide*0.10f; //Vertical layout drag, length needed to pass
        // Up or Cancel ends the drag, but only an Up after the pass length acts. A horizontal drag
        // (any drag on non-Idex builds) switches page outside Idex mode; in Idex mode it selects
        // work 5 on a gasket parent and otherwise does nothing. A vertical drag selects work 6
        // only in Idex mode with a gasket parent.
        if (Evt == CmdDragEvent.Up || Evt == CmdDragEvent.Cancel) {
            if (mDragOn && mDragPass && Evt==CmdDragEvent.Up) {
                // The do/while(false) lets each break leave the branch chain early.
                do {
                    AFrag F = (AFrag) mCtrlParent;
                    if (!Config.IdexBuild||mDragHorz) {
                        if (ADocx.IdexMode) {
                            if (F.mCtrlParent instanceof AIdexGask) {
                                ((AIdexGask)F.mCtrlParent).OnSelectWork(5);
                            }
                            break;
                        }
                        F.SwitchPage();
                        break;
                    }else { //vertical drag!
                        if (ADocx.IdexMode) {
                            if (F.mCtrlParent instanceof AIdexGask) {
                                ((AIdexGask)F.mCtrlParent).OnSelectWork(6);
                                break;
                            }
                        }
                    }
                }while(false);
            }
            mDragOn = false;
            return (false);
        }

        if (Evt == CmdDragEvent.Move) {
            int DelX = DragEnd.x-DragBeg.x, DelY = DragEnd.y-DragBeg.y;
            int AbsX = Math.abs(DelX), AbsY = Math.abs(DelY);
            // Direction locks when movement first reaches DetectW on either axis, and ties go
            // horizontal. That event shows a hint toast and returns true; later moves return
            // false.
            if (!mDragOn && (AbsX >= DetectW || AbsY >= DetectW)) {
                mDragOn = true;
                mDragPass = false;
                mDragHorz = AbsX >= AbsY;
                String Msg;
                if (!Config.IdexBuild) {
                    Msg = "Swipe: View switch";
                }else if (mDragHorz) {
                    Msg = "Swipe horizontal: View switch";
                }else {
                    Msg = "Swipe vertical: View maximize/restore";
                }
                AToast.Show(Msg);
                return (true);
            }
            // The off-axis part is zeroed so the overlay slides only along the locked axis.
            // mDragPass is re-checked on every move, so moving back below the threshold cancels
            // the pass.
            if (mDragOn) {
                mDragMov.set(DelX,DelY);
                if (mDragHorz) {
                    mDragMov.y = 0;
                    mDragPass = Math.abs(mDragMov.x) >= HorzPassW;
                }else {
                    mDragMov.x = 0;
                    mDragPass = Math.abs(mDragMov.y) >= VertPassH;
                }
            }
        }
        return (false);
    }

    /**
     * Builds the display name for IDD from the parent fragment's document config. It returns
     * NullName unchanged when the parent, document or config is missing. In mode 3 the prefix is
     * forced by document type instead of being chosen from IDD.
     */
    String GetDevName(int IDD,boolean PassVirtual,String NullName) {
        AFrag F = (AFrag)mCtrlParent;
        if (F != null && F.mDoc != null && F.mDoc.AppConf != null) {
            String DvtName = null;
            if ( AIdex.IsMode(3) ) {
                if (F != null && F.mDoc != null && F.mDoc instanceof Pu1Exer) {
                    DvtName = "PUL";
                }else {
                    DvtName = "A2P";
                }
            }
            NullName = GetDevNameEx(F.mDoc.AppConf,IDD,PassVirtual,NullName,DvtName);
        }
        return (NullName);
    }

    /**
     * Formats a class-specific prefix plus a two-digit, 1-based index: index 2 with 4 channels
     * gives PREFIX-03. An index past the channel count gets a virtual number counted after the
     * real ones (index 5 of 4 gives PREFIX-02<V>), but only when PassVirtual is set; otherwise the
     * result is NullName. Negative IDDs and classes other than 0-3 also return NullName.
     */
    static String GetDevNameEx(AConfData Conf,int IDD, boolean PassVirtual, String NullName,String ForceDvtName) {
        String Res = NullName;
        if (IDD >= 0) {
            int C = BlueInfo.IddClass(IDD), D = BlueInfo.IddIndex(IDD);
            switch (C) {
                case 0: {
                    // Class 0 reads its channel count and default name from slot 1; class 1 reads
                    // them from slot 0.
                    int   NumChns = Conf.mNumChns[1];
                    String DvtName = (ForceDvtName != null ? ForceDvtName : AIdex.ModTypeNames[1]);
                    if (D < NumChns) {
                        Res = String.format("%s-%02d",       DvtName, D+1);
                    }else if (PassVirtual) {
                        Res = String.format("%s-%02d<V>",    DvtName, (D-NumChns+1) );
                    }
                }break;
                case 1: {
                    int   NumChns = Conf.mNumChns[0];
                    String DvtName = (ForceDvtName != null ? ForceDvtName : AIdex.ModTypeNames[0]);
                    if (D < NumChns) {
                        Res = String.format("%s-%02d",       DvtName, D+1);
                    }else if (PassVirtual) {
                        Res = String.format("%s-%02d<V>",    DvtName, (D-NumChns+1) );
                    }
                }break;
                case 2:
                // Classes 2 and 3 share slot 2 and pick PUL or A2P from the index unless a name is
                // forced.
                case 3: {
                    int   NumChns = Conf.mNumChns[2];
                    String DvtName = ForceDvtName;
                    if (DvtName == null) {
                        if (AIdex.IsPuxTypePul(D)) {
                            DvtName = "PUL";
                        }else {
                            DvtName = "A2P";
                        }
                    }
                    if (D < NumChns) {
                        Res = String.format("%s-%02d",       DvtName, D+1);
                    }else if (PassVirtual) {
                        Res = String.format("%s-%02d<V>",    DvtName, (D-NumChns+1) );
                    }
                }break;
            }
        }
        return (Res);
    }

    /**
     * Starts at -2 so the first draw, with IDD at -1, builds the name.
     */
    private int        DevName_IDD = -2;
    private int        DevName_PuxType;
    private String        DevNameString = "";
    /**
     * Title cache keys: the title is rebuilt only when one of them differs from the current value.
     * TT_FragClass starts null and the parent class is never null, so the first draw always
     * rebuilds.
     */
    private        int        TT_IDD = -0x7FFF,TT_FPG = -0x7FFF;
    private        int        TT_RecPartSpec = -0x7FFF, TT_EmgTestMode = -0x7FFF, TT_EmgAnalMode = -0x7FFF;
    private        int        TT_Pu2TestMode = -0x7FFF, TT_Pu2ExerMode = -0x7FFF;
    private        Class<? extends AFrag> TT_FragClass = null;

    @Override void OnDraw(Canvas C, Paint P, UiSet UiRoot,UiSet UiDown) {
        int PuxType;
        // PuxType is -1 for non-Pux IDDs, 1 for PUL-type indexes and 0 otherwise. It is part of
        // the name cache key because the class 2/3 prefix depends on it.
        if (!BlueInfo.IsPux(IDD)) {
            PuxType = -1;
        }else {
            PuxType = ( AIdex.IsPuxTypePul(BlueInfo.IddIndex(IDD)) ? 1 : 0 );
        }
        // Names are cached with PassVirtual on and "NUL" as the fallback, so virtual channels
        // still get a label.
        if (!mNoDevice && (DevName_IDD != IDD || DevName_PuxType != PuxType)) {
            DevName_IDD = IDD;
            DevName_PuxType = PuxType;
            DevNameString = GetDevName(DevName_IDD,true,"NUL");
        }
        if (!mNoDevice && mDevState != null) {
            int StaIndex; int DevColor;
            BlueInfo B = mActivity.BT_GetInfo(BlueInfo.GetHardwareIdd(IDD));
            Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);
            // Status index and color: not connected gives 0, connecting gives 1. Connected but not
            // running, or with no device object, gives 2. Running with data in the last 1500 ms
            // gives 3; running without recent data gives 4.
            if (B.Connected) {
                boolean Running = false; long RecentMs = 0;
                if (Dev != null) {
                    Running = Dev.mRunning;
                    RecentMs = Dev.RecentDataMs;
                }
                if (!Running) {
                    StaIndex = 2;
                    DevColor = 0xFF3CB878;
                }else {
                    long CurMs = System.currentTimeMillis();
                    if (CurMs - RecentMs < 1500) { // Data flowing recently
                        StaIndex = 3;
                        DevColor = 0xFF00BFF3;
                    }else {
                        StaIndex = 4;
                        DevColor = 0xFFFFB900;
                    }
                }
            }else {
                if (!B.InProgress) {
                    StaIndex = 0;
                    DevColor = 0xFFCCCCCC;
                }else {
                    StaIndex = 1;
                    DevColor = 0xFFFF0000;
                }
            }
            mDevState.StaIndex = StaIndex;
            mDevState.mCtrlBgColor = DevColor;
        }

        AFrag       F = (AFrag) mCtrlParent;
        // A null mRec gives part spec 0 and no EMG test mode.
        int _RecPartSpec      = (F.mRec==null ? 0 : F.mRec.mPartSpec);
        int _EmgTestMode      = (F.mRec==null ?-1 : F.mRec.GetXpInt("EmgTestMode",-1));
        // The Pux test mode is suppressed on the three exercise fragment types, which set the
        // exercise mode to 2, 0 or 1 instead.
        int _Pu2TestMode      = ( (PuxType < 0 || F instanceof AFragPu1Exer || F instanceof AFragPu2Exe1 || F instanceof AFragPu2Exe2) ? -1 : PuxType );
        int _Pu2ExerMode;
        if (F instanceof AFragPu1Exer) {
            _Pu2ExerMode = 2;
        }else if (F instanceof AFragPu2Exe1) {
            _Pu2ExerMode = 0;
        }else if (F instanceof AFragPu2Exe2) {
            _Pu2ExerMode = 1;
        }else {
            _Pu2ExerMode = -1;
        }
        Class<? extends AFrag> _FragClass = F.getClass();

        if (   TT_IDD != IDD
                || TT_RecPartSpec        != _RecPartSpec    || TT_EmgTestMode  != _EmgTestMode   || TT_Pu2TestMode   != _Pu2TestMode
                || TT_Pu2ExerMode        != _Pu2ExerMode    || TT_FragClass    != _FragClass) {
            TT_IDD             = IDD;
            TT_RecPartSpec     = _RecPartSpec;
            TT_EmgTestMode     = _EmgTestMode;
            TT_Pu2TestMode     = _Pu2TestMode;
            TT_Pu2ExerMode     = _Pu2ExerMode;
            TT_FragClass       = _FragClass;
            {
                String NewTitle;
                if (mNoDevice) {
                    NewTitle = mCtrlText;
                }else {
                    // Mode text priority: EMG test mode, then Pux test mode, then exercise mode,
                    // then the fragment class name. An out-of-range EMG mode shows its 1-based
                    // number, so mode 7 with five names gives "Mode? 8".
                    String ModeStr = null;
                    if (_EmgTestMode >= 0) {
                        String Prefix;
                        if (TT_FragClass.getSimpleName().contains("Test")) {
                            Prefix = "Test: ";
                        }else {
                            Prefix = "Analysis: ";
                        }
                        if (_EmgTestMode >= 0 && _EmgTestMode < EmgTest.TestMode_Names.length) {
                            ModeStr = Prefix + EmgTest.TestMode_Names[_EmgTestMode];
                        }else {
                            ModeStr = Prefix + "Mode? " + (_EmgTestMode+1);
                        }
                    }else if (_Pu2TestMode >= 0) {
                        if (_Pu2TestMode == 0) {
                            ModeStr = "Test: A2P";
                        }else {
                            ModeStr = "Test: PUL";
                        }
                    }else  if (_Pu2ExerMode >= 0) {
                        if (_Pu2ExerMode == 0) {
                            ModeStr = "Exer: Balance";
                        }else  if (_Pu2ExerMode == 1) {
                            ModeStr = "Exer: Keep";
                        }else {
                            ModeStr = "Exer: PUL";
                        }
                    }else  if (TT_FragClass != null) {
                        String ClsName = TT_FragClass.getSimpleName();
                        if (ClsName.contains("Test")) {
                            ModeStr = "Test";
                        }else  if (ClsName.contains("Anal")) {
                            ModeStr = "Analysis";
                        }else  if (ClsName.contains("Exe")) {
                            ModeStr = "Exercise";
                        }
                    }
                    if (ModeStr != null) {
                        NewTitle = "[" + DevNameString + "] " + ModeStr;
                    }else {
                        NewTitle = "[" + DevNameString + "]";
                    }
                    {
                        // The second line, after \r\n, is the part description for EMG or Mon
                        // IDDs, falling back to the document filename. If neither exists, the
                        // title stays on one line.
                        String PartSpecStr = null;
                        if (BlueInfo.IsEmg(TT_IDD)) {
                            PartSpecStr = AIdex.GetEmgPartDesc(TT_RecPartSpec,null);
                        }else  if (BlueInfo.IsMon(TT_IDD)) {
                            PartSpecStr = AIdex.GetMonPartDesc(TT_RecPartSpec,null);
                        }
                        ADocx Doc = F.mDoc;
                        if (PartSpecStr == null && Doc != null && Doc.Filename != null) {
                            PartSpecStr = Doc.Filename;
                        }
                        if (PartSpecStr != null) {
                            NewTitle += ("\r\n" + PartSpecStr);
                        }
                    }
                }
                mTitle.mCtrlText = NewTitle;
            }
        }

        // While a drag is active, a translucent overlay is painted over the header. It is offset
        // by the locked-axis movement, grown on each side by a tenth of the width and height, and
        // changes tone once mDragPass is set.
        if (mDragOn) {
            int ax = mDragMov.x, ay = mDragMov.y;
            Rect rc = mCtrlRectOut;
            // Integer math runs left to right: a width of 300 gives 300*1/10 = 30.
            int InfX = rc.width() * 1/10, InfY = rc.height() * 1/10;
            // Reset first so no earlier overlay settings carry over.
            mWindow.OvRect_Reset();
            mWindow.OvRect_Fill = true;
            // ANDing with 0x88FFFFFF masks the alpha byte, which keeps the overlay translucent.
            mWindow.OvRect_Color = Utils.Lighten(mDragPass ? 0xFFFF0000 : 0xFF000000) & 0x88FFFFFF;
            mWindow.OvRect_Rect.set(rc); mWindow.OvRect_Rect.offset(ax,ay); mWindow.OvRect_Rect.inset(-InfX,-InfY);
        }
    }
}
