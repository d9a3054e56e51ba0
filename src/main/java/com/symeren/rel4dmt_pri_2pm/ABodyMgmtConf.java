/*
 * Drives a scrollable settings screen: a vertical stack of tappable cards, each showing a label
 * and its current value, and, when HasLayout is set, a three-pane layout editor below the cards.
 * Taps arrive through OnCommand, which either changes a setting directly or opens a dialog whose
 * answer returns through PopupSelectDialog_OnSelect, PopupEditDialog_OnSelect or a listener. Those
 * changes end in OnConfChange, or in V3_OnFragLayoutChange for the tree layout, and both save.
 * Touch events feed a vertical scroll; on release OnScroll snaps it to a whole card index in
 * CardTarget, and each OnDraw eases CardScroll toward that index. The LV3 layout is one binary
 * tree of LFrag nodes per pane, saved as JSON, and each leaf's command id encodes its path from
 * the pane root.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

class ABodyMgmtConf extends ACtrl {
	/**
	 * HasLayout follows Config.IdexBuild, so only that build gets the three extra layout card
	 * steps (17 cards instead of 13) and the layout editor drawn in OnDraw.
	 */
	static final boolean HasLayout = Config.IdexBuild;
	/**
	 * Commands of the other build; their ids share the values 100 to 102 with the first Idex-build
	 * commands, so Config.IdexBuild decides which meaning applies in OnCommand and OnDraw.
	 */
	static final int Cmd_PriSnd		=100;
	static final int Cmd_PriMod		=101;
	static final int Cmd_PriNch		=102;
	/**
	 * Idex-build card commands; they must stay consecutive from Cmd_Card0 and in CfgDescs order,
	 * since OnDraw takes a card's label as CfgDescs[i] and its value by the id Cmd_Card0+i.
	 */
	static final int Cmd_ExerThresHiExcBegNoti	=100;
	static final int Cmd_ExerThresHiExcEndNoti	=101;
	static final int Cmd_ExerThresLoExcBegNoti	=102;
	static final int Cmd_ExerThresLoExcEndNoti	=103;
	static final int Cmd_Import					=104;
	static final int Cmd_NumEmg					=105;
	static final int Cmd_NumMon					=106;
	static final int Cmd_NumPux					=107;
	static final int Cmd_EmgRmsExScale			=108;
	static final int Cmd_EmgRmsWinSize			=109;
	static final int Cmd_EmgMvicForeSecs		=110;
	static final int Cmd_EmgMvicBackSecs		=111;
	static final int Cmd_EmgMvicBodySecs		=112;
	static final int Cmd_LReset					=113;
	/**
	 * Marks where setting cards end and layout cells begin; V2 cells use
	 * Cmd_Layout+Panel*16+IndexInPanel, while LV3 leaves use Cmd_Layout plus their path-encoded
	 * FragTree.
	 */
	static final int Cmd_Layout					=114;
	static final int Cmd_Card0					=100;
	/**
	 * Id of the scrolling group that holds every card and cell hit rectangle.
	 */
	static final int Cmd_CardGrp				=0;
	static final String[] NotiNames={"None","Sound","Vib.","Sound+Vib."};
	static final String[] DevNames={"2EM","ROM","A2P/PUL"};
	/**
	 * Has 17 entries so any channel count from 0 to 16 can be shown; OnCommand caps the offered
	 * counts at 16 to match.
	 */
	static final String[] DevNumStrs={"0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16"};
	/**
	 * OnCommand offers only 0 to 10 seconds; this table covers up to 16.
	 */
	static final String[] EmgSecStrs={"0s","1s","2s","3s","4s","5s","6s","7s","8s","9s","10s","11s","12s","13s","14s","15s","16s"};
	static final String[] CfgDescs={"Exer. exceed upper bound:","Exer. finish upper bound:","Exer. exceed lower bound:","Exer. finish lower bound:","Import measurement data:","2EM Channel count:","ROM Channel count:","A2P/PUL Channel count:","2EM RMS: Unit scale:","2EM RMS: Window size:","2EM MVIC exclude fore:","2EM MVIC exclude rear:","2EM MVIC evaluation:","Reset layout:"};
	/**
	 * Shift registers holding the last ScrollNumRecents scroll positions and their uptimes in
	 * seconds, oldest first; OnScroll uses them to estimate the release speed.
	 */
	final float[] ScrollRecentDatas=new float[ScrollNumRecents];
	final float[] ScrollRecentTimes=new float[ScrollNumRecents];
	static final String[] PriCfgDescs={"Sound:","Program:","Module count:"};
	static final String[] PriSndStrs={"OFF","ON"};
	static final String[] PriModStrs={"2EM","ROM","A2P","PUL"};
	static final String[] PriNchStrs={"1","2"};
	final AConfData mConf;
	AViewIdex mView;
	/**
	 * Number of card slots in the scroll range, set by OnConfChange from the build flags.
	 */
	int mNumCards;
	/**
	 * CardStep is the card pitch in pixels, set by OnDraw; CardScroll is the current position in
	 * cards, negative when scrolled down, and is eased toward CardTarget.
	 */
	private float CardStep,CardScroll;
	/**
	 * CardTarget is a whole card index stored negated (0 at the top, -n when card n is at the
	 * top); CardTargetBefore keeps its value at touch down so OnScroll can measure how far a drag
	 * moved.
	 */
	int CardTarget,CardTargetBefore;
	static final int ScrollNumRecents=3;
	private static final int mNumPanelCards=3;
	private final String _LayStrs[]=new String[16];
	private final int _LayDevs[]=new int[16];
	private final int _LayChns[]=new int[16];
	/**
	 * Label caches for V2 cells; a label is rebuilt only when the Idd in mPanelMats differs from
	 * the one remembered in _IddMats.
	 */
	private final String[][] _StrMats=new String[mNumPanelCards][16];
	private final int[][] _IddMats=new int[mNumPanelCards][16];
	private LFrag[] mLV3Frags;
	private final File mLV3FragLayoutFile=ADocx.GetSaveFile("LV3FragLayoutFile.json");
	/**
	 * Static and shared; it selects which layout editor, loader and command ranges apply
	 * everywhere in this class.
	 */
	static int mLayoutVer=3; // 2=Legacy, 3=LV3
	/**
	 * The last tapped command and when it was tapped. SelectedColor uses them for a fading
	 * highlight, and the dialog callbacks use mSelectCmd to know which setting an answer belongs
	 * to.
	 */
	int mSelectCmd=-1; long mSelectTime;
	/**
	 * Hold the formatted text of the two numeric settings so OnDraw reformats them only when a
	 * value changes.
	 */
	private final AUiValue uEmgRmsExScale=new AUiValue();
	private final AUiValue uEmgRmsWinSize=new AUiValue();
	
	ABodyMgmtConf(MainActivity Activity, AViewIdex View) {
		super(Activity,-1);
		mView=View;
		mConf=mView.mConf;
	}

	/**
	 * On first create, sets the card count and then prepares the layout. V2 fills its label caches
	 * with a sentinel that no Idd matches, so the first draw builds every label. V3 loads the pane
	 * trees or rebuilds them.
	 */
	@Override void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		if(FirstCreate) {
			OnConfChange(false);
			if(mLayoutVer==2) {
				Arrays.fill(_LayDevs,-1);
				Arrays.fill(_LayChns,-1);
				for(int[] Idds:_IddMats) Arrays.fill(Idds,-0x7fff);
			} else if (mLayoutVer==3) {
				LV3_Load();
			}
		}
	}

	/**
	 * After any layout except the first, re-clamps CardTarget, because the card area's
	 * orientation, and with it NumCardsVisible, may have changed.
	 */
	@Override boolean OnLayoutBegin(boolean FirstLayout) {
		if(super.OnLayoutBegin(FirstLayout)&&!FirstLayout) {
			OnChangeLayout();
			return true;
		} else return false;
	}
	
	/**
	 * Follow-up to every setting change. V3 drops cached leaf texts because device names are read
	 * from mConf. V2 re-lays the panels and re-checks conflicts. With SaveNow, both the layout and
	 * the conf are written. The card count is 1 or 3 in the non-Idex build, and 17 with a layout
	 * or 13 without in the Idex build.
	 */
	private void OnConfChange(boolean SaveNow) {
		if(mLayoutVer==3) {
			if(mLV3Frags!=null) for(LFrag f:mLV3Frags) f.InvalidateButtonText(true);
			if(SaveNow) LV3_Save();
		} else if(mLayoutVer==2) {
			mConf.V2_LayoutPanels();
			mConf.V2_CheckLayoutConflicts();
		}
		if(SaveNow) mConf.Save();
		if(!Config.IdexBuild) {
			if(Config.PrivHealRomOnly) mNumCards=1;
			else mNumCards=3;
		} else {
			if(HasLayout) {
				mNumCards=17;
			} else {
				mNumCards=13;
			}
		}
		Ctrl_InvalidateCommands();
	}
	
	// true if f resolves to a path inside Dir
	private static boolean IsInsideDir(File Dir,File f) throws IOException {
		// The trailing separator keeps a sibling such as "out2" from matching "out", and it makes
		// OutDir itself count as outside.
		String DirPath=Dir.getCanonicalPath()+File.separator;
		return f.getCanonicalPath().startsWith(DirPath);
	}
	
	/**
	 * Extracts every file entry of the archive under OutDir, creating parent folders, and returns
	 * how many file entries were written. Directory entries are created but not counted, and
	 * entries that resolve outside OutDir are skipped. Any exception returns -1, even if some
	 * files were already written.
	 */
	private int DoImportZipFile(File ZInFile,File OutDir) {// <0=FAILED
		int NumImported=0;
		FileOutputStream os=null;
		ZipInputStream zis=null;
		try {
			zis=new ZipInputStream(new BufferedInputStream(new FileInputStream(ZInFile)));
		} catch(Exception e) {
			TLog.logException(e); return -1;
		}
		try {
			byte[] buf=new byte[1024];
			ZipEntry ze=null; int count;
			while((ze=zis.getNextEntry())!=null) {
				String Name=ze.getName();
				if(ze.isDirectory()) {
					File SubDir=new File(OutDir,Name);
					if(!IsInsideDir(OutDir,SubDir)) continue; // skip entries outside OutDir
					SubDir.mkdirs(); continue;
				}
				File OutFile=new File(OutDir,Name);
				if(!IsInsideDir(OutDir,OutFile)) continue; // skip entries outside OutDir
				File OutFileParent=OutFile.getParentFile(); OutFileParent.mkdirs();
				os=new FileOutputStream(OutFile);
				while((count=zis.read(buf))!=-1) os.write(buf,0,count);
				// Nulling os after the close keeps the finally block from closing it a second
				// time; zis is handled the same way below.
				os.close(); os=null;
				NumImported++;
				zis.closeEntry();
			}
			zis.close(); zis=null;
		} catch(Exception e) {
			TLog.logException(e); return -1;
		} finally {
			Utils.ForceClose(os); Utils.ForceClose(zis);
		}
		return NumImported;
	}
	
	/**
	 * Shows a file browser for one folder level. Ancestors is a stack of the folders above Dir;
	 * "../" is offered only when the stack is not empty, and choosing it pops the stack. The list
	 * holds the subfolders, then the zip files, and an empty list shows a toast instead.
	 */
	private void DoSelectZipFile(final File Dir,final ArrayList<File> Ancestors) {
		ArrayList<String> Items=new ArrayList<String>();
		if(Ancestors.size()>0) Items.add("../");
		File[] Dirs=Dir.listFiles();
		if(Dirs!=null) for(File d:Dirs) if(d.isDirectory()) Items.add(d.getName()+"/");
		File[] Files=Dir.listFiles();
		if(Files!=null) for(File f:Files) if(f.isFile()&&f.getName().toLowerCase().endsWith(".zip")) Items.add(f.getName());
		if(Items.size()==0) {
			AToast.Show("Check external storage mount status");
		} else {
			mActivity.SelectDialog("Select files to import...",Items,1,new SelectDialog.OnSelectListener(){public void onSelect(int Index,String Item){
				// Folder items end with "/", so a slash means navigate; "../" is cut down to "..",
				// which goes back one level.
				Item=Item.trim(); int Slash=Item.indexOf('/');
				if(Slash>=0) {
					Item=Item.substring(0,Slash).trim();
					if(Item.equals("..")) {
						int iParent=Ancestors.size()-1;
						File Parent=Ancestors.get(iParent);
						Ancestors.remove(iParent);
						DoSelectZipFile(Parent,Ancestors);
					} else {
						Ancestors.add(Dir);
						DoSelectZipFile(new File(Dir,Item),Ancestors);
					}
				} else {
					// The import runs under the render lock. The current user is cleared, and a
					// user change is broadcast before and after extraction, so the user must log
					// in again whatever the result.
					synchronized(mWindow.mRenderLocker) {
						File ZInFile=new File(Dir,Item);
						File OutDir=ADocx.GetSaveDirectory();
						ADocx.UserPath=null; ADocx.UserInfo=null;
						mView.BroadcastUserChange(true,true);
						int NumImported=DoImportZipFile(ZInFile,OutDir);
						if(NumImported>=0) {
							AToast.Show(NumImported+" files imported.\r\nPlease log-in again.");
						} else {
							AToast.Show("Failed to import contents.\r\nPlease log-in again.");
						}
						mView.BroadcastUserChange(false,true);
					}
				}
			}},mActivity.SelectDialogOnCancelDummy);
		}
	}

	/**
	 * mSelectCmd tells which value the edit dialog was for. The window size is raised to at least
	 * 1, so "0" stores 1. Text that does not parse leaves the setting unchanged and shows a toast.
	 */
	@Override void PopupEditDialog_OnSelect(String Text) {
		try { switch(mSelectCmd) {
		case Cmd_EmgRmsExScale:
			AConfData.mEmgRmsExScale=Float.parseFloat(Text.trim());
			OnConfChange(true);
			break;
		case Cmd_EmgRmsWinSize:
			AConfData.mEmgRmsWinSize=Math.max(1,Integer.parseInt(Text.trim()));
			OnConfChange(true);
			break;
		} } catch(NumberFormatException e) {
			AToast.Show("Invalid input.");
		}
	}
	
	@Override void PopupSelectDialog_OnSelect(int ListIndex, String ListItem) {
		// The count dialog lists "0" up to the maximum, so the list index is the count itself:
		// index 3 stores 3 channels.
		if(mSelectCmd>=Cmd_NumEmg&&mSelectCmd<=Cmd_NumPux) {
			int iDev=mSelectCmd-Cmd_NumEmg;
			mConf.mNumChns[iDev]=ListIndex;
			OnConfChange(true);
		} else if(mLayoutVer==2&&mSelectCmd==Cmd_LReset) {
			mConf.V2_ResetLayout(ListIndex==0);
			OnConfChange(true);
		} else if(mLayoutVer==2&&mSelectCmd>=Cmd_Layout&&mSelectCmd<Cmd_Layout+3*16) {
			int P=(mSelectCmd-Cmd_Layout)/16; int IndexInPanel=(mSelectCmd-Cmd_Layout)%16;
			V2_OnSelectDevType(P,IndexInPanel,ListIndex);
		} else if(mLayoutVer==3&&mSelectCmd>=Cmd_Layout) {
			int FragTree=mSelectCmd-Cmd_Layout; LFrag Frag=LV3_FindFragInTree(FragTree);
			V3_OnSelectJobType(FragTree,Frag,ListIndex);
		} else switch(mSelectCmd) {
		case Cmd_EmgMvicForeSecs:
			AConfData.mEmgMvicForeSecs=ListIndex;
			OnConfChange(true);
			break;
		case Cmd_EmgMvicBackSecs:
			AConfData.mEmgMvicBackSecs=ListIndex;
			OnConfChange(true);
			break;
		case Cmd_EmgMvicBodySecs:
			AConfData.mEmgMvicBodySecs=ListIndex;
			OnConfChange(true);
			break;
		}
	}

	/**
	 * A command of this control records the selection for the highlight, then either changes a
	 * value and saves or opens a dialog whose answer a callback handles. Every command of this
	 * control returns true; commands for other controls go to the superclass.
	 */
	@Override boolean OnCommand(Object Ctrl,int CtrlId) {
		if(Ctrl==this) {
			mSelectCmd=CtrlId; mSelectTime=System.currentTimeMillis();
			if(!Config.IdexBuild) switch(CtrlId) {
			case Cmd_PriSnd:
				// The modulo makes the value wrap: OFF, ON, OFF.
				mConf.mPriSnd=(mConf.mPriSnd+1)%PriSndStrs.length;
				OnConfChange(true); break;
			case Cmd_PriMod:
				// The module changes only when PriModFix is negative; a change also clears the
				// view's layout-modified flags and passes the new module to AIdex.
				if(Config.PriModFix<0) {
					mConf.mPriMod=(mConf.mPriMod+1)%PriModStrs.length;
					Arrays.fill(mView.mLayoutModified,false);
					OnConfChange(true);
					AIdex.PriMod=mConf.mPriMod; AIdex.OnPriModChange();
				}
				break;
			case Cmd_PriNch:
				// Toggles between 1 and 2 and resets every channel count to 2.
				mConf.mPriNch=(mConf.mPriNch==1?2:1);
				Arrays.fill(mConf.mNumChns,2);
				OnConfChange(true);
				AIdex.PriNch=mConf.mPriNch;
				break;
			} else {
				if(CtrlId>=Cmd_ExerThresHiExcBegNoti&&CtrlId<=Cmd_ExerThresLoExcEndNoti) {
					int iNoti=CtrlId-Cmd_ExerThresHiExcBegNoti;
					// Each notification setting cycles through the four NotiNames, so value 3
					// wraps to 0.
					mConf.mNotiVals[iNoti]=(mConf.mNotiVals[iNoti]+1)%NotiNames.length;
					OnConfChange(true);
				} else if(CtrlId==Cmd_Import) {
					ArrayList<File> Ancestors=new ArrayList<File>();
					DoSelectZipFile(Environment.getExternalStorageDirectory(),Ancestors);
				} else if(CtrlId>=Cmd_NumEmg&&CtrlId<=Cmd_NumPux) {
					int iDev=CtrlId-Cmd_NumEmg;
					int MaxNumDevs; ArrayList<String> Items=new ArrayList<String>();
					if(iDev==0) MaxNumDevs=Math.min(16,AConfData.Emg_NumUsable);
					else if(iDev==1) MaxNumDevs=Math.min(16,AConfData.Mon_NumUsable);
					else MaxNumDevs=Math.min(16,AConfData.Pux_NumUsable);
					// The list includes 0, so a usable count of 5 gives six items, "0" to "5"; the
					// cap of 16 matches DevNumStrs.
					for(int i=0;i<=MaxNumDevs;i++) Items.add(String.valueOf(i));
					PopupSelectDialog(DevNames[iDev]+" count select...",Items);
				} else if(CtrlId==Cmd_EmgRmsExScale) {
					PopupEditDialog("2EM RMS: Unit scale...","Input:",String.valueOf(AConfData.mEmgRmsExScale),true);
				} else if(CtrlId==Cmd_EmgRmsWinSize) {
					PopupEditDialog("2EM RMS: Window size...","Input:",String.valueOf(AConfData.mEmgRmsWinSize),true);
				} else if(CtrlId==Cmd_EmgMvicForeSecs||CtrlId==Cmd_EmgMvicBackSecs||CtrlId==Cmd_EmgMvicBodySecs) {
					ArrayList<String> SecsItems=new ArrayList<String>();
					for(int i=0;i<=10;i++) SecsItems.add(i+"s");
					final String DlgHead;
					if(CtrlId==Cmd_EmgMvicForeSecs) DlgHead="2EM MVIC exclude fore seconds...";
					else if(CtrlId==Cmd_EmgMvicBackSecs) DlgHead="2EM MVIC exclude rear seconds...";
					else DlgHead="2EM MVIC evaluation seconds...";
					PopupSelectDialog(DlgHead,SecsItems);
				} else if(CtrlId==Cmd_LReset) {
					if(mLayoutVer==2) {
						ArrayList<String> Items=new ArrayList<String>();
						Items.add("row major"); Items.add("column major");
						PopupSelectDialog("Layout arrange method...",Items);
					} else if(mLayoutVer==3) {
						LV3_Reset(); V3_OnFragLayoutChange();
					}
				} else if(mLayoutVer==2&&CtrlId>=Cmd_Layout&&CtrlId<Cmd_Layout+3*16) {
					int Panel=(CtrlId-Cmd_Layout)/16; int IndexInPanelSel=(CtrlId-Cmd_Layout)%16;
					ArrayList<String> Items=new ArrayList<String>();
					// Three devices followed by "None"; index 3 reaches V2_OnSelectDevType as out
					// of range and clears the cell.
					Collections.addAll(Items,DevNames); Items.add("None");
					PopupSelectDialog("Device select...",Items);
				} else if(mLayoutVer==3&&CtrlId>=Cmd_Layout) {
					int FragTree=CtrlId-Cmd_Layout; LFrag Frag=LV3_FindFragInTree(FragTree);
					// The menu order must match the job ids assigned in V3_OnSelectJobType;
					// exchange and delete are offered only for a node that has a parent.
					ArrayList<String> Items=new ArrayList<String>();
					Items.add("Module select...");
					Items.add("Prefer view...");
					if(Frag.Super!=null) Items.add("Panel exchange");
					Items.add("Panel split");
					if(Frag.Super!=null) Items.add("Panel delete");
					PopupSelectDialog("Select...",Items);
				}
			}
			return true;
		} else return super.OnCommand(Ctrl,CtrlId);
	}
	
	/**
	 * Every V3 tree edit ends here: the command regions are invalidated so the new leaf buttons
	 * get registered, and the tree is saved to its JSON file.
	 */
	private void V3_OnFragLayoutChange() {
		Ctrl_InvalidateCommands();
		LV3_Save();
	}
	/**
	 * Job ids follow the menu order and skip exchange at a root. At a root the ids are 0, 1, -1, 2
	 * and 3, so index 2 means split; below a root they run from 0 to 4. Delete is never offered at
	 * a root, so its id 3 there is never reached.
	 */
	private void V3_OnSelectJobType(final int FragTree,final LFrag Frag,int JobType) {
		int JobIdFinder=0;
		final int JobDevSel=JobIdFinder++;
		final int JobPfVSel=JobIdFinder++;
		final int JobPanExc=(Frag.Super==null)? -1:JobIdFinder++;
		final int JobPanDiv=JobIdFinder++;
		final int JobPanDel=JobIdFinder++;
		if(JobType==JobDevSel) {
			ArrayList<String> Items=new ArrayList<String>();
			Items.add("Empty");
			Items.add("Data list");
			for(String DevName:DevNames) Items.add(DevName+" module");
			mActivity.SelectDialog("Program select...",Items,1,new SelectDialog.OnSelectListener(){public void onSelect(int Index,String Item){
				synchronized(mWindow.mRenderLocker) {
					V3_OnSelectDevType(FragTree,Frag,Index);
				}
			}},mActivity.SelectDialogOnCancelDummy);
		} else if(JobType==JobPfVSel) {
			ArrayList<String> Items=new ArrayList<String>();
			Items.add("Upper (diagram)"); Items.add("Lower (statistics)");
			mActivity.SelectDialog("Prefer view select...",Items,1,new SelectDialog.OnSelectListener(){public void onSelect(int Index,String Item){
				synchronized(mWindow.mRenderLocker) {
					V3_OnSelectPrfView(FragTree,Frag,Index);
				}
			}},mActivity.SelectDialogOnCancelDummy);
		} else if(JobType==JobPanExc) {
			assert(Frag.Super!=null);
			// Exchange swaps this leaf with its sibling by swapping the parent's two children.
			Frag.Super.SwapMinions();
			V3_OnFragLayoutChange();
		} else if(JobType==JobPanDiv) {
			Frag.SpawnMinions();
			V3_OnFragLayoutChange();
		} else if(JobType==JobPanDel) {
			// Delete makes the parent take over the sibling's content, which removes both this
			// node and the split.
			Frag.DetachFromSuper();
			V3_OnFragLayoutChange();
		}
	}
	/**
	 * List index 0 maps to -1 (empty), index 1 maps to -2 (data list), and index 2 onward maps to
	 * device types 0 to 2.
	 */
	private void V3_OnSelectDevType(final int FragTree,final LFrag Frag,int _DevType){
		if(_DevType==0) { // Empty
			Frag.MapDevice(-1); V3_OnFragLayoutChange();
		} else if(_DevType==1) { // Data list
			Frag.MapDevice(-2); V3_OnFragLayoutChange();
		} else {   // Module
			final int DevType=_DevType-2;
			final int MaxNumChnls,CfgNumChnls;
			if(DevType==0) {
				MaxNumChnls=Math.min(16,AConfData.Emg_NumUsable);
				CfgNumChnls=mView.mConf.mNumChns[0];
			} else if(DevType==1) {
				MaxNumChnls=Math.min(16,AConfData.Mon_NumUsable);
				CfgNumChnls=mView.mConf.mNumChns[1];
			} else {
				MaxNumChnls=Math.min(16,AConfData.Pux_NumUsable);
				CfgNumChnls=mView.mConf.mNumChns[2];
			}
			ArrayList<String> Items=new ArrayList<String>();
			// Configured channels come first, then virtual ones up to the usable maximum, and the
			// list index becomes the channel number. With 2 configured and 4 usable, "Virtual 1"
			// has index 2 and maps to channel 2. If the configured count exceeds the usable one,
			// no virtual items are added.
			for(int i=0;i<CfgNumChnls;i++) Items.add("Channel "+(i+1));
			int VrtNumChnls=(MaxNumChnls-CfgNumChnls);
			for(int i=0;i<VrtNumChnls;i++) Items.add("Virtual "+(i+1));
			mActivity.SelectDialog(DevNames[DevType]+" channel...",Items,1,new SelectDialog.OnSelectListener(){public void onSelect(int Index,String Item){
				synchronized(mWindow.mRenderLocker) {
					V3_OnSelectDevChnl(FragTree,Frag,DevType,Index);
				}
			}},mActivity.SelectDialogOnCancelDummy);
		}
	}
	private void V3_OnSelectPrfView(final int FragTree,final LFrag Frag,int PrfView) {
		Frag.PrfView=PrfView;
		V3_OnFragLayoutChange();
	}
	private void V3_OnSelectDevChnl(final int FragTree,final LFrag Frag,int DevType,int DevChnl) {
		final int Idd;
		// A device channel becomes an Idd by adding it to that type's first Idd in ADocx.
		if(DevType==0) Idd=DevChnl+ADocx.IddEmg_0;
		else if(DevType==1) Idd=DevChnl+ADocx.IddMon_0;
		else Idd=DevChnl+ADocx.IddPu2_0;
		Frag.MapDevice(Idd);
		V3_OnFragLayoutChange();
	}
	/**
	 * A type outside 0 to 2 clears the cell to -1. A type with no configured channels is refused
	 * with a toast. Otherwise a channel dialog follows.
	 */
	private void V2_OnSelectDevType(final int P,final int IndexInPanel,final int DevType){
		if(DevType<0||DevType>=3) {
			mConf.mPanelMats[P][IndexInPanel]=-1; OnConfChange(true); return;
		} else if(mConf.mNumChns[DevType]<=0) {
			AToast.Show("Set the channel count first."); return;
		}
		ArrayList<String> Items=new ArrayList<String>();
		for(int i=0;i<mConf.mNumChns[DevType];i++) Items.add("Channel "+(i+1));
		mActivity.SelectDialog(DevNames[DevType]+" channel select...",Items,1,new SelectDialog.OnSelectListener(){public void onSelect(int Index,String Item){
			synchronized(mWindow.mRenderLocker) {
				V2_OnSelectDevChnl(P,IndexInPanel,DevType,Index);
			}
		}},mActivity.SelectDialogOnCancelDummy);
	}
	private void V2_OnSelectDevChnl(int P,int IndexInPanel,int DevType,int DevChnl) {
		final int Idd;
		if(DevType==0) Idd=DevChnl+ADocx.IddEmg_0;
		else if(DevType==1) Idd=DevChnl+ADocx.IddMon_0;
		else Idd=DevChnl+ADocx.IddPu2_0;
		mConf.mPanelMats[P][IndexInPanel]=Idd;
		OnConfChange(true);
	}
	
	/**
	 * While scrolling is available, this control takes every touch. On down it sets up a vertical
	 * scroll only if none is ready yet and the touch started on the card group or on one of its
	 * cards or cells. Move, up and cancel events go to the view's scroll handling.
	 */
	@Override boolean OnTouch(SimpleTouch t) {
		if(mView.Scroll_IsAvail(this)) {
			UiSet UiRoot=mView.UiRoot;
			UiSet UiDown=mView.UiDown;
			if(t.IsDown()) {
				if(!mView.Scroll_IsReady()) {
					final UiSet Group=UiRoot.FindFast(this,Cmd_CardGrp);
					if(Group!=null) {
						if(UiDown!=null&&UiDown.Ctrl==this&&(UiDown.CtrlId==Cmd_CardGrp||(UiDown.CtrlId>=Cmd_Card0&&UiDown.CtrlId<Cmd_Layout+3*16))) {
							CardTargetBefore=CardTarget;
							// The scroll restarts from the snapped target, and every recent sample
							// gets the same position and time, so the speed estimate starts at
							// zero.
							CardScroll=CardTarget;
							Group.ScrollY=CardScroll*CardStep; for(int i=0;i<ScrollNumRecents;i++) ScrollRecentDatas[i]=Group.ScrollY;
							for(int i=0;i<ScrollNumRecents;i++) ScrollRecentTimes[i]=SystemClock.uptimeMillis()/1000.0f;
							mView.Scroll_Setup(this,t.X,t.Y, 0,15.0f*mWindow.mUiScale, 0,Group.ScrollY, 0,2.0f, AView.ScrollDirection.Vertical);
							TLog.e("Scroll_Setup()");
						}
					}
				}
				return true;
			}else if(t.IsUp()||t.IsCancel()) {
				if(t.IsCancel()) { TLog.e("Scroll_Cancel()"); mView.Scroll_Cancel(); }
				else { TLog.e("Scroll_Finish()"); mView.Scroll_Finish(); }
			} else if(t.IsMove()) {
				mView.Scroll_Perform(t.X,t.Y);
			}
			return true;
		} else return false;
	}
	
	/**
	 * Converts the scroll position into cards on every event. While in progress, it pushes the
	 * newest sample into the registers. On finish, it estimates the speed from recent samples,
	 * picks a whole-card CardTarget clamped to the scroll range and saves the layout.
	 */
	@Override void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir) {
		if(Ctrl!=this) { super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir); return; }
		final UiSet UiRoot=mView.UiRoot;
		final UiSet Group=UiRoot.FindFast(this,Cmd_CardGrp);
		if(Group==null) return;
		float UiScale=mWindow.mUiScale;
		float PixelsPerCard=CardStep;
		CardScroll=AbsY/PixelsPerCard;
		float NowSecs=SystemClock.uptimeMillis()/1000.0f;
		if(State== AView.ScrollState.Progress) {
			for(int i=1;i<ScrollNumRecents;i++) { ScrollRecentDatas[i-1]=ScrollRecentDatas[i]; ScrollRecentTimes[i-1]=ScrollRecentTimes[i]; }
			ScrollRecentDatas[ScrollNumRecents-1]=AbsY;
			ScrollRecentTimes[ScrollNumRecents-1]=NowSecs;
		}
		if(State== AView.ScrollState.Finish) {
			float DistSum=0.0f,TimeSum=0.0f;
			for(int i=1;i<ScrollNumRecents;i++) {
				// A pair counts only if its newer sample is within 0.1 s of now, so a drag that
				// paused before release counts as zero speed.
				if((NowSecs-ScrollRecentTimes[i])>0.1f) continue; // forget data that occur before
				float Dist=ScrollRecentDatas[i]-ScrollRecentDatas[i-1];
				float Time=ScrollRecentTimes[i]-ScrollRecentTimes[i-1];
				DistSum+=Dist; TimeSum+=Time;
			}
			float ManualScroll=CardScroll-CardTargetBefore;
			// Speed is used only after a drag of at least 0.75 card with at least 5 scaled pixels
			// of recent motion. Example with CardStep 100: CardScroll -2.3 and a recent -300 px
			// over 0.05 s give -60 cards/s, so the target is round(-2.3 - 15 - 0.1) = -17 before
			// clamping. Without speed, -2.3 with negative motion adds -0.5 and rounds to -3.
			boolean UseSpeed=(Math.abs(ManualScroll)>=0.75f&&Math.abs(DistSum)>=5.0f*UiScale&&TimeSum>=0.0001f);
			float OverScrollAmount=(UseSpeed)? 0.1f:0.5f;
			float OverScroll=(DistSum>=0.0f)? OverScrollAmount:-OverScrollAmount;
			if(UseSpeed) {
				float ScrollSpdPerS=DistSum/TimeSum;
				ScrollSpdPerS/=PixelsPerCard;
				CardTarget=Math.round(CardScroll+0.25f*ScrollSpdPerS+OverScroll);
				TLog.v("Scroll [Ovr]: SS="+CardTarget+", CS="+CardScroll+", SPD="+ScrollSpdPerS+", OS="+OverScroll);
			} else {
				CardTarget=Math.round(CardScroll+OverScroll);
				TLog.v("Scroll [Man]: SS="+CardTarget+", CS="+CardScroll+", SPD=NONE, OS="+OverScroll);
			}
			int NumCardsVisible=NumCardsVisible();
			// Clamps to 0 through mNumCards-NumCardsVisible in positive form. With 17 cards and 8
			// visible, -17 becomes 17, then 9, then -9. With fewer cards than visible the upper
			// bound is negative, and the result is 0.
			CardTarget=-CardTarget; // let [0] represent top
			if(CardTarget>(mNumCards-NumCardsVisible)) CardTarget=mNumCards-NumCardsVisible;
			if(CardTarget<0) CardTarget=0;
			CardTarget=-CardTarget;
			TLog.e("CardTarget="+CardTarget);
			mView.SaveLayout(AIdex.mMode);
		}
	}
	
	private int NumCardsVisible() {
		// A portrait area shows 8 cards, a landscape one 4.
		return (mCtrlRect.height()>=mCtrlRect.width())? 8:4;
	}
	
	/**
	 * Applies the same clamp as OnScroll for the current orientation and shows the scroll bar
	 * again.
	 */
	void OnChangeLayout() {
		int NumCardsVisible=NumCardsVisible();
		CardTarget=-CardTarget;
		if(CardTarget>(mNumCards-NumCardsVisible)) CardTarget=mNumCards-NumCardsVisible;
		if(CardTarget<0) CardTarget=0;
		CardTarget=-CardTarget;
		mScrollAlpha=1.0f;
	}
	
	private float mScrollAlpha=1.0f;
	
	/**
	 * Returns ColorDef unless Cmd is the last selection and less than 2000 ms have passed. In that
	 * case Alpha rises from 0 toward 255 with the elapsed time (1000 ms gives 127) and is passed
	 * to Utils.LerpColor, emphasis color first, with the result forced opaque. Once the time is
	 * over, mSelectTime is cleared and later calls skip the check.
	 */
	private int SelectedColor(int ColorDef,int ColorEmp,int Cmd) {
		int ResultColor=ColorDef;
		if(mSelectTime!=0&&Cmd==mSelectCmd){
			long Tick=System.currentTimeMillis();
			int DurationMs=2000;
			long Elapsed=Tick-mSelectTime;
			if(Elapsed<DurationMs) {
				int Alpha=((int)Elapsed*255)/DurationMs;
				ResultColor=0xff000000|Utils.LerpColor(ColorEmp,ColorDef,Alpha);
			} else {
				mSelectTime=0;
			}
		}
		return ResultColor;
	}

	/**
	 * Idd -2 gives a fixed data-list label, any other negative value gives NullName, and a
	 * non-negative id is named by AFragHead.
	 */
	static String GetDeviceName(AConfData Conf, int Idd, String NullName) {
		if(Idd==-2) return "데이터";
		if(Idd<0) return NullName;
		return AFragHead.GetDevNameEx(Conf,Idd,true,NullName,null);
	}
	
	/**
	 * Creates one empty leaf per pane and shares the array with mConf; the non-Idex build maps
	 * every pane to Idd 0.
	 */
	private void LV3_Reset() {
		mLV3Frags=new LFrag[AIdex.NumPanes]; for(int iPane=0;iPane<AIdex.NumPanes;iPane++) mLV3Frags[iPane]=new LFrag(null);
		mConf.mLV3Frags=mLV3Frags;
		if(!Config.IdexBuild) {
			for(int iPane=0;iPane<AIdex.NumPanes;iPane++) mLV3Frags[iPane].Idd=0;
		}
	}
	/**
	 * The non-Idex build never reads the file. The Idex build reads three pane trees under the
	 * keys "PaneFrags[0]" to "PaneFrags[2]". A missing file, bad JSON or a bad node falls back to
	 * LV3_Reset.
	 */
	private void LV3_Load() {
		if(!Config.IdexBuild) {
			LV3_Reset();
		} else {
			try {
				String JStr=Utils.ReadString(mLV3FragLayoutFile);
				JSONObject JRoot=new JSONObject(JStr);
				mLV3Frags=new LFrag[3];
				for(int iPane=0;iPane<3;iPane++) {
					String PaneFragName="PaneFrags["+iPane+"]";
					JSONObject J=JRoot.getJSONObject(PaneFragName);
					mLV3Frags[iPane]=new LFrag(null,J);
				}
				mConf.mLV3Frags=mLV3Frags;
			} catch(Exception e) {
				TLog.logException(e);
				LV3_Reset();
			}
		}
	}
	/**
	 * Writes each pane tree under its "PaneFrags[i]" key, indented by one space. On an exception
	 * the file is deleted, so the next load falls back to a fresh layout.
	 */
	private boolean LV3_Save() {
		try {
			JSONObject JRoot=new JSONObject();
			for(int iPane=0;iPane<mLV3Frags.length;iPane++) {
				JSONObject J=new JSONObject();
				mLV3Frags[iPane].Save(J);
				String PaneFragName="PaneFrags["+iPane+"]";
				JRoot.put(PaneFragName,J);
			}
			Utils.WriteString(mLV3FragLayoutFile,JRoot.toString(1));
			return true;
		} catch(Exception e) {
			mLV3FragLayoutFile.delete();
			return false;
		}
	}
	/**
	 * FragTree is a marker 1 bit, then two pane bits, then one bit per depth. Example: pane 1,
	 * then child 1, then child 0 gives 5, 11 and 22 (binary 10110). ValidBits is 5, and (22>>>2)&3
	 * gives pane 1.
	 */
	private LFrag LV3_FindFragInTree(int FragTree) {
		int ValidBits=32-Integer.numberOfLeadingZeros(FragTree);
		int Pane=(FragTree>>>(ValidBits-3))&3;
		return mLV3Frags[Pane].FindFragInTree(FragTree);
	}

	/**
	 * Lays out the cards centered in the area, eases the scroll, draws the visible cards with
	 * label and value, then the layout editor and a fading scroll bar. Example: a 600x1000 area
	 * gives a margin of 12, 8 visible cards, StepH 123, a gap of 12, ItemH 111, a total height of
	 * 972 and a top offset of 14.
	 */
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		Rect rc=mCtrlRectOut;
		int _rw=rc.width(); int _rh=rc.height();
		int mw=Math.round(Math.min(_rw,_rh)*0.02f);
		int rw=_rw-mw*2;
		int rl,rt,rr,rb;
		rl=rc.left+mw; rr=rl+rw;
		int NumCardsVisible=NumCardsVisible();
		int StepH=(_rh-mw)/NumCardsVisible;
		int PrsvH=Math.max(2,Math.round(StepH*0.1f));
		int ItemH=StepH-PrsvH;
		int rh=StepH*NumCardsVisible-PrsvH;
		rt=rc.top+(_rh-rh)/2; rb=rt+rh;
		int _t,_b;
		UiSet Grp=UiRoot.FindFast(this,Cmd_CardGrp);
		if(Grp==null) Grp=UiRoot.Add(new RectF(rl,rt,rr,rb),this,Cmd_CardGrp);
		// While no scroll is active, each frame moves CardScroll 15% of the remaining distance and
		// snaps it once within 0.01 card.
		if(!mView.Scroll_IsDoing()) {
			float Delta=CardTarget-CardScroll;
			if(Math.abs(Delta)<0.01f) CardScroll=CardTarget;
			else CardScroll+=0.15f*Delta;
		}
		CardStep=StepH;
		Grp.ScrollY=CardScroll*CardStep;
		String[] Descs;
		if(!Config.IdexBuild) Descs=PriCfgDescs;
		else Descs=CfgDescs;
		int FillColorActive=Utils.Lighten(0xffff0000);
		// The clip keeps scrolled cards inside the card area, with one gap of slack above and
		// below.
		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(rc.left,Math.max(rc.top,rt-PrsvH),rc.right,Math.min(rb+PrsvH,rc.bottom));
		float TextS=Math.min(rw/20.0f,ItemH*0.8f);
		p.setTextSize(TextS);
		float OldMaxTextS=ACtrlUtil.mButtonMaxTextSize;
		// The button max text size is swapped for this draw and restored after the layout block.
		ACtrlUtil.mButtonMaxTextSize=ACtrlUtil.UiButtonMaxTextSize;
		for(int i=0;i<mNumCards;i++) {
			_t=rt+StepH*i; _b=_t+ItemH;
			final int Cmd=Cmd_Card0+i;
			// Hit rectangles are added once, in unscrolled coordinates inside the group; the
			// group's ScrollY moves them, and the drawing adds ScrollY by hand.
			if(Cmd<Cmd_Layout) {
				if(Grp.FindFast(this,Cmd)==null) Grp.Add(new RectF(rl,_t,rr,_b),this,Cmd);
			}
			_t=(int)(_t+Grp.ScrollY); _b=(int)(_b+Grp.ScrollY);
			// Cards fully outside the view are skipped. The first visible layout slot ends the
			// loop, because the layout block draws those steps.
			if(_t>=rb||_b<=rt) continue;
			if(Cmd>=Cmd_Layout) break;
			final int FillColor=SelectedColor(ACtrlUtil.ButtonFlatColor,FillColorActive,Cmd);
			ACtrlUtil.Button(c,p,rl,_t,rr,_b,null,Ctrl_IsUi(UiDown,this,Cmd,true)? 1.0f:0.0f,FillColor,ACtrlUtil.ButtonShadowColor,ACtrlUtil.ButtonTextColor);
			p.setColor(0xff000000);
			int spl=Math.round(rl+(rr-rl)*0.7f);
			Utils.DrawTextSingle(c,0.5f*(rl+spl),0.5f*(_t+_b),Gravity.CENTER,Descs[i],p);
			final String ValStr;
			if(!Config.IdexBuild) {
				switch(Cmd) {
				case Cmd_PriSnd: ValStr=PriSndStrs[mConf.mPriSnd]; break;
				case Cmd_PriMod: ValStr=PriModStrs[mConf.mPriMod]; break;
				// PriNch is 1 or 2, hence the minus one.
				case Cmd_PriNch: ValStr=PriNchStrs[mConf.mPriNch-1]; break;
				default: ValStr="Touch"; break;
				}
			} else {
				switch(Cmd) {
				case Cmd_ExerThresHiExcBegNoti: case Cmd_ExerThresHiExcEndNoti: case Cmd_ExerThresLoExcBegNoti: case Cmd_ExerThresLoExcEndNoti:
					int iNoti=Cmd-Cmd_ExerThresHiExcBegNoti; ValStr=NotiNames[mConf.mNotiVals[iNoti]]; break;
				case Cmd_Import: ValStr="Touch"; break;
				case Cmd_NumEmg: case Cmd_NumMon: case Cmd_NumPux:
					int iDev=Cmd-Cmd_NumEmg; ValStr=DevNumStrs[mConf.mNumChns[iDev]]; break;
				case Cmd_EmgRmsExScale:
					// The text is rebuilt only when Check returns false for the current value.
					if(!uEmgRmsExScale.Check(AConfData.mEmgRmsExScale)) uEmgRmsExScale.Text(String.valueOf(AConfData.mEmgRmsExScale));
					ValStr=uEmgRmsExScale.Text(); break;
				case Cmd_EmgRmsWinSize:
					if(!uEmgRmsWinSize.Check(AConfData.mEmgRmsWinSize)) uEmgRmsWinSize.Text(String.valueOf(AConfData.mEmgRmsWinSize));
					ValStr=uEmgRmsWinSize.Text(); break;
				case Cmd_EmgMvicForeSecs: ValStr=EmgSecStrs[AConfData.mEmgMvicForeSecs]; break;
				case Cmd_EmgMvicBackSecs: ValStr=EmgSecStrs[AConfData.mEmgMvicBackSecs]; break;
				case Cmd_EmgMvicBodySecs: ValStr=EmgSecStrs[AConfData.mEmgMvicBodySecs]; break;
				case Cmd_LReset: ValStr="Touch"; break;
				default: ValStr="Touch"; break;
				}
			}
			if(ValStr!=null) Utils.DrawTextSingle(c,0.5f*(spl+rr),0.5f*(_t+_b),Gravity.CENTER,ValStr,p);
		}
		// Runs at most once; the loop form lets break leave the block. The layout takes card steps
		// 14 to 16, right after the 14 setting cards.
		while(HasLayout) { // LAYOUT: N cards
			if(mLayoutVer==3) {
				int LayT=rt+StepH*14,LayH=StepH*3-PrsvH,LayB=LayT+LayH; // enroll 3 step
				// The three panes share the width with PrsvH gaps, and the cell gap is 5% of the
				// smaller of the layout height and the pane width.
				int RegularPanW=(rr-rl+PrsvH)/3-PrsvH;
				int CellGap=Math.min(Math.round(LayH*0.05f),Math.round(RegularPanW*0.05f));
				int PanL,PanR; int _PanR=rl;
				for(int Pane=0;Pane<3;Pane++) {
					PanL=_PanR; _PanR=rl+Utils.StepWithGap(rr-rl,PrsvH,Pane+1,3,false); PanR=_PanR-PrsvH;
					// Each root FragTree is 0x4|Pane, giving 4, 5 and 6, so every leaf id starts
					// with a marker bit and two pane bits.
					mLV3Frags[Pane].Draw(c,p,PanL,LayT,PanR,LayB,CellGap,0x4|Pane,this,Grp,UiDown);
				}
			} else if(mLayoutVer==2) { // LEGACY
				long NowMs=System.currentTimeMillis();
				int LayT=rt+StepH*14,LayH=StepH*3-PrsvH,LayB=LayT+LayH; // enroll 3 step
				int RegularPanW=(rr-rl+PrsvH)/3-PrsvH;
				int CellGap=Math.min(Math.round(LayH*0.05f),Math.round(RegularPanW*0.05f));
				int Row,Col,IndexInPanel,Panel;
				int RowT,RowB,ColL,ColR;
				int PanL,PanR; int _PanR=rl; int _l;
				for(Panel=0;Panel<3;Panel++) {
					PanL=_PanR; _PanR=rl+Utils.StepWithGap(rr-rl,PrsvH,Panel+1,3,false); PanR=_PanR-PrsvH;
					int Cap=mConf.mPanelCaps[Panel];
					int PanDev=mConf.mPanelDevs[Panel];
					_t=LayT;
					for(Row=0;Row<Cap;Row++) {
						RowT=_t; _t=LayT+Utils.StepWithGap(LayH,CellGap,Row+1,Cap,false);
						RowB=_t-CellGap;
						_l=PanL;
						for(Col=0;Col<Cap;Col++) {
							ColL=_l; _l=PanL+Utils.StepWithGap(PanR-PanL,CellGap,Col+1,Cap,false);
							ColR=_l-CellGap;
							// Each panel owns 16 id slots; a Cap of 4 fills them exactly, with
							// Row*Cap+Col running from 0 to 15.
							IndexInPanel=Row*Cap+Col;
							final int Cmd=Cmd_Layout+Panel*16+IndexInPanel;
							final int Idd=mConf.mPanelMats[Panel][IndexInPanel];
							if(Grp.FindFast(this,Cmd)==null) Grp.Add(new RectF(ColL,RowT,ColR,RowB),this,Cmd);
							if(_IddMats[Panel][IndexInPanel]!=Idd) {
								_IddMats[Panel][IndexInPanel]=Idd;
								final String DevStr;
								if(Idd<0) {
									DevStr="-";
								} else {
									int DClass=ADocx.IddClassToDvt(BlueInfo.IddClass(Idd));
									int DIndex=BlueInfo.IddIndex(Idd);
									DevStr=DevNames[DClass]+" "+(DIndex+1);
								}
								_StrMats[Panel][IndexInPanel]=DevStr;
							}
							int FillColor=SelectedColor(ACtrlUtil.ButtonFlatColor,FillColorActive,Cmd);
							int TextColor;
							// A cell flagged in mPanelCons blinks its text red for 250 ms of every
							// 500 ms.
							if(mConf.mPanelCons[Panel][IndexInPanel]!=0&&(NowMs%500L)<250L) {
								TextColor=0xffff0000;
							} else {
								TextColor=ACtrlUtil.ButtonTextColor;
							}
							ACtrlUtil.Button(c,p,ColL,RowT+Grp.ScrollY,ColR,RowB+Grp.ScrollY,_StrMats[Panel][IndexInPanel],Ctrl_IsUi(UiDown,this,Cmd,true)? 1.0f:0.0f,FillColor,ACtrlUtil.ButtonShadowColor,TextColor);
						}
					}
				}
			}
			break;
		}
		ACtrlUtil.mButtonMaxTextSize=OldMaxTextS;
		c.restore();
		mScrollAlpha=mView.Scroll_AnimateAlpha(this,mScrollAlpha);
		if(mScrollAlpha>0.0f) {
			int sl,st,sr,sb;
			sb=rb; st=rt; sr=rr; sl=sr-Math.max(2,Math.round(rw*0.02f));
			float sa=Utils.AddTransition(Utils.Transition.DECELERATE,Math.min(1.0f,mScrollAlpha));
			// The bar uses -CardScroll, the positive number of cards scrolled past.
			ACtrlUtil.VScrollBar_Draw(c,p,sl,st,sr,sb,mNumCards,NumCardsVisible,-CardScroll,sa);
		}
	}
	
	
	/**
	 * Node of a binary layout tree. A leaf has no Frags and shows one Idd: -1 empty, -2 data list,
	 * or a device. An inner node splits its rectangle between two children along its longer side.
	 */
	static class LFrag {
		private static final int FillColorActive=Utils.Lighten(0xffff0000);
		int Idd; // -1=INVALID, if non-negative, Frags are null
		int PrfView; // prefer view
		LFrag[] Frags; // nullable, always size 2
		LFrag Super;
		/**
		 * Cache of a leaf's button text, keyed on the Idd and PrfView it was built from; -0x7fff
		 * forces a rebuild.
		 */
		private int _BtnTextIdd=-0x7fff, _BtnTextPfV=-0x7fff; private String _BtnTextStr="";
		LFrag(LFrag Super) {
			this.Super=Super;
			Frags=null;
			Idd=-1;
			PrfView=0;
		}
		/**
		 * Reads Idd with a default of -1 and PrfView with a default of 0; an error in any child
		 * propagates, so LV3_Load can fall back.
		 */
		LFrag(LFrag Super,JSONObject J) throws Exception{
			this.Super=Super;
			Idd=Utils.JsonGetI32(J,"Idd",-1);
			PrfView=Utils.JsonGetI32(J, "PrfView", 0);
			String[] MinionKeys={"Frags[0]","Frags[1]"};
			// Children are read only if both keys are present. SpawnMinions then resets a saved
			// Idd other than -1 to -1 before the loaded children replace the blank ones.
			boolean HasMinions=true; for(String MKey:MinionKeys) {
				if(J.isNull(MKey)) { HasMinions=false; break; }
			}
			if(HasMinions) {
				SpawnMinions();
				for(int i=0;i<2;i++) {
					JSONObject JMinion=J.getJSONObject(MinionKeys[i]);
					Frags[i]=new LFrag(this,JMinion);
				}
			}
		}
		/**
		 * Stores Idd and PrfView, and for an inner node both children recursively; returns false
		 * as soon as any part fails.
		 */
		boolean Save(JSONObject J){
			try {
				Utils.JsonPut(J,"Idd",Idd);
				Utils.JsonPut(J, "PrfView", PrfView);
				if(Frags!=null) {
					String[] MinionKeys={"Frags[0]","Frags[1]"};
					for(int i=0;i<2;i++) {
						JSONObject JMinion=new JSONObject();
						if(!Frags[i].Save(JMinion)) return false;
						Utils.JsonPut(J,MinionKeys[i],JMinion);
					}
				}
				return true;
			} catch(Exception e) {
				return false;
			}
		}
		void SpawnMinions() {
			Frags=new LFrag[2];
			for(int i=0;i<Frags.length;i++) Frags[i]=new LFrag(this);
			// Splitting moves the leaf's device or data list into the first child.
			if(Idd!=-1) { Frags[0].MapDevice(Idd); Idd=-1; }
		}
		/**
		 * Returns false for a leaf, which has nothing to swap.
		 */
		boolean SwapMinions() {
			if(Frags!=null) {
				LFrag Frag0=Frags[0]; Frags[0]=Frags[1]; Frags[1]=Frag0;
				return true;
			}
			return false;
		}
		boolean SwapWithFriend() {
			return (Super!=null)&&Super.SwapMinions();
		}
		/**
		 * Removes this node from its parent. The parent takes the sibling's Idd, PrfView and
		 * children, adopts those children, and both old children lose their parent link. Example:
		 * deleting the left half of a split whose right half shows a device turns the parent into
		 * that device leaf. Returns false at a root.
		 */
		boolean DetachFromSuper() {
			if(Super!=null) {
				LFrag FDest=Super;
				int iThis=(FDest.Frags[0]==this)? 0:1;
				int iCopy=(iThis+1)&1;
				LFrag FCopy=FDest.Frags[iCopy];
				// copy to super
				for(LFrag f:FDest.Frags) f.Super=null;
				FDest.Idd=FCopy.Idd;
				FDest.PrfView=FCopy.PrfView;
				FDest.Frags=FCopy.Frags;
				if(FDest.Frags!=null) for(LFrag f:FDest.Frags) f.Super=FDest;
				return true;
			}
			return false;
		}
		/**
		 * A device id drops any children; -1 or -2 only replace the Idd.
		 */
		void MapDevice(int IddNew) {
			if(IddNew>=0) Frags=null;
			Idd=IddNew;
		}
		/**
		 * Example: from a pane root, FragTree 22 (10110) walks depth 2 with bit 1 to Frags[1],
		 * then depth 1 with bit 0 to Frags[0].
		 */
		LFrag FindFragInTree(int FragTree) {
			LFrag Current=this;
			int ValidBits=32-Integer.numberOfLeadingZeros(FragTree);
			// bits below the 3-bit pane prefix select the minion at each depth
			for(int Depth=(ValidBits-3);Depth>0;Depth--) {
				int iMinion=((FragTree>>>(Depth-1))&1);
				Current=Current.Frags[iMinion];
			}
			return Current;
		}
		void InvalidateButtonText(boolean Recursive) {
			_BtnTextIdd=-0x7fff; _BtnTextPfV=-0x7fff;
			if(Recursive&&Frags!=null) for(LFrag frag:Frags) frag.InvalidateButtonText(true);
		}
		/**
		 * A leaf rebuilds its text when needed, registers a hit rectangle with the id
		 * Cmd_Layout+FragTree and draws a button shifted by the group's scroll. An inner node
		 * appends 0 or 1 to FragTree for each child. It splits left-right when at least as wide as
		 * tall and top-bottom otherwise, with Gap between the halves.
		 */
		void Draw(Canvas c, Paint p, int l, int t, int r, int b, int Gap, int FragTree, ABodyMgmtConf BodyConf,UiSet Grp, UiSet UiDown) {
			if(Frags==null) {
				if(_BtnTextIdd!=Idd||_BtnTextPfV!=PrfView) {
					_BtnTextIdd=Idd;
					_BtnTextPfV=PrfView;
					// The prefix shows the preferred view: the first mark for 0, the second for
					// any other value.
					_BtnTextStr=((PrfView==0)? "▲" : "▼")+GetDeviceName(BodyConf.mConf,_BtnTextIdd,"-");
				}
				final int Cmd=Cmd_Layout+FragTree;
				if(Grp.FindFast(BodyConf,Cmd)==null) Grp.Add(new RectF(l,t,r,b),BodyConf,Cmd);
				final int FillColor=BodyConf.SelectedColor(ACtrlUtil.ButtonFlatColor,FillColorActive,Cmd);
				ACtrlUtil.Button(c,p,l,t+Grp.ScrollY,r,b+Grp.ScrollY,_BtnTextStr,Ctrl_IsUi(UiDown,BodyConf,Cmd,true)? 1.0f:0.0f,FillColor,ACtrlUtil.ButtonShadowColor,ACtrlUtil.ButtonTextColor);
			} else if((r-l)>=(b-t)) {
				int lMid=l+Utils.StepWithGap(r-l,Gap,1,2,false);
				Frags[0].Draw(c,p,l,t,lMid-Gap,b,Gap,(FragTree<<1)+0,BodyConf, Grp, UiDown);
				Frags[1].Draw(c,p,lMid,t,r,b,Gap,(FragTree<<1)+1,BodyConf, Grp, UiDown);
			} else {
				int tMid=t+Utils.StepWithGap(b-t,Gap,1,2,false);
				Frags[0].Draw(c,p,l,t,r,tMid-Gap,Gap,(FragTree<<1)+0,BodyConf, Grp, UiDown);
				Frags[1].Draw(c,p,l,tMid,r,b,Gap,(FragTree<<1)+1,BodyConf, Grp, UiDown);
			}
		}
	}
}
