/*
 * Shows the app's start screen: a title, an optional logo and one input form chosen from state. A
 * certificate-help button appears while the certificate is not valid, a Start / Set Password pair
 * when no passphrase is stored, and otherwise a 3x4 keypad for a four-key passphrase. On first
 * creation it loads the stored passphrase from shared preferences and validates the certificate
 * file. If that fails, it scans external storage for .crt files to import. OnDraw reads
 * mCertValid, mSecured and mCurPhraseLen to pick the form, and OnCommand changes those same fields
 * and replaces this view with AViewIdex once access is granted.
 */
package com.symeren.rel4dmt_pri;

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
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

class AViewIdexLogo extends AView{

    final static int Cmd_Start = 0;
    final static int Cmd_Secure = 1;
    final static int Cmd_CertHelp = 2;
    /**
     * Keypad commands are Cmd_PassChars plus the key's character code, e.g. '5' (53) gives 153, so
     * they stay above Cmd_Start..Cmd_CertHelp and OnCommand recovers the character by subtracting
     * 100.
     */
    final static int Cmd_PassChars = 100;

    /**
     * Line indexes in the decoded certificate: product id, application UUID, Bluetooth hardware
     * address, expiry time in epoch ms, and an optional last Bluetooth authentication time in ms.
     */
    private static final int CertLine_Pid = 0;
    private static final int CertLine_Uid = 1;
    private static final int CertLine_Hid = 2;
    private static final int CertLine_Exp = 3;
    private static final int CertLine_Ath = 4;

    /**
     * Results of Cert_Check; CertCheck_Failed is also what remains when parsing throws, since the
     * catch leaves ret unchanged.
     */
    private static final int CertCheck_Success = 0;
    private static final int CertCheck_Failed = 1;
    private static final int CertCheck_NotFound = 2;
    private static final int CertCheck_InvalidUuid = 3;
    private static final int CertCheck_Expired = 4;
    private static final int CertCheck_AuthFailed = 5;

    /**
     * Login compares input with the stored phrase; NewInput2 asks for the new phrase again;
     * NewInput3 asks for the old phrase before the new one is saved.
     */
    private static final int EditMode_Login = 0;
    private static final int EditMode_NewInput2 = 2;
    private static final int EditMode_NewInput3 = 3;

    /**
     * 365 days in ms (31,536,000,000); the long literal keeps the product from overflowing int.
     */
    private static final long AuthValidTerm = 365L * 24 * 60 * 60 * 1000;

    private static final String Pid = "PD00000000";
    /**
     * Phrases hold four character codes; four '*' codes in mOldPhrase mean no passphrase is set.
     */
    private final int[] mOldPhrase = new int[4];
    private final int[] mCurPhrase = new int[4];
    private final int[] mNewPhrase = new int[4];
    private String mUidButtonText;
    private File mCertFile;
    private int mEditMode;
    private int mCurPhraseLen;
    private boolean mSecured;
    private boolean mCertValid;
    private String mVersionString;

    /**
     * Both tables are indexed by Row * 3 + Col, giving the keypad layout 1-9 in three rows, then
     * *, 0, #.
     */
    private static final String[] PassButtonTexts = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
    private static final int[] PassButtonChars = new int[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
    /**
     * Indexed by mCurPhraseLen (0..4) to echo one star per key entered.
     */
    private static final String[] BlindPhraseTexts = new String[]{"", "*", "**", "***", "****"};

    AViewIdexLogo(MainActivity _Atvt) {
        super(_Atvt, 1);
        mCertFile = ADocx.GetSaveFile("certificate.dat");
    }

    static String GetVersionString(Context ctx) {
        return "V" + Utils.GetAppVersionText(ctx, true);
    }

    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
        if (FirstCreate) {
            try {
                // A missing preference gives null, so s.length() throws and the catch fills all
                // four slots with '*'. A string longer than four throws on the fifth slot and is
                // replaced the same way. A shorter one leaves trailing slots at 0, which counts as
                // secured below.
                SharedPreferences p = mActivity.getSharedPreferences("pph", Context.MODE_PRIVATE);
                String s = p.getString("pph", null);
                for (int i = 0; i < s.length(); i++)
                    mOldPhrase[i] = s.charAt(i);
            } catch (Exception e) {
                for (int i = 0; i < mOldPhrase.length; i++) mOldPhrase[i] = (int) '*';
            }
            mSecured = false;
            // Any slot other than '*' means a passphrase exists and the keypad will be shown.
            for (int m : mOldPhrase)
                if (m != '*') {
                    mSecured = true;
                    break;
                }
            mUidButtonText = "[application ID]\r\n" + Utils.GetUUIDEx(mActivity, 0);

            // Cert_Check sets mCertValid only on success, so import is attempted only after a
            // failed or missing certificate.
            Cert_Check();
            if (!mCertValid) {
                Cert_ScanAndTryImport();
            }

            if (!Config.IdexSecure)
                mCertValid = true;// Bypass User Authentication

            mVersionString = GetVersionString(mActivity);
        }
        {
            // Skeleton bitmaps are scaled to the control height keeping aspect ratio, e.g. 400x800
            // at height 1200 becomes 600x1200; IsAutoRes skips names already cached on later
            // creations.
            int vh = mCtrlRect.width();
            vh = mCtrlRect.height();
            for (int i = 0; i < 2; i++) {
                String Prefix = "skel" + (i + 1);
                if (IsAutoRes(Prefix)) continue;
                Bitmap bmp = Utils.GetBitmapA(mActivity, Prefix + ".png");
                int bw = bmp.getWidth() * vh / bmp.getHeight();
                bmp = Utils.ScaleBitmap(bmp, bw, vh);
                AddAutoRes(Prefix, bmp);
            }
        }
    }

    @Override
    boolean OnLayoutBegin(boolean FirstLayout) {
        // Layout proceeds only on non-first layouts and when the base class agrees.
        return super.OnLayoutBegin(FirstLayout) && !FirstLayout;
    }

    @Override
    boolean OnKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is consumed to show custom dialog -1; all other keys fall through to the base
        // handler.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                ret = true;
                mActivity.ShowCustomDialog(-1);
            }
        if (!ret)
            ret = super.OnKeyDown(keyCode, event);
        return ret;
    }

    /**
     * Compresses then encodes with the UUID; Cert_Read undoes the steps in reverse order, so both
     * must change together.
     */
    private void Cert_Save(String Uid, File f, byte[] buf) throws Exception {
        Utils.Write(f, Utils.CodeUid(Uid, Utils.CodeZip(buf, true), true));
    }

    private byte[] Cert_Read(String Uid, File f) throws Exception {
        byte[] buf = Utils.Read(f);
        return Utils.CodeZip(Utils.CodeUid(Uid, buf, false), false);
    }

    /**
     * Matches only bonded devices, ignoring case and surrounding whitespace, and toasts the
     * outcome; a null default adapter means Bluetooth is unavailable and the check fails.
     */
    private boolean Cert_AuthBluetoothDevice(String FindAddr) {
        boolean ret = false;
        FindAddr = FindAddr.trim().toLowerCase();
        BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
        if (Adapter != null) {
            Set<BluetoothDevice> Devices = Adapter.getBondedDevices();
            for (BluetoothDevice D : Devices) {
                String Addr = D.getAddress();
                if (Addr == null) continue;
                if (FindAddr.equals(Addr.trim().toLowerCase())) {
                    ret = true;
                    break;
                }
            }
            if (!ret)
                AToast.Show("Check certified sensor pairing status.");
            else if (true)
                AToast.Show("Verified certification for the sensor");
        } else
            AToast.Show("Check Android Bluetooth switch or power.");
        return ret;
    }

    /**
     * Decodes the certificate with this device's UUID, checks PID, UUID and expiry, then, once the
     * last authentication is at least a year old, requires the Bluetooth address to be bonded and
     * stamps a new authentication time.
     */
    private int Cert_Check() {
        int ret = CertCheck_Failed;
        if (mCertFile.exists() && mCertFile.length() > 0) {
            long NowMs = System.currentTimeMillis();
            try {
                String Uid = Utils.GetUUIDEx(mActivity, 0);
                byte[] buf = Cert_Read(Uid, mCertFile);
                String[] Lines = Utils.ReadAllLines(buf);
                // A PID mismatch and a UUID mismatch both report CertCheck_InvalidUuid.
                if (!Pid.equals(Lines[CertLine_Pid].trim())) {
                    AToast.Show("Certificate error: PID");
                    ret = CertCheck_InvalidUuid;
                } else if (!Uid.equals(Lines[CertLine_Uid].trim())) {
                    AToast.Show("Certificate error: AID");
                    ret = CertCheck_InvalidUuid;
                } else {
                    String BlueAddr = Lines[CertLine_Hid].trim();
                    // A non-numeric or missing line throws here and ends in the catch with
                    // CertCheck_Failed and mCertValid untouched.
                    long ExprTime = Long.parseLong(Lines[CertLine_Exp].trim());
                    if (NowMs >= ExprTime) {
                        AToast.Show("Certificate error: expired");
                        ret = CertCheck_Expired;
                    } else {
                        long AuthTime;
                        // Without a fifth line AuthTime is 0, so the term below has always passed
                        // and the Bluetooth check runs.
                        if (Lines.length > CertLine_Ath)
                            AuthTime = Long.parseLong(Lines[CertLine_Ath].trim());
                        else
                            AuthTime = 0;
                        // E.g. AuthTime 1,000,000 ms needs NowMs of at least 31,537,000,000 before
                        // re-checking the sensor.
                        if (NowMs - AuthTime >= AuthValidTerm) {
                            if (!Cert_AuthBluetoothDevice(BlueAddr)) {
                                AToast.Show("Certificate error: sensor verification");
                                ret = CertCheck_AuthFailed;
                            } else {
                                // Rewrites the first four lines with CRLF and the current time as
                                // line five, restarting the one-year window, then re-encodes the
                                // file.
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < CertLine_Ath; i++) {
                                    sb.append(Lines[i]);
                                    sb.append("\r\n");
                                }
                                sb.append(NowMs);
                                Cert_Save(Uid, mCertFile, sb.toString().getBytes());
                                ret = CertCheck_Success;
                            }
                        } else
                            ret = CertCheck_Success;
                        if (ret == CertCheck_Success) {
                            AToast.Show("Certificate verified");
                            mCertValid = true;
                        }
                    }
                }
            } catch (Exception e) {
            }
        } else {
            AToast.Show("Certificate error: file not included");
            ret = CertCheck_NotFound;
        }
        return ret;
    }

    /**
     * Imports matching candidates in scan order and re-checks after each; it stops at the first
     * that validates, otherwise the last imported file stays in place.
     */
    private void Cert_ScanAndTryImport() {
        if (!mCertValid) {
            ArrayList<File> MatchingCerts = Cert_Scan();
            for (File f : MatchingCerts) {
                if (Cert_Import(f)) {
                    Cert_Check();
                    if (mCertValid)
                        break;
                }
            }
        }
    }

    private boolean Cert_Import(File f) {
        boolean ret = false;
        try {
            // The .crt bytes are copied as-is because scanned files already decode with Cert_Read
            // in the same format.
            if (mCertFile.exists()) mCertFile.delete();
            byte[] buf = Utils.Read(f);
            Utils.Write(mCertFile, buf);
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Recurses only into directories named "download" in any case, so from the storage root it
     * reaches e.g. /Download but no other folders. A .crt file is kept only if it decodes with
     * this device's UUID and its first two lines match.
     */
    private void Cert_ScanRecursive(File Parent, ArrayList<File> MatchingFiles) {
        String Uid = Utils.GetUUIDEx(mActivity, 0);
        File[] Files = Parent.listFiles();
        // listFiles returns null for unreadable or non-directory paths.
        if (Files == null) return;
        for (File f : Files) {
            if (f.isDirectory()) {
                if (f.getName().toLowerCase().equals("download"))
                    Cert_ScanRecursive(f, MatchingFiles);
            } else if (f.isFile() && f.getName().toLowerCase().endsWith(".crt")) {
                try {
                    byte[] buf = Cert_Read(Uid, f);
                    String[] Lines = Utils.ReadAllLines(buf);
                    if (Pid.equals(Lines[CertLine_Pid].trim()) &&
                            Uid.equals(Lines[CertLine_Uid].trim())) {
                        MatchingFiles.add(f);
                        AToast.Show("Certificate detected and added: " + f.getName());
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private ArrayList<File> Cert_Scan() {
        ArrayList<File> MatchingFiles = new ArrayList<File>();
        Cert_ScanRecursive(Environment.getExternalStorageDirectory(), MatchingFiles);
        return MatchingFiles;
    }

    /**
     * API levels below 11 use the older setText; newer levels use a labelled ClipData (see the SDK
     * check in OnCommand).
     */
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
        boolean ret = false;
        // Only commands from this view are handled here; the rest go to the base class.
        if (Ctrl == this) {
            ret = true;
            if (CtrlId == Cmd_Start) {
                AView V = new AViewIdex(mActivity);
                mWindow.View_Replace(true, V);
            } else if (CtrlId == Cmd_CertHelp) {
                String Uid = Utils.GetUUIDEx(mActivity, 0);
                ClipboardManager cbm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (Build.VERSION.SDK_INT < 11)
                    Clipboard_Copy(cbm, Uid);
                else
                    Clipboard_Copy_11(cbm, "[application ID]", Uid);
                AToast.Show("*** Certification required ***\r\n[application ID] copied to clipboard.\r\nSend us certificate requisition form with\r\n[application ID] and one sensor [hardware ID].\r\nsupport@vendor.example");
            } else if (CtrlId == Cmd_Secure) {
                mSecured = true;
                Ctrl_InvalidateCommands();
            } else if (CtrlId >= Cmd_PassChars) {
                int NewCh = CtrlId - Cmd_PassChars;
                // Keys after the fourth are ignored until an editing step resets the length.
                if (mCurPhraseLen < mCurPhrase.length) {
                    mCurPhrase[mCurPhraseLen++] = NewCh;
                    if (mCurPhraseLen == mCurPhrase.length) {
                        if (mEditMode == EditMode_Login) {
                            // A matching login enters the main view; a mismatch is taken as the
                            // first entry of a new phrase.
                            if (Arrays.equals(mOldPhrase, mCurPhrase)) {
                                AView V = new AViewIdex(mActivity);
                                mWindow.View_Replace(true, V);
                            } else {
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
                                // A repeated new phrase that differs ends the activity.
                                mActivity.FinishActivity();
                            }
                        } else if (mEditMode == EditMode_NewInput3) {
                            if (Arrays.equals(mOldPhrase, mCurPhrase)) {
                                // Stores the new phrase as a four-character string under the key
                                // OnCreate reads.
                                SharedPreferences p = mActivity.getSharedPreferences("pph", Context.MODE_PRIVATE);
                                SharedPreferences.Editor e = p.edit();
                                StringBuilder sb = new StringBuilder(mNewPhrase.length);
                                for (int ch : mNewPhrase)
                                    sb.append((char) ch);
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
        }
        if (!ret)
            ret = super.OnCommand(Ctrl, CtrlId);
        return ret;
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        Utils.DrawRect(c, 0, 0, ww, wh, Color.BLACK, true, p);

        Bitmap sk1 = GetAutoBmp("skel1");
        Bitmap sk2 = GetAutoBmp("skel2");

        p.setAlpha(0x66);
        // Skeletons are drawn at alpha 0x66, pushed a sixth of their width past the left and right
        // edges.
        Utils.DrawBitmap(c, sk1, p, 0 - sk1.getWidth() / 6, 0, 0);
        Utils.DrawBitmap(c, sk2, p, ww + sk2.getWidth() / 6, 0, 2);

        // Title, logo and input take 10%, 20% and 40% of the height. Example wh=1000:
        // IncrH=(1000-700)/4=75, title 75-175, logo 250-450, input 525-925. With noLogo the input
        // starts at 250.
        int SubjH = Math.round(wh * 0.1f);
        int CorpH = Math.round(wh * 0.2f);
        int InputH = Math.round(wh * 0.4f);
        // remaining height split into equal gaps around the sections
        int IncrH = (wh - (SubjH + CorpH + InputH)) / 4;
        int StepY = IncrH;
        int FormH;
        int FormT;
        int FormB;
        float TextS;
        float TextX;
        float TextY;

        {
            FormH = SubjH;
            FormT = StepY;
            FormB = FormT + FormH;
            StepY = FormB + IncrH;
        }
        {
            TextS = FormH * 0.45f;
            TextX = ww * 0.5f;
            TextY = (FormT + FormB) * 0.5f;
            p.setTextSize(TextS);
            p.setColor(Color.WHITE);
            Utils.DrawTextMulti2(c, TextX, TextY, 17, "4D-MT\r\n(Movement Training System)", 1.05f, p);
        }
        if (!Config.noLogo){
            FormH = CorpH;
            FormT = StepY;
            FormB = FormT + FormH;
            StepY = FormB + IncrH;
            Bitmap Corp = GetAutoBmp("corp");
            // The logo is scaled to CorpH and cached on first draw, so later draws reuse it.
            if (Corp == null) {
                Corp = Utils.GetBitmapA(mActivity, "relive.web");
                int cw = Corp.getWidth() * CorpH / Corp.getHeight();
                Corp = Utils.ScaleBitmap(Corp, cw, CorpH);
                AddAutoRes("corp", Corp);
            }
            {
                TextX = ww * 0.5f;
                TextY = (FormT + FormB) * 0.5f;
                Utils.DrawBitmap(c, Corp, p, TextX, TextY, 17);
            }
        }
        {
            FormH = InputH;
            FormT = StepY;
            FormB = FormT + FormH;
        }
        if (!mCertValid) {
            int l, r;
            // The certificate button is 1.5 times the form height wide and centred, e.g. FormH 400
            // gives 600.
            int CertW = Math.round(FormH * 1.5f);
            l = (ww - CertW) / 2;
            r = l + CertW;
            ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_CertHelp, l, FormT, r, FormB, mUidButtonText, Ctrl_IsUi(UiDown, this, Cmd_CertHelp, true) ? 1 : 0);
        } else if (!mSecured) {
            int mg, l, t, r, b;
            float OldMaxTextS;
            // Two stacked buttons each take 90% of half the space inside the margins, e.g. FormH
            // 400: mg=80, BtnAvlH=240, BtnH=108.
            mg = Math.max(2, Math.round(FormH * 0.2f));
            int BtnAvlH = FormH - mg * 2;
            int BtnH = Math.round((BtnAvlH / 2.0f) * 0.9f);
            int BtnW = FormH;

            l = (ww - BtnW) / 2;
            r = l + BtnW;

            // mButtonMaxTextSize is a shared static, so it is restored after these buttons are
            // drawn.
            OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
            ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, BtnH * 0.5f);
            for (int Row = 0; Row < 2; Row++) {
                t = FormT + mg + (int) Utils.StepWithSize(BtnAvlH, BtnH, Row, 2, false);
                b = t + BtnH;
                int Cmd = Row == 0 ? Cmd_Start : Cmd_Secure;
                String ButtonText = Row == 0 ? "Start the program" : "Set Password";
                ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, ButtonText, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0);
            }
            ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
        } else {
            int mg, l, t, r, b;
            float OldMaxTextS;
            // Example FormH 400: mg=8, PassAvlH=384, PassH=86, PassW=129, PassAvlW=3*137+8=419,
            // centred horizontally.
            mg = Math.max(2, Math.round(FormH * 0.02f));
            int PassAvlH = FormH - mg * 2;
            int PassH = Math.round((PassAvlH / 4.0f) * 0.9f);
            int PassW = Math.round(PassH * 1.5f);
            int PassAvlW = (PassW + mg) * 3 + mg;

            int FormL = (ww - PassAvlW) / 2;

            OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
            ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, PassH * 0.5f);
            for (int Row = 0; Row < 4; Row++) {
                t = FormT + mg + (int) Utils.StepWithSize(PassAvlH, PassH, Row, 4, false);
                b = t + PassH;
                for (int Col = 0; Col < 3; Col++) {
                    l = FormL + mg + (int) Utils.StepWithSize(PassAvlW, PassW, Col, 3, false);
                    r = l + PassW;
                    int PassIndex = Row * 3 + Col;
                    int Cmd = Cmd_PassChars + PassButtonChars[PassIndex];
                    String ButtonText = PassButtonTexts[PassIndex];
                    ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, ButtonText, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0);
                }
            }
            ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;

            {
                // Stars are centred in the space below the form at half its height, e.g. wh=1000,
                // FormB=925: size 37.5 at y=962.5.
                int BotSpaceH = wh - FormB;
                float StarTextS = BotSpaceH * 0.5f;
                p.setTextSize(StarTextS);
                {
                    int StarTextColor = Color.RED;
                    StarTextColor = Utils.Lighten(StarTextColor);
                    p.setColor(StarTextColor);
                }
                Utils.DrawTextSingle(c, ww * 0.5f, (wh + FormB) * 0.5f, 17, BlindPhraseTexts[mCurPhraseLen], p);
            }
        }
        // The version label sits in the top-right quarter, one gap high.
        ACtrlUtil.Label(c, p, ww * 3 / 4, 0, ww * 4 / 4, IncrH, mVersionString);
    }
}
