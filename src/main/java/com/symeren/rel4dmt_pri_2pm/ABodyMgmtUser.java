/*
 * Runs a card-style screen for user records, each kept as a JSON file ending in ".sso" in the save
 * directory, with a folder of the same prefix. In list mode the files are read into
 * mNamesAll/mInfosAll and filtered by a search word into mNames/mInfos. They are drawn as
 * scrollable cards with New and Search buttons, and tapping a card offers login/edit or delete
 * through dialogs. In edit mode a copy of one record, NewObj, is shown as one card per field,
 * changed through dialogs in Edit_OnEdit, and written by Edit_OnClickSave, which also moves the
 * folder and makes the record the current user in ADocx. Dialog callbacks take
 * mWindow.mRenderLocker before touching state, and both modes share the card scroller driven by
 * OnTouch, OnScroll, CorrectScroll and the easing in OnDraw.
 */
package com.symeren.rel4dmt_pri_2pm;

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

/*

<SSO_File>
{
	"Name" : "ABC",
	"Date of Birth" : "1942-01-01",
	...
}

*/

class ABodyMgmtUser extends ACtrl
{
	/**
	 * View that owns the touch scroller, the UI hit sets and the user-change broadcasts used
	 * below.
	 */
	AViewIdex mView;
	
	//0: List mode, 1: Edit mode
	static final int ModeList = 0;
	static final int ModeEdit = 1;
	/**
	 * mMode is ModeList or ModeEdit; mSelected indexes mInfos in list mode or FieldKeys in edit
	 * mode, with -1 meaning no card is picked.
	 */
	int mMode, mSelected=-1;
	
	/**
	 * JSON keys of a record; FieldKeys orders them for the edit cards.
	 */
	static final String Key_Name = "Name";
	static final String Key_EMail = "E-mail";
	private boolean Login_CheckPassword = false;
	static final String Key_RegNumber = "Reg Number";
	static final String Key_DateOfBirth = "Date of Birth";
	static final String Key_HPhone = "H.P";
	static final String Key_TPhone = "Tel";
	static final String Key_Gender = "Gender";
	static final String Key_Height = "Height";
	static final String Key_Weight = "Weight";
	
	static final int FillColorActive = Utils.Lighten(Color.RED);
	
	//Essential property
	final static int IdKey_Name = 0;
	/**
	 * Each IdKey value is a position in FieldKeys, so FieldKeys[IdKey_X] is the key for that field
	 * and also its card index in edit mode.
	 */
	final static int IdKey_RegNumber = 2;
	
	final static int IdKey_Gender = 1;
	
	final static int IdKey_DateOfBirth = 3;
	final static int IdKey_Weight = 4;
	final static int IdKey_Height = 5;
	
	final static int IdKey_TPhone = 6;
	final static int IdKey_EMail = 7;
	final static int IdKey_HPhone = 8;

	private static final String[] FieldKeys
	= {Key_Name,Key_Gender,Key_RegNumber,Key_DateOfBirth,Key_Weight,Key_Height,Key_TPhone,Key_EMail,Key_HPhone};
	private static final int NumFields = FieldKeys.length;
	/**
	 * Cached card labels for the edit list, one per field, rebuilt only when the field value
	 * differs from the copy kept in RepObj.
	 */
	private final String[] FieldStrs = new String[NumFields];
	/**
	 * Last values rendered into FieldStrs, compared with NewObj each frame to decide whether a
	 * label must be rebuilt.
	 */
	private final JSONObject RepObj = new JSONObject();
	
	/**
	 * These ids match the IdKey values; the cards themselves are dispatched as Cmd_Card0 plus the
	 * field index.
	 */
	static final int Cmd_KeyName = 0;
	static final int Cmd_KeyGender = Cmd_KeyName + 1;
	static final int Cmd_KeyRegNumber = Cmd_KeyGender + 1;
	static final int Cmd_KeyDateOfBirth = Cmd_KeyRegNumber + 1;
	static final int Cmd_KeyWeight = Cmd_KeyDateOfBirth + 1;
	static final int Cmd_KeyHeight = Cmd_KeyWeight + 1;
	static final int Cmd_KeyTPhone = Cmd_KeyHeight + 1;
	static final int Cmd_KeyEMail = Cmd_KeyTPhone + 1;
	static final int Cmd_KeyHPhone = Cmd_KeyEMail + 1;
	
	/**
	 * Bottom buttons use Cmd_Button0 and Cmd_Button0 + 1: New and Search in list mode, Save and
	 * List in edit mode.
	 */
	static final int Cmd_Button0 = 10;
	
	/**
	 * Id of the group that holds the cards and receives scroll gestures.
	 */
	static final int Cmd_CardGrp = 20;
	
	/**
	 * Card n gets command id Cmd_Card0 + n; OnCommand maps it back by subtraction.
	 */
	static final int Cmd_Card0 = 100;
	
	/**
	 * Number of recent drag samples kept to estimate fling speed at release.
	 */
	static final int ScrollNumRecents = 3;
	
	//For list mode
	String[] mNames, mNamesAll;
	/**
	 * mNamesAll and mInfosAll hold every listed file and its parsed JSON at the same index; mNames
	 * and mInfos are the search-filtered view, still index-aligned.
	 */
	JSONObject[] mInfos, mInfosAll;
	/**
	 * Trimmed search word, or null when no filter is applied.
	 */
	String mSearch;
	/**
	 * Time of the last card tap in milliseconds; non-zero only while the tap highlight is fading.
	 */
	long mSelectTime;
	
	//For edit mode
	int EditIndex;
	
	/**
	 * EditIndex is the index into mNames of the record being edited, or -1 for a new record;
	 * NewObj is the working copy shown and saved in edit mode.
	 */
	JSONObject NewObj;
	/**
	 * Set by each accepted edit and cleared by save or mode change; it colors the Save button and
	 * guards leaving to the list.
	 */
	boolean mModified;
	
	private String _SearchBtnName;
	
	/**
	 * CardScroll is the current position in cards and CardStep the pixel height of one card slot;
	 * positions are zero or negative, so -2 means the list is moved up by two cards.
	 */
	private float CardScroll;
	private float CardStep;
	/**
	 * CardTarget is the position the easing in OnDraw moves CardScroll toward; CardTargetBefore
	 * records it when a drag starts so the drag length can be measured at release.
	 */
	int CardTarget, CardTargetBefore;
	/**
	 * Last ScrollNumRecents scroll offsets in pixels and their times in seconds, oldest first.
	 */
	final float[] ScrollRecentDatas = new float[ScrollNumRecents];
	final float[] ScrollRecentTimes = new float[ScrollNumRecents];
	/**
	 * List scroll position saved while in edit mode and restored on return to the list.
	 */
	int List_CardTarget;
	
	/**
	 * Scrollbar visibility passed through mView.Scroll_AnimateAlpha each frame; resetting it to 1
	 * shows the bar again.
	 */
	private float mScrollAlpha = 1;
	
	//NOTE: _DispName_Name & _DispName_Rnum
	// -Make one big list and then sort out indices when necessary
	// -OR: Change arrays here according to adding/removing the tables
	private final String[] _DispName = new String[256];
	/**
	 * Per-row label cache for the user list: the name and reg number last used and the label built
	 * from them, for up to 256 rows.
	 */
	private final String[] _DispName_Rnum = new String[256];
	private final String[] _DispName_Name = new String[256];
	/**
	 * Search value the button label was last built for; it starts non-null so the first draw with
	 * no search still builds the label.
	 */
	private String _SearchBtnName_Search = "<ignored>ignored</ignored>";
	
	/**
	 * Keeps the view used for scrolling, hit sets and user-change broadcasts.
	 */
	ABodyMgmtUser(MainActivity Activity, AViewIdex View)
	{
		super(Activity, -1);
		
		mView = View;
	}
	
	/**
	 * Reads "<DirName>.sso" and returns its Name value and DirName on two lines separated by CR
	 * LF; any read or parse failure yields null instead of an exception.
	 */
	static String Util_GetHeadTextFromDirName(String DirName)
	{
		String Head;
		Head = null;
		
		try
		{
			//(NOTE) IOException may occur
			final String JStr = Utils.ReadString(ADocx.GetSaveFile(DirName + ".sso"));
			
			//(NOTE) JSONException may occur
			final JSONObject J = new JSONObject(JStr);
			
			Head = Utils.JsonGetString(J, Key_Name) + "\r\n" + DirName;
		}
		catch(Exception ex)
		{
			//BAD_PATH
			Head = null;
		}
		
		return Head;
	}
	
	/**
	 * Returns the text before the first dot, so "A_1.sso" gives "A_1"; a name with no dot makes
	 * substring get -1 and throw StringIndexOutOfBoundsException.
	 */
	static String Util_GetDirNamePart(String SsoFilename)
	{
		//Strip everything from the first dot
		
		final int FirstDot = SsoFilename.indexOf('.');
		String DirName = SsoFilename.substring(0,FirstDot);
		
		//(RETURN)
		return DirName;
	}
	
	/**
	 * Builds the prefix "<name>_<reg>": dots become semicolons in both parts, and slashes and
	 * backslashes in the name become '@' and '#', so "A.B/C" with "1.2" gives "A;B@C_1;2". Having
	 * no dots lets Util_GetDirNamePart recover the prefix from "<prefix>.sso"; a null reg number
	 * is concatenated as the text "null".
	 */
	static String Util_GetDirName(String Name, String RNum) throws Exception
	{
		//(NOTE) dots in name and reg number are changed to semicolon
		String DirName = Name.replace('.',';').replace('/','@').replace('\\','#') + "_" + (RNum == null ? null : RNum.replace('.',';'));
		
		//(RETURN)
		return DirName;
	}
	
	/**
	 * Deletes children before the entry itself because File.delete fails on a directory that is
	 * not empty; the results of delete are not checked.
	 */
	static void Util_DeleteRecursive(File fileOrDirectory)
	{
		if(fileOrDirectory.isDirectory())
		{
			for(File child : fileOrDirectory.listFiles())
			{
				Util_DeleteRecursive(child);
			}
		}
		
		fileOrDirectory.delete();
	}
	
	void SetProperHeadTitle()
	{
		//(NEED OVERRIDE)
	}
	
	File GetSaveDir()
	{
		return ADocx.GetSaveDirectory();
	}
	
	/**
	 * Rebuilds mNames/mInfos from the full arrays. With no search both point to the full arrays;
	 * otherwise an entry is kept when its name or reg number contains the search word, ignoring
	 * case. Ctrl_InvalidateCommands is called before the arrays that card ids index into are
	 * replaced.
	 */
	void ApplySearch()
	{
		Ctrl_InvalidateCommands();
		
		if(mSearch == null)
		{
			mNames = mNamesAll;
			mInfos = mInfosAll;
		}
		else
		{
			final String SearchLo = mSearch.trim().toLowerCase();
			// Sized for every entry matching; only the first NumMatches slots are used.
			final int[] Indices = new int[mNamesAll.length];
			int NumMatches=0;
			
			for(int i=0; i<mNamesAll.length; i++)
			{
				String InfoName = null, InfoRnum = null;
				// A record that failed to load, or whose lookup throws, leaves both values null
				// and is filtered out.
				try
				{
					//(May throw JSONException)
					InfoName = Utils.JsonGetString(mInfosAll[i],Key_Name);
					InfoRnum = Utils.JsonGetString(mInfosAll[i],Key_RegNumber);
				}
				catch(Exception ex)
				{
					//BAD_PATH
				}
				
				// Kept if either the name or the reg number contains the word, e.g. search "12"
				// keeps a record whose reg number is "0123" whatever its name.
				if(InfoName == null || !InfoName.toLowerCase().contains(SearchLo))
				{
					if(InfoRnum == null || !InfoRnum.toLowerCase().contains(SearchLo))
					{
						continue;
					}
				}
					
				Indices[NumMatches++] = i;
			}
			
			//Apply final filtered list
			mNames = new String[NumMatches];
			mInfos = new JSONObject[NumMatches];
			for(int i=0; i<NumMatches; i++)
			{
				mNames[i] = mNamesAll[Indices[i]];
				mInfos[i] = mInfosAll[Indices[i]];
			}
		}
	}
	
	/**
	 * Lists each file in the save directory ending in ".sso" in any case and parses it into
	 * mInfosAll at the same index. It then reapplies the current search and re-clamps the scroll
	 * for the new card count.
	 */
	void ListAllInfoFiles()
	{
		final FilenameFilter fnf = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					return filename.toLowerCase().endsWith(".sso");
				}
			};
		
		mNamesAll = GetSaveDir().list(fnf);
		// File.list returns null when the directory is missing or cannot be read; an empty array
		// keeps later length checks working.
		if(mNamesAll == null) mNamesAll = new String[0];
		
		mInfosAll = new JSONObject[mNamesAll.length];
		for(int i=0; i<mNamesAll.length; i++)
		{
			try
			{
				//(NOTE) IOException may occur
				final String JStr = Utils.ReadString(ADocx.GetSaveFile(mNamesAll[i]));
				
				//(NOTE) JSONException may occur
				mInfosAll[i] = new JSONObject(JStr);
			}
			catch(Exception ex)
			{
				// A file that cannot be read or parsed stays listed with a null info entry after a
				// toast.
				ToastException(ex);
			}
		}
		
		ApplySearch();
		
		OnChangeLayout();//(FORCE)
	}
	
	/**
	 * On first creation only: start in list mode at the remembered list position and load the
	 * records.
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
	 * Returns true only for a relayout that the base class accepts; the scroll is re-clamped
	 * because the visible card count depends on orientation.
	 */
	@Override
	boolean OnLayoutBegin(boolean FirstLayout)
	{
		if(super.OnLayoutBegin(FirstLayout) && !FirstLayout)
		{
			OnChangeLayout();//(FORCE)
			
			return true;
		}
			
		return false;
	}
	
	/**
	 * Shows a fixed prefix with the exception's simple class name and message.
	 */
	private static void ToastException(Exception ex)
	{
		AToast.Show("에러" + " (" + ex.getClass().getSimpleName() + "," + ex.getMessage() + ")");
	}
	
	/**
	 * Resets per-mode state. Entering edit mode stores the list position and starts at the first
	 * field; returning to the list drops NewObj, restores the position and reloads the files so
	 * saved changes appear. CorrectScroll runs last so the target fits the new card count.
	 */
	private void Mode_Change(int NewMode)
	{
		mScrollAlpha = 1;
		mSelected = -1;
		mModified = false;
		
		Ctrl_InvalidateCommands();
		
		mMode = NewMode;
		if(mMode == ModeEdit)
		{
			List_CardTarget = CardTarget;
			CardTarget = 0;
		}
		else if(mMode == ModeList)
		{
			NewObj = null;
			CardTarget = List_CardTarget;
			
			ListAllInfoFiles();
		}
		CorrectScroll();
	}
	
	/**
	 * Counts AFragMgmtUser fragments among the view body's gasks whose body is in edit mode;
	 * callers refuse to start a new edit when any is found.
	 */
	int GetNumberOfEditingUser()
	{
		int NumEditing = 0;
		int i;
		final ArrayList<AIdexGask> ListGasks = new ArrayList<AIdexGask>();
		AIdexGask.FindGaskWithFragClass(mView.mBody.mGasks,AFragMgmtUser.class.getSimpleName(),ListGasks);
		
		for(i=0; i<ListGasks.size(); i++)
		{
			AIdexGask Gask = ListGasks.get(i);
			AFragMgmtUser Frag = (AFragMgmtUser)Gask.mFrag;
			if(Frag.mBody.mMode == ABodyMgmtUser.ModeEdit)
			{
				NumEditing++;
			}
		}
		
		ListGasks.clear();
		
		return NumEditing;
	}
	
	/**
	 * Reloads the list and title after the current user changes.
	 */
	void OnUserChange()
	{
		ListAllInfoFiles();
		SetProperHeadTitle();
	}
	
	/**
	 * Makes sure the current user's folder exists, then broadcasts the change with both flags
	 * true.
	 */
	void OnLoginSuccess()
	{
		ADocx.GetUserDirectory().mkdirs();
		mView.BroadcastUserChange(true,true);
	}
	
	/**
	 * Treats RegNumber as the password for the selected record. On a match it copies the record
	 * into NewObj, switches to edit mode and, if the record is not already the current user, logs
	 * it in through ADocx.
	 */
	void Login_Password(String RegNumber)
	{
		TLog.i("Login_Password");
		try
		{
			// The record is taken while mSelected still points at it.
			final JSONObject J = mInfos[mSelected];
			final String InfoRegNumber = Utils.JsonGetString(J,Key_RegNumber);
			
			//Compare password
			if(RegNumber.equals(InfoRegNumber))
			{
				//(SAFE)
				NewObj = new JSONObject(J.toString());
				
				// NewObj above is a reparsed copy, so edits do not alter the object kept in
				// mInfos; EditIndex is set before Mode_Change because that call clears mSelected.
				EditIndex = mSelected;
				Mode_Change(ModeEdit);
				
				//NOTE: Log-in process is performed here
				final String TheDirName = Util_GetDirNamePart(mNames[EditIndex]);
				// Switching to edit mode does not reload the list, so mNames[EditIndex] is still
				// this record's file.
				if(!TheDirName.equals(ADocx.UserPath))
				{
					// The old user is invalidated before ADocx.UserPath and UserInfo are switched
					// to this record.
					mView.App_InvalidateUser();
					
					ADocx.UserPath = TheDirName;
					ADocx.UserInfo = J;
					
					//(CREATE_IF_NOT_EXISTS)
					ADocx.GetUserDirectory().mkdirs();
					
					OnLoginSuccess();
				}
			}
			else
			{
				AToast.Show("Reg Number doesn't match");
			}
		}
		catch(Exception ex)
		{
			ToastException(ex);
		}
	}
	
	/**
	 * Starts login for the selected list record, refusing while any user is in edit mode.
	 */
	void Login_Start()
	{
		TLog.i("Login_Start");
		if(GetNumberOfEditingUser() > 0)
		{
			AToast.Show("Can not edit multiple users simultaneously");
			return;
		}
		
		{
			String InfoName = null, InfoRegNumber = null;
			try
			{
				//(May throw JSONException)
				InfoName = Utils.JsonGetString(mInfos[mSelected],Key_Name);
				InfoRegNumber = Utils.JsonGetString(mInfos[mSelected],Key_RegNumber);
			}
			catch(Exception ex)
			{
				//BAD_PATH
			}
			
			// When Login_CheckPassword is false or the name equals the fixed name, the stored reg
			// number itself is passed on, so the comparison in Login_Password passes without a
			// dialog; otherwise the number is asked for.
			if(!Login_CheckPassword || (InfoName != null && InfoName.equals("홍길동")))
			{
				Login_Password(InfoRegNumber);
			}
			else
			{
				// The input type adds a high flag bit to a numeric, decimal keyboard; the typed
				// text is checked under the render lock.
				mActivity.TextDialog(
					android.R.drawable.ic_dialog_info,
					"Registration number...","Enter registration number",
					"",
					0x1000000 | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
					new TextDialog.OnSelectListener()
					{
						@Override
						public void onSelect(String Text)
						{
							synchronized(mWindow.mRenderLocker)
							{
								Login_Password(Text);
							}
						}
					},
					new TextDialog.OnCancelListener()
					{
						@Override
						public void onCancel()
						{
							;
						}
					}
				);
			}
		}
	}
	
	/**
	 * Asks for confirmation, then deletes the selected record's file, reloads the list, logs out
	 * if it was the current user, and deletes its folder.
	 */
	void List_OnItemDelete()
	{
		TLog.i("List_OnItemDelete");
		try
		{
			//(May throw JSONException)
			final String InfoName = Utils.JsonGetString(mInfos[mSelected],Key_Name);
			
			final ArrayList<String> Items = new ArrayList<String>();
			Items.add("Confirm delete");
			
			mActivity.SelectDialog(
				InfoName,Items,1,
				new SelectDialog.OnSelectListener()
				{
					@Override
					public void onSelect(int Index,String Item)
					{
						synchronized(mWindow.mRenderLocker)
						{
							if(Index == 0)
							{
								//(IO)
								final String Name = mNames[mSelected];
								final File DelFile = ADocx.GetSaveFile(Name);
								DelFile.delete();
								
								mSelected = -1;
								
								// The reload happens before the broadcast, so the list no longer
								// shows the deleted record.
								ListAllInfoFiles();
								
								//NOTE: Log-out occurs here
								final String TheDirName = Util_GetDirNamePart(Name);
								// Deleting the logged-in record clears ADocx's user and broadcasts
								// with both flags true; otherwise only the second flag is set.
								if(TheDirName.equals(ADocx.UserPath))
								{
									mView.App_InvalidateUser();
									ADocx.UserPath = null;
									ADocx.UserInfo = null;
									
									mView.BroadcastUserChange(true,true);
								}
								else
								{
									mView.BroadcastUserChange(false,true);
								}
								
								//(IO)
								final File DelDir = ADocx.GetSaveFile(TheDirName);
								// The folder is removed last, after any logout has moved the
								// current user away from it.
								Util_DeleteRecursive(DelDir);
							}
						}
					}
				},
				mActivity.SelectDialogOnCancelDummy
			);
		}
		catch(Exception ex)
		{
			ToastException(ex);
		}
	}
	
	/**
	 * Validates NewValue for the selected field and stores it in NewObj. Accepted values set
	 * mModified, while rejected ones return early and leave it unchanged; null does nothing, and
	 * parse failures are toasted.
	 */
	void Edit_OnEdit(String NewValue)
	{
		TLog.i("Edit_OnEdit");
		if(NewValue != null)
		{
			try
			{
				String s = NewValue.trim();
				
				final String Key = FieldKeys[mSelected];
				switch(mSelected)
				{
					case IdKey_DateOfBirth:
					{
						//<<NUMBER,SYMBOL,NUMBER,SYMBOL,NUMBER>>
						
						final int len = s.length();
						// The splitter is the first non-digit after the first digit, so "1.2.3"
						// splits on '.' and a leading space is skipped; input with no such
						// character keeps '-'.
						char Splitter = '-';
						String[] Params;
						boolean FoundNumericChars = false;
						for(int ci=0; ci<len; ci++)
						{
							char ch = s.charAt(ci);
							if(ch >= '0' && ch <= '9')
							{
								//Part of value
								FoundNumericChars = true;
								continue;
							}
							
							if(!FoundNumericChars)
							{
								continue;
							}
							
							Splitter = ch;
							break;
						}
						
						//(CAUTION) Regex problem for period
						Params = s.split("\\" + Character.toString(Splitter));
						
						// The splitter is escaped with a backslash so '.' matches literally in the
						// regex split; fewer than three parts, as with plain digits, returns
						// without a toast.
						if(Params.length < 3)
						{
							return;
						}
						
						final Calendar cal = Calendar.getInstance();
						
						final int NowY = cal.get(Calendar.YEAR);
						// Calendar.MONTH is zero-based, hence the +1 to get 1..12.
						final int NowM = cal.get(Calendar.MONTH) + 0 + 1;
						final int NowD = cal.get(Calendar.DAY_OF_MONTH);
						
						int DateY = Integer.parseInt(Params[0]);
						int DateM = Integer.parseInt(Params[1]);
						int DateD = Integer.parseInt(Params[2]);
						
						//(COMMENT) YY is put in the current century if not past this year, else in the previous one
						if(DateY >= 0 && DateY <= 99)
						{
							// If NowY % 100 is 30, an entry of 25 gets (NowY / 100) * 100 added,
							// and an entry of 45 gets one hundred less.
							if(DateY <= (NowY % 100))
							{
								DateY += (NowY / 100) * 100;
							}
							else
							{
								DateY += (NowY / 100) * 100 - 100;
							}
						}
						
						// Accepts years 1800 to the current year, months 1..12 and days 1..31, and
						// rejects anything later than today.
						boolean Valid = true;
						if(Valid && (DateY < 1800 || DateY > NowY))
						{
							Valid  = false;
						}
						if(Valid && (DateM < 1 || DateM > 12 || (DateY == NowY && DateM > NowM)))
						{
							Valid  = false;
						}
						if(Valid && (DateD < 1 || DateD > 31 || (DateY == NowY && DateM == NowM && DateD > NowD)))
						{
							Valid  = false;
						}
						
						if(!Valid)
						{
							AToast.Show("Out of range: " + s);
							return;
						}
						
						//(CONVENTION) Always set YYYY-MM-DD form
						s = String.format("%04d-%02d-%02d",DateY,DateM,DateD);
						// E.g. month 3 and day 7 are stored as "03" and "07".
						Utils.JsonPut(NewObj,Key,s);
					}break;
					
					case IdKey_Name:
					case IdKey_RegNumber:
					case IdKey_HPhone:
					case IdKey_TPhone:
					case IdKey_EMail:
					{
						// Free-text fields are stored trimmed with no further check, including an
						// empty string.
						Utils.JsonPut(NewObj,Key,s);
					}break;
					
					case IdKey_Gender:
					case IdKey_Height:
					case IdKey_Weight:
					{
						int Int;
						
						// After lowercasing, gender is stored as 1 for "m" or "male", 2 for "f" or
						// "female" and 3 for "*" or "etc."; any other text returns without
						// storing.
						if(mSelected == IdKey_Gender)
						{
							s = s.toLowerCase();
							if(s.equals("m") || s.equals("male")){Int = 1;}
							else if(s.equals("f") || s.equals("female")){Int = 2;}
							else if(s.equals("*") || s.equals("etc.")){Int = 3;}
							else{return;}
						}
						else
						{
							// Height and weight must parse as positive integers: "0" or "-5"
							// return silently, and "70.5" throws NumberFormatException, which is
							// toasted.
							Int = Integer.parseInt(s);
							if(Int <= 0){return;}
						}
						Utils.JsonPut(NewObj,Key,Int);
					}break;
				}
				
				mModified = true;
			}
			catch(Exception ex)
			{
				ToastException(ex);
			}
		}
	}
	
	/**
	 * Converts the device id from base 16 to base 10 and appends '@' and the current epoch
	 * seconds, e.g. id "ff" at second 100 gives "255@100".
	 */
	private String _GenerateUniqueRegNumber()
	{
		final BigDecimal Uid = Utils.BigDecimalFromBaseString(Utils.GetUUIDEx(mActivity,0),16);
		final long Sec = System.currentTimeMillis() / 1000;
		final String Str = Utils.BigDecimalToBaseString(Uid,10) + "@" + Sec;
		
		return Str;
	}
	
	/**
	 * Starts editing a new record with a generated reg number; EditIndex -1 tells save there is no
	 * old file to move.
	 */
	private void List_OnClickNew()
	{
		TLog.i("List_OnClickNew");
		
		if(GetNumberOfEditingUser() > 0)
		{
			AToast.Show("Can not edit multiple users simultaneously");
			return;
		}
		
		NewObj = new JSONObject();
		
		// A failure to store the generated number is ignored, leaving the field empty until the
		// user fills it.
		try{Utils.JsonPut(NewObj,Key_RegNumber,_GenerateUniqueRegNumber());}catch(Exception ex){}
		
		EditIndex = -1;
		Mode_Change(ModeEdit);
	}
	
	/**
	 * Opens a text dialog prefilled with the current search word; the entry is applied under the
	 * render lock.
	 */
	private void List_OnClickSearch()
	{
		TLog.i("List_OnClickSearch");
		
		mActivity.TextDialog(
			android.R.drawable.ic_dialog_info,
			"Search","Input word",
			mSearch,
			0,
			new TextDialog.OnSelectListener()
			{
				@Override
				public void onSelect(String Text)
				{
					synchronized(mWindow.mRenderLocker)
					{
						List_OnSearch(Text);
					}
				}
			},
			new TextDialog.OnCancelListener()
			{
				@Override
				public void onCancel(){}
			}
		);
	}
	
	/**
	 * Blank or null input clears the filter, otherwise the trimmed word is kept; the layout is
	 * re-clamped because the card count changes.
	 */
	private void List_OnSearch(String Text)
	{
		if(Text == null || Text.trim().length() == 0)
		{
			mSearch = null;
		}
		else
		{
			mSearch = Text.trim();
		}
		
		ApplySearch();
		
		OnChangeLayout();//(FORCE)
	}
	
	/**
	 * Shows the record's name with two choices: index 0 starts login or edit, and index 1 starts
	 * the delete confirmation.
	 */
	private void List_OnClickItem()
	{
		TLog.i("List_OnClickItem");
		try
		{
			//(May throw JSONException)
			final String InfoName = Utils.JsonGetString(mInfos[mSelected],Key_Name);
			
			final ArrayList<String> Items = new ArrayList<String>();
			Items.add("Login or edit");
			Items.add("Delete user");
			
			mActivity.SelectDialog(
				InfoName,Items,1,
				new SelectDialog.OnSelectListener()
				{
					@Override
					public void onSelect(int Index,String Item)
					{
						synchronized(mWindow.mRenderLocker)
						{
							switch(Index)
							{
								case 0:{Login_Start();}break;
								
								case 1:{List_OnItemDelete();}break;
							}
						}
					}
				},
				mActivity.SelectDialogOnCancelDummy
			);
		}
		catch(Exception ex)
		{
			ToastException(ex);
		}
	}
	
	/**
	 * Needs both name and reg number. It writes NewObj as indented JSON to "<name>_<reg>.sso",
	 * moves the old file and folder when the prefix changed, then makes the record the current
	 * user.
	 */
	private void Edit_OnClickSave()
	{
		TLog.i("Edit_OnClickSave");
		
		try
		{
			//(May throw JSONException)
			final String Name = Utils.JsonGetString(NewObj,Key_Name);
			final String RNum = Utils.JsonGetString(NewObj,Key_RegNumber);
			if(Name == null || RNum == null)
			{
				AToast.Show("Essential fields: '" + Key_Name + "' '" + Key_RegNumber + "'");
				return;
			}
			
			final String NewPrefix = Util_GetDirName(Name,RNum);
			final String NewFilename = NewPrefix + ".sso";
			final File NewSsoDir = ADocx.GetSaveFile(NewPrefix);
			final File NewSsoFile = ADocx.GetSaveFile(NewFilename);
			
			//(IO)
			final String JStr = NewObj.toString(1);
			// The new file is written before the old one is deleted, so a write failure throws
			// into the catch while the old file still exists.
			Utils.WriteString(NewSsoFile,JStr);
			
			//(COMMENT) If name or registration number is changed, rename directory
			if(EditIndex >= 0 && !NewFilename.equals(mNames[EditIndex]))
			{
				// Only an existing record whose file name changed, e.g. after editing the name,
				// has an old file and folder to move; a new record skips this.
				final String OldFilename = mNames[EditIndex];
				final String OldPrefix = Util_GetDirNamePart(OldFilename);
				final File OldSsoDir = ADocx.GetSaveFile(OldPrefix);
				final File OldSsoFile = ADocx.GetSaveFile(OldFilename);
				
				//(Delete previous file if exists)
				if(OldSsoFile.exists())
				{
					OldSsoFile.delete();
				}
				
				if(OldSsoDir.exists())
				{
					// An existing folder at the new name is removed first so the rename has a free
					// target.
					if(NewSsoDir.exists())
					{
						Util_DeleteRecursive(NewSsoDir);
					}
					OldSsoDir.renameTo(NewSsoDir);
				}
				else
				{
					//(IO)
					NewSsoDir.mkdirs();
				}
			}
			
			// A later save from this editor renames from the file just written.
			if(EditIndex >= 0) mNames[EditIndex] = NewFilename;
			mModified = false;
			
			//NOTE: Log-in process is performed here
			final String TheDirName = Util_GetDirNamePart(NewFilename);
			// Saving a record that is not the current user logs it in as Login_Password does;
			// saving the current user only refreshes UserInfo and broadcasts with the first flag
			// false.
			if(!TheDirName.equals(ADocx.UserPath))
			{
				mView.App_InvalidateUser();
				
				ADocx.UserPath = TheDirName;
				ADocx.UserInfo = NewObj;
				
				//(CREATE_IF_NOT_EXISTS)
				ADocx.GetUserDirectory().mkdirs();
				
				OnLoginSuccess();
			}
			else
			{
				ADocx.UserInfo = NewObj;
				
				mView.BroadcastUserChange(false,true);
			}
			// The broadcast reloads mNames, so the record is found again by the file just written.
			EditIndex = Arrays.asList(mNames).indexOf(NewFilename);
			
			// NewObj is replaced by a fresh parse of the saved text, so later edits do not change
			// the object just given to ADocx.UserInfo.
			NewObj = new JSONObject(JStr);
			
			AToast.Show("Saved");
		}
		catch(Exception ex)
		{
			ToastException(ex);
		}
	}
	
	/**
	 * Leaves edit mode. With unsaved changes it first asks, and on confirm clears mModified and
	 * calls itself again to take the direct path.
	 */
	private void Edit_OnClickList()
	{
		TLog.i("Edit_OnClickList");
		
		if(mModified)
		{
			final ArrayList<String> Items = new ArrayList<String>();
			Items.add("Ignore modification and go to list");
			
			mActivity.SelectDialog(
				"Some attributes modified",Items,1,
				new SelectDialog.OnSelectListener()
				{
					@Override
					public void onSelect(int Index,String Item)
					{
						synchronized(mWindow.mRenderLocker)
						{
							if(Index == 0)
							{
								mModified = false;
								Edit_OnClickList();
							}
						}
					}
				},
				mActivity.SelectDialogOnCancelDummy
			);
		}
		else
		{
			Mode_Change(ModeList);
		}
	}
	
	/**
	 * Opens the editor for the tapped field: gender uses a three-choice dialog, and other fields a
	 * text dialog prefilled from NewObj with a hint and, for numbers, a numeric keyboard.
	 */
	private void Edit_OnClickItem()
	{
		TLog.i("Edit_OnClickItem");
		try
		{
			final String Key = FieldKeys[mSelected];
			String Str = null;
			String Desc = null;
			int DlgFlags = 0x1000000;
			switch(mSelected)
			{
				case IdKey_Gender:
				{
					final ArrayList<String> Items = new ArrayList<String>();
					Items.add("Male");
					Items.add("Female");
					Items.add("Ignore");

					mActivity.SelectDialog(
						"Gender select...",Items,1,
						new SelectDialog.OnSelectListener()
						{
							@Override
							public void onSelect(int Index,String Item)
							{
								synchronized(mWindow.mRenderLocker)
								{
									String GenderStr;
									
									// Choices map to "M", "F" and "*", which Edit_OnEdit turns
									// into 1, 2 and 3.
									if(Index == 0)
									{
										GenderStr = "M";
									}
									else if(Index == 1)
									{
										GenderStr = "F";
									}
									else
									{
										GenderStr = "*";
									}
									
									Edit_OnEdit(GenderStr);
								}
							}
						},
						mActivity.SelectDialogOnCancelDummy
					);
					return;
				}
				
				case IdKey_Height:
				case IdKey_Weight:
				{
					// A missing or non-positive value shows an empty box instead of 0.
					final int Int = Utils.JsonGetI32(NewObj,Key,0);
					
					if(Int <= 0)
					{
						Str = "";
					}
					else
					{
						//Custom
						if(mSelected == IdKey_Gender)
						{
							if(Int == 1)Str = "M";
							else if(Int == 2)Str = "F";
							else Str = "-";
						}
						else
						{
							Str = String.valueOf(Int);
						}
					}
					
					if(mSelected == IdKey_Gender)
					{
						Desc = "ex) M(Male) / F(Female) / *(Ignore)";
					}
					else
					{
						DlgFlags |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
					}
				}break;
				
				case IdKey_Name:
				{
					Str = Utils.JsonGetString(NewObj,Key);
					if(Str == null)Str = "";
				}break;
				
				case IdKey_HPhone:
				{
					Str = Utils.JsonGetString(NewObj,Key);
					if(Str == null)Str = "";
					
					Desc = "ex) 010-1234-5678";
				}break;
				
				case IdKey_TPhone:
				{
					Str = Utils.JsonGetString(NewObj,Key);
					if(Str == null)Str = "";
					
					Desc = "ex) 02-1234-5678";
				}break;
				
				case IdKey_EMail:
				{
					Str = Utils.JsonGetString(NewObj,Key);
					if(Str == null)Str = "";
					
					Desc = "ex) name@gmail.com";
				}break;
				
				case IdKey_RegNumber:
				{
					Str = Utils.JsonGetString(NewObj,Key);
					if(Str == null)Str = "";
					
					DlgFlags |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				}break;
				
				case IdKey_DateOfBirth:
				{
					Str = Utils.JsonGetString(NewObj,Key);
					if(Str == null)Str = "";
					
					Desc = "ex) 2000-01-01";
				}break;
			}
			
			mActivity.TextDialog(
				android.R.drawable.ic_dialog_info,
				Key,Desc,
				Str,DlgFlags,
				new TextDialog.OnSelectListener()
				{
					@Override
					public void onSelect(String Text)
					{
						synchronized(mWindow.mRenderLocker)
						{
							Edit_OnEdit(Text);
						}
					}
				},
				new TextDialog.OnCancelListener()
				{
					@Override
					public void onCancel(){}
				}
			);
		}
		catch(Exception ex)
		{
			ToastException(ex);
		}
	}
	
	/**
	 * In list mode button 0 creates, button 1 searches and a card id picks a record; in edit mode
	 * they save, return to the list or edit a field. Card ids are checked against the current
	 * count, so an id past the end does nothing here, and the base handler always runs afterwards.
	 */
	@Override
	boolean OnCommand(Object Ctrl,int CtrlId)
	{
		if(Ctrl == this)
		{
			if(mMode == ModeList)
			{
				if(CtrlId == Cmd_Button0)
				{
					List_OnClickNew();
				}
				
				if(CtrlId == Cmd_Button0 + 1)
				{
					List_OnClickSearch();
				}
				else if(CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + mNames.length)
				{
					mSelected = CtrlId - Cmd_Card0;
					mSelectTime = System.currentTimeMillis();
					List_OnClickItem();
				}
			}
			else if(mMode == ModeEdit)
			{
				if(CtrlId == Cmd_Button0)
				{
					Edit_OnClickSave();
				}
				else if(CtrlId == Cmd_Button0 + 1)
				{
					Edit_OnClickList();
				}
				else if(CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + NumFields)
				{
					mSelected = CtrlId - Cmd_Card0;
					mSelectTime = System.currentTimeMillis();
					Edit_OnClickItem();
				}
			}
		}
		
		return super.OnCommand(Ctrl,CtrlId);
	}
	
	/**
	 * While this control may scroll it consumes every touch. A press on the card group or a card
	 * seeds the scroll history and starts a vertical scroller, release finishes or cancels it, and
	 * moves feed it.
	 */
	@Override
	boolean OnTouch(SimpleTouch t)
	{
		if(mView.Scroll_IsAvail(this))
		{
			final UiSet UiRoot = mView.UiRoot;
			final UiSet UiDown = mView.UiDown;
			
			if(t.IsDown())
			{
				if(!mView.Scroll_IsReady())
				{
					//Find scrollable if target
					final int NumCards = NumCards(); 
					final UiSet Group = UiRoot.FindFast(this,Cmd_CardGrp);
					
					if(Group != null && (UiDown != null && UiDown.Ctrl == this && (UiDown.CtrlId == Cmd_CardGrp 
					|| (UiDown.CtrlId >= Cmd_Card0 && UiDown.CtrlId < Cmd_Card0 + NumCards))))
					{
						// The drag starts from the target rather than the eased position, with the
						// history filled with the start offset and time so the first speed
						// estimate is zero.
						CardTargetBefore = CardTarget;
						CardScroll = CardTarget;
						Group.ScrollY = CardTarget * CardStep;
						
						Arrays.fill(ScrollRecentDatas,Group.ScrollY);
						Arrays.fill(ScrollRecentTimes,SystemClock.uptimeMillis() / 1000.f);
						
						mView.Scroll_Setup(
							this,
							t.X,t.Y,
							0,mWindow.mUiScale * 15,//MinDragDistance,
							0,Group.ScrollY,
							0,2,
							AView.ScrollDirection.Vertical
						);
						
						TLog.e("Scroll_Setup()");
					}
				}
			}
			else if(t.IsUp() || t.IsCancel())
			{
				if(t.IsCancel())
				{
					TLog.e("Scroll_Cancel()");
					mView.Scroll_Cancel();
				}
				else
				{
					TLog.e("Scroll_Finish()");
					mView.Scroll_Finish();
				}
			}
			
			else if(t.IsMove())
			{
				mView.Scroll_Perform(t.X,t.Y);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Tracks the drag as a card position and, on finish, picks the card to settle on from the
	 * distance moved and the recent speed.
	 */
	@Override
	void OnScroll(ACtrl Ctrl,float MovX,float MovY,float AbsX,float AbsY
		,AView.ScrollState State,AView.ScrollDirection Dir)
	{
		if(Ctrl != this)
		{
			super.OnScroll(Ctrl,MovX,MovY,AbsX,AbsY,State,Dir);
			return;
		}
		
		final UiSet UiRoot = mView.UiRoot;
		final UiSet Group = UiRoot.FindFast(this,Cmd_CardGrp);
		
		if(Group != null)
		{
			final float UiScale = mWindow.mUiScale;
			
			final float PixelsPerCard = CardStep;
			
			// With CardStep 100, an AbsY of -230 gives CardScroll -2.3.
			CardScroll = AbsY / PixelsPerCard;
			
			final float NowSecs = SystemClock.uptimeMillis() / 1000.f;
			
			//Remember pos & speed
			if(State == AView.ScrollState.Progress)
			{
				// Shifts the history left by one and appends the newest sample, keeping the oldest
				// first.
				for(int i=1; i<ScrollNumRecents; i++)
				{
					ScrollRecentDatas[i - 1] = ScrollRecentDatas[i];
					ScrollRecentTimes[i - 1] = ScrollRecentTimes[i];
				}
				
				ScrollRecentDatas[ScrollNumRecents - 1] = AbsY;
				ScrollRecentTimes[ScrollNumRecents - 1] = NowSecs;
			}
			
			if(State == AView.ScrollState.Finish)
			{
				//NOTE: Several ending frames are used to determine gleaning velocity 
				float DistSum = 0;
				float TimeSum = 0;
				
				// Sums the deltas between consecutive samples at most 0.1 s old, so a pause before
				// release leaves little or no speed.
				for(int i=1; i<ScrollNumRecents; i++)
				{
					final float SampleAge = NowSecs - ScrollRecentTimes[i];
					if(SampleAge > 0.1f)
					{
						continue;
					}
					
					final float Dist = ScrollRecentDatas[i] - ScrollRecentDatas[i - 1];
					final float Time = ScrollRecentTimes[i] - ScrollRecentTimes[i - 1];
					
					DistSum += Dist;
					TimeSum += Time;
				}
				
				final float ManualScroll = CardScroll - CardTargetBefore;
				// Speed is used only after a drag of at least 0.75 cards, with at least 5 *
				// UiScale pixels in the recent window and a positive time sum.
				final boolean UseSpeed = 
				(Math.abs(ManualScroll) >= 0.75f) && (Math.abs(DistSum) >= 5 * UiScale) && (TimeSum >= 0.0001f);
				
				// The nudge is 0.1 card with speed and 0.5 without, in the direction of recent
				// movement (positive when there is none); e.g. CardScroll -2.3 moving negative
				// gives round(-2.8) = -3.
				final float OverScrollAmount = UseSpeed? 0.1f: 0.5f;
				final float OverScroll = (DistSum >= 0? OverScrollAmount: -OverScrollAmount);
				
				if(UseSpeed == true)
				{
					float ScrollSpdPerS = DistSum / TimeSum;
					ScrollSpdPerS /= PixelsPerCard;
					
					// Projects a quarter second ahead: -300 px in 0.05 s at 100 px per card is -60
					// cards/s, so from -2.3 the target is round(-2.3 - 15 - 0.1) = -17 before
					// CorrectScroll clamps it.
					CardTarget = Math.round(CardScroll + ScrollSpdPerS * 0.25f + OverScroll);
					
					TLog.v("Scroll [Ovr]: "
					+"SS=" + CardTarget + ", CS=" + CardScroll
					+", SPD=" + ScrollSpdPerS + ", OS=" + OverScroll);
				}
				else
				{
					CardTarget = Math.round(CardScroll + OverScroll);
					
					TLog.v("Scroll [Man]: "
					+"SS=" + CardTarget + ", CS=" + CardScroll
					+", SPD=NONE, OS=" + OverScroll);
				}
				
				CorrectScroll();
				
				TLog.e("CardTarget=" + CardTarget);
				// Stores the new position through the view's layout saving.
				mView.SaveLayout(AIdex.mMode);
			}
		}
	}
	
	/**
	 * 7 cards fit when the control is at least as tall as it is wide, 3 otherwise.
	 */
	private int NumCardsVisible()
	{
		final int PortraitCards = 7;
		final int LandscapeCards = 3;
		final int VisibleCards;
		
		if(mCtrlRect.height() >= mCtrlRect.width())//ListPortrait
		{
			VisibleCards = PortraitCards;
		}
		else
		{
			VisibleCards = LandscapeCards;
		}
		
		return VisibleCards;
	}
	
	/**
	 * Card count of the current mode: filtered records in list mode, fields in edit mode.
	 */
	private int NumCards()
	{
		return mMode == ModeList? mNames.length: NumFields;
	}
	
	/**
	 * Clamps CardTarget to -(NumCards - NumCardsVisible)..0 by negating, clamping and negating
	 * back; e.g. 10 cards with 7 visible turn -5 into -3. With fewer cards than visible the upper
	 * bound goes negative and the lower clamp gives 0. In list mode the result is also kept in
	 * List_CardTarget.
	 */
	private void CorrectScroll()
	{
		final int NumCardsVisible = NumCardsVisible();
		final int NumCards = NumCards();
		
		CardTarget = -CardTarget;
		if(CardTarget > NumCards - NumCardsVisible)
		{
			CardTarget = NumCards - NumCardsVisible;
		}
		if(CardTarget < 0)
		{
			CardTarget = 0;
		}
		CardTarget = -CardTarget;
		
		//(EASE)
		if(mMode == ModeList)
		{
			List_CardTarget = CardTarget;
		}
	}
	
	/**
	 * Re-clamps the scroll and shows the scrollbar again.
	 */
	void OnChangeLayout()
	{
		CorrectScroll();
		
		mScrollAlpha = 1;
	}
	
	/**
	 * Draws a bar at the right edge, 2% of the width and at least 2 px wide, from the card count,
	 * the visible count and -CardScroll as a positive offset; it fades out through mScrollAlpha.
	 */
	private void DrawScrollBar(Canvas c,Paint p,int rl,int rt,int rr,int rb)
	{
		mScrollAlpha = mView.Scroll_AnimateAlpha(this,mScrollAlpha);
		
		if(mScrollAlpha > 0)
		{
			//NOTE: Terminology
			/* rl: rectangular left, rt: rectangular top */
			
			final int rw = rr - rl;
			
			final int st = rt;
			final int sb = rb;
			
			//(CONVENTION) Scrollbar on right side
			final int sr = rr;
			final int sl = sr - Math.max(2,Math.round(rw * 0.02f));
			
			final float sa = Utils.AddTransition(Utils.Transition.DECELERATE,Math.min(1,mScrollAlpha));
			
			ACtrlUtil.VScrollBar_Draw(c,p,sl,st,sr,sb
				,NumCards(),NumCardsVisible()
				,-CardScroll,sa);
		}
	}
	
	/**
	 * Flat color, except that the last tapped card fades from FillColorActive over 2 s. Alpha
	 * grows as Elapsed * 255 / 2000, e.g. 1000 ms gives 127; after 2 s mSelectTime goes to 0 and
	 * the fade stops.
	 */
	int GetFillColor(int i)
	{
		int FillColor = ACtrlUtil.ButtonFlatColor;
		
		if(mSelectTime != 0 && i == mSelected)
		{
			final long Elapsed = System.currentTimeMillis() - mSelectTime;
			if(Elapsed < 2000)
			{
				int Alpha = ((int)Elapsed * 255) / 2000;
				FillColor = 0xFF000000 | Utils.LerpColor(FillColorActive,FillColor,Alpha);
			}
			else
			{
				mSelectTime = 0;
			}
		}
		
		return FillColor;
	}
	
	/**
	 * Draws one card per filtered record in evenly spaced slots and registers each card's
	 * unscrolled rect in the group once. Cards lying outside rt..rb after the group's scroll is
	 * applied are skipped.
	 */
	private void DrawUserList(Canvas c,Paint p
		,UiSet UiRoot,UiSet UiDown,UiSet Grp
		,int rl,int rt,int rr,int rb
		,int ItemH,int PrsvH,int StepH
	)
	{
		int ItemIdx;
		int it,ib;
		
		for(ItemIdx=0; ItemIdx<mNames.length; ItemIdx++)
		{
			//Evenly placed
			it = rt + StepH * ItemIdx;
			ib = it + ItemH;
			
			final int Cmd = ItemIdx + Cmd_Card0;
			
			if(Grp.FindFast(this,Cmd) == null)Grp.Add(new RectF(rl,it,rr,ib),this,Cmd);
			
			//Apply offset
			it += Grp.ScrollY;
			ib += Grp.ScrollY;
			
			//Skip invisible render phase
			if(it >= rb || ib <= rt)continue;
			
			// Labels "<name> - <reg>" are cached per row and compared by reference, so a different
			// string object rebuilds the label. Rows from 256 on are built every frame, and a
			// failed lookup keeps whatever label was cached.
			String Label = ItemIdx < _DispName.length? _DispName[ItemIdx]: null;
			try
			{
				final String Name = Utils.JsonGetString(mInfos[ItemIdx],Key_Name);
				final String Rnum = Utils.JsonGetString(mInfos[ItemIdx],Key_RegNumber);
				if(ItemIdx >= _DispName.length)
				{
					Label = Name + " - " + Rnum;
				}
				else if(_DispName_Name[ItemIdx] != Name || _DispName_Rnum[ItemIdx] != Rnum)
				{
					_DispName_Name[ItemIdx] = Name;
					_DispName_Rnum[ItemIdx] = Rnum;
					_DispName[ItemIdx] = _DispName_Name[ItemIdx] + " - " + _DispName_Rnum[ItemIdx];
					Label = _DispName[ItemIdx];
				}
			}
			catch(Exception ex)
			{}
			
			final int FillColor = GetFillColor(ItemIdx);
			
			ACtrlUtil.Button(c,p,rl,it,rr,ib
				,Label
				,Ctrl_IsUi(UiDown,this,Cmd,true)?1.f:0.f
				,FillColor
				,ACtrlUtil.ButtonShadowColor,ACtrlUtil.ButtonTextColor);
		}
		
		DrawScrollBar(c,p,rl,rt,rr,rb);
	}
	
	/**
	 * Same layout as the user list, but with one card per field of NewObj, labelled "<key> :
	 * <value>" from the FieldStrs cache.
	 */
	private void DrawEditList(Canvas c,Paint p
		,UiSet UiRoot,UiSet UiDown,UiSet Grp
		,int rl,int rt,int rr,int rb
		,int ItemH,int PrsvH,int StepH
	)
	{
		int ItemIdx;
		int it,ib;
		
		for(ItemIdx=0; ItemIdx<NumFields; ItemIdx++)
		{
			//Evenly placed
			it = rt + StepH * ItemIdx;
			ib = it + ItemH;
			
			final int Cmd = ItemIdx + Cmd_Card0;
			
			if(Grp.FindFast(this,Cmd) == null)Grp.Add(new RectF(rl,it,rr,ib),this,Cmd);
			
			//Apply offset
			it += Grp.ScrollY;
			ib += Grp.ScrollY;
			
			//Skip invisible render phase
			if(it >= rb || ib <= rt)continue;
			
			final String Key = FieldKeys[ItemIdx];
			
			try
			{
				switch(ItemIdx)
				{
					case IdKey_Gender:
					case IdKey_Height:
					case IdKey_Weight:
					{
						// The label is rebuilt only when the value in NewObj differs from the last
						// rendered one held in RepObj; a missing value reads as 0.
						final int Int1 = Utils.JsonGetI32(NewObj,Key,0);
						final int Int2 = Utils.JsonGetI32(RepObj,Key,0);
						//Keep the cached string if the value is unchanged
						if(FieldStrs[ItemIdx] != null && Int1 == Int2)break;
						
						if(ItemIdx == IdKey_Gender)
						{
							// 0 or less shows "?", 1 "M", 2 "F" and anything else "*"; a weight of
							// 70 shows "Weight : 70 kg".
							FieldStrs[ItemIdx] = Int1 <= 0? "?": (Int1 == 1? "M": (Int1 == 2? "F": "*"));
						}
						else if(ItemIdx == IdKey_Weight)
						{
							FieldStrs[ItemIdx] = String.valueOf(Int1) + " kg";
						}
						else if(ItemIdx == IdKey_Height)
						{
							FieldStrs[ItemIdx] = String.valueOf(Int1) + " cm";
						}
						else
						{
							FieldStrs[ItemIdx] = String.valueOf(Int1);
						}
						
						FieldStrs[ItemIdx] = Key + " : " + FieldStrs[ItemIdx];
						Utils.JsonPut(RepObj,Key,Int1);
					}break;
					
					case IdKey_Name:
					case IdKey_TPhone:
					case IdKey_HPhone:
					case IdKey_EMail:
					case IdKey_RegNumber:
					case IdKey_DateOfBirth:
					{
						final String Str1 = Utils.JsonGetString(NewObj,Key);
						final String Str2 = Utils.JsonGetString(RepObj,Key);
						if(FieldStrs[ItemIdx] != null && StrUtil.Equals(Str1,Str2))break;
						
						// A missing text value shows as nothing after the key.
						FieldStrs[ItemIdx] = Str1==null? "": Str1;
						FieldStrs[ItemIdx] = Key + " : " + FieldStrs[ItemIdx];
						Utils.JsonPut(RepObj,Key,Str1);
					}break;
				}
			}
			catch(Exception ex)
			{}
			
			final int FillColor = GetFillColor(ItemIdx);
			
			ACtrlUtil.Button(c,p,rl,it,rr,ib
				,FieldStrs[ItemIdx]
				,Ctrl_IsUi(UiDown,this,Cmd,true)?1.f:0.f
				,FillColor
				,ACtrlUtil.ButtonShadowColor,ACtrlUtil.ButtonTextColor);
		}
		
		DrawScrollBar(c,p,rl,rt,rr,rb);
	}
	
	/**
	 * Lays out the cards and the two bottom buttons in mCtrlRectOut, eases the scroll, and draws
	 * the mode's list under a clip.
	 */
	@Override
	void OnDraw(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown)
	{
		//Base on mCtrlRectOut
		final Rect rc = mCtrlRectOut;
		final int rcWidth = rc.width();
		final int rcHeight = rc.height();
		// With a 600x1000 rect and 7 visible cards: margin 12, StepH (1000 - 12) / 8 = 123, PrsvH
		// 12, ItemH 111, and a total height of 972 centered at top + 14. The card group ends 849
		// px below rt, and the eighth slot holds the buttons.
		final int mw = Math.round(Math.min(rcWidth,rcHeight) * 0.02f);
		final int rw = rcWidth - mw*2;
		final int mh = mw;
		
		final int rl = rc.left + mw;
		final int rr = rl + rw;
		
		final int NumCardsVisible = NumCardsVisible();
		
		//Evenly layout half-cuted list
		final int StepH = (rc.height() - mh) / (NumCardsVisible + 1);
		final int PrsvH = Math.max(2,Math.round(StepH * 0.1f));
		final int ItemH = StepH - PrsvH;
		
		final int rh = (NumCardsVisible + 1) * StepH - PrsvH;
		final int rt = rc.top + (rcHeight - rh) / 2;
		final int rb = rt + rh;
		final int rbGroup = StepH * NumCardsVisible + rt - PrsvH;
		
		UiSet Grp = UiRoot.FindFast(this,Cmd_CardGrp);
		// The group is added once with the rect from the first draw; later draws reuse it.
		if(Grp == null)Grp = UiRoot.Add(new RectF(rl,rt,rr,rbGroup),this,Cmd_CardGrp);

		//Handle animation
		if(!mView.Scroll_IsDoing())
		{
			// When no drag is active, CardScroll moves 15% of the remaining gap per frame, so a
			// gap of 1 card becomes 0.85, and snaps once the gap is under 0.01.
			final float Delta = CardTarget - CardScroll;
			if(Math.abs(Delta) < 0.01f)
			{
				CardScroll = CardTarget;
			}
			else
			{
				CardScroll += Delta * 0.15f;
			}
		}
		
		CardStep = StepH;
		// ScrollY is negative once scrolled, so cards shift up by CardScroll slots.
		Grp.ScrollY = CardScroll * CardStep;
		
		c.save(Canvas.CLIP_SAVE_FLAG);
		// The clip spans the card group plus one gap above and below, but never above the
		// control's top.
		c.clipRect(rc.left,Math.max(rc.top,rt - PrsvH),rc.right,rbGroup + PrsvH);
		
		// Text is at most a twentieth of the width and 80% of a card's height.
		final float TextS = Math.min(rw / 20.f,ItemH * 0.8f);
		p.setTextSize(TextS);
		
		final float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		// The button text size cap is swapped for the UI value while drawing and restored at the
		// end.
		ACtrlUtil.mButtonMaxTextSize = ACtrlUtil.UiButtonMaxTextSize;
		
		if(mMode == ModeList)
		{
			DrawUserList(c,p,UiRoot,UiDown,Grp,rl,rt,rr,rbGroup,ItemH,PrsvH,StepH);
		}
		else if(mMode == ModeEdit)
		{
			DrawEditList(c,p,UiRoot,UiDown,Grp,rl,rt,rr,rbGroup,ItemH,PrsvH,StepH);
		}
		
		c.restore();
		
		//Draw static buttons
		if(mMode == ModeList)
		{
			int t,b,l,r;
			int CtrlId;
			
			t = rt + StepH * NumCardsVisible;
			b = t + ItemH;
			
			final int BtnW = (rr - rl - mw) / 2;
			int btn;
			for(btn=0;btn<2;btn++)
			{
				CtrlId = btn + Cmd_Button0;
				
				l = rl + Utils.StepWithSize(rr - rl,BtnW,btn,2,false);
				r = l + BtnW;
				
				int BtnFlatColor = ACtrlUtil.ButtonFlatColor;
				
				String BtnName;
				if(btn == 0)
				{
					//--Create new user
					BtnName = "New";
				}
				else
				{
					// The search label is rebuilt only when mSearch changes; an active filter
					// shows its word under "Search:" and tints the button green.
					if(!StrUtil.Equals(_SearchBtnName_Search,mSearch))
					{
						_SearchBtnName_Search = mSearch;
						if(_SearchBtnName_Search == null)
						{
							_SearchBtnName = "Search";
						}
						else
						{
							_SearchBtnName = "Search:\r\n" + _SearchBtnName_Search;
						}
					}
					BtnName = _SearchBtnName;
					if(mSearch != null)
					{
						BtnFlatColor = Utils.Lighten(Color.GREEN);
					}
				}
				
				ACtrlUtil.CmdButton(
					c,p,UiRoot,this,CtrlId,l,t,r,b,
					BtnName,
					Ctrl_IsUi(UiDown,this,CtrlId,true)?1.f:0.f,
					BtnFlatColor,ACtrlUtil.ButtonShadowColor,ACtrlUtil.ButtonTextColor
				);
			}
		}
		else
		{
			int t,b,l,r;
			int CtrlId;
			
			t = rt + StepH * NumCardsVisible;
			b = t + ItemH;
			
			final int BtnW = (rr - rl - mw) / 2;
			int btn;
			for(btn=0;btn<2;btn++)
			{
				CtrlId = btn + Cmd_Button0;
				
				l = rl + Utils.StepWithSize(rr - rl,BtnW,btn,2,false);
				r = l + BtnW;
				
				// In edit mode Save turns light red while there are unsaved changes.
				ACtrlUtil.CmdButton(c,p,UiRoot,this,CtrlId,l,t,r,b,
					btn == 0? "Save": "List",
					Ctrl_IsUi(UiDown,this,CtrlId,true)?1.f:0.f,
					btn == 0 && mModified?
					Utils.Lighten(Color.RED): ACtrlUtil.ButtonFlatColor,
					ACtrlUtil.ButtonShadowColor,ACtrlUtil.ButtonTextColor);
			}
		}
		
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}
}
