/*
 * Keeps a set of user records, each a JSON file ending in ".sso" in the save directory, and
 * switches between a scrolling card list of those records and an edit form for one of them.
 * ListAllInfoFiles loads every file into mNamesAll/mInfosAll, and ApplySearch narrows them to
 * mNames/mInfos, which the list cards, dialogs and OnCommand all index by card position. Logging
 * in or tapping New copies a record into NewObj and enters edit mode. There Edit_OnEdit validates
 * each field, and Edit_OnClickSave writes the file, moves the record's companion folder when its
 * name changes and updates ADocx.UserPath/UserInfo. Touch and scroll callbacks turn a drag into a
 * whole-card CardTarget, which OnDraw eases CardScroll toward each frame. Dialog callbacks take
 * mWindow.mRenderLocker before changing any of this shared state.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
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

/**
 * One control that draws either the user list or the field editor, chosen by mMode, along with two
 * command buttons below the cards.
 */
class ABodyMgmtUser extends ACtrl {
	
	static final int Cmd_KeyName = 0;
	static final int Cmd_KeyGender = 1;
	static final int Cmd_KeyRegNumber = 2;
	static final int Cmd_KeyDateOfBirth = 3;
	static final int Cmd_KeyWeight = 4;
	static final int Cmd_KeyHeight = 5;
	static final int Cmd_KeyTPhone = 6;
	static final int Cmd_KeyEMail = 7;
	static final int Cmd_KeyHPhone = 8;
	/**
	 * Bottom buttons use Cmd_Button0 and Cmd_Button0 + 1, the card group uses Cmd_CardGrp, and
	 * cards use Cmd_Card0 + index, so OnCommand and OnTouch can tell them apart by range.
	 */
	static final int Cmd_Button0 = 10;
	static final int Cmd_CardGrp = 20;
	static final int Cmd_Card0 = 100;

	/**
	 * These ids index FieldKeys and equal the card index in edit mode, so in that mode mSelected
	 * doubles as a field id.
	 */
	static final int IdKey_Name = 0;
	static final int IdKey_Gender = 1;
	static final int IdKey_RegNumber = 2;
	static final int IdKey_DateOfBirth = 3;
	static final int IdKey_Weight = 4;
	static final int IdKey_Height = 5;
	static final int IdKey_TPhone = 6;
	static final int IdKey_EMail = 7;
	static final int IdKey_HPhone = 8;
	
	/**
	 * These strings are the JSON property names stored in each .sso file and are also shown as
	 * labels in cards and dialog titles.
	 */
	static final String Key_Name = "Name";
	static final String Key_Gender = "Gender";
	static final String Key_RegNumber = "Reg Number";
	static final String Key_DateOfBirth = "Date of Birth";
	static final String Key_Weight = "Weight";
	static final String Key_Height = "Height";
	static final String Key_TPhone = "Tel";
	static final String Key_EMail = "E-mail";
	static final String Key_HPhone = "H.P";
	
	static final int ModeList = 0;
	static final int ModeEdit = 1;
	
	/**
	 * Number of recent scroll samples kept for estimating release speed in OnScroll.
	 */
	static final int ScrollNumRecents = 3;

	static final int FillColorActive = Utils.Lighten(Color.RED);

	int mMode;
	/**
	 * Set by Edit_OnEdit after a value is stored and cleared by save or any mode change; while
	 * set, Save is drawn red and List asks for confirmation.
	 */
	boolean mModified;

	private static final String[] FieldKeys = new String[] {
		Key_Name,
		Key_Gender,
		Key_RegNumber,
		Key_DateOfBirth,
		Key_Weight,
		Key_Height,
		Key_TPhone,
		Key_EMail,
		Key_HPhone,
	};
	private static final int NumFields = FieldKeys.length;

	/**
	 * Filtered parallel arrays: mNames[i] is the .sso filename whose parsed content is mInfos[i];
	 * list-mode card i shows entry i.
	 */
	String[] mNames;
	JSONObject[] mInfos;

	String[] mNamesAll;
	JSONObject[] mInfosAll;
	/**
	 * Null means no filter; otherwise it holds trimmed, non-empty text.
	 */
	String mSearch;
	
	/**
	 * Position in mNames of the record being edited, or -1 for a record not yet saved.
	 */
	int EditIndex; 
	/**
	 * Working copy of the record being edited; saving writes this object, so it must be non-null
	 * whenever edit mode is active.
	 */
	JSONObject NewObj;

	AViewIdex mView;

	/**
	 * Index of the last tapped card: into mNames in list mode, a field id in edit mode, -1 when
	 * nothing is selected.
	 */
	int mSelected = -1;

	/**
	 * Time of the last tap in milliseconds, driving the highlight fade in GetFillColor; 0 means no
	 * highlight.
	 */
	long mSelectTime;

	private boolean Login_CheckPassword = false;
	
	/**
	 * Current scroll in card units. Targets are kept at or below zero, so Grp.ScrollY = CardScroll
	 * * CardStep shifts cards upward as the value grows more negative.
	 */
	private float CardScroll;
	/**
	 * List scroll position saved while editing and restored on returning to the list.
	 */
	int List_CardTarget;
	int CardTarget; 
	/**
	 * Pixel height of one card step, refreshed on each OnDraw; OnScroll divides by it to convert
	 * pixels to cards.
	 */
	private float CardStep;
	/**
	 * CardTarget at the moment a drag began, used to measure how many cards the finger moved.
	 */
	int CardTargetBefore;
	/**
	 * Shift buffers of the last ScrollNumRecents scroll positions and their times in seconds; the
	 * newest sample sits at the end.
	 */
	final float[] ScrollRecentDatas = new float[ScrollNumRecents];
	final float[] ScrollRecentTimes = new float[ScrollNumRecents];
	/**
	 * Scroll bar opacity; resetting it to 1 shows the bar again, and the view animates it down.
	 */
	private float mScrollAlpha = 1.0f;
	
	/**
	 * Per-index label cache for the first 256 list cards; entries are rebuilt when the name or
	 * registration number object changes.
	 */
	private final String[] _DispName = new String[256];
	private final String[] _DispName_Rnum = new String[256];
	private final String[] _DispName_Name = new String[256];
	/**
	 * Cached search button text, and the mSearch value it was built from; OnDraw rebuilds the text
	 * only when the two differ.
	 */
	private String _SearchBtnName;
	private String _SearchBtnName_Search = "<ignored>ignored</ignored>";
		

	/**
	 * Cached edit-card labels, with RepObj holding the field values they were built from, so
	 * labels are rebuilt only after a value changes.
	 */
	private final String[] FieldStrs = new String[NumFields];
	private final JSONObject RepObj = new JSONObject();
	
	/**
	 * Keeps the owning view, which supplies the UI tree, the scroll handling and the user-change
	 * broadcasts used throughout.
	 */
	ABodyMgmtUser(MainActivity _Activity, AViewIdex _View) {
		super(_Activity, -1);
		mView = _View;
    }

	/**
	 * Reads "<DirName>.sso" and returns its Name value, a CRLF and the directory name; any read or
	 * parse failure returns null.
	 */
	static String Util_GetHeadTextFromDirName(String DirName) {
		String s = null;
		try {
			String JStr = Utils.ReadString(ADocx.GetSaveFile(DirName + ".sso"));
			JSONObject J = new JSONObject(JStr);
			s = Utils.JsonGetString(J, Key_Name) + "\r\n" + DirName;
		} catch(Exception e) {}
		return s;
	}

	/**
	 * Returns everything before the first '.', e.g. "A;B_12;3.sso" gives "A;B_12;3"; a name
	 * without '.' makes indexOf return -1 and substring throw.
	 */
	static String Util_GetDirNamePart(String SsoFilename) {
		return SsoFilename.substring(0, SsoFilename.indexOf('.'));
	}

	/**
	 * Builds the shared prefix for a record's file and folder, e.g. name "A.B" and number "12.3"
	 * give "A;B_12;3". Removing dots keeps Util_GetDirNamePart from cutting the prefix short, and
	 * removing slashes keeps it one path segment; a null RNum becomes "_null".
	 */
	static String Util_GetDirName(String Name, String RNum)
		throws Exception
	{
		return Name.replace('.', ';').replace('/', '@').replace('\\', '#') + "_" + (RNum == null ? null : RNum.replace('.', ';'));
	}
	
	/**
	 * Deletes children depth-first, so each directory is empty by the time its own delete runs.
	 */
	static void Util_DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            Util_DeleteRecursive(child);
	        }
	    }
	    fileOrDirectory.delete();
	}

	void SetProperHeadTitle() {
	}
	
    File GetSaveDir() {
    	return ADocx.GetSaveDirectory();
    }

    /**
     * Rebuilds mNames/mInfos from the full lists; callers must follow it with OnChangeLayout,
     * because the card count may change.
     */
    void ApplySearch() {
		Ctrl_InvalidateCommands();

    	if(mSearch == null) {
    		mNames = mNamesAll;
    		mInfos = mInfosAll;
    	}
    	else {
    		// Matching is case-insensitive substring on either the name or the registration
    		// number, e.g. "kim" matches "Kim Lee". Indices is sized to the full list, so
    		// NumMatches can never overflow it.
    		String SearchLo = mSearch.trim().toLowerCase();
    		int[] Indices = new int[mNamesAll.length];
			int NumMatches = 0;
    		for(int i = 0; i < mNamesAll.length; i++) {
    			String InfoName=null;
    			String InfoRnum=null;
    			try {
    				InfoName = Utils.JsonGetString(mInfosAll[i], ABodyMgmtUser.Key_Name);
    				InfoRnum = Utils.JsonGetString(mInfosAll[i], ABodyMgmtUser.Key_RegNumber);
    			}
    			catch(Exception e) {
    			}
    			if(
    				(InfoName != null && InfoName.toLowerCase().contains(SearchLo)) ||
    				(InfoRnum != null && InfoRnum.toLowerCase().contains(SearchLo))) {
    				Indices[NumMatches++] = i;
    			}
    		}
    		// Copying through Indices keeps matches in their original order.
    		mNames = new String[NumMatches];
    		mInfos = new JSONObject[NumMatches];
			for(int i = 0; i < NumMatches; i++) {
				mNames[i] = mNamesAll[Indices[i]];
				mInfos[i] = mInfosAll[Indices[i]];
			}
    	}
    }
    
	/**
	 * Reloads every .sso file from the save directory and reapplies the current search; the file
	 * order comes from File.list and is not sorted here.
	 */
	void ListAllInfoFiles() {
		FilenameFilter fnf = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".sso");
			}
		};

		mNamesAll = GetSaveDir().list(fnf);
		
		// list() returns null when the directory can't be read
		if(mNamesAll == null)
			mNamesAll = new String[0];
		
		// A file that fails to read or parse leaves a null entry and shows a toast, but its name
		// stays in the list.
		mInfosAll = new JSONObject[mNamesAll.length];
		for(int i = 0; i < mNamesAll.length; i++) {
			try {
				String JStr = Utils.ReadString(ADocx.GetSaveFile(mNamesAll[i]));
				mInfosAll[i] = new JSONObject(JStr);
			} catch(Exception e) {
				ToastException(e);
			}
		}
		
		// The search must be reapplied before the layout update, because scroll clamping counts
		// the filtered cards.
		ApplySearch();
		OnChangeLayout();
	}

	/**
	 * Only the first creation resets to list mode and restores the saved list scroll; recreations
	 * keep the current mode and data.
	 */
	@Override
	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		if(FirstCreate)
		{
			mMode = ModeList;
			CardTarget = List_CardTarget;
			ListAllInfoFiles();
			SetProperHeadTitle();
		}
	}

	/**
	 * Later layouts re-clamp the scroll, because the number of visible cards depends on
	 * orientation.
	 */
	@Override
	boolean OnLayoutBegin(boolean FirstLayout) {
		boolean res = super.OnLayoutBegin(FirstLayout);
		if(res && !FirstLayout)
		{
			OnChangeLayout();
			return true;
		} else
			return false;
	}

	private static void ToastException(Exception e) {
		AToast.Show("에러" + " (" + e.getClass().getSimpleName() + "," + e.getMessage() + ")");
	}

	/**
	 * Clears the selection, highlight alpha and modified flag. Entering edit saves the list scroll
	 * and starts the form at the top; entering list reloads the files so saved changes appear.
	 */
	private void Mode_Change(int NewMode) {
		mScrollAlpha = 1.0f; 
		mSelected = -1;
		mModified = false;

		Ctrl_InvalidateCommands();
		mMode = NewMode;
		if(mMode == ModeEdit) {
			List_CardTarget = CardTarget;
			CardTarget = 0;
		}
		else
		if(mMode == ModeList) {
			NewObj = null;
			CardTarget = List_CardTarget;
			ListAllInfoFiles();
		}
		CorrectScroll();
	}

	/**
	 * Counts AFragMgmtUser fragments in the view's gasks whose body is in edit mode, including
	 * this one; callers use the count to allow only one editor at a time.
	 */
	int GetNumberOfEditingUser() {
		int NumEditing = 0;
		ArrayList<AIdexGask> ListGasks = new ArrayList<AIdexGask>();
		AIdexGask.FindGaskWithFragClass(mView.mBody.mGasks, AFragMgmtUser.class.getSimpleName(), ListGasks);
		for(int i = 0; i < ListGasks.size(); i++) {
			AIdexGask Gask = ListGasks.get(i);
			AFragMgmtUser Frag = (AFragMgmtUser)Gask.mFrag;
			if(Frag.mBody.mMode == ModeEdit)
				NumEditing++;
		}
		ListGasks.clear();
		return NumEditing;
	}

	void OnUserChange() {
		ListAllInfoFiles();
		SetProperHeadTitle();
	}

	/**
	 * Creates the active user's folder, then tells the view the user changed.
	 */
	void OnLoginSuccess() {
		ADocx.GetUserDirectory().mkdirs();
		mView.BroadcastUserChange(true, true);
	}
	
	/**
	 * Compares the entered text with the selected record's stored number. On a match, it copies
	 * the record through its JSON text, so edits to NewObj never touch mInfos, and opens the
	 * editor. If the record is not already the active user, it also switches the active user.
	 */
	void Login_Password(String RegNumber) {
		TLog.i("Login_Password");
		try {
			JSONObject J = mInfos[mSelected];
			String InfoRegNumber = Utils.JsonGetString(J, Key_RegNumber);
			if(RegNumber.equals(InfoRegNumber)) {
				NewObj = new JSONObject(J.toString());
				EditIndex = mSelected;
				Mode_Change(ModeEdit);
				// Entering edit mode does not reload the list, so mNames[EditIndex] still names
				// this record here.
				String TheDirName = Util_GetDirNamePart(mNames[EditIndex]);
				if(!TheDirName.equals(ADocx.UserPath)) {
					mView.App_InvalidateUser();
					ADocx.UserPath = TheDirName;
					ADocx.UserInfo = J;
					ADocx.GetUserDirectory().mkdirs();
					OnLoginSuccess();
				}
			} else
				AToast.Show("Reg Number doesn't match");
		} catch(Exception e) {
			ToastException(e);
		}
	}
	
	/**
	 * Refuses while any editor is open. With Login_CheckPassword false, as initialised, the stored
	 * number is passed straight to Login_Password, so the match always succeeds; otherwise, except
	 * for one fixed name, the user must type the number.
	 */
	void Login_Start() {
		TLog.i("Login_Start");
		
		if(GetNumberOfEditingUser() > 0)
			AToast.Show("Can not edit multiple users simultaneously");
		else {
			String InfoName=null;
			String InfoRegNumber=null;
			try {
				InfoName = Utils.JsonGetString(mInfos[mSelected], Key_Name);
				InfoRegNumber = Utils.JsonGetString(mInfos[mSelected], Key_RegNumber);
			} catch(Exception e) {
			}
			if(Login_CheckPassword && (InfoName == null || !InfoName.equals("홍길동")))
				mActivity.TextDialog(
					android.R.drawable.ic_dialog_info,
					"Registration number...",
					"Enter registration number",
					"",
					16785410,
					new TextDialog.OnSelectListener() {
						public void onSelect(String Text) {
							// Dialog callbacks run outside the render pass, so they lock it before
							// changing list or selection state.
							synchronized(mWindow.mRenderLocker) {
								Login_Password(Text);
							}
						}
					}, 
					new TextDialog.OnCancelListener() {
						public void onCancel() {
						}
					});
			else
				Login_Password(InfoRegNumber);
		}
	}

	/**
	 * After confirmation, deletes the record's .sso file, reloads the list, clears the active user
	 * if it was this record, and finally removes the record's folder.
	 */
	void List_OnItemDelete() {
		TLog.i("List_OnItemDelete");
		try {
			String InfoName = Utils.JsonGetString(mInfos[mSelected], Key_Name);
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Confirm delete");
			mActivity.SelectDialog(
					InfoName,
					Items,
					1,
					new SelectDialog.OnSelectListener() {
						public void onSelect(int Index, String Item) {
							synchronized(mWindow.mRenderLocker)
							{
								if(Index == 0) {
									// The filename is captured first because mSelected is reset
									// and mNames is replaced by the reload that follows.
									String Name = mNames[mSelected];
									File DelFile = ADocx.GetSaveFile(Name);
									DelFile.delete();
									mSelected = -1;
									ListAllInfoFiles();
									String TheDirName = Util_GetDirNamePart(Name);
									if(TheDirName.equals(ADocx.UserPath)) {
										mView.App_InvalidateUser();
										ADocx.UserPath = null;
										ADocx.UserInfo = null;
										mView.BroadcastUserChange(true, true);
									}
									else {
										mView.BroadcastUserChange(false, true);
									}
									File DelDir = ADocx.GetSaveFile(TheDirName);
									Util_DeleteRecursive(DelDir);
								}
							}
						}
					},
					mActivity.SelectDialogOnCancelDummy);
		} catch(Exception e) {
			ToastException(e);
		}
	}
	
	/**
	 * Validates and stores one edited value into NewObj under the selected field's key. Input that
	 * is rejected returns without setting mModified; parse errors show a toast.
	 */
	void Edit_OnEdit(String NewValue) {
    	TLog.i("Edit_OnEdit");
		if(NewValue != null) {
			try {
				String s = NewValue.trim();
				String Key = FieldKeys[mSelected];
				switch(mSelected) {
				case IdKey_Name:
				case IdKey_RegNumber:
				case IdKey_DateOfBirth:
				case IdKey_TPhone:
				case IdKey_EMail:
				case IdKey_HPhone:
					if(mSelected == IdKey_DateOfBirth) {
						// The separator is the first non-digit after the first digit, e.g.
						// "85.3.7" picks '.'. If none is found, '-' is kept, the split gives one
						// part, and the input is ignored.
						char Splitter = '-';
						int len = s.length();
						boolean FoundNumericChars = false;
						for(int ci = 0; ci < len; ci++) {
							char ch = s.charAt(ci);
							if(ch >= '0' && ch <= '9') {
								FoundNumericChars = true;
								continue;
							}
							if(!FoundNumericChars)
								continue;
							Splitter = ch;
							break;
						}
						// The backslash makes the separator a literal character in the regular
						// expression, so '.' does not match everything.
						String[] Params = s.split("\\" + Character.toString(Splitter));
						if(Params.length < 3)
							return;
						Calendar cal = Calendar.getInstance();
						int NowY = cal.get(Calendar.YEAR);
						int NowM = cal.get(Calendar.MONTH) + 0/*Calendar.JANUARY*/ /*[0..11]*/ + 1;
						int NowD = cal.get(Calendar.DATE);
						int DateY = Integer.parseInt(Params[0]);
						int DateM = Integer.parseInt(Params[1]);
						int DateD = Integer.parseInt(Params[2]);
						// A two-digit year not above the current year's last two digits goes into
						// the current century; a larger one goes into the previous century.
						if(DateY >= 0 && DateY <= 99) {
							if(DateY <= NowY % 100) {
								DateY += (NowY / 100) * 100;
							}
							else {
								DateY += (NowY / 100) * 100 - 100;
							}
						}
						// The year must lie in 1800 to now, the month in 1 to 12, and the day only
						// in 1 to 31, each also not later than today.
						boolean Valid = true;
						if(Valid && (DateY < 1800 || DateY > NowY)) {
							Valid = false;
						}
						if(Valid && (DateM < 1 || DateM > 12 || (DateY == NowY && DateM > NowM))) {
							Valid = false;
						}
						if(Valid && (DateD < 1 || DateD > 31 || (DateY == NowY && DateM == NowM && DateD > NowD))) {
							Valid = false;
						}
						if(!Valid) {
							AToast.Show("Out of range: " + s);
							return;
						}
						// Stored zero-padded, e.g. year 985, month 3, day 7 becomes "0985-03-07".
						s = String.format("%04d-%02d-%02d", DateY, DateM, DateD);
					}
					Utils.JsonPut(NewObj, Key, s);
					break;
					
				
				
				case IdKey_Gender: 
				case IdKey_Weight: 
				case IdKey_Height:
					int Int;
					// Gender maps m/male to 1, f/female to 2, and "*"/etc. to 3; any other text is
					// dropped unchanged.
					if(mSelected == IdKey_Gender) {
						String lower = s.toLowerCase();
						if(lower.equals("m") || lower.equals("male"))
							Int = 1;
						else if(lower.equals("f") || lower.equals("female"))
							Int = 2;
						else if(lower.equals("*") || lower.equals("etc."))
							Int = 3;
						else
							return;
					}
					else {
						// Weight and height must parse as integers above zero; non-numeric text
						// throws into the catch, while zero or negative values are ignored
						// silently.
						Int = Integer.parseInt(s);
						if(Int <= 0)
							return;
					}
					Utils.JsonPut(NewObj, Key, Int);
					break;
				}
				mModified = true;
			} catch(Exception e) {
				ToastException(e);
			}
		}
	}
	
	/**
	 * Parses the UUID text as base 16, rewrites it in base 10, and appends "@" and the current
	 * Unix time in seconds.
	 */
	private String _GenerateUniqueRegNumber() {
		BigDecimal Uid = Utils.BigDecimalFromBaseString(Utils.GetUUIDEx(mActivity, 0), 16);
		long Sec = System.currentTimeMillis() / 1000;
		return Utils.BigDecimalToBaseString(Uid, 10) + "@" + Sec;
	}

	/**
	 * Starts a new empty record with only a generated registration number; EditIndex -1 tells save
	 * there is no old file to replace.
	 */
	private void List_OnClickNew() {
		TLog.i("List_OnClickNew");
		if(GetNumberOfEditingUser() > 0)
			AToast.Show("Can not edit multiple users simultaneously");
		else {
			NewObj = new JSONObject();
			try {
				Utils.JsonPut(NewObj, Key_RegNumber, _GenerateUniqueRegNumber());
			} catch(Exception e) {}
			EditIndex = -1;
			Mode_Change(ModeEdit);
		}
	}

	private void List_OnClickSearch() {
		TLog.i("List_OnClickSearch");
		mActivity.TextDialog(
			android.R.drawable.ic_dialog_info,
			"Search",
			"Input word",
			mSearch,
			0,
			new TextDialog.OnSelectListener() {
				public void onSelect(String Text) {
					synchronized(mWindow.mRenderLocker) {
						List_OnSearch(Text);
					}
				}
			}, 
			new TextDialog.OnCancelListener() {
				public void onCancel() {
				}
			});
	}
	
	/**
	 * Blank text clears the filter; otherwise the trimmed text becomes the search.
	 */
	private void List_OnSearch(String Text) {
		if(Text == null || Text.trim().length() == 0)
			mSearch = null;
		else
			mSearch = Text.trim();
		ApplySearch();
		OnChangeLayout();
	}
	
	/**
	 * Offers login/edit (index 0) or delete (index 1) for the tapped record; mSelected stays set
	 * for the chosen action.
	 */
	private void List_OnClickItem() {
		TLog.i("List_OnClickItem");
		try {
			String InfoName = Utils.JsonGetString(mInfos[mSelected], Key_Name);
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Login or edit");
			Items.add("Delete user");
			mActivity.SelectDialog(
					InfoName,
					Items,
					1,
					new SelectDialog.OnSelectListener() {
						public void onSelect(int Index, String Item) {
							synchronized(mWindow.mRenderLocker)
							{
								switch (Index) {
								case 0:
									Login_Start();
									break;
								case 1:
									List_OnItemDelete();
									break;
								}
							}
						}
					},
					mActivity.SelectDialogOnCancelDummy);
		} catch(Exception e) {
			ToastException(e);
		}
	}

	/**
	 * Requires both a name and a registration number. It writes NewObj under the prefix built from
	 * them, and when an existing record's filename changed, it moves the old folder or creates a
	 * new one. It then makes this record the active user.
	 */
	private void Edit_OnClickSave() {
		TLog.i("Edit_OnClickSave");
		try {
			String Name = Utils.JsonGetString(NewObj, Key_Name);
			String RNum = Utils.JsonGetString(NewObj, Key_RegNumber);
			if(Name == null || RNum == null)
				AToast.Show("Essential fields: '" + Key_Name + "' '" + Key_RegNumber + "'");
			else
			{
				String NewPrefix = Util_GetDirName(Name, RNum);
				final String NewFilename = NewPrefix + ".sso";
				File NewSsoDir = ADocx.GetSaveFile(NewPrefix);
				File NewSsoFile = ADocx.GetSaveFile(NewFilename);
				// An indent of 1 writes pretty-printed JSON; the same text is reparsed below.
				final String JStr = NewObj.toString(1);
				Utils.WriteString(
					NewSsoFile,
					JStr
					);
				// Only a renamed existing record needs this; the new file is already written, so
				// only the old file is removed.
				if(EditIndex >= 0 && !NewFilename.equals(mNames[EditIndex])) {
					final String OldFilename = mNames[EditIndex];
					final String OldPrefix = Util_GetDirNamePart(OldFilename);
					File OldSsoDir = ADocx.GetSaveFile(OldPrefix);
					File OldSsoFile = ADocx.GetSaveFile(OldFilename);
					if(OldSsoFile.exists())
						OldSsoFile.delete();
					// An existing folder at the new prefix is deleted first, so the rename can
					// take its place.
					if(OldSsoDir.exists()) {
						if(NewSsoDir.exists())
							Util_DeleteRecursive(NewSsoDir);
						OldSsoDir.renameTo(NewSsoDir);
					}
					else
						NewSsoDir.mkdirs();
				}
				if(EditIndex >= 0)
					mNames[EditIndex] = NewFilename;
				mModified = false;
				String TheDirName = Util_GetDirNamePart(NewFilename);
				if(!TheDirName.equals(ADocx.UserPath)) {
					mView.App_InvalidateUser();
					ADocx.UserPath = TheDirName;
					ADocx.UserInfo = NewObj;
					ADocx.GetUserDirectory().mkdirs();
					OnLoginSuccess();
				}
				else {
					ADocx.UserInfo = NewObj;
					mView.BroadcastUserChange(false, true);
				}
				// The broadcast reloads mNames, so the record is found again by the file just written.
				EditIndex = Arrays.asList(mNames).indexOf(NewFilename);
				// ADocx.UserInfo now holds the old NewObj, so a fresh copy is parsed for further
				// edits to keep the saved user info unchanged.
				NewObj = new JSONObject(JStr);
				AToast.Show("Saved");
			}
		} catch(Exception e) {
			ToastException(e);
		}
	}

	/**
	 * With unsaved changes it asks first; confirming clears the flag and calls itself again, which
	 * then takes the else branch.
	 */
	private void Edit_OnClickList() {
		TLog.i("Edit_OnClickList");
		if(mModified) {
			ArrayList<String> Items = new ArrayList<String>();
			Items.add("Ignore modification and go to list");
			mActivity.SelectDialog(
					"Some attributes modified",
					Items,
					1,
					new SelectDialog.OnSelectListener() {
						public void onSelect(int Index, String Item) {
							synchronized(mWindow.mRenderLocker)
							{
								if(Index == 0) {
									mModified = false;
									Edit_OnClickList();
								}
							}
						}
					},
					mActivity.SelectDialogOnCancelDummy);
		}
		else {
			Mode_Change(ModeList);
		}
	}
	
	/**
	 * Opens an input dialog prefilled with the field's current value and an example hint, and
	 * routes the result to Edit_OnEdit.
	 */
	private void Edit_OnClickItem() {
		TLog.i("Edit_OnClickItem");
		try {
			String Key = FieldKeys[mSelected];
			String Str = null;
			String Desc = null;
			int DlgFlags = 16777216;
			switch (mSelected) {
			case IdKey_Name:
			case IdKey_RegNumber:
			case IdKey_DateOfBirth:
			case IdKey_TPhone:
			case IdKey_EMail:
			case IdKey_HPhone:
				Str = Utils.JsonGetString(NewObj, Key);
				if(Str == null)
					Str = "";
				if(mSelected == IdKey_DateOfBirth)
					Desc = "ex) 2000-01-01";
				else
				if(mSelected == IdKey_TPhone)
					Desc = "ex) 02-1234-5678";
				else
				if(mSelected == IdKey_EMail)
					Desc = "ex) name@gmail.com";
				else
				if(mSelected == IdKey_HPhone)
					Desc = "ex) 010-1234-5678";
				// The registration number gets a numeric keyboard in addition to the base flags.
				if(mSelected == IdKey_RegNumber)
					DlgFlags |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				break;
				
			case IdKey_Gender: 
				ArrayList<String> Items = new ArrayList<String>();
				Items.add("Male");
				Items.add("Female");
				Items.add("Ignore");
				mActivity.SelectDialog(
					"Gender select...",
					Items,
					1,
					new SelectDialog.OnSelectListener() {
						public void onSelect(int Index, String Item) {
							synchronized(mWindow.mRenderLocker)
							{
								String GenderStr;
								if(Index == 0)
									GenderStr = "M";
								else
								if(Index == 1)
									GenderStr = "F";
								else
									GenderStr = "*";
								Edit_OnEdit(GenderStr);
							}
						}
					},
					mActivity.SelectDialogOnCancelDummy);
				return;
			
			case IdKey_Weight: 
			case IdKey_Height:
				// A missing or zero value prefills an empty box.
				int Int = Utils.JsonGetI32(NewObj, Key, 0);
				if(Int <= 0)
					Str = "";
				else
					if(mSelected == IdKey_Gender) {
						if(Int == 1)
							Str = "M";
						else
						if(Int == 2)
							Str = "F";
						else
							Str = "-";
					}
					else {
						Str = String.valueOf(Int);
					}
				if(mSelected == IdKey_Gender)
					Desc = "ex) M(Male) / F(Female) / *(Ignore)";
				else
					DlgFlags |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				break;
			}

			mActivity.TextDialog(
				android.R.drawable.ic_dialog_info,
				Key,
				Desc,
				Str,
				DlgFlags,
				new TextDialog.OnSelectListener() {
					public void onSelect(String Text) {
						synchronized(mWindow.mRenderLocker) {
							Edit_OnEdit(Text);
						}
					}
				}, 
				new TextDialog.OnCancelListener() {
					public void onCancel() {
					}
				});
		} catch(Exception e) {
			ToastException(e);
		}
	}

	/**
	 * Dispatches by mode. Button 0 is New or Save, button 1 is Search or List, and a card id in
	 * range selects that card, starting its highlight and acting on it. Every command is then
	 * passed to the base class.
	 */
	@Override
	boolean OnCommand(Object Sender, int CtrlId) {
    	if(Sender == this) {
    		if(mMode == ModeList) {
				if (CtrlId == Cmd_Button0)
					List_OnClickNew();
				if (CtrlId == Cmd_Button0 + 1)
					List_OnClickSearch();
				else
				if (CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + mNames.length) {
					mSelected = CtrlId - Cmd_Card0;
					mSelectTime = System.currentTimeMillis();
					List_OnClickItem();
				}
    		}
    		else
			if(mMode == ModeEdit) {
				if (CtrlId == Cmd_Button0)
					Edit_OnClickSave();
				if (CtrlId == Cmd_Button0 + 1)
					Edit_OnClickList();
				else
				if (CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + NumFields) {
					mSelected = CtrlId - Cmd_Card0;
					mSelectTime = System.currentTimeMillis();
					Edit_OnClickItem();
				}
    		}
    	}
		return super.OnCommand(Sender, CtrlId);
    }
	
	/**
	 * A press on the card group or one of its cards starts a vertical scroll; release finishes it,
	 * cancel aborts it, and moves feed it. Events are consumed whenever the view allows this
	 * control to scroll.
	 */
	@Override
	boolean OnTouch(SimpleTouch t) {
		if(!mView.Scroll_IsAvail(this))
			return false;
		
		UiSet UiRoot = mView.UiRoot;
		UiSet UiDown = mView.UiDown;
		
		if(t.IsDown()) {
			if(!mView.Scroll_IsReady()) {
				int NumCards = NumCards();
				UiSet Group = UiRoot.FindFast(this, Cmd_CardGrp);
				if(Group != null) {
					if(UiDown != null && UiDown.Ctrl == this)
					{
						if(
							UiDown.CtrlId == Cmd_CardGrp || 
							(UiDown.CtrlId >= Cmd_Card0 && UiDown.CtrlId < Cmd_Card0 + NumCards)) {
							// The drag starts from the settled target rather than a mid-animation
							// position, and the history is filled with that position, so old
							// samples cannot add speed.
							CardTargetBefore = CardTarget;
							CardScroll = CardTarget;
							Group.ScrollY = CardTarget * CardStep;
							Arrays.fill(ScrollRecentDatas, Group.ScrollY);
							Arrays.fill(ScrollRecentTimes, SystemClock.uptimeMillis() / 1000.0f);
							mView.Scroll_Setup(this, t.X, t.Y, 0, 15 * mWindow.mUiScale, 0, Group.ScrollY, 0, 2, AView.ScrollDirection.Vertical);
							TLog.e("Scroll_Setup()");
						}
					}
				}
			}
		}
		else
		if(t.IsUp() || t.IsCancel())
		{
			if(t.IsCancel()) {
				TLog.e("Scroll_Cancel()");
				mView.Scroll_Cancel();
			}
			else {
				TLog.e("Scroll_Finish()");
				mView.Scroll_Finish();
			}
		}
		else
		if(t.IsMove()) {
			mView.Scroll_Perform(t.X, t.Y);
		}
		
		return true;
	}
	
	/**
	 * Scrolls of other controls go to the base class. For this control, the absolute offset is
	 * converted to cards; Progress records samples, and Finish chooses the card to settle on.
	 */
	@Override
	void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir) {
		if(Ctrl != this) {
			super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
			return;
		}
		UiSet UiRoot = mView.UiRoot;
		UiSet Group = UiRoot.FindFast(this, Cmd_CardGrp);
		if(Group == null)
			return;
		final float UiScale = mWindow.mUiScale;
		final float PixelsPerCard = CardStep;
		CardScroll = AbsY / PixelsPerCard; 
		float NowSecs = SystemClock.uptimeMillis() / 1000.0f;
		if(State == AView.ScrollState.Progress) {
			for(int i = 1; i < ScrollNumRecents; i++) {
				ScrollRecentDatas[i - 1] = ScrollRecentDatas[i];
				ScrollRecentTimes[i - 1] = ScrollRecentTimes[i];
			}
			ScrollRecentDatas[ScrollNumRecents - 1] = AbsY;
			ScrollRecentTimes[ScrollNumRecents - 1] = NowSecs;
		}
		if(State == AView.ScrollState.Finish) {
			float DistSum = 0;
			float TimeSum = 0;
			for(int i = 1; i < ScrollNumRecents; i++) {
				// Only intervals whose later sample is at most 0.1 s old count, so a finger that
				// stopped before lifting gives DistSum 0.
				if(!(NowSecs - ScrollRecentTimes[i] > 0.1f)) {
					float Dist = ScrollRecentDatas[i] - ScrollRecentDatas[i - 1];
					float Time = ScrollRecentTimes[i] - ScrollRecentTimes[i - 1];
					DistSum += Dist;
					TimeSum += Time;
				}
			}
			float ManualScroll = CardScroll - CardTargetBefore;
			// Speed is used only after a drag of at least 0.75 cards, at least 5 scaled pixels of
			// recent movement and a positive time.
			boolean UseSpeed = (Math.abs(ManualScroll) >= 0.75f && Math.abs(DistSum) >= 5.0f * UiScale && TimeSum >= 0.0001f);
			float OverScrollAmount = UseSpeed ? 0.1f : 0.5f;
			// The bias tips rounding in the drag direction, and zero movement counts as positive.
			// For example, a slow drag to -2.3 with negative DistSum gives round(-2.8) = -3.
			float OverScroll = DistSum >= 0 ? +OverScrollAmount : -OverScrollAmount;
			if(UseSpeed) {
				float ScrollSpdPerS = DistSum / TimeSum;
				ScrollSpdPerS /= PixelsPerCard;
				// Speed in cards per second adds a quarter-second throw, e.g. CardScroll -2.3,
				// speed -8 and bias -0.1 give round(-4.4) = -4.
				CardTarget = Math.round(CardScroll + 0.25f * ScrollSpdPerS + OverScroll);
				TLog.v("Scroll [Ovr]: SS=" + CardTarget + ", CS=" + CardScroll + ", SPD=" + ScrollSpdPerS + ", OS=" + OverScroll);
			}
			else {
				CardTarget = Math.round(CardScroll + OverScroll);
				TLog.v("Scroll [Man]: SS=" + CardTarget + ", CS=" + CardScroll + ", SPD=NONE, OS=" + OverScroll);
			}
			CorrectScroll();
			TLog.e("CardTarget=" + CardTarget);
			mView.SaveLayout(AIdex.mMode);
		}
	}
	
	/**
	 * Seven cards fit in portrait or square bounds, three in landscape.
	 */
	private int NumCardsVisible() {
		return mCtrlRect.height() >= mCtrlRect.width() ? 7 : 3;
	}
	
	private int NumCards() {
		return mMode == ModeList ? mNames.length : NumFields;
	}
	
	/**
	 * Targets are kept negated, so this flips the sign, clamps to 0..NumCards-NumCardsVisible and
	 * flips it back. For example, 10 cards with 7 visible turn -5 into -3; with fewer cards than
	 * fit, the result is 0.
	 */
	private void CorrectScroll() {
		int NumCardsVisible = NumCardsVisible();
		int NumCards = NumCards();
		CardTarget = -CardTarget;
		if(CardTarget > NumCards - NumCardsVisible)
			CardTarget = NumCards - NumCardsVisible; 
		if(CardTarget < 0)
			CardTarget = 0;
		CardTarget = -CardTarget;
		if(mMode == ModeList) {
			List_CardTarget = CardTarget;
		}
	}
	
	void OnChangeLayout()
	{
		CorrectScroll();
		mScrollAlpha = 1.0f; 
	}

	private void DrawScrollBar(
		Canvas c, Paint p, 
		int rl, int rt, int rr, int rb)  
	{
		// The view decides how the alpha fades; the bar sits on the right edge at 2% of the width,
		// at least 2 pixels.
		mScrollAlpha = mView.Scroll_AnimateAlpha(this, mScrollAlpha);
		if(mScrollAlpha > 0) {
			int st, sb, sl, sr, rw = rr - rl;
			st = rt;
			sb = rb;
			sr = rr;
			sl = sr - Math.max(2, Math.round(rw * 0.02f));
			float sa = Utils.AddTransition(Utils.Transition.DECELERATE, Math.min(1.0f, mScrollAlpha));
			ACtrlUtil.VScrollBar_Draw(c, p, sl, st, sr, sb, NumCards(), NumCardsVisible(), -CardScroll, sa);  
		}
	}
	
	/**
	 * A tapped card fades from FillColorActive to the normal color over 2 s: Alpha goes from 0 to
	 * 255, e.g. 1000 ms gives 127. Once the time has passed, mSelectTime is reset so later frames
	 * skip the check.
	 */
	int GetFillColor(int i) {
		int FillColor = ACtrlUtil.ButtonFlatColor;
		if(mSelectTime != 0 && i == mSelected) {
			long Elapsed = System.currentTimeMillis() - mSelectTime;
			if(Elapsed < 2000) {
				int Alpha = (int)Elapsed * 255 / 2000; 
				FillColor = 0xff000000 | Utils.LerpColor(FillColorActive, FillColor, Alpha);
			}
			else
				mSelectTime = 0;
		}
		return FillColor;
	}
	
	private void DrawUserList(
			Canvas c, Paint p, 
			UiSet UiRoot, UiSet UiDown, UiSet Grp, 
			int rl, int rt, int rr, int rb, 
			int ItemH, int PrsvH, int StepH) 
	{
		int NumVisible = NumCardsVisible();
		int ItemW = rr - rl;

		for(int idx = 0; idx < mNames.length; idx++) {

			// Hit rectangles are registered once in unscrolled coordinates inside the group; only
			// the drawn position is shifted by ScrollY.
			int it = rt + StepH * idx;
			int ib = it + ItemH;
			int Cmd = idx + Cmd_Card0;
			if(Grp.FindFast(this, Cmd) == null)
				Grp.Add(new RectF(rl, it, rr, ib), this, Cmd);
			it = (int)(it + Grp.ScrollY);
			ib = (int)(ib + Grp.ScrollY);
			if(it >= rb || ib <= rt)	// skip cards outside the visible area
				continue;

			String Label = null;
			try {
				String Name = Utils.JsonGetString(mInfos[idx], Key_Name);
				String Rnum = Utils.JsonGetString(mInfos[idx], Key_RegNumber);
				// Indices beyond the 256-entry cache build their label every frame; cached entries
				// are rebuilt only when the name or number object changes.
				if(idx >= _DispName.length)
					Label = Name + " - " + Rnum;
				else if(_DispName_Name[idx] != Name || _DispName_Rnum[idx] != Rnum) {
					_DispName_Name[idx] = Name;
					_DispName_Rnum[idx] = Rnum;
					_DispName[idx] = _DispName_Name[idx] + " - " + _DispName_Rnum[idx];
				}
			}
			catch(Exception e) {
			}
			if(idx < _DispName.length)
				Label = _DispName[idx];

			int FillColor = GetFillColor(idx);
			ACtrlUtil.Button(
				c, p, 
				rl, it, rr, ib, Label,
				Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0,
				FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
		}
		DrawScrollBar(c, p, rl, rt, rr, rb);
	}

	private void DrawEditList(
		Canvas c, Paint p, 
		UiSet UiRoot, UiSet UiDown, UiSet Grp, 
		int rl, int rt, int rr, int rb, 
		int ItemH, int PrsvH, int StepH) 
	{
		int NumVisible = NumCardsVisible();
		int ItemW = rr - rl;
		for(int idx = 0; idx < NumFields; idx++) {
			int it = rt + StepH * idx;
			int ib = it + ItemH;
			int Cmd = idx + Cmd_Card0;
			if(Grp.FindFast(this, Cmd) == null)
				Grp.Add(new RectF(rl, it, rr, ib), this, Cmd);
			it = (int)(it + Grp.ScrollY);
			ib = (int)(ib + Grp.ScrollY);
			if(it >= rb || ib <= rt)	// skip cards outside the visible area
				continue;
			String Key = FieldKeys[idx];
			switch(idx) {
			case IdKey_Name:
			case IdKey_RegNumber:
			case IdKey_DateOfBirth:
			case IdKey_TPhone:
			case IdKey_EMail:
			case IdKey_HPhone:
				try {
					String StrNew = Utils.JsonGetString(NewObj, Key);
					String StrRep = Utils.JsonGetString(RepObj, Key);
					// A label is rebuilt on first use or when the value differs from the RepObj
					// snapshot, which is then updated to match.
					if(FieldStrs[idx] == null || !StrUtil.Equals(StrNew, StrRep)) {
						FieldStrs[idx] = (StrNew == null) ? "" : StrNew;
						FieldStrs[idx] = Key + " : " + FieldStrs[idx]; 
						Utils.JsonPut(RepObj, Key, StrNew);
					}
				} catch(Exception e) {}
				break;
			
			case IdKey_Gender: 
			case IdKey_Weight: 
			case IdKey_Height:
				try {
					int IntCur = Utils.JsonGetI32(NewObj, Key, 0);
					int IntRep = Utils.JsonGetI32(RepObj, Key, 0);
					if(FieldStrs[idx] == null || IntCur != IntRep) {
						// Gender 0 or missing shows "?", 1 shows "M", 2 shows "F" and anything
						// else "*"; weight and height show their number with a unit, even when it
						// is 0.
						if(idx == IdKey_Gender)
							FieldStrs[idx] = IntCur <= 0 ? "?" : IntCur == 1 ? "M" : IntCur == 2 ? "F" : "*";
						else
						if(idx == IdKey_Weight)
							FieldStrs[idx] = String.valueOf(IntCur) + " kg";
						else
						if(idx == IdKey_Height)
							FieldStrs[idx] = String.valueOf(IntCur) + " cm";
						else
							FieldStrs[idx] = String.valueOf(IntCur);
						FieldStrs[idx] = Key + " : " + FieldStrs[idx]; 
						Utils.JsonPut(RepObj, Key, IntCur);
					}
				} catch(Exception e) {}
				break;
			}
			int FillColor = GetFillColor(idx);
			ACtrlUtil.Button(
				c, p, 
				rl, it, rr, ib, FieldStrs[idx],
				Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0,
				FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
		}
		DrawScrollBar(c, p, rl, rt, rr, rb);
	}
	
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		final Rect rc = mCtrlRectOut;
		final int _rw = rc.width();
		final int _rh = rc.height();
		// The margin is 2% of the smaller side. The height is split into NumCardsVisible card rows
		// plus one button row, each row keeping a 10% gap of at least 2 pixels.
		final int mw = Math.round(Math.min(_rw, _rh) * 0.02f);
    	int rw = _rw - mw * 2;
		int rl = rc.left + mw;
		int rr = rl + rw;
		
    	int NumCardsVisible = NumCardsVisible();
    	// For example, a 400x800 area gives mw 8, StepH (800-8)/8 = 99, PrsvH 10 and ItemH 89,
    	// with the 782-pixel block centered 9 pixels down.
    	int StepH = (_rh - mw) / (NumCardsVisible + 1);
    	int PrsvH = Math.max(2, Math.round(StepH * 0.1f)); 
    	final int ItemH = StepH - PrsvH;
    	int rh = ((NumCardsVisible + 1) * StepH) - PrsvH;
		int rt = rc.top + (_rh - rh) / 2;
		int rb = rt + rh;
		// The card group ends where the button row begins.
		int rbGroup = (StepH * NumCardsVisible) + rt - PrsvH;

		UiSet Grp = UiRoot.FindFast(this, Cmd_CardGrp);
	    if(Grp == null)
			Grp = UiRoot.Add(new RectF(rl, rt, rr, rbGroup), this, Cmd_CardGrp);
		// While no drag is running, the scroll moves 15% of the remaining distance each frame and
		// snaps once within 0.01 card.
		if(!mView.Scroll_IsDoing()) {
			float Delta = CardTarget - CardScroll;
			if(Math.abs(Delta) < 0.01f)
				CardScroll = CardTarget;
			else
				CardScroll += 0.15f * Delta;
		}
		CardStep = StepH;
		Grp.ScrollY = CardScroll * CardStep;

		int DownId = 0;
		if(UiDown != null && UiDown.Ctrl == this)
			DownId = UiDown.CtrlId;

		// Clipping to the group area, padded by one gap, keeps scrolled cards from drawing over
		// the buttons.
		c.save(Canvas.CLIP_SAVE_FLAG);
        c.clipRect(rc.left, Math.max(rc.top, rt - PrsvH), rc.right, rbGroup + PrsvH);
		
		float TextS = Math.min(rw / 20.0f, ItemH * 0.8f);
		p.setTextSize(TextS);
		
		// The button text size cap is raised only for this control's drawing and restored at the
		// end of OnDraw.
		float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		ACtrlUtil.mButtonMaxTextSize = ACtrlUtil.UiButtonMaxTextSize;
		if(mMode == ModeList) {
			DrawUserList(c, p, UiRoot, UiDown, Grp, rl, rt, rr, rbGroup, ItemH, PrsvH, StepH);
		}
		else
		if(mMode == ModeEdit) {
			DrawEditList(c, p, UiRoot, UiDown, Grp, rl, rt, rr, rbGroup, ItemH, PrsvH, StepH);
		}
		c.restore();
		
		if(mMode == ModeList) {
			int t = rt + StepH * NumCardsVisible;
			int b = t + ItemH;
			int BtnW = (rr - rl - mw) / 2;
			for(int btn = 0; btn < 2; btn++) {
				int Cmd = btn + Cmd_Button0;
				int l = rl + Utils.StepWithSize(rr - rl, BtnW, btn, 2, false); 
				int r = l + BtnW;
				int BtnFlatColor = ACtrlUtil.ButtonFlatColor;
				String BtnName;
				if(btn == 0)
					BtnName = "New";
				else {
					// The search button shows the active word and turns green while a filter is
					// set.
					if(!StrUtil.Equals(_SearchBtnName_Search, mSearch)) {
						_SearchBtnName_Search = mSearch;
						if(_SearchBtnName_Search == null)
							_SearchBtnName = "Search";
						else
							_SearchBtnName = "Search:\r\n" + _SearchBtnName_Search;
					}
					BtnName = _SearchBtnName;
					if(mSearch != null)
						BtnFlatColor = Utils.Lighten(Color.GREEN);
				}
				ACtrlUtil.CmdButton(
					c, p, UiRoot, this, Cmd, l, t, r, b, BtnName, 
					Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0,
					BtnFlatColor, 
					ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
			}
		}
		else {
			int t = rt + StepH * NumCardsVisible;
			int b = t + ItemH;
			int BtnW = (rr - rl - mw) / 2;
			for(int btn = 0; btn < 2; btn++) {
				int Cmd = btn + Cmd_Button0;
				int l = rl + Utils.StepWithSize(rr - rl, BtnW, btn, 2, false); 
				int r = l + BtnW;
				ACtrlUtil.CmdButton(
					c, p, UiRoot, this, Cmd, l, t, r, b, 
					btn == 0 ? "Save" : "List",
					Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0,
					btn == 0 && mModified ? Utils.Lighten(Color.RED) : ACtrlUtil.ButtonFlatColor, 
					ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
			}
		}
		
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}
}
