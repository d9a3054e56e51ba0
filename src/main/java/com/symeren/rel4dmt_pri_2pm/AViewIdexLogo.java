/*
 * Shows the start screen: a title, an optional logo, and below them one of three panels. With no
 * valid certificate the panel is a button that copies the application ID; with no password it
 * holds Start and Set Password buttons; otherwise it is a 4×3 keypad for a four-character phrase.
 * On first creation the stored phrase is loaded, the certificate file is checked and, if invalid,
 * external storage is scanned for a matching .crt to copy in. Keypad presses go through OnCommand,
 * which runs a login or a three-step password change and opens AViewIdex on success.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

class AViewIdexLogo extends AView
{
/**
 * Command ids for this view's own buttons; keypad buttons use Cmd_PassChars plus the character
 * code, so '1' (49) becomes 149.
 */
static final int Cmd_Start = 0;
static final int Cmd_Secure = 1;
static final int Cmd_CertHelp = 2;
static final int Cmd_PassChars = 100;
private boolean mSecured;
private boolean mCertValid; // 是否有效证书
private int[] mOldPhrase = new int [4];    // 用户密码
private int[] mCurPhrase = new int [4];    // 当前相位
private int mCurPhraseLen;  // 当前相位中的字符数
private int mEditMode;      // 相位编辑模式
/**
 * A login attempt that does not match moves to NewInput2, which needs the same phrase again, then
 * NewInput3, which needs the old phrase before the new one is saved.
 */
private final static int EditMode_Login = 0;
private final static int EditMode_NewInput2 = 2;
private final static int EditMode_NewInput3 = 3;
private int[] mNewPhrase = new int [4]; // 新相位，用于验证双次输入
private String mUidButtonText;  // 应用ID按钮标签
private String mVersionString;
private File mCertFile = ADocx.GetSaveFile("certificate.dat");

private final static String Pid = "PD00000000";
/**
 * 365 × 86,400,000 = 31,536,000,000 ms between Bluetooth re-authentications.
 */
private final static long AuthValidTerm = 365L * 24 * 3600 * 1000L;

/**
 * Indices of the lines in the decoded certificate text; the auth-time line may be absent.
 */
private final static int CertLine_Pid = 0;
private final static int CertLine_Uid = 1;
private final static int CertLine_Hid = 2;
private final static int CertLine_Exp = 3;
private final static int CertLine_Ath = 4;

private final static int CertCheck_Success = 0;
private final static int CertCheck_Failed = 1;
private final static int CertCheck_NotFound = 2;
private final static int CertCheck_InvalidUuid = 3;
private final static int CertCheck_Expired = 4;
private final static int CertCheck_AuthFailed = 5;

private final static String[] PassButtonTexts = new String [] {
"1","2","3","4","5","6","7","8","9","*","0","#"
};

/**
 * Same order as PassButtonTexts; index Row*3+Col picks the key, so row 3 holds '*', '0' and '#'.
 */
private final static int[] PassButtonChars = new int [] {
'1','2','3','4','5','6','7','8','9','*','0','#'
};
/**
 * Indexed by mCurPhraseLen (0..4), so one star is shown per character typed.
 */
private final static String[] BlindPhraseTexts = new String [] {
"","*","**","***","****"
};
AViewIdexLogo(MainActivity _Atvt)
{
super(_Atvt, 1);
}

static String GetVersionString(Context ctx)
{
return "V" + Utils.GetAppVersionText(ctx, true);
}

@Override
void OnCreate(final boolean FirstCreate)
{
super.OnCreate(FirstCreate);
if (FirstCreate)
{
try
{
SharedPreferences Pref = mActivity.getSharedPreferences("pph", Context.MODE_PRIVATE);
String szPhrase = Pref.getString("pph", null);
// With no stored phrase getString returns null and length() throws, so the catch below fills the
// phrase with '*'.
for (int i = 0; i != szPhrase.length(); i++)
mOldPhrase[i] = szPhrase.charAt(i);
}
catch(Exception ex)
{
for (int i = 0; i != mOldPhrase.length; i++)
mOldPhrase[i] = '*';
}
// An all-'*' phrase means no password is set; any other character switches the screen straight to
// the keypad.
mSecured = false;
for (int ph : mOldPhrase)
if (ph != '*')
{
mSecured = true;
break;
}
mUidButtonText = "[application ID]\r\n" + Utils.GetUUIDEx(mActivity, 0);

Cert_Check(); // 检查证书
if (!mCertValid)
Cert_ScanAndTryImport(); // 如果证书无效，扫描一个证书并安装
// The certificate check still runs and shows its toasts, but when IdexSecure is off the start
// buttons are shown anyway.
if (!Config.IdexSecure)
mCertValid = true;
mVersionString = GetVersionString(mActivity);
}
final int ww = mCtrlRect.width();
final int wh = mCtrlRect.height();
for (int i = 0; i != 2; i++)       // 添加两个自动饰纹
{
String Prefix = "skel" + (i + 1);
// Each ornament is scaled to the view height with its aspect ratio kept; a 200×400 image with wh =
// 800 becomes 400×800. It is loaded only once and reused when the view is created again.
if (!IsAutoRes(Prefix))
{
Bitmap bmp = Utils.GetBitmapA(mActivity, Prefix + ".png");
int bw = (bmp.getWidth() * wh) / bmp.getHeight();
bmp = Utils.ScaleBitmap(bmp, bw, wh);
AddAutoRes(Prefix, bmp);
}
}
}

@Override
boolean OnLayoutBegin(final boolean FirstLayout)
{
// Returns false on the first layout even if the base class accepts it.
return super.OnLayoutBegin(FirstLayout) &&
!FirstLayout;
}

@Override
boolean OnKeyDown(final int keyCode, final KeyEvent keyEvent)
{
// The back key is consumed here and opens custom dialog -1 instead of leaving the view.
if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
keyCode == KeyEvent.KEYCODE_BACK)
{
mActivity.ShowCustomDialog(-1);
return true;
}
return super.OnKeyDown(keyCode, keyEvent);
}

private void Cert_Save(String Uid, File f, byte[] buf) throws Exception
{
Utils.Write(f, Utils.CodeUid(Uid, Utils.CodeZip(buf, true), true));
}

private byte[] Cert_Read(String Uid, File f) throws Exception
{
byte[] buf = Utils.Read(f);
// Reverses Cert_Save: the bytes are first decoded with the application ID, then unzipped.
return Utils.CodeZip(Utils.CodeUid(Uid, buf, false), false);
}

private boolean Cert_AuthBluetoothDevice(String FindAddr)
{
boolean result = false;
// The address is trimmed and lower-cased on both sides, so case and surrounding spaces in the
// certificate do not matter.
FindAddr = FindAddr.trim().toLowerCase();
BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
if (Adapter != null)
{
Set<BluetoothDevice> Devices = Adapter.getBondedDevices();
for (BluetoothDevice dev : Devices)
{
String Addr = dev.getAddress();
if (Addr != null)
if (FindAddr.equals(Addr.trim().toLowerCase()))
{
AToast.Show("Verified certification for the sensor");
return true;
}
}
AToast.Show("Check certified sensor pairing status.");
}
else
AToast.Show("Check Android Bluetooth switch or power.");
return result;
}

private int Cert_Check()
{
// Any exception while reading or parsing (bad decoding, too few lines, a non-numeric time) leaves
// this result and mCertValid unchanged.
int result = CertCheck_Failed;
if (mCertFile.exists() &&
mCertFile.length() > 0)
try
{
long NowMs = System.currentTimeMillis();
String Uid = Utils.GetUUIDEx(mActivity, 0);
byte[] buf = Cert_Read(Uid, mCertFile);
String [] Lines = Utils.ReadAllLines(buf);
if (!Pid.equals(Lines[CertLine_Pid].trim()))
{
result = CertCheck_InvalidUuid;
AToast.Show("Certificate error: PID");
}
else
if (!Uid.equals(Lines[CertLine_Uid].trim()))
{
result = CertCheck_InvalidUuid;
AToast.Show("Certificate error: AID");
}
else
{
String BlueAddr = Lines[CertLine_Hid].trim();
// The expiry and auth times are epoch milliseconds compared with System.currentTimeMillis().
long ExprTime = Long.parseLong(Lines[CertLine_Exp].trim());
if (NowMs >= ExprTime)
{
result = CertCheck_Expired;
AToast.Show("Certificate error: expired");
}
else
{
// With no auth-time line AuthTime is 0, so the very first check always needs the Bluetooth device.
long AuthTime = (Lines.length > CertLine_Ath) ? Long.parseLong(Lines[CertLine_Ath].trim()) : 0L;
// Within the term the Bluetooth step is skipped and the certificate is accepted at once. Past it,
// a bonded device with the certificate's address is required.
if (NowMs - AuthTime >= AuthValidTerm)
if (Cert_AuthBluetoothDevice(BlueAddr))
{
// The first four lines are rewritten unchanged, and the auth time is replaced with now, so the
// next Bluetooth check falls due one term later.
StringBuilder sb = new StringBuilder();
for (int i = 0; i < CertLine_Ath; i++)
{
sb.append(Lines[i]);
sb.append("\r\n");
}
sb.append(NowMs);
Cert_Save(Uid, mCertFile, sb.toString().getBytes());
}
else
{
AToast.Show("Certificate error: sensor verification");
result = CertCheck_AuthFailed;
return result;
}
AToast.Show("Certificate verified");
mCertValid = true;
result = CertCheck_Success;
}
}
}
catch(Exception ex)
{}
else
{
AToast.Show("Certificate error: file not included");
result = CertCheck_NotFound;
}
return result;
}

private void Cert_ScanAndTryImport()
{
if (!mCertValid)
{
// Each candidate overwrites the certificate file in turn, and scanning stops at the first one that
// passes Cert_Check.
ArrayList<File> MatchingCerts = Cert_Scan();
for (File f : MatchingCerts)
if (Cert_Import(f))
{
Cert_Check(); // Check Again
if (mCertValid)
break;
}
}
}

private boolean Cert_Import(File f)
{
boolean imported = false;
try
{
// The raw, still encoded bytes are copied, so Cert_Check can decode them as it does the saved
// file.
if (mCertFile.exists())
mCertFile.delete();
byte[] buf = Utils.Read(f);
Utils.Write(mCertFile, buf);
imported = true;
}
catch(Exception ex)
{}
return imported;
}

private void Cert_ScanRecursive(File Parent, ArrayList<File> MatchingFiles)
{
String Uid = Utils.GetUUIDEx(mActivity, 0);
// Called again for each subfolder, and the application ID is read on every call.
File [] Files = Parent.listFiles();
if (Files == null) // 目录不可读
return;
for (File f : Files)
if (f.isDirectory())
{
// Only folders named "download" in any case are entered, so only the storage root and chains of
// download folders are searched.
if (f.getName().toLowerCase().equals("download"))
Cert_ScanRecursive(f, MatchingFiles);
}
else
if (f.isFile())
{
if (f.getName().toLowerCase().endsWith(".crt"))
try
{
byte[] buf = Cert_Read(Uid, f);
String [] Lines = Utils.ReadAllLines(buf);
// A .crt file counts only if it decodes with this device's application ID and names the same
// product and application IDs. Expiry and Bluetooth are not checked here.
if (Pid.equals(Lines[CertLine_Pid].trim()))
if (Uid.equals(Lines[CertLine_Uid].trim()))
{
MatchingFiles.add(f);
AToast.Show("Certificate detected and added: " + f.getName());
}
}
catch(Exception ex)
{}
}
}

private ArrayList<File> Cert_Scan()
{
ArrayList<File> MatchingFiles = new ArrayList<File>();
Cert_ScanRecursive(Environment.getExternalStorageDirectory(), MatchingFiles);
return MatchingFiles;
}

@SuppressLint("NewApi")
private static void Clipboard_Copy(ClipboardManager cbm,
String Text)
{
cbm.setText(Text);
}

@SuppressLint("NewApi")
private static void Clipboard_Copy_11(ClipboardManager cbm,
String Label, String Text)
{
ClipData cd = ClipData.newPlainText(Label, Text);
cbm.setPrimaryClip(cd);
}

@Override
boolean OnCommand(Object Ctrl, int CtrlId)
{
boolean handled = false;
if (Ctrl == this)
{
if (CtrlId == Cmd_Start)
{
AView V = new AViewIdex(mActivity);
mWindow.View_Replace(true, V);
}
else
if (CtrlId == Cmd_CertHelp)
{
String Uid = Utils.GetUUIDEx(mActivity, 0);
ClipboardManager cbm = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
// Below API 11 the older setText call is used; from 11 on a labelled ClipData is set.
if (Build.VERSION.SDK_INT < 11)
Clipboard_Copy(cbm, Uid);
else
Clipboard_Copy_11(cbm, "[application ID]", Uid);
AToast.Show("*** Certification required ***\r\n" +
"[application ID] copied to clipboard.\r\n" +
"Send us certificate requisition form with\r\n" +
"[application ID] and one sensor [hardware ID].\r\n" +
"****@example.com");
}
else
if (CtrlId == Cmd_Secure)
{
mSecured = true;
Ctrl_InvalidateCommands();
}
else
if (CtrlId >= Cmd_PassChars)
{
// NewCh is the key's character code, stored in the same form as the characters of the saved
// phrase.
int NewCh = (CtrlId - Cmd_PassChars);
if (mCurPhraseLen < mCurPhrase.length)  // 未超长时
{
mCurPhrase[mCurPhraseLen++] = NewCh;  // 将新字符加入当前相位
if (mCurPhraseLen == mCurPhrase.length) // 相位够长时
{
// With no password set the old phrase is "****", so after Set Password typing "****" at login
// starts the program.
if (mEditMode == EditMode_Login)
if (Arrays.equals(mOldPhrase, mCurPhrase))
{
AView V = new AViewIdex(mActivity);
mWindow.View_Replace(true, V);
}
else
{
// A login mismatch is taken as a new phrase: it must be typed again, then the old phrase must be
// entered. A wrong entry at either later step closes the activity.
System.arraycopy(mCurPhrase, 0, mNewPhrase, 0, mCurPhrase.length);
mCurPhraseLen = 0;
mEditMode = EditMode_NewInput2;
AToast.Show("password step 2");
}
else
if (mEditMode == EditMode_NewInput2)
{
if (Arrays.equals(mNewPhrase, mCurPhrase))
{
mCurPhraseLen = 0;
mEditMode = EditMode_NewInput3;
AToast.Show("password step 3");
}
else
mActivity.FinishActivity();
}
else
if (mEditMode == EditMode_NewInput3)
{
if (Arrays.equals(mOldPhrase, mCurPhrase))
{
SharedPreferences Pref = mActivity.getSharedPreferences("pph", Context.MODE_PRIVATE);
SharedPreferences.Editor PrefEdit = Pref.edit();
// The new phrase is stored as a four-character string, which OnCreate reads back one char per
// slot.
StringBuilder sb = new StringBuilder(mNewPhrase.length);
for (int ph : mNewPhrase)
sb.append((char)ph);
PrefEdit.putString("pph", sb.toString());
PrefEdit.apply();
AView V = new AViewIdex(mActivity);
mWindow.View_Replace(true, V);
}
else
mActivity.FinishActivity();
}
}
}
}
handled = true;
}
else
handled = super.OnCommand(Ctrl, CtrlId);
return handled;
}

@Override
void OnDraw(Canvas canvas, Paint paint, UiSet UiRoot, UiSet UiDown)
{
Utils.DrawRect(canvas, 0, 0, ww, wh, 0xFF000000, true, paint);
Bitmap sk1 = GetAutoBmp("skel1");
Bitmap sk2 = GetAutoBmp("skel2");
paint.setAlpha(0x66);
Utils.DrawBitmap(canvas, sk1, paint, 0 - sk1.getWidth() / 6, 0, 0);
Utils.DrawBitmap(canvas, sk2, paint, ww + sk2.getWidth() / 6, 0, 2);
// Vertical split: 10% title, 20% logo, 40% panel, and the remaining 30% as four equal gaps. For wh
// = 1000 the gap is 75, the title spans 75–175, the logo 250–450 and the panel 525–925.
int SubjH = Math.round(wh * 0.1f);
int CorpH = Math.round(wh * 0.2f);
int PassH = Math.round(wh * 0.4f);
int IncrH = (wh - (SubjH + CorpH + PassH)) / 4;
int StepY = IncrH;

int FormH = SubjH;
int FormT = StepY;
int FormB = FormT + FormH;
StepY = FormB + IncrH;
float TextS = FormH * 0.45f;
float TextX = ww * 0.5f;
float TextY = (FormT + FormB) * 0.5f;
float textGap = TextS * 0.05f;
paint.setTextSize(TextS);
paint.setColor(0xFFFFFFFF);
Utils.DrawTextMulti2(canvas, TextX, TextY, Gravity.CENTER, "4D-MT\r\n(Movement Training System)", 1.05f, paint);
if (!Config.noLogo)
{
// With noLogo set this block is skipped and StepY is not advanced, so the panel moves up to start
// where the logo would have.
FormH = CorpH;
FormT = StepY;
FormB = FormT + FormH;
StepY = FormB + IncrH;
Bitmap Corp = GetAutoBmp("corp");
if (Corp == null)
{
Corp = Utils.GetBitmapA(mActivity, "relive.web");
Corp = Utils.ScaleBitmap(Corp, (Corp.getWidth() * CorpH) / Corp.getHeight(), CorpH);
AddAutoRes("corp", Corp);
}
float CorpX = ww * 0.5f;
float CorpY = (FormT + FormB) * 0.5f;
Utils.DrawBitmap(canvas, Corp, paint, CorpX, CorpY, Gravity.CENTER);
}

FormH = PassH; 
FormT = StepY;
FormB = FormT + FormH;
// Without a valid certificate, only the application ID button is drawn, centred and 1.5 times as
// wide as it is tall.
if (!mCertValid)
{
int BtnW = Math.round(FormH * 1.5f);
int l = (ww - BtnW) / 2;
int r = l + BtnW;
ACtrlUtil.CmdButton(canvas, paint, UiRoot, this, Cmd_CertHelp, l, FormT, r, FormB, mUidButtonText, Ctrl_IsUi(UiDown, this, Cmd_CertHelp, true) ? 1.0f : 0.0f);
}
else
if (!mSecured)
{
// Two stacked buttons, each FormH wide, with a 20% margin above and below and rows 90% of half the
// space left.
int mg = Math.max(2, Math.round(FormH * 0.20f));
int AvlH = FormH - mg * 2;
int RowH = Math.round(AvlH / 2.0f * 0.90f);
int l = (ww - FormH) / 2;
int r = l + FormH;
// mButtonMaxTextSize is a static setting, so it is saved here and restored after the buttons to
// leave other views unchanged.
float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.5f);
for (int Row = 0; Row != 2; Row++)
{
int t = (FormT + mg) + Utils.StepWithSize(AvlH, RowH, Row, 2, false);
int b = t + RowH;
int Cmd;
if (Row == 0)
Cmd = Cmd_Start;
else
Cmd = Cmd_Secure;
String ButtonText;
if (Row == 0)
ButtonText = "Start the program";
else
ButtonText = "Set Password";
ACtrlUtil.CmdButton(canvas, paint, UiRoot, this, Cmd, l, t, r, b, ButtonText, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f);
}
ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
}
else
{
int mg = Math.max(2, Math.round(FormH * 0.02f));
int AvlH = FormH - mg * 2;
// Keypad cells are 90% of a quarter of the height and 1.5 times as wide as they are tall. AvlW is
// three columns plus margins, centred in the view.
int RowH = Math.round(AvlH / 4.0f * 0.90f);
int ColW = Math.round(RowH * 1.5f);
int AvlW = mg + (ColW + mg) * 3;
int FormL = (ww - AvlW) / 2;
float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.5f);
for (int Row = 0; Row != 4; Row++)
{
int t = (FormT + mg) + Utils.StepWithSize(AvlH, RowH, Row, 4, false);
int b = t + RowH;
for (int Col = 0; Col != 3; Col++)
{
int l = (FormL + mg) + Utils.StepWithSize(AvlW, ColW, Col, 3, false);
int r = l + ColW;
int PassIndex = Row * 3 + Col;
int Cmd = Cmd_PassChars + PassButtonChars[PassIndex];
String ButtonText = PassButtonTexts[PassIndex];
ACtrlUtil.CmdButton(canvas, paint, UiRoot, this, Cmd, l, t, r, b, ButtonText, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f);
}
}
ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
int BotSpaceH = wh - FormB;
float StarTextS = BotSpaceH * 0.5f;
paint.setTextSize(StarTextS);
paint.setColor(Utils.Lighten(0xFFFF0000));
// Star feedback is centred in the space under the keypad, with text half that space's height.
Utils.DrawTextSingle(canvas, ww * 0.5f, (wh + FormB) * 0.5f, Gravity.CENTER, BlindPhraseTexts[mCurPhraseLen], paint);
}
// The version label sits in the top-right quarter of the width, inside the first gap above the
// title.
ACtrlUtil.Label(canvas, paint, ww * 3 / 4, 0, ww * 4 / 4, IncrH, mVersionString);
}
}
