/*
 * Manages the list of stored user records and edits a single record. The control has two modes. In
 * list mode it shows one card per ".sso" JSON file in the save directory, filtered by an optional
 * search term, with "New" and "Search" buttons. In edit mode it shows one card per field of the
 * working copy NewObj, with "Save" and "List" buttons. Card clicks open dialogs whose callbacks
 * change state while holding mWindow.mRenderLocker. Login, save and delete update
 * ADocx.UserPath/UserInfo and broadcast the change through mView. Vertical card scrolling is
 * driven by touch, snapped to whole cards in OnScroll, clamped in CorrectScroll and eased toward
 * CardTarget on each OnDraw.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.InputType;

import java.io.File;
import java.io.FilenameFilter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;

//-----------------------------------------------------------------------------
//! ABodyMgmtUser
//-----------------------------------------------------------------------------
class ABodyMgmtUser extends ACtrl {
	AViewIdex mView;
	// 모드 및 상태변수
	static final int ModeList=0;
	static final int ModeEdit=1;
	/**
	 * Compared against 0 (ModeList) and 1 (ModeEdit) throughout; change it only through
	 * Mode_Change, which also resets the selection, the modified flag and the scroll.
	 */
	int mMode;
	/**
	 * Set by Edit_OnEdit and cleared by Save or Mode_Change; while true the Save button is drawn
	 * red and leaving for the list asks for confirmation.
	 */
	boolean mModified;
	/**
	 * Index of the clicked card, -1 for none. In list mode it indexes the filtered mNames/mInfos;
	 * in edit mode it indexes FieldKeys.
	 */
	int mSelected=-1;
	/**
	 * Time of the last card click in milliseconds, 0 when no highlight is running; GetFillColor
	 * resets it to 0 after two seconds.
	 */
	long mSelectTime;
	private boolean Login_CheckPassword = false; // true이면 등록번호 입력으로 확인
	/**
	 * mNamesAll holds ".sso" file names and mInfosAll their parsed JSON at the same index (null
	 * where parsing failed). mNames/mInfos are the search-filtered view, kept parallel in the same
	 * way.
	 */
	String[] mNamesAll,mNames;
	JSONObject[] mInfosAll,mInfos;
	/**
	 * Trimmed, non-empty search term, or null for no filter.
	 */
	String mSearch;
	// 반복 이용하는 인스턴스들
	JSONObject NewObj;
	/**
	 * Index into mNames of the record being edited, or -1 for a new record that has no file yet.
	 */
	int EditIndex;
	// Command
	static final int Cmd_KeyName=0;
	static final int Cmd_KeyGender=1;
	static final int Cmd_KeyRegNumber=2;
	static final int Cmd_KeyDateOfBirth=3;
	static final int Cmd_KeyWeight=4;
	static final int Cmd_KeyHeight=5;
	static final int Cmd_KeyTPhone=6;
	static final int Cmd_KeyEMail=7;
	static final int Cmd_KeyHPhone=8;
	static final int Cmd_Button0=10;
	static final int Cmd_CardGrp=20;
	static final int Cmd_Card0=100;
	// Cards
	private float CardScroll,CardStep;
	/**
	 * CardTargetBefore is the snap target when the drag began, used to measure how far the finger
	 * moved in cards. CardTarget is the card position that drawing eases toward.
	 */
	int CardTargetBefore,CardTarget;
	int List_CardTarget; // 0이 아닐 수 있음
	/**
	 * Ring of the last ScrollNumRecents drag positions (pixels) and times (seconds), oldest first,
	 * used to estimate release speed.
	 */
	final float[] ScrollRecentDatas=new float[ScrollNumRecents];
	final float[] ScrollRecentTimes=new float[ScrollNumRecents];
	
	/**
	 * Scroll-bar opacity, reset to 1 whenever the layout or mode changes and animated by
	 * mView.Scroll_AnimateAlpha.
	 */
	private float mScrollAlpha=1f;
	// Cached Display Names
	private final String[] _DispName=new String[0x100];
	private final String[] _DispName_Rnum=new String[0x100];
	private final String[] _DispName_Name =new String[0x100];
	/**
	 * Search term that _SearchBtnName was built from. Its starting value differs from null, so the
	 * first draw always builds the label.
	 */
	private String _SearchBtnName_Search="<ignored>ignored</ignored>";
	private String _SearchBtnName;

	
	ABodyMgmtUser(MainActivity _Activity,AViewIdex _View) {
		super(_Activity,-1);
		mView=_View;
	}
	
	/**
	 * Reads "<DirName>.sso" and returns its name followed by CRLF and the directory name; any read
	 * or parse failure yields null.
	 */
	static String Util_GetHeadTextFromDirName(String DirName) {
		String s=null;
		try {
		String JStr=Utils.ReadString(ADocx.GetSaveFile(DirName+".sso"));
		JSONObject J=new JSONObject(JStr);
		
		s=
		Utils.JsonGetString(J, Key_Name)+"\r\n"+
		DirName;
		} catch (Exception e) {
			
		}
		return s;
	}
	void SetProperHeadTitle() {
	}
	/**
	 * Returns the file name up to its first '.', e.g. "A;B_12;5.sso" gives "A;B_12;5". This only
	 * works because Util_GetDirName removes every '.'.
	 */
	static String Util_GetDirNamePart(String SsoFilename) {
		return SsoFilename.substring(0,SsoFilename.indexOf('.'));
	}
	/**
	 * Builds the record's base name: in the name, '.', '/' and '\' become ';', '@' and '#'; in the
	 * reg number, '.' becomes ';'. Example: Name "A.B", RNum "12.5" gives "A;B_12;5", so the name
	 * stays a single path component and contains no dot.
	 */
	static String Util_GetDirName(String Name,String RNum) throws Exception {
		return
		Name.replace('.', ';').
		replace('/', '@').
		replace('\\', '#')+
		"_"+(RNum == null ? null : RNum.replace('.', ';'));
	}
	/**
	 * Deletes children depth first. File.delete does nothing to a non-empty directory, so the
	 * children must go before their parent.
	 */
	static void Util_DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            Util_DeleteRecursive(child);
	    fileOrDirectory.delete();
	}
	
	File GetSaveDir() {
		return ADocx.GetSaveDirectory();
	}
	
	/**
	 * Rebuilds the filtered mNames/mInfos from the full arrays. Command ids are invalidated first
	 * because card ids depend on list positions.
	 */
	void ApplySearch() {
		Ctrl_InvalidateCommands();
		// With no search term, the filtered arrays are the full arrays themselves, not copies.
		if (mSearch==null) {
			mNames=mNamesAll;
			mInfos=mInfosAll;
			return;
		}
		// Case-insensitive substring match against "Name" or "Reg Number". Indices collects
		// matching positions in order, so the filtered list keeps file-listing order.
		String SearchLo=mSearch.trim().toLowerCase();
		int[] Indices=new int[mNamesAll.length];
		int NumMatches=0;
		for (int i=0;i<mNamesAll.length;i++) {
			String InfoName=null,InfoRnum=null;
			// An entry whose JSON failed to load is null here; the lookup failure is swallowed,
			// and the entry is left out of search results.
			try {
				InfoName=Utils.JsonGetString(mInfosAll[i],"Name");
				InfoRnum=Utils.JsonGetString(mInfosAll[i],"Reg Number");
			} catch (Exception e) {}
			if (
			(InfoName!=null&&InfoName.toLowerCase().contains(SearchLo)) ||
			(InfoRnum!=null&&InfoRnum.toLowerCase().contains(SearchLo))
			) {
				Indices[NumMatches++]=i;
			}
		}
		mNames=new String[NumMatches];
		mInfos=new JSONObject[NumMatches];
		for (int i=0;i<NumMatches;i++) {
			mNames[i]=mNamesAll[Indices[i]];
			mInfos[i]=mInfosAll[Indices[i]];
		}
	}
	void ListAllInfoFiles() {
		// 리스트 조사
		FilenameFilter fnf=new FilenameFilter() {@Override public boolean accept(File dir,String filename) {
			return filename.toLowerCase().endsWith(".sso");
		}};
		// The ".sso" match ignores case. File.list returns null when the directory is missing or
		// unreadable, which is handled as an empty list.
		mNamesAll=GetSaveDir().list(fnf);
		if (mNamesAll==null)
			mNamesAll=new String[0];
		
		// Each file is parsed separately; a failed file only shows a toast and leaves a null at
		// its index, so the other records still load.
		mInfosAll=new JSONObject[mNamesAll.length];
		for (int i=0;i<mNamesAll.length;i++) {
			try {
				String JStr=Utils.ReadString(ADocx.GetSaveFile(mNamesAll[i]));
				mInfosAll[i]=new JSONObject(JStr);
			} catch (Exception e) {
				ToastException(e);
			}
		}
		// The search filter is reapplied and the scroll re-clamped, because the number of cards
		// may have changed.
		ApplySearch();
		OnChangeLayout();
	}
	@Override void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		// On first creation, starts in list mode at the saved list scroll position and loads the
		// records.
		if (FirstCreate) {
			mMode=0;
			CardTarget=List_CardTarget;
			ListAllInfoFiles();
			SetProperHeadTitle();
		}
	}
	/**
	 * Returns true only for a relayout after the first one that the superclass accepted; that path
	 * also re-clamps the scroll for the new size.
	 */
	@Override boolean OnLayoutBegin(boolean FirstLayout) {
		if (!super.OnLayoutBegin(FirstLayout))
			return false;
		if (!FirstLayout) {
			OnChangeLayout();
			return true;
		}
		return false;
	}
	private static void ToastException(Exception e) {
		AToast.Show("에러 ("+e.getClass().getSimpleName()+","+e.getMessage()+")");
	}
	/**
	 * The order matters: the selection and flags are reset before the mode flips, and
	 * CorrectScroll runs last so it clamps against the new mode's card count.
	 */
	private void Mode_Change(int NewMode) {
		mScrollAlpha=1f;
		mSelected=-1;
		mModified=false;
		Ctrl_InvalidateCommands();
		mMode=NewMode;
		if (mMode==1) { // 편집모드로
			// The list scroll is remembered when edit mode starts and restored when list mode
			// returns, after the files are listed again.
			List_CardTarget=CardTarget;
			CardTarget=0;
		} else if (mMode==0) { // 리스트모드로
			NewObj=null;
			CardTarget=List_CardTarget;
			ListAllInfoFiles();
		}
		CorrectScroll();
	}
	/**
	 * Counts fragments of type AFragMgmtUser found among mView's body tasks whose body is in edit
	 * mode. This instance is included when it has such a fragment.
	 */
	int GetNumberOfEditingUser() {
		int NumEditing=0;
		ArrayList<AIdexGask> ListGasks=new ArrayList<AIdexGask>();
		AIdexGask.FindGaskWithFragClass(mView.mBody.mGasks, AFragMgmtUser.class.getSimpleName(), ListGasks);
		for (int i=0;i<ListGasks.size();i++) {
			AIdexGask Gask=ListGasks.get(i);
			AFragMgmtUser Frag=(AFragMgmtUser)Gask.mFrag;
			if (Frag.mBody.mMode==1)
				NumEditing++;
		}
		ListGasks.clear();
		return NumEditing;
	}
	void OnUserChange() {
		ListAllInfoFiles();
		SetProperHeadTitle();
	}
	void OnLoginSuccess() {
		ADocx.GetUserDirectory().mkdirs();
		mView.BroadcastUserChange(true, true);
	}
	/**
	 * Enters edit mode when the entered text equals the stored reg number. If the record belongs
	 * to a different user than ADocx.UserPath, it also switches the current user and signals
	 * login. A null RegNumber throws and is reported as a toast.
	 */
	void Login_Password(String RegNumber) { // RegNumber는 공백이어도 된다
		TLog.i("Login_Password");
		try {
			// Uses mSelected as set by the list click; the filtered arrays must not have changed
			// since then.
			JSONObject J=mInfos[mSelected];
			String InfoRegNumber=Utils.JsonGetString(J, Key_RegNumber);
			if (RegNumber.equals(InfoRegNumber)) {
				// Edits a deep copy made by re-parsing the JSON text, so the listed object J stays
				// unchanged until Save.
				NewObj=new JSONObject(J.toString());
				EditIndex=mSelected;
				Mode_Change(1);
				String TheDirName=Util_GetDirNamePart(mNames[EditIndex]);
				// When the record already belongs to the current user, login is skipped and only
				// edit mode is entered.
				if (!TheDirName.equals(ADocx.UserPath)) {
					mView.App_InvalidateUser();
					ADocx.UserPath=TheDirName;
					ADocx.UserInfo=J;
					ADocx.GetUserDirectory().mkdirs();
					OnLoginSuccess();
				}
			} else {
				AToast.Show("Reg Number doesn't match");
			}
		} catch (Exception e) {
			ToastException(e);
		}
	}
	/**
	 * Refuses to start while any body of this class is editing. Otherwise it logs in directly when
	 * the password check is off or the record has a particular name, and asks for the reg number
	 * in a text dialog in every other case.
	 */
	void Login_Start() {
		TLog.i("Login_Start");
		if(GetNumberOfEditingUser()>0){
			AToast.Show("Can not edit multiple users simultaneously");
		}else{
		
		String InfoName=null,InfoRegNumber=null;
		try {
			InfoName=Utils.JsonGetString(mInfos[mSelected], Key_Name);
			InfoRegNumber=Utils.JsonGetString(mInfos[mSelected], Key_RegNumber);
		} catch (Exception e) {}
		// With Login_CheckPassword false, the stored reg number is passed to itself, so the
		// comparison in Login_Password succeeds whenever that field exists.
		if(!Login_CheckPassword||(InfoName!=null&&InfoName.equals("홍길동")))
		Login_Password(InfoRegNumber);
		else
		mActivity.TextDialog(android.R.drawable.ic_dialog_info, "Registration number...", "Enter registration number", "", 0x1002002, new TextDialog.OnSelectListener() {@Override public void onSelect(String text) {
		// Dialog callbacks take mWindow.mRenderLocker before changing state, serializing the
		// change with other code that holds that lock.
		synchronized(mWindow.mRenderLocker){
			Login_Password(text);
		}}}, new TextDialog.OnCancelListener() {@Override public void onCancel() {
		}});
	}}
	/**
	 * Asks for confirmation, then deletes the record's ".sso" file, reloads the list, clears or
	 * keeps the current user, and finally deletes the record's data directory.
	 */
	void List_OnItemDelete() {
		TLog.i("List_OnItemDelete");
		try {
			String InfoName=Utils.JsonGetString(mInfos[mSelected], Key_Name);
			ArrayList<String> Items=new ArrayList<String>();
			Items.add("Confirm delete");
			mActivity.SelectDialog(InfoName, Items, 1, new SelectDialog.OnSelectListener() {@Override public void onSelect(int which,String text) {
			synchronized(mWindow.mRenderLocker){

				if (which==0) {
					// The file name is read before the reload, because ListAllInfoFiles rebuilds
					// mNames and mSelected is reset to -1 right after.
					String Name=mNames[mSelected];
					File DelFile=ADocx.GetSaveFile(Name);
					DelFile.delete();
					mSelected=-1;
					ListAllInfoFiles();
					String TheDirName=Util_GetDirNamePart(Name);
					// Deleting the logged-in user clears ADocx.UserPath/UserInfo. The first
					// broadcast argument is true only in that case.
					if (TheDirName.equals(ADocx.UserPath)) {
						mView.App_InvalidateUser();
						ADocx.UserPath=null;
						ADocx.UserInfo=null;
						mView.BroadcastUserChange(true, true);
					} else {
						mView.BroadcastUserChange(false, true);
					}
					// The data directory shares the file's base name without ".sso" and is removed
					// with all its contents.
					File DelDir=ADocx.GetSaveFile(TheDirName);
					Util_DeleteRecursive(DelDir);
				}
			}}}, mActivity.SelectDialogOnCancelDummy);
		} catch (Exception e) {
			ToastException(e);
		}
	}
	final static String Key_Name="Name";//문자열
	final static String Key_Gender="Gender";//숫자 0=비공개또는알수없음,1=남,2=여,*그외..
	final static String Key_RegNumber="Reg Number";//문자열
	final static String Key_DateOfBirth="Date of Birth";//문자열//년-월-일,YYYY-MM-DD
	final static String Key_Weight="Weight";//숫자,단위kg
	final static String Key_Height="Height";//숫자,단위cm
	final static String Key_TPhone="Tel";//문자열
	final static String Key_EMail="E-mail";//문자열
	final static String Key_HPhone="H.P";//문자열
	/**
	 * Field indices 0..8. They must match the order of FieldKeys, because the same number selects
	 * a key, a card (Cmd_Card0+i) and a case in the edit and draw switches.
	 */
	final static int IdKey_Name=0;
	final static int IdKey_Gender=IdKey_Name+1;
	final static int IdKey_RegNumber=IdKey_Gender+1;
	final static int IdKey_DateOfBirth=IdKey_RegNumber+1;
	final static int IdKey_Weight=IdKey_DateOfBirth+1;
	final static int IdKey_Height=IdKey_Weight+1;
	final static int IdKey_TPhone=IdKey_Height+1;
	final static int IdKey_EMail=IdKey_TPhone+1;
	final static int IdKey_HPhone=IdKey_EMail+1;
	private final static String[] FieldKeys=new String[] {
	Key_Name,
	Key_Gender,
	Key_RegNumber,
	Key_DateOfBirth,
	Key_Weight,
	Key_Height,
	Key_TPhone,
	Key_EMail,
	Key_HPhone
	};
	private static final int NumFields=FieldKeys.length;
	
	/**
	 * Validates and stores one text input into the NewObj field chosen by mSelected and sets
	 * mModified. Null, unrecognized, non-positive or out-of-range input returns without changing
	 * anything, and parse errors are shown as a toast.
	 */
	void Edit_OnEdit(String NewValue) {
		TLog.i("Edit_OnEdit");
		if (NewValue==null) return;
		try {
			NewValue=NewValue.trim();
			// mSelected must be a field index 0..8 here; anything else throws and is reported as a
			// toast.
			String Key=FieldKeys[mSelected];
			switch (mSelected) {
			case IdKey_Gender: case IdKey_Weight: case IdKey_Height:
				{
				int Int;
				// Gender accepts "m"/"male" as 1, "f"/"female" as 2 and "*"/"etc." as 3, ignoring
				// case. The gender dialog sends "M", "F" or "*".
				if (mSelected==IdKey_Gender) {
					NewValue=NewValue.toLowerCase();
					if (NewValue.equals("m") || NewValue.equals("male"))
						Int=1;
					else if (NewValue.equals("f") || NewValue.equals("female"))
						Int=2;
					else if (NewValue.equals("*") || NewValue.equals("etc."))
						Int=3;
					else
						return;
				} else {
					// Weight and height must parse as positive whole numbers; "0" or "-5" are
					// ignored, and "70.5" throws NumberFormatException, which becomes a toast.
					Int=Integer.parseInt(NewValue);
					if (Int<=0)
						return;
				}
				Utils.JsonPut(NewObj, Key, Int);
				break;
				}
			case IdKey_RegNumber: case IdKey_Name: case IdKey_DateOfBirth:
			case IdKey_TPhone: case IdKey_EMail: case IdKey_HPhone:
				{
				// The separator is the first non-digit after the first digit, so leading text is
				// skipped: "  1999/3/4" splits on '/'. With no such character the default '-' is
				// used and the split finds fewer than three parts.
				if (mSelected==IdKey_DateOfBirth) {
					char Splitter='-';
					{
						int len=NewValue.length();
						boolean FoundNumericChars=false;
						for (int i=0;i<len;i++) {
							char ch=NewValue.charAt(i);
							if (ch>='0'&&ch<='9') {
								FoundNumericChars=true;
								continue;
							}
							if (!FoundNumericChars)
								continue;
							Splitter=ch; break;
						}
					}
					String[] Params=NewValue.split("\\"+Character.toString(Splitter));
					if (Params.length<3) {
						return;
					}
					Calendar cal=Calendar.getInstance();
					int NowY=cal.get(Calendar.YEAR);
					int NowM=cal.get(Calendar.MONTH)+1;
					int NowD=cal.get(Calendar.DATE);
					int DateY=Integer.parseInt(Params[0]);
					int DateM=Integer.parseInt(Params[1]);
					int DateD=Integer.parseInt(Params[2]);
					// A two-digit year joins the current century if it is not above the current
					// year's last two digits, and the previous century otherwise. This keeps the
					// date from lying in the future.
					if (DateY>=0&&DateY<=99) {
						if (DateY<=NowY%100)
							DateY+=(NowY/100)*100;
						else
							DateY+=(NowY/100)*100-100;
					}
					// Accepted range: year from 1800 to the current year, month 1..12, day 1..31
					// with no per-month check. Dates later than today are rejected.
					boolean Valid=true;
					if (Valid)
						if (DateY<1800||DateY>NowY) Valid=false;
					if (Valid)
						if (DateM<1||DateM>12||(DateY==NowY&&DateM>NowM)) Valid=false;
					if (Valid)
						if (DateD<1||DateD>31||(DateY==NowY&&DateM==NowM&&DateD>NowD)) Valid=false;
					if (!Valid) {
						AToast.Show("Out of range: "+NewValue);
						return;
					}
					// Stored in normalized form, e.g. "1999/3/4" becomes "1999-03-04".
					NewValue=String.format("%04d-%02d-%02d",DateY,DateM,DateD);
				}
				Utils.JsonPut(NewObj, Key, NewValue);
				}
			}
			mModified=true;
		} catch (Exception e) {
			ToastException(e);
		}
	}
	/**
	 * Converts the device UUID string from base 16 to base 10 and appends "@" and the current Unix
	 * time in seconds.
	 */
	private String _GenerateUniqueRegNumber() {
		BigDecimal Uid=Utils.BigDecimalFromBaseString(Utils.GetUUIDEx(mActivity, 0), 16);
		long Sec=System.currentTimeMillis()/1000;
		return Utils.BigDecimalToBaseString(Uid, 10)+"@"+Sec;
	}
	/**
	 * Starts a new record with only a generated reg number; if storing it fails, the field stays
	 * empty and Save will ask for it. EditIndex -1 marks that no file exists yet.
	 */
	private void List_OnClickNew() {
		TLog.i("List_OnClickNew");
		if(GetNumberOfEditingUser()>0){
			AToast.Show("Can not edit multiple users simultaneously");
		}else{
		NewObj=new JSONObject();
		try {
			Utils.JsonPut(NewObj,Key_RegNumber,_GenerateUniqueRegNumber());
		} catch (Exception e) {
		}
		EditIndex=-1;
		Mode_Change(1);
	}}
	private void List_OnClickSearch() {
		TLog.i("List_OnClickSearch");
		mActivity.TextDialog(android.R.drawable.ic_dialog_info, "Search", "Input word", mSearch, 0, new TextDialog.OnSelectListener() {@Override public void onSelect(String text) {
		synchronized(mWindow.mRenderLocker){
			List_OnSearch(text);
		}}}, new TextDialog.OnCancelListener() {@Override public void onCancel() {
		}});
	}
	/**
	 * Blank input clears the filter. The result is reapplied immediately and the scroll is
	 * re-clamped for the new card count.
	 */
	private void List_OnSearch(String Text) {
		if (Text!=null&&Text.trim().length()!=0) {
			mSearch=Text.trim();
		} else {
			mSearch=null;
		}
		ApplySearch();
		OnChangeLayout();
	}
	/**
	 * Shows the record's actions; choice 0 starts login or editing, choice 1 starts the delete
	 * confirmation. Both use the mSelected set by OnCommand.
	 */
	private void List_OnClickItem() {
		TLog.i("List_OnClickItem");
		try {
			String InfoName=Utils.JsonGetString(mInfos[mSelected], Key_Name);
			ArrayList<String> Items=new ArrayList<String>();
			Items.add("Login or edit");
			Items.add("Delete user");
			mActivity.SelectDialog(InfoName, Items, 1, new SelectDialog.OnSelectListener() {@Override public void onSelect(int which,String text) {
			synchronized(mWindow.mRenderLocker){
				switch (which) {
				case 0:
					Login_Start();
					break;
				case 1:
					List_OnItemDelete();
					break;
				}
			}}}, mActivity.SelectDialogOnCancelDummy);
		} catch (Exception e) {
			ToastException(e);
		}
	}
	/**
	 * Requires both name and reg number. It writes "<base>.sso" with one-space JSON indent and,
	 * for a renamed existing record, removes the old file and moves its data directory. It then
	 * makes this record the current user.
	 */
	private void Edit_OnClickSave() {
		TLog.i("Edit_OnClickSave");
		try {
			String Name=Utils.JsonGetString(NewObj,Key_Name);
			String RNum=Utils.JsonGetString(NewObj,Key_RegNumber);
			if (Name==null||RNum==null) {
				AToast.Show("Essential fields: '"+Key_Name+"' '"+Key_RegNumber+"'");
				return;
			}
			// The file is written under the possibly new base name before any old file is removed,
			// so a failure part-way leaves the new file in place.
			String NewPrefix=Util_GetDirName(Name,RNum);
			String NewFilename=NewPrefix+".sso";
			File NewSsoDir=ADocx.GetSaveFile(NewPrefix);
			File NewSsoFile=ADocx.GetSaveFile(NewFilename);
			String JStr=NewObj.toString(1);
			Utils.WriteString(NewSsoFile, JStr);
			// 디렉터리 이름이 바꼈다면 이동해야 함
			if (EditIndex>=0&&!NewFilename.equals(mNames[EditIndex])) {
				String OldFilename=mNames[EditIndex];
				String OldPrefix=Util_GetDirNamePart(OldFilename);
				File OldSsoDir=ADocx.GetSaveFile(OldPrefix);
				File OldSsoFile=ADocx.GetSaveFile(OldFilename);
				if (OldSsoFile.exists())
					OldSsoFile.delete();
				// Any existing directory with the new name is deleted first, so the old directory
				// can be renamed over it; with no old directory a fresh one is created.
				if (OldSsoDir.exists()) {
					if (NewSsoDir.exists())
						Util_DeleteRecursive(NewSsoDir);
					OldSsoDir.renameTo(NewSsoDir);
				} else
					NewSsoDir.mkdirs();
			}
			// Only an existing record has a slot in mNames to rename; a new record (-1) is found
			// after the reload below.
			if (EditIndex>=0)
				mNames[EditIndex]=NewFilename;
			mModified=false;
			// Saving a different user's record logs in as that user. Saving the current user's
			// record only replaces UserInfo and broadcasts with the first argument false.
			String TheDirName=Util_GetDirNamePart(NewFilename);
			if (!TheDirName.equals(ADocx.UserPath)) {
				mView.App_InvalidateUser();
				ADocx.UserPath=TheDirName;
				ADocx.UserInfo=NewObj;
				ADocx.GetUserDirectory().mkdirs();
				OnLoginSuccess();
			} else {
				ADocx.UserInfo=NewObj;
				mView.BroadcastUserChange(false, true);
			}
			// The broadcast reloads mNames, so the record is found again by the file just written.
			EditIndex=Arrays.asList(mNames).indexOf(NewFilename);
			// UserInfo now holds the saved object, so editing continues on a fresh parsed copy,
			// and later edits do not reach UserInfo before the next Save.
			NewObj=new JSONObject(JStr);
			AToast.Show("Saved");
		} catch (Exception e) {
			ToastException(e);
		}
	}
	/**
	 * Leaves edit mode directly when nothing is modified. Otherwise it asks first; on confirmation
	 * it clears the flag and calls itself again, which then takes the direct path.
	 */
	private void Edit_OnClickList() {
		TLog.i("Edit_OnClickList");
		if (mModified) {
			ArrayList<String> Items=new ArrayList<String>();
			Items.add("Ignore modification and go to list");
			mActivity.SelectDialog("Some attributes modified", Items, 1, new SelectDialog.OnSelectListener() {@Override public void onSelect(int which,String text) {
			synchronized(mWindow.mRenderLocker){
				if (which==0) {
					mModified=false;
					Edit_OnClickList();
				}
			}}}, mActivity.SelectDialogOnCancelDummy);
		} else {
			Mode_Change(0);
		}
	}
	/**
	 * Opens the editor for the field mSelected. Gender uses a three-choice dialog that sends
	 * "M"/"F"/"*", and every other field uses a text dialog prefilled with the current value. All
	 * input comes back through Edit_OnEdit.
	 */
	private void Edit_OnClickItem() {
		TLog.i("Edit_OnClickItem");
		try {
			String Key=FieldKeys[mSelected];
			String Str=null,Desc=null;
			// 0x1000000 is the base dialog flag; reg number, weight and height add Android's
			// numeric-decimal input type.
			int DlgFlags=0x1000000;
			switch (mSelected) {
			case IdKey_Name: case IdKey_RegNumber:
			case IdKey_DateOfBirth: case IdKey_TPhone:
			case IdKey_EMail: case IdKey_HPhone:
				Str=Utils.JsonGetString(NewObj,Key);
				if (Str==null) Str="";
				if (mSelected==IdKey_DateOfBirth) {
					Desc="ex) 2000-01-01";
				} else if (mSelected==IdKey_TPhone) {
					Desc="ex) 02-1234-5678";
				} else if (mSelected==IdKey_EMail) {
					Desc="ex) name@gmail.com";
				} else if (mSelected==IdKey_HPhone) {
					Desc="ex) 010-1234-5678";
				}
				if (mSelected==IdKey_RegNumber) {
					DlgFlags|=InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				}
				break;
			case IdKey_Gender: {
				ArrayList<String> Items=new ArrayList<String>();
				Items.add("Male");
				Items.add("Female");
				Items.add("Ignore");
				mActivity.SelectDialog("Gender select...", Items, 1, new SelectDialog.OnSelectListener() {@Override public void onSelect(int which,String text) {
				synchronized(mWindow.mRenderLocker){
					String GenderStr;
					if (which==0)GenderStr="M";
					else if (which==1)GenderStr="F";
					else GenderStr="*";
					Edit_OnEdit(GenderStr);
				}}}, mActivity.SelectDialogOnCancelDummy);
				return;
			} case IdKey_Weight: case IdKey_Height: {
				int Int=Utils.JsonGetI32(NewObj, Key, 0);
				if (Int<=0) {
					Str="";
				} else {
					if (mSelected==IdKey_Gender) {
						if (Int==1)
							Str="M";
						else if (Int==2)
							Str="F";
						else
							Str="-";
					} else
						Str=String.valueOf(Int);
				}
				if (mSelected==IdKey_Gender) {
					Desc="ex) M(Male) / F(Female) / *(Ignore)";
				} else {
					DlgFlags|=InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				}
				break;
			}
			}
			mActivity.TextDialog(android.R.drawable.ic_dialog_info, Key, Desc, Str, DlgFlags, new TextDialog.OnSelectListener() {@Override public void onSelect(String text) {
			synchronized(mWindow.mRenderLocker){
				Edit_OnEdit(text);
			}}}, new TextDialog.OnCancelListener() {@Override public void onCancel() {
			}});
		} catch (Exception e) {
			ToastException(e);
		}
	}
	/**
	 * List mode routes Cmd_Button0 to New, Cmd_Button0+1 to Search, and card ids
	 * Cmd_Card0..Cmd_Card0+mNames.length-1 to the record menu. Edit mode routes them to Save, List
	 * and the field editors for Cmd_Card0..Cmd_Card0+8. Every command is also passed to the
	 * superclass.
	 */
	@Override boolean OnCommand(Object Ctrl, int CtrlId) {
		if (Ctrl==this) {
			if (mMode==0) { // 리스트모드
				if (CtrlId==Cmd_Button0) {
					List_OnClickNew();
				}
				if (CtrlId==Cmd_Button0+1) {
					List_OnClickSearch();
				} else if (CtrlId>=Cmd_Card0&&CtrlId<Cmd_Card0+mNames.length) {
					mSelected=CtrlId-Cmd_Card0;
					mSelectTime=System.currentTimeMillis();
					List_OnClickItem();
				}
			} else if (mMode==1) { // 편집모드
				if (CtrlId==Cmd_Button0) {
					Edit_OnClickSave();
				} else if (CtrlId==Cmd_Button0+1) {
					Edit_OnClickList();
				} else if (CtrlId>=Cmd_Card0&&CtrlId<Cmd_Card0+NumFields) {
					mSelected=CtrlId-Cmd_Card0;
					mSelectTime=System.currentTimeMillis();
					Edit_OnClickItem();
				}
			}
		}
		return super.OnCommand(Ctrl, CtrlId);
	}
	/**
	 * A press on the card group or on one of this control's cards starts a vertical scroll at the
	 * current snap target. Moves feed the scroll, and release or cancel ends it; OnScroll then
	 * receives the positions.
	 */
	@Override boolean OnTouch(final SimpleTouch t) {
		// 카드 스크롤 컨트롤
		if (!mView.Scroll_IsAvail(this))
			return false;
		UiSet UiRoot=mView.UiRoot,UiDown=mView.UiDown;
		if (t.IsDown()) {
			if (!mView.Scroll_IsReady()) {
				int NumCards=NumCards();
				UiSet Group=UiRoot.FindFast(this,Cmd_CardGrp);
				// A scroll starts only when the press began on the card group or one of the
				// current cards of this control and no scroll is already set up.
				if (Group!=null&&UiDown!=null&&UiDown.Ctrl==this) {
					if (UiDown.CtrlId==Cmd_CardGrp||(UiDown.CtrlId>=Cmd_Card0&&UiDown.CtrlId<Cmd_Card0+NumCards)) {
						CardTargetBefore=CardTarget;
						CardScroll=CardTarget;
						Group.ScrollY=CardTarget*CardStep;
						// The speed history is seeded with the starting position and time, so
						// samples from an earlier drag cannot feed into the release speed.
						Arrays.fill(ScrollRecentDatas,Group.ScrollY);
						Arrays.fill(ScrollRecentTimes,SystemClock.uptimeMillis()/1000f);
						mView.Scroll_Setup(this, t.X, t.Y, 0f, 15f*mWindow.mUiScale, 0f, Group.ScrollY, 0f, 2f, AView.ScrollDirection.Vertical);
						TLog.e("Scroll_Setup()");
					}
				}
			}
		} else if (t.IsUp()||t.IsCancel()) {
			if (t.IsCancel()) {
				TLog.e("Scroll_Cancel()");
				mView.Scroll_Cancel();
			} else {
				TLog.e("Scroll_Finish()");
				mView.Scroll_Finish();
			}
		} else if (t.IsMove()) {
			mView.Scroll_Perform(t.X, t.Y);
		}
		return true;
	}
	/**
	 * During a drag, records the position in cards and keeps the last three samples. On release it
	 * picks a whole-card target from the drag distance and recent speed, clamps it and saves the
	 * layout.
	 */
	@Override void OnScroll(ACtrl Ctrl,float MovX,float MovY,float AbsX,float AbsY,AView.ScrollState State,AView.ScrollDirection Dir) {
		// 스크롤 변수 업데이트, 스크롤이 끝나면 목표 카드 결정
		if (Ctrl!=this) {
			super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
			return;
		}
		UiSet UiRoot=mView.UiRoot;
		UiSet Group=UiRoot.FindFast(this,Cmd_CardGrp);
		if (Group==null)
			return;
		// 카드 크기
		float UiScale=mWindow.mUiScale;
		float PixelsPerCard=CardStep;
		// Pixels become card units: with CardStep 100, AbsY -250 gives CardScroll -2.5.
		CardScroll=AbsY/PixelsPerCard;
		// 즉석 스크롤 데이터 저장
		float NowSecs=SystemClock.uptimeMillis()/1000f;
		if (State==AView.ScrollState.Progress) {
			for (int i=1;i<ScrollNumRecents;i++) {
				ScrollRecentDatas[i-1]=ScrollRecentDatas[i];
				ScrollRecentTimes[i-1]=ScrollRecentTimes[i];
			}
			ScrollRecentDatas[ScrollNumRecents-1]=AbsY;
			ScrollRecentTimes[ScrollNumRecents-1]=NowSecs;
		}
		// Speed is taken only from sample pairs within 0.1 s of release, so a drag that stopped
		// before release counts as a slow drag.
		if (State==AView.ScrollState.Finish) {
			// 즉석 스크롤 속도 산출
			float DistSum=0,TimeSum=0;
			for (int i=1;i<ScrollNumRecents;i++) {
				if (NowSecs-ScrollRecentTimes[i]>0.1f)
					continue; // 손을 뗀 시점과 일정시간 이상 떨어지면 무시
				float Dist=ScrollRecentDatas[i]-ScrollRecentDatas[i-1];
				float Time=ScrollRecentTimes[i]-ScrollRecentTimes[i-1];
				DistSum+=Dist;
				TimeSum+=Time;
			}
			float ManualScroll=CardScroll-CardTargetBefore;
			// Flick mode needs at least 0.75 card of drag, 5 scaled pixels of recent travel and
			// some recent time. Otherwise the position is rounded with a 0.5 card bias in the drag
			// direction, e.g. CardScroll -1.3 moving up gives round(-1.8) = -2.
			boolean UseSpeed=(Math.abs(ManualScroll)>=0.75f&&Math.abs(DistSum)>=5f*UiScale&&TimeSum>=0.0001f);
			float OverScrollAmount=UseSpeed?0.1f:0.5f;
			float OverScroll=(DistSum>=0)?OverScrollAmount:-OverScrollAmount;
			if (UseSpeed) {
				float ScrollSpdPerS=DistSum/TimeSum;
				ScrollSpdPerS/=PixelsPerCard; // unit conversion
				// Projects a quarter second ahead. Example: CardScroll -2.4, DistSum -60 px over
				// 0.05 s, CardStep 100 gives -12 cards/s, so round(-2.4 - 3 - 0.1) = -5, before
				// clamping.
				CardTarget=Math.round(CardScroll+0.25f*ScrollSpdPerS+OverScroll);
				TLog.v("Scroll [Ovr]: SS="+CardTarget+", CS="+CardScroll+", SPD="+ScrollSpdPerS+", OS="+OverScroll);
			} else {
				CardTarget=Math.round(CardScroll+OverScroll);
				TLog.v("Scroll [Man]: SS="+CardTarget+", CS="+CardScroll+", SPD=NONE, OS="+OverScroll);
			}
			CorrectScroll();
			TLog.e("CardTarget="+CardTarget);
			mView.SaveLayout(AIdex.mMode);
		}
	}
	// 세로 화면이면 7개, 가로 화면이면 3개의 카드를 표시
	private int NumCardsVisible() {
		return (mCtrlRect.height()>=mCtrlRect.width())?7:3;
	}
	/**
	 * List mode has one card per filtered record, and edit mode has one card per field (9).
	 */
	private int NumCards() {
		return (mMode==0)?mNames.length:NumFields;
	}
	/**
	 * Clamps CardTarget to the range -(NumCards-NumCardsVisible)..0, working on the negated value.
	 * Example: 10 cards, 7 visible, target -5 becomes 5, is capped at 3, and returns as -3. With
	 * fewer cards than visible slots, the target is 0. List mode also saves the result for
	 * returning from edit mode.
	 */
	private void CorrectScroll() {
		int NumCardsVisible=NumCardsVisible();
		int NumCards=NumCards();
		CardTarget=-CardTarget;
		if (CardTarget>NumCards-NumCardsVisible)
			CardTarget=NumCards-NumCardsVisible;
		if (CardTarget<0)
			CardTarget=0;
		CardTarget=-CardTarget;
		if (mMode==0)
			List_CardTarget=CardTarget;
	}
	void OnChangeLayout() {
		CorrectScroll();
		mScrollAlpha=1f;
	}
	/**
	 * Draws a vertical bar at the right edge, 2% of the width but at least 2 px wide. -CardScroll
	 * is passed as the positive number of cards scrolled.
	 */
	private void DrawScrollBar(Canvas c,Paint p,int rl,int rt,int rr,int rb) {
		mScrollAlpha=mView.Scroll_AnimateAlpha(this, mScrollAlpha);
		if (mScrollAlpha>0) {
			int rw=rr-rl;
			int st=rt,sb=rb;
			int sr=rr,sl=sr-Math.max(2,Math.round(rw*0.02f));
			float sa=Utils.AddTransition(Utils.Transition.DECELERATE,Math.min(1f, mScrollAlpha));
			ACtrlUtil.VScrollBar_Draw(c, p, sl, st, sr, sb, NumCards(), NumCardsVisible(), -CardScroll, sa);
		}
	}
	static final int FillColorActive=Utils.Lighten(0xFFFF0000);
	/**
	 * A just-clicked card blends from FillColorActive toward the normal flat color as Alpha climbs
	 * from 0 to 255 over 2000 ms; e.g. after 1000 ms Alpha is 127. After two seconds the highlight
	 * stops and mSelectTime is cleared.
	 */
	int GetFillColor(int i) {
		int FillColor=ACtrlUtil.ButtonFlatColor;
		if (mSelectTime!=0&&i==mSelected) {
			long Elapsed=System.currentTimeMillis()-mSelectTime;
			if (Elapsed<2000) {
				int Alpha=((int)Elapsed)*255/2000;
				FillColor=0xFF000000|Utils.LerpColor(FillColorActive, FillColor, Alpha);
			} else
				mSelectTime=0;
		}
		return FillColor;
	}
	/**
	 * Draws one button per filtered record and registers its hit rectangle once at its unscrolled
	 * position. Cards that the scroll places entirely outside rt..rb are skipped.
	 */
	private void DrawUserList(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown,UiSet Grp,int rl,int rt,int rr,int rb,int ItemH,int PrsvH,int StepH) {
		int NumCardsVisible=NumCardsVisible();
		int rw=rr-rl;
		for (int i=0;i<mNames.length;i++) {
			int it=rt+StepH*i,ib=it+ItemH;
			int Cmd=Cmd_Card0+i;
			// Hit rectangles are added only when no rectangle exists yet for the id and keep their
			// unscrolled coordinates; the group's ScrollY offset is applied to the drawing
			// coordinates.
			if (Grp.FindFast(this,Cmd)==null) {
				Grp.Add(new RectF(rl,it,rr,ib),this,Cmd);
			}
			it+=Grp.ScrollY; ib+=Grp.ScrollY;
			if (it>=rb||ib<=rt)
				continue;
			String DispName=null;
			try {
				String Name=Utils.JsonGetString(mInfos[i], Key_Name);
				String Rnum=Utils.JsonGetString(mInfos[i], Key_RegNumber);
				// Rows past the 256-entry cache get a label built on every frame; rows within it
				// reuse the cached label unless the name or reg number object changed.
				if (i>=_DispName.length)
					DispName=Name+" - "+Rnum;
				else if (_DispName_Name[i]!=Name||_DispName_Rnum[i]!=Rnum) {
					_DispName_Name[i]=Name;
					_DispName_Rnum[i]=Rnum;
					_DispName[i]=_DispName_Name[i]+" - "+_DispName_Rnum[i];
				}
			} catch (Exception e) {};
			int FillColor=GetFillColor(i);
			ACtrlUtil.Button(c, p, rl, it, rr, ib, (i<_DispName.length)?_DispName[i]:DispName, Ctrl_IsUi(UiDown, this, Cmd, true)?1f:0f, FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
		}
		DrawScrollBar(c, p, rl, rt, rr, rb);
	}
	/**
	 * Number of drag samples kept for the release-speed estimate.
	 */
	final static int ScrollNumRecents=3;
	// 주의: 모든 필드는 FieldKeys와 병렬 관계여야 한다
	private final String[] FieldStrs=new String[NumFields];
	/**
	 * Holds the values last turned into FieldStrs, so a label is rebuilt only when the matching
	 * NewObj value differs.
	 */
	private final JSONObject RepObj=new JSONObject();
	/**
	 * Draws one card per field of NewObj as "Key : value", with hit rectangles registered and
	 * off-screen cards skipped as in DrawUserList.
	 */
	private void DrawEditList(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown,UiSet Grp,int rl,int rt,int rr,int rb,int ItemH,int PrsvH,int StepH) {
		int NumCardsVisible=NumCardsVisible();
		int rw=rr-rl;
		for (int i=0;i<NumFields;i++) {
			int it=rt+StepH*i,ib=it+ItemH;
			int Cmd=Cmd_Card0+i;
			if (Grp.FindFast(this,Cmd)==null) {
				Grp.Add(new RectF(rl,it,rr,ib),this,Cmd);
			}
			it+=Grp.ScrollY; ib+=Grp.ScrollY;
			if (it>=rb||ib<=rt)
				continue;
			String Key=FieldKeys[i];
			switch (i) {
			case IdKey_Name: case IdKey_RegNumber:
			case IdKey_DateOfBirth: case IdKey_TPhone:
			case IdKey_EMail: case IdKey_HPhone:
				try {
					String Str1=Utils.JsonGetString(NewObj,Key);
					String Str2=Utils.JsonGetString(RepObj,Key);
					// Text fields show an empty value when unset. The label is rebuilt when it was
					// never built or the text differs from RepObj.
					if (FieldStrs[i]==null||!StrUtil.Equals(Str1,Str2)) {
						FieldStrs[i]=(Str1==null)?"":Str1;
						FieldStrs[i]=Key+" : "+FieldStrs[i];
						Utils.JsonPut(RepObj,Key,Str1);
					}
				} catch (Exception e) {};
				break;
			case IdKey_Gender: case IdKey_Weight: case IdKey_Height:
				try {
					int Int1=Utils.JsonGetI32(NewObj,Key,0);
					int Int2=Utils.JsonGetI32(RepObj,Key,0);
					// Numeric fields read 0 when missing. Gender shows "?" for 0 or less, "M" for
					// 1, "F" for 2 and "*" otherwise; weight and height show a unit, so an unset
					// weight reads "0 kg".
					if (FieldStrs[i]==null||Int1!=Int2) {
						if (i==IdKey_Gender)
							FieldStrs[i]=(Int1<=0)?"?":((Int1==1)?"M":((Int1==2)?"F":"*"));
						else if (i==IdKey_Weight)
							FieldStrs[i]=String.valueOf(Int1)+" kg";
						else if (i==IdKey_Height)
							FieldStrs[i]=String.valueOf(Int1)+" cm";
						else
							FieldStrs[i]=String.valueOf(Int1);
						FieldStrs[i]=Key+" : "+FieldStrs[i];
						Utils.JsonPut(RepObj,Key,Int1);
					}
				} catch (Exception e) {};
				break;
			}
			int FillColor=GetFillColor(i);
			ACtrlUtil.Button(c, p, rl, it, rr, ib, FieldStrs[i], Ctrl_IsUi(UiDown, this, Cmd, true)?1f:0f, FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
		}
		DrawScrollBar(c, p, rl, rt, rr, rb);
	}
	/**
	 * Lays out a column of NumCardsVisible cards plus one button row, eases the scroll toward
	 * CardTarget, draws the mode's cards clipped to the group area, then draws the two buttons
	 * below.
	 */
	@Override void OnDraw(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown) {
		Rect rc=mCtrlRectOut;
		int _rw=rc.width(),_rh=rc.height();
		// Example, portrait 480x800: margin mw = round(480*0.02) = 10; StepH = (800-10)/8 = 98;
		// gap PrsvH = 10; card height ItemH = 88; the column spans 8*98-10 = 774 px, centered 13
		// px below the top.
		int mw=Math.round(Math.min(_rw, _rh)*0.02f);
		int rw=_rw-mw*2,rl=rc.left+mw,rr=rl+rw;
		int NumCardsVisible=NumCardsVisible();
		int StepH=(_rh-mw)/(NumCardsVisible+1);
		int PrsvH=Math.max(2, Math.round(StepH*0.1f));
		int ItemH=StepH-PrsvH;
		// rbGroup is the bottom of the card area, one step above the column bottom, leaving the
		// last step for the buttons.
		int rh=(NumCardsVisible+1)*StepH-PrsvH,rt=rc.top+(_rh-rh)/2,rbAll=rt+rh,rbGroup=StepH*NumCardsVisible+rt-PrsvH;
		UiSet Grp=UiRoot.FindFast(this,Cmd_CardGrp);
		if (Grp==null) {
			Grp=UiRoot.Add(new RectF(rl,rt,rr,rbGroup),this,Cmd_CardGrp);
		}
		// Without an active drag, each frame moves CardScroll 15% of the way to CardTarget and
		// snaps once the gap is under 0.01 card.
		if (!mView.Scroll_IsDoing()) {
			float Delta=CardTarget-CardScroll;
			if (Math.abs(Delta)<0.01f)
				CardScroll=CardTarget;
			else
				CardScroll+=Delta*0.15f;
		}
		CardStep=StepH;
		// The group's pixel offset is set from the card position each frame, and the card drawers
		// add it to every card's top and bottom.
		Grp.ScrollY=CardScroll*CardStep;
		int CtrlIdDown=0;
		if (UiDown!=null&&UiDown.Ctrl==this)
			CtrlIdDown=UiDown.CtrlId;
		// The clip is widened by one gap above and below the group, so cards are not cut at the
		// gaps; c.restore below ends it before the buttons are drawn.
		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(rc.left,Math.max(rc.top, rt-PrsvH),rc.right,rbGroup+PrsvH);
		float TextS=Math.min(rw/20f,ItemH*0.8f);
		p.setTextSize(TextS);
		float OldMaxTextS=ACtrlUtil.mButtonMaxTextSize;
		// The shared maximum button text size is replaced for this draw and restored at the end,
		// so other controls keep their own value.
		ACtrlUtil.mButtonMaxTextSize=ACtrlUtil.UiButtonMaxTextSize;
		if (mMode==0)
			DrawUserList(c,p,UiRoot,UiDown,Grp,rl,rt,rr,rbGroup,ItemH,PrsvH,StepH);
		else if (mMode==1)
			DrawEditList(c,p,UiRoot,UiDown,Grp,rl,rt,rr,rbGroup,ItemH,PrsvH,StepH);
		c.restore();
		if (mMode==0) {
			int t=rt+StepH*NumCardsVisible,b=t+ItemH;
			int BtnW=(rr-rl-mw)/2,l,r;
			for (int i=0;i<2;i++) {
				int Cmd=Cmd_Button0+i;
				l=rl+Utils.StepWithSize(rr-rl, BtnW, i, 2, false);
				r=l+BtnW;
				int BtnFlatColor=ACtrlUtil.ButtonFlatColor;
				String BtnName;
				if (i==0) {
					BtnName="New";
				} else {
					// The search label is rebuilt only when mSearch changed since the last build.
					// An active search shows its term on a second line, on a lightened green
					// button.
					if (!StrUtil.Equals(_SearchBtnName_Search, mSearch)) {
						_SearchBtnName_Search=mSearch;
						if (_SearchBtnName_Search==null) {
							_SearchBtnName="Search";
						} else {
							_SearchBtnName="Search:\r\n"+_SearchBtnName_Search;
						}
					}
					BtnName=_SearchBtnName;
					if (mSearch!=null)
						BtnFlatColor=Utils.Lighten(0xFF00FF00);
				}
				ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, BtnName, Ctrl_IsUi(UiDown, this, Cmd, true)?1f:0f, BtnFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
			}
		} else {
			int t=rt+StepH*NumCardsVisible,b=t+ItemH;
			int BtnW=(rr-rl-mw)/2,l,r;
			for (int i=0;i<2;i++) {
				int Cmd=Cmd_Button0+i;
				l=rl+Utils.StepWithSize(rr-rl, BtnW, i, 2, false);
				r=l+BtnW;
				// Edit mode shows "Save" and "List"; Save turns lightened red while the record has
				// unsaved changes.
				ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, i==0?"Save":"List", Ctrl_IsUi(UiDown, this, Cmd, true)?1f:0f, (i==0&&mModified)?Utils.Lighten(0xFFFF0000):ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
			}
		}
		ACtrlUtil.mButtonMaxTextSize=OldMaxTextS;
	}
}
