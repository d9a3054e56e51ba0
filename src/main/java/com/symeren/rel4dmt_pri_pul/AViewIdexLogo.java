/*
 * Shows a start screen that lets the user reach the main training view only after a device
 * certificate check and an optional four-key passcode. On first creation it loads the stored
 * passcode from preferences and checks the certificate file against this device's application ID.
 * If that check fails, it scans external storage for matching .crt files to import. OnDraw picks
 * one of three panels from mCertValid and mSecured: a help button that copies the ID, Start and
 * Set Password buttons, or a 3x4 keypad. Keypad presses reach OnCommand, which fills mCurPhrase
 * and, after the fourth key, opens the main view or moves through the passcode-change steps.
 */
package com.symeren.rel4dmt_pri_pul;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

class AViewIdexLogo extends AView {
	/**
	 * Indexes into the decoded certificate lines: product ID, application ID, the sensor's
	 * Bluetooth address, expiry in epoch milliseconds, and the optional time of the last sensor
	 * check.
	 */
	private static final int CertLine_Pid = 0;
	private static final int CertLine_Uid = 1;
	private static final int CertLine_Hid = 2;
	private static final int CertLine_Exp = 3;
	private static final int CertLine_Ath = 4;
	
	/**
	 * Results of Cert_Check; callers in this class ignore them and read mCertValid instead, and
	 * both PID and AID mismatches give CertCheck_InvalidUuid.
	 */
	private static final int CertCheck_Success = 0;
	private static final int CertCheck_Failed = 1;
	private static final int CertCheck_NotFound = 2;
	private static final int CertCheck_InvalidUuid = 3;
	private static final int CertCheck_Expired = 4;
	private static final int CertCheck_AuthFailed = 5;
	
	private static final String Pid = "PD00000000";
	/**
	 * One year in milliseconds, 365*86400*1000 = 31,536,000,000, which exceeds int range, so the
	 * factors are long literals.
	 */
	private static final long AuthValidTerm = 365L * 86400L * 1000L;
	
	/**
	 * Login compares input with the stored phrase; NewInput2 and NewInput3 are the later steps of
	 * changing it.
	 */
	private static final int EditMode_Login = 0;
	private static final int EditMode_NewInput2 = 2;
	private static final int EditMode_NewInput3 = 3;
	
	/**
	 * Keypad keys send Cmd_PassChars plus the key's character code, e.g. '5' (53) gives 153, so
	 * any ID of 100 or more is a key press.
	 */
	static final int Cmd_Start = 0;
	static final int Cmd_Secure = 1;
	static final int Cmd_CertHelp = 2;
	static final int Cmd_PassChars = 100;
	
	/**
	 * Key labels and key codes share the same row-by-row order; OnDraw indexes both with
	 * Row*3+Col.
	 */
	private static final String[] PassButtonTexts = { 
			"1", "2", "3", 
			"4", "5", "6", 
			"7", "8", "9", 
			"*", "0", "#",
	};
	private static final int[] PassButtonChars = {
		'1', '2', '3',
		'4', '5', '6', 
		'7', '8', '9',
		'*', '0', '#',
	};

	/**
	 * Indexed by mCurPhraseLen, which runs from 0 to 4, so five entries are needed.
	 */
	private static final String[] BlindPhraseTexts = {
		"", "*", "**", "***", "****", 
	};
	
	/**
	 * Phrases hold character codes: the saved passcode, the one being typed, and a new candidate;
	 * four '*' means no passcode is set.
	 */
	private final int[] mOldPhrase = new int[4];
	private final int[] mCurPhrase = new int[4];
	private final int[] mNewPhrase = new int[4];
	private int mCurPhraseLen;
	private int mEditMode;

	private File mCertFile;
	private boolean mCertValid;
	private boolean mSecured;
	private String mUidButtonText;
	private String mVersionString;
	
	static String GetVersionString(Context ctx) {
		return "V" + Utils.GetAppVersionText(ctx, true);
	}

	AViewIdexLogo(MainActivity _Atvt) {
		super(_Atvt, 1);
		mCertFile = ADocx.GetSaveFile("certificate.dat");
	}

	@Override
	void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		
		if (FirstCreate) {
			// Any failure, including a missing entry where s is null, resets the whole saved
			// phrase to '*'.
			try {
				SharedPreferences p = mActivity.getSharedPreferences("pph", 0);
				String s = p.getString("pph", null);
				for (int i=0; i<s.length(); ++i) mOldPhrase[i] = s.charAt(i);
			} catch (Exception ex) {
				for (int i=0; i<mOldPhrase.length; ++i) mOldPhrase[i] = '*';
			}
			// A passcode counts as set if any character is not '*'; otherwise the Start and Set
			// Password panel is shown.
			mSecured = false;
			for (int ch : mOldPhrase) {
				if (ch != '*') {
					mSecured = true;
					break;
				}
			}

			mUidButtonText = "[application ID]\r\n" + Utils.GetUUIDEx(mActivity, 0);
			// The check runs first and the storage scan only if it fails; Config.IdexSecure is
			// applied afterwards, so the check's toasts still appear even when the result is
			// overridden.
			Cert_Check();
			if (!mCertValid) Cert_ScanAndTryImport();
			if (!Config.IdexSecure) mCertValid = true;
			
			mVersionString = GetVersionString(mActivity);
		}
		
		// Each skeleton image is scaled to the control height with its aspect kept, e.g. a 400x800
		// image at height 600 becomes 300 wide; cached images are not reloaded.
		final int ww = mCtrlRect.width(), wh = mCtrlRect.height();
		for (int i = 0; i < 2; ++i) {
			String Prefix = "skel" + (i + 1);
			if (IsAutoRes(Prefix)) continue;
			
			Bitmap bmp = Utils.GetBitmapA(mActivity, Prefix + ".png");
			int bw = bmp.getWidth() * wh / bmp.getHeight();
			bmp = Utils.ScaleBitmap(bmp, bw, wh);
			AddAutoRes(Prefix, bmp);
		}
	}
	
	@Override
	boolean OnLayoutBegin(boolean FirstLayout) {
		// Reports false on the first layout even when the base class returns true.
		return super.OnLayoutBegin(FirstLayout) && !FirstLayout;
	}
	
	@Override
	boolean OnKeyDown(int keyCode, KeyEvent event) {
		boolean Procced = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				mActivity.ShowCustomDialog(-1);
				Procced = true;
			}
		}
		if (!Procced) Procced = super.OnKeyDown(keyCode, event);
		return Procced;
	}
	
	/**
	 * Saving compresses and then encodes with the ID; Cert_Read applies the same two steps in
	 * reverse order with the flags flipped.
	 */
	private void Cert_Save(String Uid, File f, byte[] buf) throws Exception {
		Utils.Write(f, Utils.CodeUid(Uid, Utils.CodeZip(buf, true), true));
	}
	
	private byte[] Cert_Read(String Uid, File f) throws Exception {
		byte[] buf = Utils.Read(f);
		return Utils.CodeZip(Utils.CodeUid(Uid, buf, false), false);
	}

	private boolean Cert_AuthBluetoothDevice(String FindAddr) {
		// Addresses are compared trimmed and lowercased; only already-bonded devices are searched,
		// with no discovery, and a null adapter means no Bluetooth is available.
		FindAddr = FindAddr.trim().toLowerCase();
		
		boolean Valid = false;
		BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter(); 
		if (Adapter != null) {
			Set<BluetoothDevice> Devices = Adapter.getBondedDevices();
			for (BluetoothDevice D : Devices) {
				String Addr = D.getAddress();
				if ((Addr != null) && FindAddr.equals(Addr.trim().toLowerCase())) {
					Valid = true;
					AToast.Show("Verified certification for the sensor");
					break;
				}
			}
			if (!Valid) {
				AToast.Show("Check certified sensor pairing status.");
			}
		} else {
			AToast.Show("Check Android Bluetooth switch or power.");
		}
		return Valid;
	}
	
	/**
	 * A missing or empty file fails early; a decode error, too few lines or an unparsable number
	 * lands in the catch and returns CertCheck_Failed without a toast. mCertValid is only ever set
	 * to true here.
	 */
	private int Cert_Check() {
		if (!(mCertFile.exists() && (mCertFile.length() > 0))) {
			AToast.Show("Certificate error: file not included");
			return CertCheck_NotFound;
		}
		
		int Ret = CertCheck_Failed;
		long NowMs = System.currentTimeMillis();
		
		try {
			String Uid = Utils.GetUUIDEx(mActivity, 0);
			byte[] buf = Cert_Read(Uid, mCertFile);
			String[] Lines = Utils.ReadAllLines(buf);
			if (!Pid.equals(Lines[CertLine_Pid].trim())) {
				AToast.Show("Certificate error: PID");
				Ret = CertCheck_InvalidUuid;
			}
			else if (!Uid.equals(Lines[CertLine_Uid].trim())) {
				AToast.Show("Certificate error: AID");
				Ret = CertCheck_InvalidUuid;
			} else {
				String BlueAddr = Lines[CertLine_Hid].trim();
				long ExprTime = Long.parseLong(Lines[CertLine_Exp].trim());
				if (NowMs >= ExprTime) {
					AToast.Show("Certificate error: expired");
					Ret = CertCheck_Expired;
				} else {
					// With no fifth line AuthTime is 0, so NowMs - 0 exceeds the one-year term and
					// the first check always asks for the sensor.
					long AuthTime = (Lines.length > CertLine_Ath) ? Long.parseLong(Lines[CertLine_Ath].trim()) : 0;
					boolean NeedToAuth = ((NowMs - AuthTime) >= AuthValidTerm);
					if (NeedToAuth) {
						if (!Cert_AuthBluetoothDevice(BlueAddr)) {
							AToast.Show("Certificate error: sensor verification");
							// Returns early, leaving mCertValid unchanged.
							return CertCheck_AuthFailed;
						}
						// Rewrites the first four lines with the current time as the fifth, so the
						// sensor is not required again for a year.
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < CertLine_Ath; ++i) {
							sb.append(Lines[i]);
							sb.append("\r\n");
						}
						sb.append(NowMs);
						Cert_Save(Uid, mCertFile, sb.toString().getBytes());
					}
					AToast.Show("Certificate verified");
					Ret = CertCheck_Success;
					mCertValid = true;
				}
			}
		} catch (Exception ex) { }
		return Ret;
	}
	
	/**
	 * Each import overwrites mCertFile, so if no candidate validates, the last file tried stays in
	 * place.
	 */
	private void Cert_ScanAndTryImport() {
		if (!mCertValid) {
			ArrayList<File> MatchingCerts = Cert_Scan();
			for (File f : MatchingCerts) {
				if (Cert_Import(f)) {
					Cert_Check();
					if (mCertValid) break;
				}
			}
		}
	}
	
	private boolean Cert_Import(File f) {
		boolean Imported = false;

		try {
			if (mCertFile.exists()) mCertFile.delete();
			
			byte[] buf = Utils.Read(f);
			Utils.Write(mCertFile, buf);
			Imported = true;
		} catch (Exception ex) {}
		
		return Imported;
	}
	
	/**
	 * Descends only into folders named "download" in any case, starting from the storage root. A
	 * .crt file is kept when its PID and AID lines match this device; expiry and sensor are
	 * checked later by Cert_Check.
	 */
	private void Cert_ScanRecursive(File Parent, ArrayList<File> MatchingFiles) {
		String Uid = Utils.GetUUIDEx(mActivity, 0);
		
		File[] Files = Parent.listFiles();
		// listFiles() returns null when the folder cannot be read
		if (Files == null) return;
		for (File f : Files) {
			if (f.isDirectory()) {
				String s = f.getName().toLowerCase();
				if (s.equals("download")) Cert_ScanRecursive(f, MatchingFiles);
			}
			else if (f.isFile()) {
				String s = f.getName().toLowerCase();
				if (s.endsWith(".crt")) {
					try {
						byte[] buf = Cert_Read(Uid, f);
						String[] Lines = Utils.ReadAllLines(buf);
						if (Pid.equals(Lines[CertLine_Pid].trim())) {
							if (Uid.equals(Lines[CertLine_Uid].trim())) {
								MatchingFiles.add(f);
								AToast.Show("Certificate detected and added: " + f.getName());
							}
						}
					} catch (Exception ex) {}
				}
			}
		}
	}

	private ArrayList<File> Cert_Scan() {
		ArrayList<File> MatchingFiles = new ArrayList<File>();
		Cert_ScanRecursive(Environment.getExternalStorageDirectory(), MatchingFiles);
		return MatchingFiles;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static void Clipboard_Copy(ClipboardManager cbm, String Text) {
		cbm.setText(Text);
	}

	@SuppressLint("NewApi")
	private static void Clipboard_Copy_11(ClipboardManager cbm, String Label, String Text) {
		ClipData cd = ClipData.newPlainText(Label, Text);
		cbm.setPrimaryClip(cd);
	}
	
	@Override
	boolean OnCommand(Object Ctrl, int CtrlId) {
		boolean Procced = false;
		if (Ctrl == this) {
			if (CtrlId == Cmd_Start) {
				AView V = new AViewIdex(mActivity);
				mWindow.View_Replace(true, V);
			} else if (CtrlId == Cmd_CertHelp) {
				String Uid = Utils.GetUUIDEx(mActivity, 0);
				ClipboardManager cbm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				// Below API 11 the older setText call is used; newer versions use a labelled
				// ClipData.
				if (Build.VERSION.SDK_INT < 11) Clipboard_Copy(cbm, Uid);
				else Clipboard_Copy_11(cbm, "[application ID]", Uid);
				AToast.Show("*** Certification required ***\r\n"
						+ "[application ID] copied to clipboard.\r\n"
						+ "Send us certificate requisition form with\r\n"
						+ "[application ID] and one sensor [hardware ID].\r\n"
						+ "****@vendor.example");
			} else if (CtrlId == Cmd_Secure) {
				// Only switches the panel to the keypad; mEditMode stays Login, so the first four
				// keys are matched against the saved phrase.
				mSecured = true;
				Ctrl_InvalidateCommands();
			}
			else if (CtrlId >= Cmd_PassChars) {
				// The key's character code, e.g. 153 - 100 = 53, which is '5'.
				final int NewCh = CtrlId - Cmd_PassChars;
				// Presses after the fourth key are ignored.
				if (mCurPhraseLen < mCurPhrase.length) {
					mCurPhrase[mCurPhraseLen++] = NewCh;
					if (mCurPhraseLen == mCurPhrase.length) {
						if (mEditMode == EditMode_Login) {
							if (Arrays.equals(mOldPhrase, mCurPhrase)) {
								AView V = new AViewIdex(mActivity);
								mWindow.View_Replace(true, V);
							} else {
								// A non-matching login starts a change: the entry becomes the
								// candidate, step 2 must repeat it, and step 3 must give the old
								// phrase, which is "****" if none is set. A mismatch at step 2 or
								// 3 finishes the activity.
								System.arraycopy(mCurPhrase, 0, mNewPhrase, 0, mCurPhrase.length);
								mCurPhraseLen = 0;
								mEditMode = EditMode_NewInput2;
								AToast.Show("password step 2");
							}
						} else if (mEditMode == EditMode_NewInput2) {
							if (Arrays.equals(mNewPhrase, mCurPhrase)) {
								mCurPhraseLen = 0;
								mEditMode = EditMode_NewInput3;
								AToast.Show("password step 3");
							} else {
								mActivity.FinishActivity();
							}
						} else if (mEditMode == EditMode_NewInput3) {
							if (Arrays.equals(mOldPhrase, mCurPhrase)) {
								SharedPreferences p = mActivity.getSharedPreferences("pph", 0);
								SharedPreferences.Editor e = p.edit();
								StringBuilder sb = new StringBuilder(mNewPhrase.length);
								// Stored as a four-character string, which OnCreate reads back.
								for (int ch : mNewPhrase) sb.append((char)ch);
								e.putString("pph", sb.toString());
								e.apply();
								
								AView V = new AViewIdex(mActivity);
								mWindow.View_Replace(true, V);
							} else {
								mActivity.FinishActivity();
							}
						}
					}
				}
			}
			// Every command addressed to this view is consumed, including unused IDs from 3 to 99.
			Procced = true;
		}
		if (!Procced) Procced = super.OnCommand(Ctrl, CtrlId);
		return Procced;
	}
	
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		Utils.DrawRect(c, 0, 0, ww, wh, Color.BLACK, true, p);
		
		Bitmap sk1 = GetAutoBmp("skel1"), sk2 = GetAutoBmp("skel2");
		p.setAlpha(0x66);
		// Skeletons are drawn at alpha 0x66, about 40%, each pushed outward by a sixth of its
		// width.
		Utils.DrawBitmap(c, sk1, p, 0 - sk1.getWidth() / 6, 0, 0);
		Utils.DrawBitmap(c, sk2, p, ww + sk2.getWidth() / 6, 0, 2);
		
		// The blocks take 10%, 20% and 40% of the height, and the rest is split into four gaps,
		// e.g. wh=1000 gives 100, 200, 400 and IncrH=75. With noLogo the logo block and its gap
		// are skipped, so the panel moves up.
		final int SubjH = Math.round(wh * 0.10f);
		final int CorpH = Math.round(wh * 0.20f);
		final int PassH = Math.round(wh * 0.40f);
		final int IncrH = (wh - (SubjH+CorpH+PassH)) / 4;

		int StepY = IncrH;
		int FormH, FormT, FormB;
		float TextS, TextX, TextY;
		
		FormH = SubjH;	FormT = StepY;	FormB = FormT + FormH;	StepY = FormB + IncrH;
		TextS = FormH * 0.45f;	TextX = ww * 0.5f; TextY = (FormT + FormB) * 0.5f;
		final float SubjJust = TextS * 0.05f;
		p.setTextSize(TextS);
		p.setColor(Color.WHITE);
		Utils.DrawTextMulti2(c, TextX, TextY, Gravity.CENTER, "4D-MT\r\n(Movement Training System)", 1.05f, p);
		
		if (!Config.noLogo) {
			FormH = CorpH;	FormT = StepY;	FormB = FormT + FormH;	StepY = FormB + IncrH;
			Bitmap Corp = GetAutoBmp("corp");
			// The logo is scaled to CorpH once and cached on the first draw.
			if (Corp == null) {
				Corp = Utils.GetBitmapA(mActivity, "relive.web");
				Corp = Utils.ScaleBitmap(Corp, Corp.getWidth() * CorpH / Corp.getHeight(), CorpH);
				AddAutoRes("corp", Corp);
			}
			float CorpX = ww * 0.5f, CorpY = (FormT + FormB) * 0.5f;
			Utils.DrawBitmap(c, Corp, p, CorpX, CorpY, Gravity.CENTER);
		}
		
		FormH = PassH;	FormT = StepY;	FormB = FormT + FormH;	StepY = FormB + IncrH;
		if (!mCertValid) {
			// A button 1.5 times the panel height, centred horizontally.
			int BtnW = Math.round(FormH * 1.5f);
			int l = (ww - BtnW) / 2;
			int r = l + BtnW;
			ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_CertHelp, l, FormT, r, FormB, mUidButtonText, Ctrl_IsUi(UiDown, this, Cmd_CertHelp, true) ? 1 : 0);
		}
		else if (!mSecured) {
			// Two rows inside 20% margins (at least 2 px), e.g. FormH=400 gives mg=80, AvlH=240
			// and RowH=108.
			int mg = Math.max(2, Math.round(FormH * 0.20f));
			int AvlH = FormH - (mg * 2);
			int RowH = Math.round((AvlH / 2f) * 0.90f);
			int l = (ww - FormH) / 2;
			int r = l + FormH;
			
			// The static button text cap is raised or lowered for this panel and restored
			// afterwards, so other views are unaffected.
			float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
			ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.5f);
			for (int Row = 0; Row < 2; ++Row) {
				int t = FormT + mg + Utils.StepWithSize(AvlH, RowH, Row, 2, false);
				int b = t + RowH;
				int Cmd = (Row == 0) ? Cmd_Start : Cmd_Secure;
				String ButtonText = (Row == 0) ? "Start the program" : "Set Password";
				ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, ButtonText, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0);
			}
			ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
		} else {
			// Four rows of three keys with keys 1.5 times as wide as tall, e.g. FormH=400 gives
			// mg=8, RowH=86, ColW=129 and AvlW=8+137*3=419.
			int mg = Math.max(2, Math.round(FormH * 0.02f));
			int AvlH = FormH - (mg * 2);
			int RowH = Math.round((AvlH / 4f) * 0.90f);
			int ColW = Math.round(RowH * 1.5f);
			int AvlW = mg + ((ColW + mg) * 3);
			int FormL = (ww - AvlW) / 2;
			
			float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
			ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.5f);
			for (int Row = 0; Row < 4; ++Row) {
				int t = FormT + mg + Utils.StepWithSize(AvlH, RowH, Row, 4, false);
				int b = t + RowH;
				
				for (int Col = 0; Col < 3; ++Col) {
					int l = FormL + mg + Utils.StepWithSize(AvlW, ColW, Col, 3, false);
					int r = l + ColW;
					
					int PassIndex = (Row * 3) + Col;
					int Cmd = Cmd_PassChars + PassButtonChars[PassIndex];
					String ButtonText = PassButtonTexts[PassIndex];
					ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, ButtonText, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0);
				}
			}
			ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
			
			// The masked entry is drawn in the space below the keypad, at half that space's
			// height.
			int BotSpaceH = wh - FormB;
			float StarTextS = BotSpaceH * 0.5f;
			p.setTextSize(StarTextS);
			p.setColor(Utils.Lighten(Color.RED));
			Utils.DrawTextSingle(c, ww * 0.5f, (wh + FormB) * 0.5f, Gravity.CENTER, BlindPhraseTexts[mCurPhraseLen], p);
		}
		
		// The version label sits in the right quarter of the top gap.
		ACtrlUtil.Label(c, p, ww*3/4, 0, ww*4/4, IncrH, mVersionString);
	}

}
