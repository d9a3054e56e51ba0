/*
 * Runs an EMG page that shows up to eight channels side by side, each with a graph, connection
 * icon, scale buttons and a per-mode info panel, for muscle activity, reaction time and muscle
 * fatigue analysis. OnDraw rebuilds the enabled-channel to lane mapping every frame, reruns
 * DoLayout when the lane count changes, then draws the mode, tool, section, time and body panels
 * and registers their touch areas under command ids made of a block base plus channel index.
 * OnCommand stores the id in mNowCmd and dispatches to the Do* handlers, and the popup dialog
 * callbacks read mNowCmd again to learn which channel they answer. Starting, stopping and the
 * three MVIC buttons share per-channel sample marks, so a stop after logging averages RMS over the
 * marked stretches into a candidate MVIC. Mode, event ticks and channel flags are written to a
 * JSON file in OnDestroy and read back at construction.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// "EMGX" 페이지 정의
//
class APageEmgx extends ACtrl {
	/**
	 * Shared view whose per-channel mEmgTest documents and mEmgRecs recordings are read and
	 * adjusted throughout; taken from AViewIdex.This in the constructor.
	 */
	AViewIdex mView;

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// 설정값, 진단 파라메터 등 (File, Settings, Algorithm)
	//

	// 최대 채널 수
	static final int NumDevsMax = Math.min(8, 8);

	// "EMGX" - 화면 구성 - 계층 정의, "수직질서"(위->아래), "가시질서"(앞->뒤)
	static final int Cmd_Mode = 10, Cmd_RangeMode = 11;
	/**
	 * The three MVIC ids are consecutive, so DoToolMvic gets the stage 0 to 2 as mNowCmd minus
	 * Cmd_ToolMvic0.
	 */
	static final int Cmd_ToolPlay = 20, Cmd_ToolTick = 21, Cmd_ToolMvic0 = 22, Cmd_ToolMvic1 = 23, Cmd_ToolMvic2 = 24;
	static final int Cmd_Sect = 30;
	static final int Cmd_Time = 40;
	static final int Cmd_TimeScaleNeg = 50, Cmd_TimeScalePos = 51;
	/**
	 * Per-channel command ids are a block base plus channel index D, for example Cmd_BodyUser0 + 2
	 * is channel 2's user button, and handlers recover D by subtracting the base; blocks are 100
	 * apart, far more than NumDevsMax.
	 */
	static final int Cmd_BodyChnl0 = 100;
	static final int Cmd_BodyConn0 = 200;
	static final int Cmd_BodyGrph0 = 300;
	static final int Cmd_BodyGrphScaleNeg0 = 400;
	static final int Cmd_BodyGrphScalePos0 = 500;
	static final int Cmd_BodyUser0 = 600;
	static final int Cmd_BodyInfo0 = 700;

	// 모드 정의
	static final int Mode_MuscleActivity = 0, Mode_ReactionTime = 1, Mode_MuscleFatigue = 2, Mode_Exit = 3;
	/**
	 * Order matters: a tap on a graph advances GrpMode by one modulo GrpMode_Cnt, and the value
	 * also indexes mGrpModeNames.
	 */
	static final int GrpMode_Raw = 0, GrpMode_Rms = 1, GrpMode_Fft = 2, GrpMode_Rth = 3, GrpMode_Cnt = 4;

	// 레이아웃 설정 값
	static private final int Up_FrameColor = 0xff000000;
	static private final int Up_TimeTextColor = 0xff444444;
	static private final int Up_RawGridTextColor = 0xff888888;
	static private final int Up_RmsGridTextColor = 0xff888888;

	// 렌더링 버텍스 샘플 수
	static private int Up_NumVertexSamples_Raw = 16384;
	static private int Up_NumVertexSamples_Rms = 16384;

	// 드래그 대상 영역이 없을 때의 단위 영역
	static private final Rect UnitRect = new Rect(0, 0, 1, 1);

	// 레이아웃된 장치수(디스플레이 채널수), 이벤트 틱 수
	int mLayoutNumLanes;
	/**
	 * Number of valid entries at the front of mTickMils; entries at or beyond it are ignored when
	 * drawing and saving.
	 */
	int NumTicks;

	// 레이아웃 정의정보- 전체 Rect LTRB,WH, 각 태그 Rect LTRB,WH (각 채널 별 Chnl,Conn,Grph,Info)
	private int PageL, PageT, PageR, PageB, PageW, PageH;
	private int ModeT, ModeB, ModeH;
	private int ToolT, ToolB, ToolH;
	private int SectT, SectB, SectH;
	/**
	 * MinLaneS and MinLaneH are computed once, on the first layout, as if all NumDevsMax lanes
	 * were shown, and they size the connection icons so the icons do not change with the lane
	 * count.
	 */
	private int BodyT, BodyB, BodyH, LaneS, LaneH, MinLaneS, MinLaneH;
	private boolean mTimeSyncEnableIde;
	private int TimeT, TimeB, TimeH, MinTimeH;
	private int ChnlL, ChnlR, ChnlW;
	private int ConnL, ConnR, ConnW;
	private int GrphL, GrphR, GrphW;
	private int GsclL, GsclR, GsclW;
	private int InfoL, InfoR, InfoW;

	// 각 EMGX 채널별 설정정보
	static class EmgxInfo {
		/**
		 * Channel index of this entry, equal to its slot in mInfos.
		 */
		final int mIndex;
		// 채널 사용 여부
		boolean mEnabled;
		// 표시 및 분석 모드
		int GrpMode;
		// MVIC (측정 중 / 캡쳐 보관값, 자동 MVIC 계산용 Go)
		float mMvic, mMvicTemp;
		/**
		 * Recording sample count (Dat_Read) captured when each of the three MVIC buttons was
		 * pressed; 0 means that stage was not marked and DoToolStop skips it.
		 */
		final int[] mMvicGoIndices = new int[3];
		// MVIC / RTS 모드
		private final AUiValue uMaMvic = new AUiValue(), uMaMvicTemp = new AUiValue(), uMaMvicInfo = new AUiValue();
		private final AUiValue uMaMinRms = new AUiValue(), uMaMaxRms = new AUiValue(), uMaAvrRms = new AUiValue(), uMaOneRms = new AUiValue();
		private final AUiValue uMaMinRto = new AUiValue(), uMaMaxRto = new AUiValue(), uMaAvrRto = new AUiValue(), uMaOneRto = new AUiValue();
		private final AUiValue uMaInfo = new AUiValue(), uRtSdMul = new AUiValue(), uRtInfo = new AUiValue();
		/**
		 * One cached text per fatigue level, 90% down to 50% in steps of 10, filled in the
		 * constructor.
		 */
		private final AUiValue[] uMfRatios = new AUiValue[5];
		private final AUiValue uMfInfo = new AUiValue();
		// 생성자 - 디폴트 리셋
		EmgxInfo(int _Index) {
			mIndex = _Index;
			for (int i = 0; i < uMfRatios.length; i++)
				uMfRatios[i] = new AUiValue();
			// A new entry starts enabled with cleared MVIC data and the RMS graph mode.
			Reset(true);
		}

		/**
		 * Clears the measurement values and graph mode but leaves the cached AUiValue display
		 * texts; the caller chooses the enabled flag.
		 */
		void Reset(boolean _Enabled) {
			mEnabled = _Enabled;
			mMvic = 0;
			mMvicTemp = 0;
			Arrays.fill(mMvicGoIndices, 0);
			GrpMode = GrpMode_Rms;
		}
	}

	/**
	 * Entries are created in DoInitialize, one per channel index.
	 */
	final EmgxInfo mInfos[] = new EmgxInfo[NumDevsMax];

	// MVIC 타이머, 틱 타이머
	int mMode = Mode_MuscleActivity;
	/**
	 * Wall-clock time of each MVIC button press, 0 when not pressed since the last start;
	 * DrawToolPanel uses it to show Evaluating... or Complete!.
	 */
	final long[] mMvicGoMillis = new long[3];
	/**
	 * Event tick times in milliseconds relative to mPlayMils; the capacity of 128 bounds both
	 * DoToolTick and ApplyLayout.
	 */
	final long[] mTickMils = new long[128];
	/**
	 * Wall-clock time at the last start, the zero point for event ticks.
	 */
	long mPlayMils;

	// UI Action
	private int mNowCmd;
	/**
	 * Command id currently being dragged, -1 when none; DrawTime paints the time strip red while
	 * it equals Cmd_Time.
	 */
	private int Up_CtrlCmd = -1;
	final UiSelectPicker uiSelectPicker = new UiSelectPicker();
	final UiRangePicker uiRangePicker = new UiRangePicker();
	final UiTimeWindow uiTimeWindow = new UiTimeWindow();
	final UiTimeScroll uiTimeScroll = new UiTimeScroll();
	final UiValueScale uiValueScale = new UiValueScale();
	/**
	 * Direction locked for the current graph drag; it stays Up_CtrlDirNone until movement passes
	 * the threshold, and a drag that ends still undecided counts as a tap.
	 */
	private int Up_CtrlDir; // 1 == UiTimeScroll
	static final int Up_CtrlDirNone = 0, Up_CtrlDirHorz = 1, Up_CtrlDirVert = 2;
	/**
	 * Channel whose graph is being dragged, -1 otherwise; the render functions draw that channel's
	 * grid labels in red.
	 */
	private int mUiCtrlDevice = -1;
	/**
	 * True until the first OnDraw completes, which forces the cached range and reaction-time texts
	 * to be built once even when nothing reports a change.
	 */
	private boolean mFirstRender = true;
	private final AUiValue uTimeWindowText = new AUiValue();
	private final AUiValue uRangeX = new AUiValue();
	private final AUiValue uRangeY = new AUiValue();

	// 레이아웃 위치정보
	final Rect lModeGrid = new Rect(), lToolGrid = new Rect();
	final Rect lSectGrid = new Rect(), lSect = new Rect();
	final Rect lBodyGrid = new Rect(), lTimeGrid = new Rect(), lTime = new Rect();
	final Rect[] lChnls = new Rect[NumDevsMax];
	final Rect[] lConns = new Rect[NumDevsMax];
	final Rect[] lGrphs = new Rect[NumDevsMax];
	final Rect[] lInfos = new Rect[NumDevsMax];

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// 동작함수
	//

	APageEmgx(MainActivity _Activity) {
		// Passes -1 as the control id to the base class.
		super(_Activity, -1);
		mView = AViewIdex.This;
		// 내부 데이터 초기화
		DoInitialize();
	}

	/**
	 * Takes over time sync, resets per-channel state and document scales, then applies the saved
	 * layout without its ticks.
	 */
	private void DoInitialize() {
		// 메인 액티비티 타임싱크
		mTimeSyncEnableIde = AIdex.mTimeSyncEnable;
		// The previous value is kept in mTimeSyncEnableIde so OnDestroy can restore it.
		AViewIdex.This.App_SetTimeSyncEnable(true);
		// 채널별로, 뷰/도큐멘트 수정된 값 리셋
		for (int D = 0; D < NumDevsMax; D++) {
			// Reset gets the existing enabled flag back, so only the MVIC values and graph mode
			// are cleared here.
			if (mInfos[D] == null) mInfos[D] = new EmgxInfo(D);
			mInfos[D].Reset(mInfos[D].mEnabled);
			EmgTest Doc = mView.mEmgTest[D];
			Doc.RefTs().Reset(false);
			// Default graph scales; FftScale10 is in tenths, so 100 shows as 10.0 in Up_RenderFft.
			Doc.RawScale = 500;
			Doc.RawOffset = 0;
			Doc.RmsScale = 100;
			Doc.RmsScaleUi = 100;
			Doc.FftScale10 = 100;
		}
		// 기본 레이아웃 읽기
		try {
			// Any failure, such as no saved file yet, is swallowed and the defaults stay.
			String LayoutString = Utils.ReadString(GetDefaultLayoutFile());
			ApplyLayout(LayoutString, false);
		} catch (Exception e) {
		}
	}

	//
	// 페이지 레이아웃 - 페이지 크기 기준 화면 백분율
	//

	// 레이아웃 신규 - 입력 : 페이지 전체 영역
	private void DoLayout(int NumLanes) {
		// Recomputes only when the lane count changes; OnLayoutBegin sets mLayoutNumLanes to 0
		// first to force a rebuild after the page rect changes.
		if (mLayoutNumLanes != NumLanes) {
			mLayoutNumLanes = NumLanes;
			Rect rc = mCtrlRectOut;

			// 출력 : 1st-Flow - 페이지 전체 영역
			PageL = rc.left;
			PageT = rc.top;
			PageR = rc.right;
			PageB = rc.bottom;
			// Worked example for a page 1000 px high: mode 75, tool 75, section 50 and minimum
			// time 50, which leaves 750 px for lanes.
			PageW = PageR - PageL;
			PageH = PageB - PageT;

			// 타이틀 - 7.5% 처리
			ModeH = Math.round(PageH * 0.075f);
			ModeT = PageT;
			ModeB = ModeT + ModeH;

			// 툴 - 7.5% 처리
			ToolH = Math.round(PageH * 0.075f);
			ToolT = ModeB;
			ToolB = ToolT + ToolH;

			// 구간(타임스크롤V) - 5% 처리
			SectH = Math.round(PageH * 0.050f);
			SectT = ToolB;
			SectB = SectT + SectH;

			// 최소 시간축 높이
			MinTimeH = Math.round(PageH * 0.05f);

			// Min-Lane.S 처리
			if (MinLaneS == 0) {
				// With 750 px left and eight lanes, MinLaneS is 93; the gap is max(2, round(2.3))
				// = 2, so MinLaneH is 91.
				MinLaneS = (PageH - (ModeH + ToolH + SectH + MinTimeH)) / NumDevsMax;
				int LaneG = Math.max(2, Math.round(MinLaneS * 0.025f));
				MinLaneH = MinLaneS - LaneG;
			}

			// Lane.S, Lane.H 처리
			LaneS = (PageH - (ModeH + ToolH + SectH + MinTimeH)) / mLayoutNumLanes;
			// The lane gap is 2.5% of the lane pitch but at least 2 px; with three lanes LaneS is
			// 250, the gap 6 and LaneH 244.
			int LaneG = Math.max(2, Math.round(LaneS * 0.025f));
			LaneH = LaneS - LaneG;
			// Integer division can leave a remainder: seven lanes give LaneS 107 and BodyH 749 of
			// the 750 px.
			BodyH = LaneS * mLayoutNumLanes;
			BodyT = SectB;
			BodyB = BodyT + BodyH;

			// Time(TimeScaleH) - 남은 높이
			TimeH = PageH - (ModeH + ToolH + SectH + BodyH);
			// The time strip takes whatever height is left, so it absorbs that remainder; in the
			// seven-lane example TimeH is 51 instead of 50.
			TimeT = BodyB;
			TimeB = TimeT + TimeH;

			// 개별채널 디스플레이 메인 구성(L,W-R) 위치정보 조성
			ChnlW = Math.round(PageW * 0.05f); // 채널
			// Columns left to right are channel, connection, graph, scale buttons and info; for
			// PageW 1000 they are 50, 50, 600, 30 and a 270 px remainder, and info ends exactly at
			// PageR.
			ChnlL = PageL;
			ChnlR = ChnlL + ChnlW;
			ConnW = Math.round(PageW * 0.05f); // 컨넥션
			ConnL = ChnlR;
			ConnR = ConnL + ConnW;
			GrphW = Math.round(PageW * 0.60f); // 그래프
			GrphL = ConnR;
			GrphR = GrphL + GrphW;
			GsclW = Math.round(PageW * 0.03f); // 그래프-스케일
			GsclL = GrphR;
			GsclR = GsclL + GsclW;
			InfoW = PageW - (ChnlW + ConnW + GrphW + GsclW); // 정보
			InfoL = GsclR;
			InfoR = InfoL + InfoW;

			// Grid
			lModeGrid.set(PageL, ModeT, PageR, ModeB);
			lToolGrid.set(PageL, ToolT, PageR, ToolB);
			lSectGrid.set(PageL, SectT, PageR, SectB);
			// Section and time strips span only the graph column, so positions on them line up
			// with the lane graphs.
			lSect.set(GrphL, SectT, GrphR, SectB);
			lBodyGrid.set(PageL, BodyT, PageR, BodyB);
			lTimeGrid.set(PageL, TimeT, PageR, TimeB);
			lTime.set(GrphL, TimeT, GrphR, TimeB);

			// 채널별로 각 TLBR 조성
			for (int i = 0; i < mLayoutNumLanes; i++) {
				// Lane i starts at a multiple of LaneS; the last LaneS - LaneH pixels of each lane
				// are left as the gap.
				int LaneT = BodyT + LaneS * i;
				int LaneB = LaneT + LaneH;
				// Rects are created on first use and reused, so slots past mLayoutNumLanes may
				// still hold rects from an earlier, larger layout.
				if (lChnls[i] == null) lChnls[i] = new Rect();
				if (lConns[i] == null) lConns[i] = new Rect();
				if (lGrphs[i] == null) lGrphs[i] = new Rect();
				if (lInfos[i] == null) lInfos[i] = new Rect();
				lChnls[i].set(ChnlL, LaneT, ChnlR, LaneB);
				lConns[i].set(ConnL, LaneT, ConnR, LaneB);
				lGrphs[i].set(GrphL, LaneT, GrphR, LaneB);
				lInfos[i].set(InfoL, LaneT, InfoR, LaneB);
			}
		}
	}

	/**
	 * The same file is written by OnDestroy and read by DoInitialize.
	 */
	File GetDefaultLayoutFile() {
		return ADocx.GetSaveFile("EmgxLayout.json");
	}

	// 최초 생성 시 MVIC 적용
	@Override
	void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		// On first creation each document's RMS threshold is set from the stored MVIC, and the
		// graph modes are aligned with the loaded mode.
		if (FirstCreate) {
			// Doc 별로 MVIC 초기화
			for (int D = 0; D < NumDevsMax; D++)
				mView.mEmgTest[D].RmsThres = mInfos[D].mMvic;
			OnSetMode();
		}
	}

	@Override
	void OnDestroy() {
		super.OnDestroy();
		// 메인 액티비티 타임싱크
		AViewIdex.This.App_SetTimeSyncEnable(mTimeSyncEnableIde);
		// 기본 레이아웃 쓰기
		try {
			// Saves mMode, each tick as key mTickMils[i] for i below NumTicks, and each channel
			// flag as mEnabled[i]; ApplyLayout reads the same keys.
			JSONObject J1 = new JSONObject();
			Utils.JsonPut(J1, "mMode", mMode);
			for (int iTick = 0; iTick < NumTicks; iTick++)
				Utils.JsonPut(J1, "mTickMils[" + iTick + "]", mTickMils[iTick]);
			for (int iInfo = 0; iInfo < NumDevsMax; iInfo++)
				Utils.JsonPut(J1, "mEnabled[" + iInfo + "]", mInfos[iInfo].mEnabled);
			// toString(1) indents the JSON by one space per level.
			Utils.WriteString(GetDefaultLayoutFile(), J1.toString(1));
		} catch (Exception e) {
			TLog.logException(e);
		}
	}

	// 레이아웃 문자열로 설정
	void ApplyLayout(String LayoutString, boolean WithTicks) {
		try {
			// An empty string throws here and is logged by the catch, leaving every field as it
			// was.
			char FirstCh = LayoutString.charAt(0);
			if (FirstCh >= '0' && FirstCh <= '9') {
				// A string starting with a digit is taken as a bare mode number, for example "2"
				// selects Mode_MuscleFatigue, and nothing else changes.
				mMode = Integer.parseInt(LayoutString);
			} else {
				JSONObject JEmgx = new JSONObject(LayoutString);
				mMode = Utils.JsonGetI32(JEmgx, "mMode", 0);
				// Ticks load only when asked; DoInitialize passes false, so saved ticks are not
				// restored at startup.
				if (WithTicks) {
					NumTicks = 0;
					for (int iTick = 0; iTick < mTickMils.length; iTick++) {
						long TickMils = Utils.JsonGetI64(JEmgx, "mTickMils[" + iTick + "]", -1L);
						// Reading stops at the first missing key (default -1), so keys must be
						// contiguous from 0; at most 128 are read.
						if (TickMils < 0) break;
						mTickMils[iTick] = TickMils;
						NumTicks = iTick + 1;
					}
				}
				// A missing channel flag defaults to enabled.
				for (int iInfo = 0; iInfo < NumDevsMax; iInfo++)
					mInfos[iInfo].mEnabled = Utils.JsonGetBool(JEmgx, "mEnabled[" + iInfo + "]", true);
			}
		} catch (Exception e) {
			TLog.logException(e);
		}
	}

	// 레이아웃 이전 - (New layout invalidated, Refresh)
	@Override
	boolean OnLayoutBegin(boolean FirstLayout) {
		// 레이아웃 생성- 초기 레이아웃에서는 호출하지 않음
		if (super.OnLayoutBegin(FirstLayout) && !FirstLayout) {
			// Forces DoLayout to rebuild for eight lanes; the next OnDraw lays out again if fewer
			// channels are enabled.
			mLayoutNumLanes = 0;
			DoLayout(NumDevsMax);
			Ctrl_InvalidateCommands();
			return true;
		}
		return false;
	}

	// EmgScale 보정- 입력 0 정규화, +1, -1
	static int GrpScaleCorrect(float Scale, int ScaleAdjust) {
		// Snaps a scale to the 1-2-5 series and optionally steps it one notch; first the value is
		// divided by 10 until below 10 while Fract counts the factor, so 500 becomes 5 with Fract
		// 100.
		int Fract = 1;
		while (Scale >= 10) {
			Scale /= 10;
			Fract *= 10;
		}
		int Leading;
		// The leading digit rounds to 1, 2 or 5 at thresholds 1.5, 3.5 and 7.5; above 7.5 it
		// becomes 1 of the next decade, so 8 gives 10.
		if (Scale <= 1.5f)
			Leading = 1;
		else if (Scale <= 3.5f)
			Leading = 2;
		else if (Scale <= 7.5f)
			Leading = 5;
		else {
			Leading = 1;
			Fract *= 10;
		}
		int RVal;
		// With no step, 500 returns 500 and 300 returns 200.
		if (ScaleAdjust == 0)
			RVal = Leading * Fract;
		else {
			// Stepping up goes 1 to 2 to 5 to 10, so 500 with +1 gives 1000.
			if (ScaleAdjust > 0) {
				if (Leading == 5) {
					Leading = 1;
					Fract *= 10;
				} else if (Leading == 1) {
					Leading = 2;
				} else
					Leading = 5;
			} else {
				// Stepping down goes 2 to 1 and 1 to 5 of the decade below, so 500 with -1 gives
				// 200 and 100 with -1 gives 50.
				if (Leading == 1) {
					Leading = 5;
					Fract /= 10;
				} else if (Leading == 2)
					Leading = 1;
				else
					Leading = 2;
			}
			// Fract /= 10 turns 1 into 0, so a scale of 1 stepped down would give 0; the max keeps
			// the result at least 1.
			RVal = Math.max(1, Leading * Fract);
		}
		return RVal;
	}

	// 모드 변경 후 그래프 타입 처리
	private void OnSetMode() {
		// %MVIC 그래프는 근활성도 모드 전용
		if (mMode == Mode_MuscleActivity) {
			// Muscle activity forces the %MVIC graph on every channel; other modes turn any %MVIC
			// graph back into RMS and leave raw and FFT alone.
			for (int D = 0; D < NumDevsMax; D++)
				mInfos[D].GrpMode = GrpMode_Rth;
		} else {
			for (int D = 0; D < NumDevsMax; D++)
				if (mInfos[D].GrpMode == GrpMode_Rth) mInfos[D].GrpMode = GrpMode_Rms;
		}
	}

	//
	// 명령처리 - 다이얼로그 결과
	//

	@Override
	void PopupEditDialog_OnSelect(String Text) {
		// MVIC Set
		if (mNowCmd >= Cmd_BodyUser0 && mNowCmd < Cmd_BodyUser0 + NumDevsMax) {
			// mNowCmd still holds the id last set by OnCommand, the user button that opened this
			// dialog, which gives the channel.
			int D = mNowCmd - Cmd_BodyUser0;
			if (mMode == Mode_MuscleActivity) {
				// Text that is not a number leaves the MVIC unchanged.
				try {
					// The new MVIC also becomes the document's RmsThres, which is passed to
					// GetApplyMvic when percentages are drawn.
					mInfos[D].mMvic = Float.parseFloat(Text.trim());
					mView.mEmgTest[D].RmsThres = mInfos[D].mMvic;
					AToast.Show(mBodyChnlNames[D] + " MVIC saved");
				} catch (NumberFormatException e) {
					AToast.Show("Invalid input.");
				}
			}
		}
	}

	@Override
	void PopupSelectDialog_OnSelect(int ListIndex, String ListItem) {
		// MODE Set
		if (mNowCmd == Cmd_Mode) {
			// The list is mModeNames followed by Exit, so the index equals the mode constant and
			// index 3 is Mode_Exit.
			final int NewMode = ListIndex;
			if (NewMode == Mode_Exit) {
				// Exit leaves the page through ChangeMode(0) without touching mMode.
				mView.ChangeMode(0);
			} else {
				mMode = NewMode;
				Ctrl_InvalidateCommands();
				OnSetMode();
			}
			// MVIC Select
		} else if (mNowCmd >= Cmd_BodyUser0 && mNowCmd < Cmd_BodyUser0 + NumDevsMax) {
			int D = mNowCmd - Cmd_BodyUser0;
			if (mMode == Mode_MuscleActivity) {
				// Index 0 opens the numeric edit dialog, prefilled with the current MVIC to one
				// decimal.
				if (ListIndex == 0) {
					PopupEditDialog("MVIC edit", "Enter:", String.format("%.1f", mInfos[D].mMvic), true);
				} else {
					float NewMvic;
					if (ListIndex == 1) {
						// Index 1 takes the recording's maximum RMS.
						NewMvic = mView.mEmgRecs[D].Rms_Max;
					} else {
						// Index 2 is offered only when mMvicTemp was nonzero; it is consumed and
						// cleared, so the option is absent from the next dialog.
						NewMvic = mInfos[D].mMvicTemp;
						mInfos[D].mMvicTemp = 0;
					}
					mInfos[D].mMvic = NewMvic;
					mView.mEmgTest[D].RmsThres = NewMvic;
					AToast.Show(mBodyChnlNames[D] + " MVIC saved");
				}
			} else if (mMode == Mode_ReactionTime) {
				// The reaction time list is 1 SD to 5 SD, so index 0 sets CfgSd 1.
				mView.mEmgTest[D].m2.CfgSd = ListIndex + 1;
			}
		}
	}

	private void DoMode() {
		// Mode changes are refused while measuring.
		if (AIdex.mRunning) AToast.Show("Measurement running");
		else {
			ArrayList<String> Items = new ArrayList<>();
			Collections.addAll(Items, mModeNames);
			// Appended last so its index is Mode_Exit.
			Items.add("Exit");
			PopupSelectDialog("Mode select...", Items);
		}
	}

	private void DoRangeMode() {
		// Toggles between range and point analysis; the section drag and the info texts read this
		// flag.
		AIdex.mRangeMode = !AIdex.mRangeMode; // 쓰기
		mView.App_OnSwitchRangeMode();
	}

	private void DoToolPlay(boolean PlayWithLogging) {
		// Ready, GO - To Ready
		if (!PlayWithLogging) {
			// Ready: measurement starts without logging.
			TLog.v("EMGX PLAY: ready");
			AToast.Show("Ready");
			// Go, Stop - To Start
		} else {
			// Stop - 측정 중지, To Start
			if (AIdex.mRunning) {
				// Running without logging (GO pressed): stop first and let DoToolStop post a
				// restart with logging.
				TLog.v("EMGX PLAY: stop - for start");
				DoToolStop(true);
				return;
				// Start - 로깅 시작
			} else {
				TLog.v("EMGX PLAY: start");
				AToast.Show("Start");
				// Logging begins; later PLAY presses reach DoToolStop(false) through OnCommand.
				AIdex.mLogging = true;
			}
		}
		// Ready- 측정 시작 대기열 조성
		ArrayList<ADocx> DocList = new ArrayList<>();
		// Only enabled channels are started, and their MVIC marks are cleared so a mark from an
		// older recording cannot be averaged into the new one.
		for (int D = 0; D < NumDevsMax; D++) {
			if (mInfos[D].mEnabled) {
				// MVIC Go 인덱스 리셋
				Arrays.fill(mInfos[D].mMvicGoIndices, 0);
				DocList.add(mView.mEmgTest[D]);
			}
		}
		// MVIC, 이벤트 타이머 초기화
		Arrays.fill(mMvicGoMillis, 0L);
		// Event ticks are timed from this moment.
		mPlayMils = System.currentTimeMillis();
		Arrays.fill(mTickMils, 0L);
		NumTicks = 0;

		// Both the ready and the logging paths start the same list of enabled documents.
		mView.App_StartStopEx(DocList, false, null);
	}

	// 측정 정지 - 로깅 중이었으면 MVIC 구간 평균 산출
	private void DoToolStop(boolean PlayWithLoggingOnStop) {
		AToast.Show("Stop");
		// Captured before stopping so the callback knows whether this run was logging.
		final boolean _Logging = AIdex.mLogging;
		mView.App_StopRunning(_Logging, _Logging, true, new Runnable() {
			@Override
			public void run() {
				// After a logged muscle activity run, each enabled channel averages RMS inside
				// each marked MVIC stage and then averages the valid stages.
				if (_Logging && mMode == Mode_MuscleActivity) {
					for (int D = 0; D < NumDevsMax; D++) {
						if (mInfos[D].mEnabled) {
							EmgRecx mRec = mView.mEmgRecs[D];
							int IntDps = EmgTest.IntDps(mRec.Dps);
							// Last readable sample index, 0 for an empty recording; every window
							// bound is clamped to it.
							int IdxMax = Math.max(0, mRec.Dat_Read - 1);
							double ValueSum = 0;
							int NumStagesValid = 0;
							for (int iStage = 0; iStage < 3; iStage++) {
								if (mInfos[D].mMvicGoIndices[iStage] != 0) {
									// Each window skips a lead-in of mEmgMvicForeSecs and spans
									// mEmgMvicBodySecs; at 1000 samples per second with 2 and 3
									// seconds, a mark at 5000 averages samples 7000 to 9999.
									int Start = Math.min(IdxMax, mInfos[D].mMvicGoIndices[iStage] + AConfData.mEmgMvicForeSecs * IntDps);
									int End = Math.min(IdxMax, Start + AConfData.mEmgMvicBodySecs * IntDps);
									// A window squeezed to nothing by the clamp is skipped and not
									// counted.
									if (End - Start > 0) {
										double Sum = 0;
										for (int i = Start; i < End; i++) Sum += mRec.GetOneRms(i);
										float Avr = (float) (Sum / Math.max(1, End - Start));
										ValueSum += Avr; // Cal
										NumStagesValid++; // Count
									}
								}
							}
							if (NumStagesValid > 0) {
								// Stage means count equally whatever their lengths; the result
								// waits in mMvicTemp until the user picks it in the MVIC dialog.
								float Avr = (float) (ValueSum / NumStagesValid);
								mInfos[D].mMvicTemp = Avr;
								AToast.Show(NumStagesValid + " measurements average saved as MVIC/RVC factor: " + String.format("%.1f", Avr));
							}
						}
					}
				}
				// Rerun
				if (PlayWithLoggingOnStop)
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Posted to mHandler rather than called inline, so the restart runs
							// after this stop callback has returned.
							DoToolPlay(true);
						}
					});
			}
		});
	}

	private void DoToolTick() {
		// Ticks are taken only while running, and once 128 are stored further presses do nothing.
		if (!AIdex.mRunning) AToast.Show("Add event while measurement running");
		else if (NumTicks < mTickMils.length) {
			AToast.Show("Event added");
			// Stored as milliseconds since the run started.
			mTickMils[NumTicks++] = System.currentTimeMillis() - mPlayMils;
		}
	}

	// MVIC 샘플링 시작 지점 기록
	private void DoToolMvic() {
		// 기능 적용 검사
		if (mMode == Mode_MuscleActivity) {
			// MVIC marks are taken only in muscle activity mode and while measuring.
			if (!AIdex.mRunning) {
				AToast.Show("Sample MVIC while measurement running");
			} else {
				// Stage 0 to 2, from which of the three MVIC buttons was pressed.
				int iMvic = mNowCmd - Cmd_ToolMvic0;
				AToast.Show("MVIC " + (iMvic + 1) + " sampling started");
				for (int D = 0; D < NumDevsMax; D++) {
					if (mInfos[D].mEnabled && mView.mEmgTest[D].Running) {
						// The current sample count marks where the effort begins; pressing the
						// same button again overwrites the mark.
						mInfos[D].mMvicGoIndices[iMvic] = mView.mEmgRecs[D].Dat_Read;
					}
				}
				// Starts the Evaluating... display for this stage in DrawToolPanel.
				mMvicGoMillis[iMvic] = System.currentTimeMillis();
			}
		}
	}

	private void DoBodyChnl() {
		if (AIdex.mRunning) {
			AToast.Show("Measurement running");
		} else {
			// Invalidated before the toggle; OnDraw also lays out again when the enabled count
			// changes.
			Ctrl_InvalidateCommands();
			int D = mNowCmd - Cmd_BodyChnl0;
			// Enabling always succeeds; disabling is refused while only one lane is laid out, so
			// at least one channel stays shown.
			if (!mInfos[D].mEnabled) {
				mInfos[D].mEnabled = true;
			} else {
				if (mLayoutNumLanes <= 1) AToast.Show("At least one channel should be active");
				else mInfos[D].mEnabled = false;
			}
		}
	}

	private void DoBodyConn() {
		if (AIdex.mRunning) {
			AToast.Show("Measurement running");
		} else {
			int D = mNowCmd - Cmd_BodyConn0;
			// EMG 장치 IDD 는 256 부터
			int IDD = D + 256;
			// Logical channel ids start at 256; GetHardwareIdd maps one to the id used for
			// Bluetooth state and connect calls.
			int H_IDD = BlueInfo.GetHardwareIdd(IDD);
			int HwD = H_IDD - 256;
			BlueInfo B = mActivity.BT_GetInfo(H_IDD);
			// Presses during a pending connection are ignored; otherwise the button toggles
			// between connect and disconnect.
			if (!B.InProgress) {
				if (!B.Connected) {
					mActivity.mExecutor.Dev_Connect(H_IDD);
				} else {
					AToast.Show(mBodyChnlNames[D] + " disconnect");
					mActivity.mExecutor.Dev_Disconnect(H_IDD);
				}
			}
		}
	}

	//
	// 명령처리 - 채널별 사용자 설정
	//

	// 채널 단위로, MVIC 값 설정 다이얼로그 실행
	private void DoBodyUser() {
		if (AIdex.mRunning) {
			// While measuring, only a toast is shown and no dialog opens.
			AToast.Show("\uce21\uc815 \uc911 \uc124\uc815\uac12 \ubcc0\uacbd \ubd88\uac00");
		} else {
			int D = mNowCmd - Cmd_BodyUser0;
			// MVIC 다이얼로그
			if (mMode == Mode_MuscleActivity) {
				// Item order must match the index handling in PopupSelectDialog_OnSelect: custom
				// value, recording maximum, then the sampled MVIC when there is one.
				ArrayList<String> Items = new ArrayList<>();
				// 수동 입력
				Items.add("Custom input value as MVIC");
				// 측정 최대값
				String Item = "Measurement maximum(" + String.format("%.1f", mView.mEmgRecs[D].Rms_Max) + "㎶)";
				Items.add(Item + " as MVIC");
				// MVIC 샘플링 측정값
				if (mInfos[D].mMvicTemp != 0) {
					// Offered only when DoToolStop left a nonzero average.
					Items.add("Measured MVIC(" + String.format("%.1f", mInfos[D].mMvicTemp) + "㎶) as MVIC");
				}
				// 다이얼로그 실행
				PopupSelectDialog("MVIC source select...", Items);
				// RTS StandardDeviation 다이얼로그
			} else if (mMode == Mode_ReactionTime) {
				// Five items, so the chosen index plus one is the SD multiplier.
				ArrayList<String> Items = new ArrayList<>();
				// Rms StandardDeviation 1~5
				for (int SdMul = 1; SdMul <= 5; SdMul++)
					Items.add(SdMul + " SD");
				// 다이얼로그 실행
				PopupSelectDialog("SD select...", Items);
			}
		}
	}

	//
	// 명령처리 - Info
	//

	private void DoBodyInfo() {
	}

	// 채널 단위로, 스케일 변경
	private void DoBodyGrphScale() {
		// Finds which of the two button blocks the command came from, then the channel from that
		// block's base.
		boolean Negative = (mNowCmd >= Cmd_BodyGrphScaleNeg0 && mNowCmd < Cmd_BodyGrphScaleNeg0 + NumDevsMax);
		int D = Negative ? mNowCmd - Cmd_BodyGrphScaleNeg0 : mNowCmd - Cmd_BodyGrphScalePos0;
		EmgTest mDoc = mView.mEmgTest[D];
		// The minus button steps the scale up, because a larger VScale fits more signal into the
		// same height and so shrinks the trace.
		int ScaleAdjust = Negative ? +1 : -1;
		// Only the scale of the graph mode on screen changes; the RMS step also copies into
		// RmsScaleUi.
		switch (mInfos[D].GrpMode) {
		case GrpMode_Raw:
			mDoc.RawScale = GrpScaleCorrect(mDoc.RawScale, ScaleAdjust);
			break;
		case GrpMode_Rms:
			mDoc.RmsScale = GrpScaleCorrect(mDoc.RmsScale, ScaleAdjust);
			mDoc.RmsScaleUi = mDoc.RmsScale;
			break;
		case GrpMode_Fft:
			mDoc.FftScale10 = GrpScaleCorrect(mDoc.FftScale10, ScaleAdjust);
			break;
		case GrpMode_Rth:
			mDoc.RmsThresScale = GrpScaleCorrect(mDoc.RmsThresScale, ScaleAdjust);
			break;
		}
	}

	//
	// 명령처리 - 메인
	//
	@Override
	boolean OnCommand(Object ctrl, int CtrlId) {
		if (ctrl != this) {
			return super.OnCommand(ctrl, CtrlId);
		} else {
			// Kept after dispatch because dialog callbacks and several handlers read it to find
			// the channel or stage.
			mNowCmd = CtrlId;
			if (mNowCmd == Cmd_Mode) {
				DoMode();
			} else if (mNowCmd == Cmd_RangeMode) {
				DoRangeMode();
			} else if (mNowCmd == Cmd_ToolTick) {
				DoToolTick();
			} else if (mNowCmd == Cmd_ToolPlay) {
				// One PLAY button cycles three states: not running goes to ready, running without
				// logging restarts with logging, and logging stops.
				if (!AIdex.mLogging) DoToolPlay(AIdex.mRunning);
				else {
					TLog.v("EMGX PLAY: stop");
					DoToolStop(false); // 멈춤
				}
			} else if (mNowCmd >= Cmd_ToolMvic0 && mNowCmd < Cmd_ToolMvic0 + 3) {
				DoToolMvic();
			} else if (mNowCmd >= Cmd_BodyChnl0 && mNowCmd < Cmd_BodyChnl0 + NumDevsMax) {
				DoBodyChnl();
			} else if (mNowCmd >= Cmd_BodyConn0 && mNowCmd < Cmd_BodyConn0 + NumDevsMax) {
				DoBodyConn();
			} else if (mNowCmd >= Cmd_BodyUser0 && mNowCmd < Cmd_BodyUser0 + NumDevsMax) {
				DoBodyUser();
			} else if (mNowCmd >= Cmd_BodyInfo0 && mNowCmd < Cmd_BodyInfo0 + NumDevsMax) {
				DoBodyInfo();
			} else if (mNowCmd >= Cmd_BodyGrphScaleNeg0 && mNowCmd < Cmd_BodyGrphScaleNeg0 + NumDevsMax || mNowCmd >= Cmd_BodyGrphScalePos0 && mNowCmd < Cmd_BodyGrphScalePos0 + NumDevsMax) {
				DoBodyGrphScale();
			}
			// Every command addressed to this control is reported handled, including ids no branch
			// matches.
			return true;
		}
	}

	// 드래그 UI - 채널 단위로, 스크롤
	@Override
	boolean OnCmdDragEvent(CmdDragEvent Evt, ACtrl ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		if (ctrl != this) {
			return super.OnCmdDragEvent(Evt, ctrl, Cmd, DragBeg, DragEnd);
		}
		// Non-graph drags use channel 0 for document lookups; only graph drags name a channel.
		boolean IsGrph = (Cmd >= Cmd_BodyGrph0 && Cmd < Cmd_BodyGrph0 + NumDevsMax);
		int D = IsGrph ? Cmd - Cmd_BodyGrph0 : 0;
		EmgRecx recx = mView.mEmgRecs[D]; // 읽기
		EmgTest mDoc = mView.mEmgTest[D]; // 읽기
		// Lane of the channel from the mapping built in OnDraw, -1 for a disabled channel.
		int L = _DeviceToLane[D];
		// Reference rect for the drag: the lane graph, the section strip, the time strip, or a 1x1
		// unit rect for anything else.
		Rect rc = IsGrph ? lGrphs[L] : Cmd == Cmd_Sect ? lSect : Cmd == Cmd_Time ? lTime : UnitRect;
		// Set on every event and cleared on Up or Cancel, so the highlight lasts only while the
		// finger is down.
		Up_CtrlCmd = Cmd; // 커맨드 셋
		mUiCtrlDevice = IsGrph ? D : -1; // 기기 셋
		// 이벤트 ENTER
		if (Evt == CmdDragEvent.Down) {
			if (IsGrph) {
				// Graph drags start undecided; the direction is chosen on Move.
				Up_CtrlDir = Up_CtrlDirNone;
			} else if (Cmd == Cmd_Sect) {
				// The section strip drives the range picker in range mode and the point picker
				// otherwise.
				if (AIdex.mRangeMode) uiRangePicker.OnEnter(rc, mDoc, DragBeg, DragEnd);
				else uiSelectPicker.OnEnter(rc, mDoc, DragBeg, DragEnd);
			} else if (Cmd == Cmd_Time) {
				uiTimeWindow.OnEnter(rc, mDoc, DragBeg, DragEnd);
			}
			// 이벤트 LEAVE
		} else if (Evt == CmdDragEvent.Up || Evt == CmdDragEvent.Cancel) {
			Up_CtrlCmd = -1; // 커맨드 리셋
			mUiCtrlDevice = -1; // 기기 리셋
			if (IsGrph) {
				// A graph touch that never passed the movement threshold is a tap and cycles the
				// graph mode.
				if (Up_CtrlDir == Up_CtrlDirNone) {
					int GrpMode = mInfos[D].GrpMode;
					// Example outside muscle activity: from FFT (2) the next value 3 is %MVIC and
					// is skipped, landing on BPF (0).
					do GrpMode = (GrpMode + 1) % GrpMode_Cnt; // 그래프 모드 순환, %MVIC 는 근활성도 모드 전용
					while (GrpMode == GrpMode_Rth && mMode != Mode_MuscleActivity);
					mInfos[D].GrpMode = GrpMode;
				} else if (Up_CtrlDir == Up_CtrlDirHorz) {
					// Only horizontal drags have a scroll to finish; vertical drags do nothing
					// here.
					uiTimeScroll.OnLeave(DragBeg, DragEnd);
				}
			} else if (Cmd == Cmd_Sect) {
				if (AIdex.mRangeMode) uiRangePicker.OnLeave(DragBeg, DragEnd);
				else uiSelectPicker.OnLeave(DragBeg, DragEnd);
				// 구간 선택 종료 시 Stats 리셋
				for (int i = 0; i < NumDevsMax; i++) mView.mEmgTest[i].RngStats_ResetStats();
			} else if (Cmd == Cmd_Time) {
				uiTimeWindow.OnLeave(DragBeg, DragEnd);
			}
			// 이벤트 MOVE
		} else if (Evt == CmdDragEvent.Move) {
			if (IsGrph) {
				float DeltaH = DragEnd.x - DragBeg.x;
				float DeltaV = DragEnd.y - DragBeg.y;
				// 드래그 방향 결정- I(양축), H(수평), V(수직)
				if (Up_CtrlDir == Up_CtrlDirNone) {
					// The threshold is 10 px times the UI scale; bit 1 marks horizontal and bit 2
					// vertical movement past it.
					float DetectDelta = 10f * mWindow.mUiScale;
					int DetectBits = 0;
					if (Math.abs(DeltaH) >= DetectDelta) DetectBits |= 1;
					if (Math.abs(DeltaV) >= DetectDelta) DetectBits |= 2;
					if (DetectBits != 0) {
						// When both axes pass, the larger movement wins, ties going horizontal;
						// once chosen the direction holds for the rest of the drag.
						if (DetectBits == 1) Up_CtrlDir = Up_CtrlDirHorz;
						else if (DetectBits == 2) Up_CtrlDir = Up_CtrlDirVert;
						else Up_CtrlDir = Math.abs(DeltaH) >= Math.abs(DeltaV) ? Up_CtrlDirHorz : Up_CtrlDirVert;
					}
				}
				// 수평 드래그 - 시간 스크롤
				if (Up_CtrlDir != Up_CtrlDirNone) {
					if (Up_CtrlDir == Up_CtrlDirHorz) {
						// The scroll is entered on the first horizontal move, since the direction
						// was unknown at Down.
						if (!uiTimeScroll.Controlling) uiTimeScroll.OnEnter(rc, mDoc, DragBeg, DragEnd);
						uiTimeScroll.OnMove(DragBeg, DragEnd);
					}
				}
			} else if (Cmd == Cmd_Sect) {
				if (AIdex.mRangeMode) uiRangePicker.OnMove(DragBeg, DragEnd);
				else uiSelectPicker.OnMove(DragBeg, DragEnd);
			} else if (Cmd == Cmd_Time) {
				uiTimeWindow.OnMove(DragBeg, DragEnd);
			}
		}
		// Returns false for every drag event this control handles.
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// 렌더링
	//

	// HTML 색 유틸
	static int HtmlColor(int rrggbb) {
		// Adds an opaque alpha byte, so 0x4080bf becomes 0xff4080bf; the argument must not exceed
		// 0xffffff.
		return /*AA*/0xff000000 + rrggbb /*0xffRRGGBB*/;
	}

	// 모드 색
	static final int mModeColor = HtmlColor(0x4080bf);
	static final String[] mModeNames = new String[]{"Muscle Activity", "Reaction Time", "Muscle Fatigue"};

	static final int mToolPlayColor = HtmlColor(0x42b2d7);
	static final int mToolTickColor = HtmlColor(0xc65c39);
	static final int mToolMvicColor = HtmlColor(0xffa64d);
	static final String[] mToolMvicNames = new String[]{"MVIC\n1", "MVIC\n2", "MVIC\n3"};
	static final int mSectFillColor = HtmlColor(0x7c568f);
	static final int mTimeFillColor = HtmlColor(0x42b2d7);

	// 레이아웃 되지 않는 UI(ModePanel) Update, Draw
	private void DrawModePanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		// Id of the pressed command of this control, -1 when another control or nothing is
		// pressed; a button draws pressed when it matches.
		int UiDownId = UiDown != null && UiDown.Ctrl == this ? UiDown.CtrlId : -1;
		Rect rc = lModeGrid;
		int l = rc.left, t = rc.top, r = rc.right, b = rc.bottom, w = r - l, i = b - t;
		Utils.DrawRect(c, l, t, r, b, mModeColor, true, p);
		// Item 수평분할
		int NumItems = 3;
		// Three equal columns: the first stays empty, the second holds the mode button, the third
		// the analysis controls.
		for (int iClass = 0; iClass < NumItems; iClass++) {
			// 버튼 LR 분할
			int ClassL = l + (iClass + 0) * w / NumItems;
			int ClassR = l + (iClass + 1) * w / NumItems;
			if (iClass == 0) {
			} else if (iClass == 1) {
				// 모드
				ACtrlUtil.ButtonFlatColor = 0;
				ACtrlUtil.ButtonTextColor = Color.WHITE;
				ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_Mode, ClassL, t, ClassR, b, mModeNames[mMode], UiDownId == Cmd_Mode ? 1 : 0);
				// 우측- 분석 모드, 구간 시간
			} else if (iClass == 2) {
				ACtrlUtil.ButtonFlatColor = Color.LTGRAY;
				ACtrlUtil.ButtonTextColor = Color.BLACK;
				// The first enabled channel supplies the range values; with no lanes the scope
				// texts are not drawn.
				int D = mLayoutNumLanes <= 0 ? -1 : _EnabledDevs[0];
				EmgTest mDoc = D < 0 ? null : mView.mEmgTest[D]; // 읽기
				EmgRecx mRec = D < 0 ? null : mView.mEmgRecs[D]; // 읽기
				TS RefTs = mDoc == null ? null : mDoc.RefTs();
				// True when the cursor ranges changed, so the two scope texts are reformatted only
				// then or on the first frame.
				boolean Updated = mDoc != null && mDoc.m1.uiValidateRanges(RefTs, mRec.TotalSeconds());
				// The gap is 7.5% of one third of the column, at least 2 px; it is cut from both
				// ends and between items.
				int Gap = Math.max(2, Math.round(((ClassR - ClassL) / 3) * 0.075f));
				ClassL += Gap;
				ClassR -= Gap;
				int NumItems2 = 3;
				for (int itemIdx = 0; itemIdx < NumItems2; itemIdx++) {
					// StepWithGap splits the width into three slots, and each right edge is pulled
					// in by Gap.
					int ItemL = ClassL + Utils.StepWithGap(ClassR - ClassL, Gap, itemIdx + 0, NumItems2, false);
					int ItemR = ClassL + Utils.StepWithGap(ClassR - ClassL, Gap, itemIdx + 1, NumItems2, false) - Gap;
					if (itemIdx == 0) {
						String Text = AIdex.mRangeMode ? "Analysis mode\nRange" : "Analysis mode\nPoint";
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_RangeMode, ItemL, t, ItemR, b, Text, UiDownId == Cmd_RangeMode ? 1 : 0);
					} else if (itemIdx == 1) {
						if (mDoc != null) {
							// The formatted text stays in uRangeX, so frames without changes reuse
							// it.
							if (mFirstRender || Updated) uRangeX.Map("Text", String.format("Scope Time 1\r\n%s", mDoc.m1.uRangeX.Text()));
							ACtrlUtil.CmdButton(c, p, UiRoot, this, -1, ItemL, t, ItemR, b, uRangeX.Text(), 0);
						}
					} else if (itemIdx == 2) {
						if (mDoc != null) {
							if (mFirstRender || Updated) uRangeY.Map("Text", String.format("Scope Time 2\r\n%s", mDoc.m1.uRangeY.Text()));
							ACtrlUtil.CmdButton(c, p, UiRoot, this, -1, ItemL, t, ItemR, b, uRangeY.Text(), 0);
						}
					}
				}
			}
		}
	}

	private void DrawToolPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		int UiDownId = UiDown != null && UiDown.Ctrl == this ? UiDown.CtrlId : -1;
		// 채널 버튼 + MVIC 3 + EVENT + PLAY
		int NumItems = NumDevsMax + 3 + 1 + 1;
		int Cmd = -1;
		Rect rc = lToolGrid;
		int l = rc.left, t = rc.top, r = rc.right, b = rc.bottom, w = r - l, i = b - t;
		for (int i1 = 0; i1 < NumItems; i1++) {
			// Thirteen equal slots: channels 0..7, MVIC 8..10, EVENT 11, PLAY 12. MVIC and EVENT
			// slots are drawn only in Muscle Activity, but their space is kept so the other
			// buttons do not move.
			if (i1 < NumDevsMax || i1 >= NumDevsMax + 4 || mMode == Mode_MuscleActivity) {
				// Edges come from the slot index: with w 1300 and 13 slots each slot is 100 px,
				// and since each right edge equals the next left edge no gaps appear.
				int ItemL = l + (i1 + 0) * w / NumItems;
				int ItemR = l + (i1 + 1) * w / NumItems;
				String CmdText;
				if (i1 < NumDevsMax) {
					Cmd = Cmd_BodyChnl0 + i1;
					CmdText = mBodyChnlNames[i1];
					ACtrlUtil.ButtonFlatColor = mInfos[i1].mEnabled ? mBodyConnColor : Utils.Darken(mBodyConnColor);
					ACtrlUtil.ButtonTextColor = Color.BLACK;
				} else if (i1 < NumDevsMax + 3) {
					int iMvic = i1 - NumDevsMax;
					Cmd = Cmd_ToolMvic0 + iMvic;
					// A marked stage shows Evaluating... for the lead-in, body and tail seconds
					// together, then Complete!; when not running the plain name returns.
					if (AIdex.mRunning && mMvicGoMillis[iMvic] != 0) {
						if (System.currentTimeMillis() - mMvicGoMillis[iMvic] < (AConfData.mEmgMvicForeSecs + AConfData.mEmgMvicBodySecs + AConfData.mEmgMvicBackSecs) * 1000L)
							CmdText = "Evaluating...";
						else
							CmdText = "Complete!";
					} else {
						CmdText = mToolMvicNames[iMvic];
					}
					ACtrlUtil.ButtonFlatColor = mToolMvicColor;
					ACtrlUtil.ButtonTextColor = Color.WHITE;
				} else if (i1 == NumDevsMax + 3) {
					Cmd = Cmd_ToolTick;
					CmdText = "EVENT";
					ACtrlUtil.ButtonFlatColor = mToolTickColor;
					ACtrlUtil.ButtonTextColor = Color.WHITE;
				} else {
					Cmd = Cmd_ToolPlay;
					// The text shows which PLAY branch OnCommand will take on the next press.
					if (!AIdex.mRunning) CmdText = "READY";
					else if (!AIdex.mLogging) CmdText = "GO";
					else CmdText = "STOP";
					ACtrlUtil.ButtonFlatColor = mToolPlayColor;
					ACtrlUtil.ButtonTextColor = Color.WHITE;
				}
				ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, ItemL, t, ItemR, b, CmdText, UiDownId == Cmd ? 1 : 0);
			}
		}
	}

	/**
	 * Indexed by channel; only the first NumDevsMax are used.
	 */
	static final String[] mBodyChnlNames = new String[]{"CH.01", "CH.02", "CH.03", "CH.04", "CH.05", "CH.06", "CH.07", "CH.08", "CH.09", "CH.10", "CH.11", "CH.12", "CH.13", "CH.14", "CH.15", "CH.16"};
	static final int mBodyConnColor = HtmlColor(0xe9e8e2);
	static final int mBodyVaryColor = HtmlColor(0x80b319);
	static final int mBodyMvicColor = mBodyVaryColor;
	static final int mBodyRtSdColor = mBodyVaryColor;
	static final int mBodyInfoColor = HtmlColor(0xffa64d);
	/**
	 * Indexed by GrpMode; the raw mode is labelled BPF.
	 */
	static final String[] mGrpModeNames = new String[]{"BPF", "RMS", "FFT", "%MVIC"};

	private void DrawBodyPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		int UiDownId;
		if (UiDown != null && UiDown.Ctrl == this) UiDownId = UiDown.CtrlId;
		else UiDownId = -1;

		// Bitmap 캐시
		Bitmap[] ConnIcons = (Bitmap[]) GetAutoRes("ConnIcons");
		// Icons are loaded and scaled once, to 95% of the smaller of the connection column width
		// and MinLaneH, and reused through GetAutoRes afterwards.
		if (ConnIcons == null) {
			int IconS = Math.round(Math.min(lConns[0].width(), MinLaneH) * 0.95f);
			ConnIcons = new Bitmap[5];
			for (int i = 0; i < ConnIcons.length; i++) {
				Bitmap Icon = Utils.GetBitmapA(mActivity, "devsta2/" + i + ".png");
				ConnIcons[i] = Utils.ScaleBitmapFitSize1(Icon, IconS);
			}
			AddAutoRes("ConnIcons", ConnIcons);
		}
		// Offsets that center an icon in a connection cell; all cells share one size, so lane 0
		// stands for all.
		int IconLocalL = (lConns[0].width() - ConnIcons[0].getWidth()) / 2;
		int IconLocalT = (lConns[0].height() - ConnIcons[0].getHeight()) / 2;

		// UserInfo 좌표 계산
		int UserL = 0, UserR = 0, InfoL = lInfos[0].left, InfoR = lInfos[0].right;
		// Muscle activity and reaction time split the info column: 22% becomes the user button and
		// the rest the info text, for example 59 and 211 of 270 px.
		boolean HasUserTab = mMode == Mode_MuscleActivity || mMode == Mode_ReactionTime;
		if (HasUserTab) {
			UserL = InfoL;
			UserR = InfoL + Math.round((InfoR - InfoL) * 0.22f);
			InfoL = UserR;
		}

		// 그래프 스케일 버튼 Height/Gap 조성
		int GsclGap = LaneS - LaneH;
		// Plus and minus buttons split the lane height around a middle gap: LaneH 244 with gap 6
		// gives halves of 119 and a gap of 6, LaneH 245 gives halves of 119 and a gap of 7, so an
		// odd pixel goes to the gap.
		int GsclHalfH = (LaneH - GsclGap) / 2;
		GsclGap = LaneH - (GsclHalfH + GsclHalfH);
		// Top of the minus button relative to the graph top.
		int GsclLocalNegT = GsclHalfH + GsclGap;

		// 채널 단위로, 각 TLBR 별 컨트롤 도큐먼트의 상태에 맞춰서 그리기
		for (int L = 0; L < mLayoutNumLanes; L++) {
			// 컨넥션 상태 가져오기
			int D = _EnabledDevs[L];
			int IDD = D + 256;
			int H_IDD = BlueInfo.GetHardwareIdd(IDD);
			int HwD = H_IDD - 256;
			BlueInfo B = mActivity.BT_GetInfo(H_IDD);
			Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);
			// Icon index: 0 disconnected, 1 connecting, 2 connected but not running, 3 running
			// with data in the last 1500 ms, 4 running without recent data.
			int IconIndex;
			// 연결
			if (B.Connected) {
				// 기기 정보 초기화
				boolean Running = false;
				// With no device object the channel counts as not running.
				long RecentMs = 0;
				if (Dev != null) {
					Running = Dev.mRunning;
					RecentMs = Dev.RecentDataMs;
				}
				// 측정상태- 초기
				if (!Running) IconIndex = 2;
				// 착탈상태
				else if (System.currentTimeMillis() - RecentMs >= 1500) IconIndex = 4;
					// 측정 중
				else IconIndex = 3;
				// 연결 안 됨
			} else {
				// 컨넥션
				if (B.InProgress) IconIndex = 1;
					// 연결 가능
				else IconIndex = 0;
			}
			EmgxInfo Info = mInfos[D];
			Rect rcChnl = lChnls[L];
			Rect rcConn = lConns[L];
			Rect rcGrph = lGrphs[L];
			Rect rcInfo = lInfos[L];
			{
				// 채널 명
				ACtrlUtil.ButtonFlatColor = mBodyConnColor;
				ACtrlUtil.ButtonTextColor = Color.BLACK;
				ACtrlUtil.Label(c, p, rcChnl.left, rcChnl.top, rcChnl.right, rcChnl.bottom, mBodyChnlNames[D], ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonTextColor);
				// 컨넥션 아이콘
				ACtrlUtil.ButtonFlatColor = mBodyConnColor;
				ACtrlUtil.ButtonTextColor = Color.BLACK;
				// A hit area is added only when FindFast returns null for this control and
				// command.
				if (UiRoot.FindFast(this, Cmd_BodyConn0 + D) == null)
					UiRoot.Add(new RectF(rcConn), this, Cmd_BodyConn0 + D);
				p.setAlpha(255);
				Utils.DrawBitmap(c, ConnIcons[IconIndex], p, rcConn.left + IconLocalL, rcConn.top + IconLocalT, 0);
			}
			// 비활성상태- 배경만 표시
			if (!Info.mEnabled) {
				// A disabled channel gets a light grey block from the graph through the info
				// column and no graph or info buttons.
				Utils.DrawRect(c, rcGrph.left, rcGrph.top, rcInfo.right, rcInfo.bottom, Utils.Lighten(Color.LTGRAY), true, p);
				// 활성상태, 저장 중이 아닐 때 표시
			} else if (!AIdex.mSaving) {
				// Graph 컨트롤
				if (UiRoot.FindFast(this, Cmd_BodyGrph0 + D) == null)
					UiRoot.Add(new RectF(rcGrph), this, Cmd_BodyGrph0 + D);
				// 표시 기기의 Doc, Rec 초기화
				int GrpMode = Info.GrpMode;
				// Reached only when the channel is enabled and AIdex.mSaving is false.
				EmgRecx mRec = mView.mEmgRecs[D]; // 읽기
				EmgTest mDoc = mView.mEmgTest[D]; // 읽기
				// 모드 별 전처리
				TS RefTs = mDoc.RefTs();
				int IntDps = EmgTest.IntDps(mRec.Dps);
				boolean IsFft = GrpMode == GrpMode_Fft;
				// Called every frame before the graph and texts that read the document's range
				// fields.
				mDoc.Range_CheckAndCalculate(mRec, mMode);
				// 객체 렌더링
				Utils.DrawRect(c, rcGrph, 0xff000000, false, p);
				switch (GrpMode) {
				case GrpMode_Raw:
					Up_RenderRaw(c, p, true, D, rcGrph);
					break;
				case GrpMode_Rms:
					Up_RenderRms(c, p, true, D, rcGrph);
					break;
				case GrpMode_Fft:
					// FFT 보완 및 화면 표시 시작
					if (mDoc.FftArray == null) mDoc.Fft_Calculate(mRec);
					// FFT data is computed on demand when missing; if it stays null the graph gets
					// a denser white veil instead of bars, and the RMS trace is drawn on top
					// either way.
					if (mDoc.FftArray != null) {
						// FFT
						Up_RenderFft(c, p, D, rcGrph);
						// FFT 위 반투명 덮개
						Utils.DrawRect(c, rcGrph, 0x44FFFFFF, true, p);
					} else {
						Utils.DrawRect(c, rcGrph, 0x88FFFFFF, true, p);
					}
					// Foreground RMS
					Up_RenderRms(c, p, false, D, rcGrph);
					// After the run, a still missing FFT gets a notice over the graph.
					if (!mDoc.IsRunning() && mDoc.FftArray == null) {
						// "Out.Of.Evaluative.Range"
						Rect ImageRectW = rcGrph;
						p.setColor(Color.DKGRAY);
						float TextS = Math.min(ImageRectW.width() / 25f, ImageRectW.height() / 5f);
						p.setTextSize(TextS);
						Utils.DrawTextSingle(c, ImageRectW.centerX(), ImageRectW.top + ImageRectW.height() * 0.25f, 17, "Out of evaluative range.", p);
					}
					break;
				case GrpMode_Rth:
					// %MVIC 표시
					Up_RenderRmsThres(c, p, true, D, rcGrph);
					break;
				}
				// 코너 정보 - DPS, TDIV, 그래프 모드
				float InfoTextSize = Math.min(rcGrph.height() / 5f, rcGrph.width() / 25f);
				// Corner text scales with the graph, at most a fifth of its height or 1/25 of its
				// width.
				float InfoTextMargX = rcGrph.width() * 0.1f;
				float InfoTextMargY = InfoTextSize * 0.1f;
				p.setTextSize(InfoTextSize);
				if (!IsFft) {
					// "DPS." 우측 하단
					p.setColor(Color.GRAY);
					String DpsText = String.format("DPS: %.1f", mRec.Dps);
					Utils.DrawTextSingle(c, rcGrph.right - InfoTextMargX, rcGrph.bottom - InfoTextMargY, 34, DpsText, p);
					// "TDIV." 좌측 상단
					if (!uTimeWindowText.Check(RefTs.Window))
						uTimeWindowText.Text(String.format("TDIV: %.1fs", RefTs.Window * 0.1f)); // /10 = 0.1s/div
					// The TDIV text is regenerated only when the window changes; the window is
					// split into ten divisions, so a window of 5 reads 0.5s.
					Utils.DrawTextSingle(c, rcGrph.left + InfoTextMargX, rcGrph.top + InfoTextMargY, 0, uTimeWindowText.Text(), p);
				}
				float InfoTextRawX = rcGrph.left + rcGrph.width() * 0.35f;
				String GrpModeName = mGrpModeNames[GrpMode];
				int InfoTextColor;
				// Raw mode text is blue; every other mode uses darkened red.
				if (GrpMode == GrpMode_Rth) InfoTextColor = Utils.Darken(Color.RED);
				else if (GrpMode == GrpMode_Raw) InfoTextColor = Color.BLUE;
				else InfoTextColor = Utils.Darken(Color.RED);
				p.setColor(InfoTextColor);
				// FFT puts the mode name at the top, other modes at the bottom.
				if (IsFft)
					Utils.DrawTextSingle(c, InfoTextRawX, rcGrph.top + InfoTextMargY, 1, GrpModeName, p);
				else
					Utils.DrawTextSingle(c, InfoTextRawX, rcGrph.bottom - InfoTextMargY, 33, GrpModeName, p);
				// Grph 우측 Scale Neg/Pos Button
				{
					// Scale buttons sit in the Gscl column beside this lane, plus on top and minus
					// below.
					int GsclT = rcGrph.top;
					ACtrlUtil.ButtonFlatColor = mBodyConnColor;
					ACtrlUtil.ButtonTextColor = Color.BLACK;
					ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyGrphScalePos0 + D, GsclL, GsclT + 0, GsclR, GsclT + 0 + GsclHalfH, "+", UiDownId == Cmd_BodyGrphScalePos0 + D ? 1 : 0);
					ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyGrphScaleNeg0 + D, GsclL, GsclT + GsclLocalNegT, GsclR, GsclT + GsclLocalNegT + GsclHalfH, "-", UiDownId == Cmd_BodyGrphScaleNeg0 + D ? 1 : 0);
				}
				// Info(마지막)
				float ApplyMvic = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);
				// ApplyMvic, from GetApplyMvic with the document threshold, is the 100% reference
				// for the ratios below and for the reaction time validation.
				if (mMode == Mode_MuscleActivity) { // 근활성도 분석
					// RMS 값
					boolean PropChanged = false;
					// Each value is reformatted only when Check reports a difference, and
					// PropChanged makes the combined text rebuild only then.
					if (!Info.uMaMinRms.Check(mDoc.RngStats_Min)) {
						PropChanged = true;
						Info.uMaMinRms.Text(String.format("%.1f", mDoc.RngStats_Min) + "㎶");
					}
					if (!Info.uMaMaxRms.Check(mDoc.RngStats_Max)) {
						PropChanged = true;
						Info.uMaMaxRms.Text(String.format("%.1f", mDoc.RngStats_Max) + "㎶");
					}
					if (!Info.uMaAvrRms.Check(mDoc.RngStats_Avr)) {
						PropChanged = true;
						Info.uMaAvrRms.Text(String.format("%.1f", mDoc.RngStats_Avr) + "㎶");
					}
					// In range mode the point value is fed as -1 and shown as a dash.
					if (!Info.uMaOneRms.Check(AIdex.mRangeMode ? -1 : mDoc.m1.VarOne)) {
						PropChanged = true;
						Info.uMaOneRms.Text(AIdex.mRangeMode ? "-㎶" : String.format("%.1f", mDoc.m1.VarOne) + "㎶");
					}
					// MVIC 대비 % 값
					float ToRto = 100f / ApplyMvic;
					// Ratios are percent of ApplyMvic: with ApplyMvic 200 and a maximum of 150 the
					// text reads 75.0%.
					if (!Info.uMaMinRto.Check(mDoc.RngStats_Min * ToRto)) {
						PropChanged = true;
						Info.uMaMinRto.Text(String.format("%.1f", mDoc.RngStats_Min * ToRto) + "%");
					}
					if (!Info.uMaMaxRto.Check(mDoc.RngStats_Max * ToRto)) {
						PropChanged = true;
						Info.uMaMaxRto.Text(String.format("%.1f", mDoc.RngStats_Max * ToRto) + "%");
					}
					if (!Info.uMaAvrRto.Check(mDoc.RngStats_Avr * ToRto)) {
						PropChanged = true;
						Info.uMaAvrRto.Text(String.format("%.1f", mDoc.RngStats_Avr * ToRto) + "%");
					}
					if (!Info.uMaOneRto.Check(AIdex.mRangeMode ? -1 : mDoc.m1.VarOne * ToRto)) {
						PropChanged = true;
						Info.uMaOneRto.Text(AIdex.mRangeMode ? "-%" : String.format("%.1f", mDoc.m1.VarOne * ToRto) + "%");
					}
					// 레이아웃
					if (PropChanged) {
						// Four lines, mean, max, min and point, each as RMS with its percent in
						// parentheses.
						Info.uMaInfo.Map("Text", String.format("Mean: %s(%s)\nMax: %s(%s)\r\nMin: %s(%s)\r\nPoint: %s(%s)", Info.uMaAvrRms.Text(), Info.uMaAvrRto.Text(), Info.uMaMaxRms.Text(), Info.uMaMaxRto.Text(), Info.uMaMinRms.Text(), Info.uMaMinRto.Text(), Info.uMaOneRms.Text(), Info.uMaOneRto.Text()));
					}
					// MVIC/ RVC 값 표시
					PropChanged = false;
					if (!Info.uMaMvic.Check(Info.mMvic)) {
						PropChanged = true;
						Info.uMaMvic.Text(String.format("%.1f", Info.mMvic));
					}
					if (!Info.uMaMvicTemp.Check(Info.mMvicTemp)) {
						PropChanged = true;
						Info.uMaMvicTemp.Text(String.format("%.1f", Info.mMvicTemp));
					}
					if (PropChanged) {
						// A pending sampled MVIC appears in parentheses under the active value
						// until it is chosen or cleared.
						if (Info.mMvicTemp == 0) {
							Info.uMaMvicInfo.Map("Text", String.format("MVIC:\r\n%s", Info.uMaMvic.Text()) + "㎶");
						} else {
							Info.uMaMvicInfo.Map("Text", String.format("MVIC:\r\n%s\r\n(%s)", Info.uMaMvic.Text(), Info.uMaMvicTemp.Text()) + "㎶");
						}
					}
					// 레이아웃
					{
						ACtrlUtil.ButtonFlatColor = mBodyMvicColor;
						ACtrlUtil.ButtonTextColor = Color.BLACK;
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyUser0 + D, UserL, rcInfo.top, UserR, rcInfo.bottom, Info.uMaMvicInfo.Text(), UiDownId == (Cmd_BodyUser0 + D) ? 1 : 0);
						ACtrlUtil.ButtonFlatColor = mBodyInfoColor;
						ACtrlUtil.ButtonTextColor = Color.WHITE;
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyInfo0 + D, InfoL, rcInfo.top, InfoR, rcInfo.bottom, Info.uMaInfo.Text(), UiDownId == (Cmd_BodyInfo0 + D) ? 1 : 0);
					}
				} else if (mMode == Mode_ReactionTime) { // 반응시간 분석
					// The user button shows the SD multiplier in use, for example 3 SD.
					if (!Info.uRtSdMul.Check(mDoc.m2.CfgSd)) {
						Info.uRtSdMul.Text(String.format("%d SD", mDoc.m2.CfgSd));
					}
					// uiValidate reports whether the reaction values changed; the info text is
					// rebuilt only then or on the first frame.
					boolean PropChanged = mDoc.m2.uiValidate(RefTs, mRec.TotalSeconds(), ApplyMvic);
					if (mFirstRender || PropChanged) {
						Info.uRtInfo.Map("Text", String.format("Reference Value: %s\r\nStimulation Time: %s\r\nReaction Time: %s", mDoc.m2.uVarRef.Text(), mDoc.m2.uVarStmTime.Text(), mDoc.m2.uVarRacTime.Text()));
					}
					ACtrlUtil.ButtonFlatColor = mBodyRtSdColor;
					ACtrlUtil.ButtonTextColor = Color.BLACK;
					ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyUser0 + D, UserL, rcInfo.top, UserR, rcInfo.bottom, Info.uRtSdMul.Text(), UiDownId == (Cmd_BodyUser0 + D) ? 1 : 0);
					ACtrlUtil.ButtonFlatColor = mBodyInfoColor;
					ACtrlUtil.ButtonTextColor = Color.WHITE;
					ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyInfo0 + D, InfoL, rcInfo.top, InfoR, rcInfo.bottom, Info.uRtInfo.Text(), UiDownId == (Cmd_BodyInfo0 + D) ? 1 : 0);
				} else { // 근피로 분석 - 90% ~ 50% 도달 시간
					// Ratio UI
					boolean PropChanged = false;
					// Fatigue mode shows, for each of five levels, the seconds from the RMS
					// maximum to that level.
					for (int E = 0; E < Info.uMfRatios.length; E++) {
						if (!Info.uMfRatios[E].Check(mDoc.Win_RatioIndices[E])) {
							PropChanged = true;
							// An index of 0 means the level was not found; otherwise the sample
							// distance is divided by samples per second, so 1500 samples after the
							// maximum at 1000 per second reads 1.50s.
							Info.uMfRatios[E].Text(mDoc.Win_RatioIndices[E] == 0 ? "N/A" : String.format("%.2fs", (float) (mDoc.Win_RatioIndices[E] - mDoc.Win_MaxIdx) / IntDps));
						}
					}
					// "90%: " 형식 UI
					if (PropChanged) {
						StringBuilder sb = new StringBuilder();
						// Labels run 90% to 50% with a line break after the third: "90%: a 80%: b
						// 70%: c", then "60%: d 50%: e".
						for (int E = 0; E < Info.uMfRatios.length; E++) {
							sb.append(String.valueOf(90 - E * 10));
							sb.append("%: ");
							sb.append(Info.uMfRatios[E].Text());
							if (E < Info.uMfRatios.length - 1) {
								if ((E % 3) == 2) sb.append("\r\n");
								else sb.append(" ");
							}
						}
						Info.uMfInfo.Map("Text", sb.toString());
					}
					ACtrlUtil.ButtonFlatColor = mBodyInfoColor;
					ACtrlUtil.ButtonTextColor = Color.WHITE;
					ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyInfo0 + D, InfoL, rcInfo.top, InfoR, rcInfo.bottom, Info.uMfInfo.Text(), UiDownId == (Cmd_BodyInfo0 + D) ? 1 : 0);
				}
			}
		}
	}

	/**
	 * Lane of each channel, -1 when disabled; rebuilt by OnDraw every frame.
	 */
	private final int[] _DeviceToLane = new int[NumDevsMax];
	/**
	 * Enabled channels in index order, valid up to mLayoutNumLanes; lane L shows channel
	 * _EnabledDevs[L].
	 */
	private final int[] _EnabledDevs = new int[NumDevsMax];

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		// The panels overwrite the static ACtrlUtil button colours; Save runs first and Load sits
		// in finally, so Load runs even when drawing throws.
		ACtrlUtil.Save();
		try {
			// 채널 활성화 설정 변경 체크, 초기화
			int NumEnabled = 0;
			// Example: channels 0, 2 and 5 enabled give _EnabledDevs 0, 2, 5 and _DeviceToLane 0,
			// -1, 1, -1, -1, 2, -1, -1.
			for (int D = 0; D < NumDevsMax; D++) {
				if (mInfos[D].mEnabled) {
					_DeviceToLane[D] = NumEnabled;
					_EnabledDevs[NumEnabled++] = D;
				} else {
					_DeviceToLane[D] = -1;
				}
			}
			// A changed enabled count triggers a new layout before any panel draws, so lane rects
			// match the channels.
			if (NumEnabled != mLayoutNumLanes) {
				DoLayout(NumEnabled);
				Ctrl_InvalidateCommands();
			}

			// 전체적으로 레이아웃 되지 않는 UI(ModePanel) Draw
			DrawModePanel(c, p, UiRoot, UiDown);
			// 전체적으로 레이아웃 되지 않는 UI(ToolPanel) Draw
			DrawToolPanel(c, p, UiRoot, UiDown);
			// 타임스크롤-V(구간) UI Draw, HitTest
			if (UiRoot.FindFast(this, Cmd_Sect) == null) UiRoot.Add(new RectF(lSect), this, Cmd_Sect);
			DrawSect(c, p);
			// 타임스크롤-H(시간) UI Draw, HitTest
			if (UiRoot.FindFast(this, Cmd_Time) == null) UiRoot.Add(new RectF(lTime), this, Cmd_Time);
			DrawTime(c, p);
			// 채널패널(일련 컨트롤들) Draw- 내부적으로 HitTest
			DrawBodyPanel(c, p, UiRoot, UiDown);

			// 첫 렌더링 완료
			mFirstRender = false;
		} catch (Exception e) {
			// A drawing exception is logged and the rest of the frame is skipped; mFirstRender
			// then stays true.
			TLog.logException(e);
		} // 그리기 중 예외는 기록만 하고 프레임은 건너뜀
		finally {
			ACtrlUtil.Load();
		}
	}

	// Rng Draw 시 Array 캐시해서, 매 프레임 할당 방지
	private final Rect[] __rc2s = new Rect[NumDevsMax];
	private final ADocx[] __Docs = new ADocx[NumDevsMax];
	private final int[] __Grps = new int[NumDevsMax];

	private void DrawSect(Canvas c, Paint p) {
		// Sect 변경된 Docs/ 배열 초기화
		if (mLayoutNumLanes > 0) {
			// Cleared each frame so slots beyond NumDocs hold no references from an earlier frame.
			Arrays.fill(__Docs, null);
			Arrays.fill(__rc2s, null);
			Arrays.fill(__Grps, 0);
			int NumDocs = 0;
			for (int L = 0; L < mLayoutNumLanes; L++) {
				int D = _EnabledDevs[L];
				// FFT lanes are left out of the range overlay; the others are packed into the
				// first NumDocs slots with their rect and mode.
				if (mInfos[D].GrpMode != GrpMode_Fft) {
					__Docs[NumDocs] = mView.mEmgTest[D]; // 읽기
					__rc2s[NumDocs] = lGrphs[L];
					__Grps[NumDocs] = mInfos[D].GrpMode;
					NumDocs++;
				}
			}
			// Rng 렌더링(Sect/Time)
			AFragDiagEmgTest.RenderRngRect(c, p, mWindow, lSect, __rc2s, __Docs, NumDocs, AIdex.mAppTs, uiRangePicker, uiSelectPicker, mMode, __Grps, mMode != Mode_ReactionTime);
		}
	}

	private void DrawTime(Canvas c, Paint p) {
		Rect rc = lTime;
		int rw = rc.width(), rh = rc.height();
		// The time strip follows the first enabled channel's recording and graph mode.
		int D = _EnabledDevs[0];
		EmgRecx mRec = mView.mEmgRecs[D]; // 읽기
		EmgTest mDoc = mView.mEmgTest[D]; // 읽기
		int GrpMode = mInfos[D].GrpMode;
		EmgTest.IntDps(mRec.Dps);
		// 시간축 조작 중 여부
		boolean Ctrling = Up_CtrlCmd == Cmd_Time;
		// Red while the time strip is being dragged, light grey otherwise.
		Utils.DrawRect(c, rc, Ctrling ? Color.RED : Color.LTGRAY, true, p);
		// Tick 아이콘 생성
		if (GrpMode != GrpMode_Fft || mDoc.FftArray != null) {
			// Bitmap 조성
			Bitmap Tick = GetAutoBmp("EmgxTick");
			// The tick bitmap is built once at 96% of MinTimeH and cached through AddAutoRes.
			if (Tick == null) {
				int TickH = Math.round(MinTimeH * 0.96f);
				Tick = Utils.GetBitmapA(mActivity, "emgx/tick.png");
				// Width keeps the image aspect and is forced odd with | 1, so the bitmap has a
				// center column for the tick position.
				int TickW = (Tick.getWidth() * TickH / Tick.getHeight()) | 1;
				Tick = Utils.ScaleBitmap(Tick, TickW, TickH);
				AddAutoRes("EmgxTick", Tick);
			}
			// Positions use the app-wide time state AIdex.mAppTs, the same one the graphs use.
			TS RefTs = AIdex.mAppTs;
			// 이벤트 틱 표시
			if (NumTicks > 0) {
				p.setAlpha(255);
				// Clipped to the strip so ticks outside the visible window are cut off.
				c.save(Canvas.CLIP_SAVE_FLAG);
				c.clipRect(rc);
				float TickX;
				// Vertically centered; each tick is drawn centered on its time.
				int TickT = rc.top + (rh - Tick.getHeight()) / 2;
				for (int iTick = 0; iTick < NumTicks; iTick++) {
					float Secs = (float) (mTickMils[iTick] / 1000f);
					UiProcessor.SecondsToPixels(RefTs, mRec.TotalSeconds(), Secs, rc, false);
					TickX = UiProcessor.SecondsToPixels(RefTs, mRec.TotalSeconds(), Secs, rc, false);
					c.drawBitmap(Tick, TickX - (Tick.getWidth() * 0.5f), TickT, p);
				}
				c.restore();
			}
			// 시간/주파수 라벨 (좌, 중앙, 우)
			int InfoColor = Ctrling ? Color.WHITE : Color.BLACK;
			float TextSize = Math.min(rw / 25f, rh * 0.8f);
			// 500 bins are labelled 0, 250 and 500 Hz, any other length 0, 500 and 1000 Hz, and
			// with no FFT yet 500 is used.
			int FftLength = mDoc.FftArray == null ? 500 : mDoc.FftArray.length;
			float TextY = rc.exactCenterY();
			float Text1X = rc.left + TextSize * 0.5f;
			float Text2X = rc.exactCenterX();
			float Text3X = rc.right - TextSize * 0.5f;
			p.setTextSize(TextSize);
			p.setColor(InfoColor);
			for (int iText = 0; iText < 3; iText++) {
				float Pixels;
				float TextX;
				int TextAnchor;
				if (iText == 0) {
					Pixels = 0;
					TextX = Text1X;
					TextAnchor = 16;
				} else if (iText == 1) {
					// Left, middle and right labels show the time at pixels 0, rw/2 and rw of the
					// strip.
					Pixels = rw / 2;
					TextX = Text2X;
					TextAnchor = 17;
				} else {
					Pixels = rw;
					TextX = Text3X;
					TextAnchor = 18;
				}
				String Text;
				if (GrpMode == GrpMode_Fft) { // FFT 0Hz ...
					if (iText == 0) Text = "0Hz";
					else if (iText == 1) Text = FftLength == 500 ? "250Hz" : "500Hz";
					else Text = FftLength == 500 ? "500Hz" : "1000Hz";
				} else { // Time
					float Secs = UiProcessor.PixelsToSeconds(RefTs, mRec.TotalSeconds(), rc.left + Pixels, rc, false);
					// Seconds are rounded to hundredths and printed with two decimals: 3.456
					// becomes 346, then 3.46; a negative value is made positive first so the
					// remainder stays positive, and -0.05 prints as -0.05.
					int IntSecs = Math.round(Secs * 100);
					boolean Negative = IntSecs < 0;
					if (Negative) IntSecs = -IntSecs;
					int IntFrac = IntSecs % 100;
					IntSecs = IntSecs / 100;
					// Fractions below 10 get a leading zero, so 7 hundredths reads 0.07 rather
					// than 0.7.
					if (Negative) Text = "-" + IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac;
					else Text = IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac;
				}
				Utils.DrawTextSingle(c, TextX, TextY, TextAnchor, Text, p);
			}
			// arrow...
			float ArrowX;
			// Arrows sit 3.5 text sizes inside the left and right labels.
			ArrowX = Text1X + 3.5f * TextSize;
			Utils.DrawTextSingle(c, ArrowX, TextY, 16, "⇦", p);
			ArrowX = Text3X - 3.5f * TextSize;
			Utils.DrawTextSingle(c, ArrowX, TextY, 18, "⇨", p);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// 그래프 렌더링 함수
	//

	// 부호-비트, 이하 상향-캐스팅(Signed <- Unsigned) 원칙
	static int Cache_Int16(PagedCacheFile Cache, int ix) {
		// Reads sample ix of a 16-bit little-endian stream: byte offset 2*ix is split into a page
		// number and an offset inside the page by the page size bits and mask.
		int FilePos = ix + ix;
		// For example, with 4096-byte pages (12 bits), ix 3000 is byte 6000, page 1, offset 1904.
		int iPage = FilePos >>> Cache.mPageSizeBits;
		// GetLive is called only when the page differs from mPagePrev; the read then uses the slot
		// named by mLivePrev.
		if (Cache.mPagePrev != iPage) Cache.GetLive(iPage);
		byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		int CachePos = FilePos & Cache.mPageSizeMask;
		// Low byte first; masking with 0xFF stops sign extension of each byte.
		int UInt16Val = ((CacheBuf[CachePos + 1] & 0xFF) << 8) + ((CacheBuf[CachePos + 0] & 0xFF) << 0);
		// The short cast restores the sign: bytes 0xFF, 0xFF give 0xFFFF, which becomes -1.
		short Int16Val = (short) UInt16Val;
		return (int) Int16Val;
	}

	static int Cache_Int32(PagedCacheFile Cache, int ix) {
		// Same paging for 4-byte values at byte offset 4*ix.
		int FilePos = ix << 2;
		int iPage = FilePos >>> Cache.mPageSizeBits;
		if (Cache.mPagePrev != iPage) Cache.GetLive(iPage);
		byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		int CachePos = FilePos & Cache.mPageSizeMask;
		int Int32Val =
				((CacheBuf[CachePos + 3] & 0xFF) << 24)
						+ ((CacheBuf[CachePos + 2] & 0xFF) << 16)
						+ ((CacheBuf[CachePos + 1] & 0xFF) << 8)
						+ ((CacheBuf[CachePos + 0] & 0xFF) << 0);
		return Int32Val;
	}

	static float Cache_Float(PagedCacheFile Cache, int ix) {
		int FilePos = ix << 2;
		int iPage = FilePos >>> Cache.mPageSizeBits;
		if (Cache.mPagePrev != iPage) Cache.GetLive(iPage);
		byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		int CachePos = FilePos & Cache.mPageSizeMask;
		int Int32Val =
				((CacheBuf[CachePos + 3] & 0xFF) << 24)
						+ ((CacheBuf[CachePos + 2] & 0xFF) << 16)
						+ ((CacheBuf[CachePos + 1] & 0xFF) << 8)
						+ ((CacheBuf[CachePos + 0] & 0xFF) << 0);
		// The assembled little-endian bits are reinterpreted as an IEEE 754 float.
		return Float.intBitsToFloat(Int32Val);
	}

	// 그래프 드로잉
	void Up_RenderGraph(
			Canvas c, Paint p, Rect rc,
			int DataType, float VScale, float GOff, float DOff,
			int NumVerticesMax, int LineColor, float LineWidth, int NumVGrids, int VGridLineColor, int VGridTextColor, boolean VGridTextLeft, boolean VGridUnitInteger,
			int NumHDivs, int HDivLineColor, int D) {
		// Draws one channel's trace into rc for data type 0 (raw 16-bit), 1 (RMS float) or 10 (RMS
		// as percent of MVIC), then optional vertical divisions and horizontal grid lines with
		// values; VScale data units fill the height, GOff places zero and DOff is subtracted from
		// each value.
		EmgRecx mRec = mView.mEmgRecs[D]; // 읽기
		EmgTest mDoc = mView.mEmgTest[D]; // 읽기
		int rw = rc.width(), rh = rc.height();
		// Negative because screen y grows downward: rh 200 with VScale 500 gives -0.4 px per unit.
		float SclY = -rh / VScale;
		int AddX = rc.left;
		// Zero line: GOff 0.5 puts it mid-height (bottom - 1 - 100 for rh 200), so raw value 250
		// reaches the top; GOff 0 puts it on the bottom row.
		int AddY = Math.round(rc.bottom - 1 - rh * GOff);
		TS RefTs = AIdex.mAppTs;
		// The pool files are read while holding the recording's Dat_Sync lock.
		synchronized (mRec.Dat_Sync) {
			// Raw + Rms 공통 변수
			PagedCacheFile SPoolBuf; // Raw Signed
			PagedCacheFile FPoolBuf; // Rms Float
			if (DataType == 0) {
				SPoolBuf = mRec.Dat_PoolFile.fm;
				FPoolBuf = null;
			} else if (DataType == 1) {
				SPoolBuf = null;
				FPoolBuf = mRec.Rms_PoolFile.fm;
			} else if (DataType == 10) {
				SPoolBuf = null;
				FPoolBuf = mRec.Rms_PoolFile.fm;
			} else return;
			// Percent factor for type 10: with threshold 200, an RMS of 50 plots as 25.
			float Thres = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);
			float ToThresRatio = 100f / Thres;
			// Paint 스타일, 선 두께 설정
			int SumDataBeg = -1, SumDataEnd = -1;
			boolean FirstVertex = true;
			// Style and stroke width are changed for the lines and put back after the loops.
			Paint.Style RStyle = Paint.Style.STROKE;
			Paint.Style OStyle = p.getStyle();
			if (OStyle != RStyle) p.setStyle(RStyle);
			float OStrokeW = p.getStrokeWidth();
			p.setStrokeWidth(LineWidth);
			p.setColor(LineColor);
			c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipRect(rc);
			float x2 = 0, y2 = 0;
			// At most one vertex per pixel and at most NumVerticesMax, which is 2048 for the
			// callers here.
			int NumVertexSamples = Math.min(rw, NumVerticesMax);
			// First sample under the left edge, not below 0; the compression scan resumes from
			// here.
			int DataFrom = Math.max(0, Math.round(UiProcessor.PixelsToData(RefTs, mRec, rc.left, rc, false))); // 데이터시작
			// Compression 저역통과 ~ 평활화 필터
			boolean CompForLow = true;
			boolean CompSinWidthMajor = true;
			float CompFilterd = 0;
			// _Dpp is the number of samples in the visible window; more samples than vertices
			// selects the compressing path.
			float _Dpp = mRec.TimeToData(RefTs.Window);
			// Low-pass weight of each new sample: 600 vertices over 12000 samples gives 0.05, and
			// the weight caps at 1 when zoomed in.
			float CompFilterCoef2 = Math.min(1, NumVertexSamples / _Dpp);
			float CompFilterCoef1 = 1 - CompFilterCoef2;
			boolean IsCompressed = _Dpp > NumVertexSamples;
			// Waveform- 뷰 최대치 까지
			int iVert, ix, curIx, nextIx;
			float fIndex, Data, Data1, Data2, MaxSinWidth, SinDiff, SinWidth, fLerp, x1, y1;
			// 앞 부터 Data[<0] 부분 Skip
			for (iVert = 0; iVert <= NumVertexSamples; iVert++) {
				// Skips leading vertices that map before the first sample, so the trace starts at
				// the recording start.
				if (UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false) >= 0)
					break;
			}
			// 데이터 압축
			if (IsCompressed) {
				for (; iVert <= NumVertexSamples; iVert++) {
					fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false);
					// Stops at the first vertex past the last recorded sample, leaving the rest of
					// the graph empty.
					if (fIndex > mRec.Dat_Read - 1) break;
					ix = (int) fIndex;
					// Sum: DataBeg, End
					if (SumDataBeg < 0) SumDataBeg = ix;
					// Tracks the first and last sample used, for the raw auto offset after the
					// loop.
					if (SumDataEnd < ix) SumDataEnd = ix;
					// DataFrom ~ ix 구간에서 필터 대비 편차가 가장 큰 샘플 선별
					Data = (SPoolBuf != null) ? Cache_Int16(SPoolBuf, ix) : Cache_Float(FPoolBuf, ix);
					if (DataType == 10)
						Data *= ToThresRatio;
					MaxSinWidth = 0;
					// Every sample since the previous vertex runs through the filter, and the one
					// farthest from the filtered level is drawn, so short spikes between vertices
					// stay visible.
					for (int i = Math.min(ix, DataFrom); i <= ix; i++) {
						Data2 = (SPoolBuf != null) ? Cache_Int16(SPoolBuf, i) : Cache_Float(FPoolBuf, i);
						if (DataType == 10)
							Data2 *= ToThresRatio;
						// 저역 필터
						CompFilterd = CompFilterd * CompFilterCoef1 + Data2 * CompFilterCoef2;
						// 절대 진폭차- DataMax => Data
						SinDiff = Data2 - CompFilterd;
						SinWidth = SinDiff < 0 ? -SinDiff : SinDiff;
						// CompSinWidthMajor is true, so every sample competes whatever its sign.
						if (!CompSinWidthMajor && CompForLow != (SinDiff < 0)) continue;
						if (SinWidth > MaxSinWidth) {
							MaxSinWidth = SinWidth;
							Data = Data2;
						}
					}
					// Flips every vertex; read only by the sign check above.
					CompForLow = !CompForLow;
					// The next vertex scans from the sample after this one, so each sample is
					// examined once.
					DataFrom = ix + 1;
					x1 = x2;
					y1 = y2;
					// x runs from rc.left to rc.left + rw - 1 as iVert goes from 0 to
					// NumVertexSamples.
					x2 = AddX + (rw - 1) * iVert / NumVertexSamples;
					// Vertical position from the baseline: value minus DOff, times SclY.
					y2 = AddY + (Data - DOff) * SclY;
					if (FirstVertex) FirstVertex = false;
					else c.drawLine(x1, y1, x2, y2, p);
				}
				// 데이터 확대
			} else {
				// Zoomed in: each vertex interpolates linearly between the two samples around its
				// fractional index.
				for (; iVert <= NumVertexSamples; iVert++) {
					fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false);
					if (fIndex > mRec.Dat_Read - 1) break;
					ix = (int) fIndex;
					curIx = ix + 0;
					nextIx = ix + 1;
					// At the end of the data both samples are the last one, so the line flattens.
					if (nextIx >= mRec.Dat_Read) nextIx = mRec.Dat_Read - 1; // 확장 시 마지막 샘플
					// Sum: DataBeg, End
					if (SumDataBeg < 0) SumDataBeg = curIx;
					if (SumDataEnd < nextIx) SumDataEnd = nextIx;
					// 선형 보간
					fLerp = fIndex - ix;
					// fLerp is kept in 0..1; index 41.25 takes 75% of sample 41 and 25% of sample
					// 42.
					if (fLerp < 0) fLerp = 0;
					else if (fLerp > 1) fLerp = 1;
					if (SPoolBuf != null) {
						Data1 = Cache_Int16(SPoolBuf, curIx);
						Data2 = Cache_Int16(SPoolBuf, nextIx);
					} else {
						Data1 = Cache_Float(FPoolBuf, curIx);
						Data2 = Cache_Float(FPoolBuf, nextIx);
					}
					Data = Data1 + ((Data2 - Data1) * fLerp);
					if (DataType == 10)
						Data *= ToThresRatio;
					x1 = x2;
					y1 = y2;
					x2 = AddX + (rw - 1) * iVert / NumVertexSamples;
					y2 = AddY + (Data - DOff) * SclY; // 스케일- 오프셋
					if (FirstVertex) FirstVertex = false;
					else c.drawLine(x1, y1, x2, y2, p);
				}
			}
			// Ends the clip started before the loops.
			c.restore(); // 클리핑 종료
			// Raw
			if (OStyle != RStyle) p.setStyle(OStyle);
			p.setStrokeWidth(OStrokeW);
			// AutoOffset 자동 옵셋 계산
			if (DataType == 0 && mDoc.RawOffsetAuto) {
				// Auto offset averages the raw samples drawn this frame and moves RawOffset 5% of
				// the way toward that mean each frame; with offset 0 and mean 100 it becomes 5,
				// then 9.75.
				if (SumDataBeg >= 0) {
					long Sum = 0;
					// Reads the samples in order from SumDataBeg through the file's position and
					// getShort.
					SPoolBuf.position(SumDataBeg);
					for (int si = SumDataBeg; si <= SumDataEnd; si++) Sum += SPoolBuf.getShort();
					float Avr = (float) (Sum / (double) ((SumDataEnd - SumDataBeg) + 1));
					mDoc.RawOffset += (Avr - mDoc.RawOffset) * 0.05f;
				}
			}
		}
		// HGrid 1 / Div
		if (NumHDivs > 0) {
			// NumHDivs vertical lines at equal steps from the left edge, 10 for the callers that
			// enable them.
			p.setColor(HDivLineColor);
			for (int iDiv = 0; iDiv < NumHDivs; iDiv++) {
				int x = rc.left + (rw * iDiv / NumHDivs);
				c.drawLine(x, rc.top, x, rc.bottom - 1, p);
			}
		}
		// VGrid 눈금선 및 값 표시
		if (NumVGrids > 0) {
			// Grid text size is the smaller of 1/25 of the width and half the spacing between grid
			// lines.
			float TextSize = Math.min(rw / 25f, ((float) rh / NumVGrids) * 0.5f);
			float TextX;
			float LineL;
			float LineR;
			// A zero text colour means lines only, across the full width; otherwise the text sits
			// in a band of four text sizes on the left or right and the lines stop short of it.
			if (VGridTextColor == 0) {
				TextX = 0;
				LineL = rc.left;
				LineR = rc.right - 1;
			} else {
				if (VGridTextLeft) {
					TextX = rc.left + TextSize * 2;
					LineL = rc.left + TextSize * 4;
					LineR = rc.right - 1;
				} else {
					TextX = rc.right - TextSize * 2;
					LineL = rc.left;
					LineR = rc.right - TextSize * 4;
				}
			}
			float ZeroY = rh * GOff; // VGrid - ZeroY- GOff
			p.setTextSize(TextSize);
			for (int iGrid = 0; iGrid < NumVGrids; iGrid++) {
				// Grid lines at equal fractions of the height, edges excluded: three lines sit at
				// 25%, 50% and 75%.
				float y = rh * ((iGrid + 1) / (float) (NumVGrids + 1));
				// Converts the line height back to a value: rh 200, VScale 500 and GOff 0.5 give
				// -125 at the 25% line, plus DOff.
				float yy = ((y - ZeroY) * VScale / rh) + DOff;
				float OutY = rc.bottom - 1 - y;
				// Line
				if (VGridLineColor != 0) {
					p.setColor(VGridLineColor);
					c.drawLine(LineL, OutY, LineR, OutY, p);
				}
				// Text
				if (VGridTextColor != 0) {
					String Text;
					// Type 10 labels are percentages; the others are microvolts.
					if (DataType == 10)
						Text = String.format("%.1f", yy) + "%";
					else
						Text = VGridUnitInteger ? (Math.round(yy) + "㎶") : (String.format("%.1f", yy) + "㎶");
					p.setColor(VGridTextColor);
					Utils.DrawTextSingle(c, TextX, OutY, 17, Text, p);
				}
			}
		}
	}

	// Raw
	void Up_RenderRaw(Canvas c, Paint p, boolean WithGridY, int D, Rect rc) {
		// Raw graph with zero at mid-height, shifted by RawOffset, three grid lines labelled on
		// the left and ten time divisions.
		EmgTest mDoc = mView.mEmgTest[D]; // 읽기
		// 제어기기 체크
		boolean Ctrling = mUiCtrlDevice == D;
		// At most 2048 vertices.
		int NumVerticesMax = Up_NumVertexSamples_Raw / 8;
		// Line width is 0.75% of the graph height, rounded and kept within 1 to 3 px.
		float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
		int VGridTextColor = Ctrling ? 0xffff0000 : Up_RawGridTextColor;
		Up_RenderGraph(c, p, rc,
			0, mDoc.RawScale, 0.5f, mDoc.RawOffset,
			NumVerticesMax, 0xff4488ff, LineWidth, 3, 0xffcccccc, VGridTextColor, true, false,
			10, 0xffcccccc, D);
	}

	// FFT 텍스트 캐시
	protected String FftScaleStr_Str = "";
	/**
	 * Cache keys for the FFT texts; -32767 starts them unmatched so the first draw formats the
	 * scale.
	 */
	protected int FftScaleStr_Val = -32767;
	protected String FftMidHzStr_Str = "";
	protected int FftMidHzStr_Val = -32767;

	void Up_RenderFft(Canvas c, Paint p, int D, Rect rc) {
		EmgTest mDoc = mView.mEmgTest[D]; // 읽기
		int rw = rc.width();
		int rh = rc.height();
		float[] Fft = mDoc.FftArray;
		// FftScale10 is in tenths, so 100 means 10.0 and a bin value of 10 reaches the full
		// height.
		float InvFftScale = 1f / (mDoc.FftScale10 * 0.1f);
		int NumFfts = Fft.length;
		// Bars use a ceiling width, (rw + n - 1) / n, so 600 px and 500 bins give 2 px bars that
		// overlap rather than leave gaps.
		int MaxFfti = NumFfts - 1;
		// 막대 폭 - 올림
		int BarWidth = ((rw + (NumFfts - 1)) / NumFfts);
		// Paint 스타일 설정
		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(rc);
		Paint.Style OldStyle = p.getStyle();
		Paint.Style NewStyle = Paint.Style.FILL;
		if (OldStyle != NewStyle) p.setStyle(NewStyle);
		int rl = rc.left, rt = rc.top, rr = rc.right, rb = rc.bottom;
		// Grid
		p.setColor(0xffcccccc);
		// Nine vertical grid bars at tenths of the width, each as wide as a data bar, then three
		// one-pixel horizontal lines at quarters.
		for (int i = 1; i < 10; i++) {
			int x = rl + (rw * i / 10);
			c.drawRect(x, rt, x + BarWidth, rb, p);
		}
		for (int i = 1; i < 4; i++) {
			int y = rb - (rh * i / 4);
			c.drawRect(rl, y, rr, y + 1, p);
		}
		// Draw it
		for (int i = 0; i < NumFfts; i++) {
			// Each bar is at least one pixel tall because y is capped at rb - 1.
			int x = rl + (rw * i / NumFfts);
			int y = Math.min(rb - 1, Math.round(rb - rh * (Fft[i] * InvFftScale)));
			// 8.8 고정 소수점
			int Step8 = ((i * 256) / MaxFfti);
			// 8.8 fixed-point gradient across the bins: red goes from 0 to 0xAA, green from 0xAA
			// to 0, blue stays 0xFF; the last bin has Step8 256 and gets 0xAA, 0, 0xFF.
			int ColorR = ((Step8 * (0xAA - 0)) >> 8) + 0;
			int ColorG = ((Step8 * (0 - 0xAA)) >> 8) + 0xAA;
			int ColorB = ((Step8 * (0xFF - 0xFF)) >> 8) + 0xFF;
			p.setColor((0xFF << 24) + (ColorR << 16) + (ColorG << 8) + (ColorB));
			c.drawRect(x, y, x + BarWidth, rb, p);
		}
		// Restore
		if (OldStyle != NewStyle) p.setStyle(OldStyle);
		// Text
		if (FftScaleStr_Val != mDoc.FftScale10) {
			// Formats tenths as a decimal: 100 gives 10.0, 25 gives 2.5.
			FftScaleStr_Val = mDoc.FftScale10;
			FftScaleStr_Str = (FftScaleStr_Val / 10) + "." + (FftScaleStr_Val % 10);
		}
		p.setColor(0xff000000);
		float TextS = Math.min(rw / 25f, rh / 5f);
		p.setTextSize(TextS);
		// Scale text in the top right corner.
		Utils.DrawTextSingle(c, rc.right - TextS * 0.25f, rc.top + TextS * 0.25f, 2, FftScaleStr_Str, p);
		Utils.DrawTextSingle(c, rc.centerX(), rc.top + rh * 0.25f, 17, FftMidHzStr_Str, p);
		// 클리핑 종료
		c.restore();
	}

	// RMS 그래프
	void Up_RenderRms(Canvas c, Paint p, boolean WithGrids, int D, Rect rc) {
		EmgRecx mRec = mView.mEmgRecs[D]; // 읽기
		EmgTest mDoc = mView.mEmgTest[D]; // 읽기
		TS RefTs = AIdex.mAppTs;
		boolean Ctrling = mUiCtrlDevice == D;
		// RMS graph with zero on the bottom row, VScale from RmsScale, and grids only when
		// requested.
		int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
		float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
		int VGridTextColor = Ctrling ? 0xffff0000 : Up_RmsGridTextColor;
		float VScale = mDoc.RmsScale;
		float GOff = 0;
		float DOff = 0;
		int NumVGrids = WithGrids ? 3 : 0;
		int NumHDivs = WithGrids ? 10 : 0;
		Up_RenderGraph(c, p, rc,
			1, VScale, GOff, DOff,
			NumVerticesMax, 0xffFF0000, LineWidth, NumVGrids, 0xffcccccc, VGridTextColor, false, false,
			NumHDivs, 0xffcccccc, D);
		// 근피로 비율 지점 원 표시
		if (mMode == Mode_MuscleFatigue && !mDoc.IsRunning()) {
			// After a fatigue run, circles mark the five ratio points in gray and the maximum in
			// magenta.
			int rw = rc.width();
			int rh = rc.height();
			Paint.Style OStyle = p.getStyle();
			p.setStyle(Paint.Style.STROKE);
			float OStrokeW = p.getStrokeWidth();
			float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f));
			float Radius = rc.height() / 20f;
			p.setStrokeWidth(NStrokeW);
			c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipRect(rc);
			for (int i = 0; i < 6; i++) {
				// Index, Value, Color
				int DPos; // DataPos
				float DVal; // DataVal
				if (i < 5) {
					DPos = mDoc.Win_RatioIndices[i];
					DVal = mDoc.Win_RatioValues[i];
					p.setColor(Color.GRAY);
				} else {
					DPos = mDoc.Win_MaxIdx;
					DVal = mDoc.Win_MaxVal;
					p.setColor(Color.MAGENTA);
				}
				// DrawObj
				if (DPos == 0) continue;
				// Points with index 0 are skipped just above as absent; the rest map their sample
				// index to x through the shared time state.
				float x = UiProcessor.DataToPixels(RefTs, mRec, DPos, rc, false);
				// Same scale as the trace with zero on the bottom row: rh 200, VScale 100 and
				// value 50 sit 100 px up.
				float y = rc.bottom - 1 - ((DVal - DOff) * rh / VScale);
				c.drawCircle(x, y, Radius, p);
			}
			c.restore();
			// Restore
			p.setStrokeWidth(OStrokeW);
			p.setStyle(OStyle);
		}
	}

	// %MVIC 그래프 - RmsThres 기준 비율
	void Up_RenderRmsThres(Canvas c, Paint p, boolean WithGridY, int D, Rect rc) {
		// Like the RMS graph, but data type 10 plots percent of the MVIC threshold, scaled by
		// RmsThresScale, and grids are always drawn.
		EmgRecx mRec = mView.mEmgRecs[D]; // 읽기
		EmgTest mDoc = mView.mEmgTest[D]; // 읽기
		TS RefTs = AIdex.mAppTs;
		// 제어기기 체크
		boolean Ctrling = mUiCtrlDevice == D;
		int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
		float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
		int VGridTextColor = Ctrling ? 0xffff0000 : Up_RmsGridTextColor;
		float VScale = mDoc.RmsThresScale;
		float GOff = 0;
		float DOff = 0;
		Up_RenderGraph(c, p, rc,
			10, VScale, GOff, DOff,
			NumVerticesMax, 0xffFF0000, LineWidth, 3, 0xffcccccc, VGridTextColor, false, false,
			10, 0xffcccccc, D);
		// 근피로 비율 지점 원 표시
		if (mMode == Mode_MuscleFatigue && !mDoc.IsRunning()) {
			// Fatigue circles are drawn as in Up_RenderRms, from the document's ratio and maximum
			// fields.
			int rw = rc.width();
			int rh = rc.height();
			Paint.Style OStyle = p.getStyle();
			p.setStyle(Paint.Style.STROKE);
			float OStrokeW = p.getStrokeWidth();
			float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f));
			float Radius = rc.height() / 20f;
			p.setStrokeWidth(NStrokeW);
			c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipRect(rc);
			for (int i = 0; i < 6; i++) {
				// Index, Value, Color
				int DPos; // DataPos
				float DVal; // DataVal
				if (i < 5) {
					DPos = mDoc.Win_RatioIndices[i];
					DVal = mDoc.Win_RatioValues[i];
					p.setColor(Color.GRAY);
				} else {
					DPos = mDoc.Win_MaxIdx;
					DVal = mDoc.Win_MaxVal;
					p.setColor(Color.MAGENTA);
				}
				// DrawObj
				if (DPos == 0) continue;
				float x = UiProcessor.DataToPixels(RefTs, mRec, DPos, rc, false);
				float y = rc.bottom - 1 - ((DVal - DOff) * rh / VScale);
				c.drawCircle(x, y, Radius, p);
			}
			c.restore();
			// Restore
			p.setStrokeWidth(OStrokeW);
			p.setStyle(OStyle);
		}
	}
}
