/*
 * Holds the app's settings: notification and mode values, per-type channel counts, shared
 * signal-processing parameters and a three-panel device layout, and reads and writes them as one
 * JSON file. Load restores the fields and, for layout version 2, rebuilds the panel geometry with
 * V2_LayoutPanels before reading the stored cell matrices and marking bad cells with
 * V2_CheckLayoutConflicts. V2_ResetLayout instead fills the matrices from the channel counts and
 * expects the geometry to be computed first. Builds where Config.IdexBuild is false force two
 * channels per type and push the mode values into AIdex's static fields.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

class AConfData
{
	static final int	Emg_NumUsable = 8;
	static final int	Mon_NumUsable = 8;
	static final int	Pux_NumUsable = 6;
	static final	int	NotiNon=0;
	static final	int	NotiSnd=1;
	static final	int	NotiVib=2;
	static final	int	NotiAll=3;
	static final	String	PriSndKey="PriSnd";
	static final	String	PriModKey="PriMod";
	static final	String	PriNchKey="PriNch";
	/**
	 * Outside Idex builds, sets defaults and copies mPriMod and mPriNch into AIdex before calling
	 * its change hook. Idex builds leave every value at zero until Load runs.
	 */
	AConfData(MainActivity _Activity)
	{
		mActivity=_Activity;
		if (!Config.IdexBuild)
		{
			mPriSnd=NotiSnd;
			mPriMod=Config.PrivHealRomOnly?1:0;
			if (Config.PriModFix>=0)
			{
				mPriMod=Config.PriModFix;
			}
			mPriNch=1;
			Arrays.fill(mNumChns,2);
			AIdex.PriMod=mPriMod;
			AIdex.PriNch=mPriNch;
			AIdex.OnPriModChange();
	}	}
	void	PrepareResources(ACtrl AttachedCtrl)
	{
		// Reloads only the slots that are empty or recycled, so repeated calls keep bitmaps that
		// are still usable.
		for (int i=0;i<mPartBmps.length;i++)
		{
			if (mPartBmps[i]==null||mPartBmps[i].isRecycled())
			{mPartBmps[i]=Utils.GetBitmapA(mActivity,"part/"+i+".png");}
		}
		if (AttachedCtrl!=null)
		{
			// Registers the array with the control under a fixed key, so the control can release
			// it automatically.
			AttachedCtrl.AddAutoRes(AConfData.class.getSimpleName()+".mPartBmps",mPartBmps);
	}	}
	void	ReleaseResources()
	{
		Utils.RecycleBitmaps(mPartBmps);
	}
	/**
	 * Needs PrepareResources first, since slot 0 sets the aspect ratio for every part. The longer
	 * side becomes Size: a 200x100 source with Size 64 gives 64x32 for all seven parts.
	 */
	Bitmap[]	GenerateScaledPartBitmaps(int Size)
	{
		int	dw,dh,sw=mPartBmps[0].getWidth(),sh=mPartBmps[0].getHeight();
		if (sw>=sh)
		{
			dw=Size;
			dh=Math.round(Size*(float)sh/sw);
		}
		else
		{
			dw=Math.round(Size*(float)sw/sh);
			dh=Size;
		}
		Bitmap[]	Bmps=new Bitmap[mPartBmps.length];
		for (int i=0;i<mPartBmps.length;i++)
		{Bmps[i]=Utils.ScaleBitmapEx(mPartBmps[i], dw, dh, false);}
		return Bmps;
	}
	/**
	 * Maps a type and a per-type index to one id: type 0 adds 256, type 1 adds 0, type 2 adds 768,
	 * so V2_Idd(2,1) is 769. Any other type gives -1.
	 */
	static int	V2_Idd(int ConfDevType, int Index)
	{
		return (ConfDevType==0)?(Index+256)
			:	(ConfDevType==1)?(Index+0)
			:	(ConfDevType==2)?(Index+256*3)
			:	-1;
	}
	void	V2_LayoutPanels()
	{
		mNumDevsExac	=	0;
		for (int Num:mNumChns)
		{mNumDevsExac	+=	Num;}
		// Spreads the total devices over three panels, giving the remainder to the first panels.
		// For 7 devices this gives 3,2,2, and mPanelMaxDev is 3.
		int NumDevsMin	=	mNumDevsExac/3;
		int	P;
		for	(P=0;P<3;P++)
		{mPanelDevs[P]	=	NumDevsMin;}
		int	Rem	=	mNumDevsExac-NumDevsMin*3;
		mPanelMaxDev	=	NumDevsMin+(Rem>0?1:0);
		for	(P=0;P<Rem;P++)
		{mPanelDevs[P]++;}
		mPanelMaxCap=0;
		for	(P=0;P<3;P++)
		{
			// Each panel is a square grid whose side is the smallest power of two at or above its
			// device count, at most 4 (16 cells). Counts 3,2,2 give sides 4,2,2, and a panel with no
			// devices still gets a side of 1.
			int Pow=0;
			while ((1<<Pow)<mPanelDevs[P] && Pow<2)
			{Pow++;}
			mPanelCaps[P]=1<<Pow;
			if (mPanelCaps[P]>mPanelMaxCap)
			{mPanelMaxCap=mPanelCaps[P];}
		}
		if (Config.logging)
		{
			for	(P=0;P<3;P++)
			{TLog.v("mPanelCaps["+P+"]="+mPanelCaps[P]);}
			for	(P=0;P<3;P++)
			{TLog.v("mPanelDevs["+P+"]="+mPanelDevs[P]);}
	}	}
	void	V2_CheckLayoutConflicts()
	{
		// Conflict codes follow LCNF_*: 0 good, 1 index beyond the type's channel count, 2 id used
		// by more than one cell.
		for	(int[]	Con:mPanelCons)
		{java.util.Arrays.fill(Con,0);}
		for	(int Pid=0;Pid<3;Pid++)
		{
			int	Cap	=	mPanelCaps[Pid];
			int		Dev	=	mPanelDevs[Pid];
			// Only the Cap x Cap cells of each 16-slot matrix are checked. Cells holding -1 are
			// empty and skipped.
			for	(int Row=0;Row<Cap;Row++)
			for	(int Col=0;Col<Cap;Col++)
			{
				int IndexInPanel	=	Row*Cap+Col;
				int Idd	=	mPanelMats[Pid][IndexInPanel];
				if (Idd<0)
				{continue;}
				int DClass	=	ADocx.IddClassToDvt(BlueInfo.IddClass(Idd));
				int DIndex	=	BlueInfo.IddIndex(Idd);
				if (DIndex<0||DIndex>=mNumChns[DClass])
				{mPanelCons[Pid][IndexInPanel]=1;continue;}
				//Search all panels
				int	NumIdds=0;
				// Counts the id across every panel, so both cells of a duplicated pair get code 2.
				for	(int Pid0=0;Pid0<3;Pid0++)
				for	(int IndexInPanel0=0;IndexInPanel0<mPanelCaps[Pid0]*mPanelCaps[Pid0];IndexInPanel0++)
				{if (mPanelMats[Pid0][IndexInPanel0]==Idd){NumIdds++;}}
				if (NumIdds>1)
				{mPanelCons[Pid][IndexInPanel]=2;continue;}
	}	}	}
	void	V2_ResetLayout(boolean RowMajor)
	{
		int NumDevsUsed=0;
		if (RowMajor)
		{
			//Row-major
			int	NumRows=mPanelMaxCap;
			//Current device type
			int	CurDevType=0;
			for (int[] Mat:mPanelMats)
			{Arrays.fill(Mat,-1);}
			for (int Row=0;Row<NumRows;Row++)
			for	(int Pid=0;Pid<3;Pid++)
			{
				int	Cap	=	mPanelCaps[Pid];
				int		Dev	=	mPanelDevs[Pid];
				//Locate which row to fill
				int	NumRowsOccupy=mPanelMaxCap/Cap;
				int	Row0	=	Row/NumRowsOccupy;
				int	Row1	=	Row0*NumRowsOccupy;
				if (Row1!=Row)
				{continue;}
				for	(int Col=0;Col<Cap;Col++)
				{
					int IndexInPanel	=	Row0*Cap+Col;//RowMajor
					int	LogicalIndex	=	IndexInPanel;//RowMajor
					// Cells past the panel's device count stay -1.
					if	(LogicalIndex>=Dev)
					{break;}
					// Skips types with no channels. NumDevsUsed is the index within the current
					// type and restarts at 0 when that type's channels are used up.
					while	(mNumChns[CurDevType]==0)
					{CurDevType++;}
					//Assign IDD calculated from current device type/index pair to current cell
					int	IddNew	=	V2_Idd(CurDevType,NumDevsUsed);
					TLog.v("IDD for panel["+Pid+"]cell["+IndexInPanel+"] = "+IddNew);
					mPanelMats[Pid][IndexInPanel]	=	IddNew;
					//Advance current device type/index
					NumDevsUsed++;
					if	(NumDevsUsed>=mNumChns[CurDevType])
					{
						TLog.v("All channel mapped for dev type["+CurDevType+"]");
						NumDevsUsed	=	0;
						CurDevType++;
		}	}	}	}
		else
		{
			//Column-major
			int	CurDevType=0;
			for (int[] Mat:mPanelMats)
			{Arrays.fill(Mat,-1);}
			// Fills each panel in turn, down each column. With side 2 and 3 devices, logical
			// indices 0,1,2 land in cells 0,2,1, and cell 3 stays -1.
			for	(int Pid=0;Pid<3;Pid++)
			{
				int	Cap	=	mPanelCaps[Pid];
				int		Dev	=	mPanelDevs[Pid];
				for	(int Col=0;Col<Cap;Col++)
				{
					for	(int Row=0;Row<Cap;Row++)
					{
						int IndexInPanel	=	Row*Cap+Col;//RowMajor
						int	LogicalIndex	=	Col*Cap+Row;//ColumnMajor
						if	(LogicalIndex>=Dev)
						{break;}
						while	(mNumChns[CurDevType]==0)
						{CurDevType++;}
						//Assign IDD calculated from current device type/index pair to current cell
						int	IddNew	=	V2_Idd(CurDevType,NumDevsUsed);
						TLog.v("IDD for panel["+Pid+"]cell["+IndexInPanel+"] = "+IddNew);
						mPanelMats[Pid][IndexInPanel]	=	IddNew;
						//Advance current device type/index
						NumDevsUsed++;
						if	(NumDevsUsed>=mNumChns[CurDevType])
						{
							TLog.v("All channel mapped for dev type["+CurDevType+"]");
							NumDevsUsed	=	0;
							CurDevType++;
		}	}	}	}	}
	}
	File	GetSaveFile()
	{
		return ADocx.GetSaveFile("conf.json");
	}
	boolean	Save()
	{
		try
		{
			File SFile=GetSaveFile();
			JSONObject J=new JSONObject();
			Utils.JsonPut(J,PriSndKey,mPriSnd);
			Utils.JsonPut(J,PriModKey,mPriMod);
			Utils.JsonPut(J,PriNchKey,mPriNch);
			int	i;
			// Threshold values and channel counts are saved by position in the matching key
			// arrays, so the arrays' order must not change.
			for	(i=0;i<mNotiVals.length;i++)
			{Utils.JsonPut(J,ExerThresSaveKeys[i],mNotiVals[i]);}
			for	(i=0;i<mNumChns.length;i++)
			{Utils.JsonPut(J,NumDevsSaveKeys[i],mNumChns[i]);}
			Utils.JsonPut(J,"EmgRmsExScale",	mEmgRmsExScale);
			Utils.JsonPut(J,"EmgRmsWinSize",	mEmgRmsWinSize);
			Utils.JsonPut(J,"EmgMvicForeSecs",	mEmgMvicForeSecs);
			Utils.JsonPut(J,"EmgMvicBackSecs",	mEmgMvicBackSecs);
			Utils.JsonPut(J,"EmgMvicBodySecs",	mEmgMvicBodySecs);
			if (ABodyMgmtConf.mLayoutVer==3)
			{}
			else
			if (ABodyMgmtConf.mLayoutVer==2)
			{
				//Save manual mapping
				for (int	P=0;P<3;P++)
				for (int	I =0;I <16;I++)
				{Utils.JsonPut(J,"mPanelMats["+P+"]["+I+"]",	mPanelMats[P][I]);}
			}
			String JStr=J.toString(1);
			Utils.WriteString(SFile,JStr);
			return true;
		}
		catch (Exception e)
		{return false;}
	}
	boolean	Load()
	{
		try
		{
			File SFile=GetSaveFile();
			String	JStr=Utils.ReadString(SFile);
			JSONObject J=new JSONObject(JStr);
			// Missing keys fall back to the defaults given here. The static parameters below use
			// their current values as defaults.
			mPriSnd	=	Utils.JsonGetI32(J,PriSndKey,0);
			mPriMod	=	Utils.JsonGetI32(J,PriModKey,0);
			if (!Config.IdexBuild&&Config.PriModFix>=0)
			{
				mPriMod=Config.PriModFix;
			}
			mPriNch	=	Utils.JsonGetI32(J,PriNchKey,1);
			int	i;
			for	(i=0;i<mNotiVals.length;i++)
			{mNotiVals[i]	=	Utils.JsonGetI32(J,ExerThresSaveKeys[i],0);}
			for	(i=0;i<mNumChns.length;i++)
			{mNumChns[i]	=	Utils.JsonGetI32(J,NumDevsSaveKeys[i],0);}
			// Counts are clamped per type in NumDevsSaveKeys order: Emg, Mon, Pux.
			mNumChns[0]	=	Math.min(mNumChns[0],Emg_NumUsable);
			mNumChns[1]	=	Math.min(mNumChns[1],Mon_NumUsable);
			mNumChns[2]	=	Math.min(mNumChns[2],Pux_NumUsable);
			mEmgRmsExScale	=	Utils.JsonGetF32(J,"EmgRmsExScale",	mEmgRmsExScale);
			mEmgRmsWinSize	=	Utils.JsonGetI32(J,"EmgRmsWinSize",	mEmgRmsWinSize);
			mEmgMvicForeSecs=	Utils.JsonGetI32(J,"EmgMvicForeSecs",	mEmgMvicForeSecs);
			mEmgMvicBackSecs=	Utils.JsonGetI32(J,"EmgMvicBackSecs",	mEmgMvicBackSecs);
			mEmgMvicBodySecs=	Utils.JsonGetI32(J,"EmgMvicBodySecs",	mEmgMvicBodySecs);
			if (!Config.IdexBuild)
			{
				// Overrides the channel counts just loaded, so non-Idex builds always use two per
				// type.
				Arrays.fill(mNumChns,2);
				if (Config.PrivHealRomOnly)
				{mPriMod=1;}
				AIdex.PriMod=mPriMod;
				AIdex.PriNch=mPriNch;
				AIdex.OnPriModChange();
			}
			if (ABodyMgmtConf.mLayoutVer==3)
			{}
			else
			if (ABodyMgmtConf.mLayoutVer==2)
			{
				// Geometry must be rebuilt before conflicts are checked, because the check reads
				// mPanelCaps and mNumChns.
				V2_LayoutPanels();
				//Load manual mapping
				for	(int P=0;P<3;P++)
				for	(int	I =0;I<16;I++)
				{mPanelMats[P][I]	=	Utils.JsonGetI32(J,"mPanelMats["+P+"]["+I+"]",-1);}
				V2_CheckLayoutConflicts();
			}
			return true;
		}
		catch (Exception e)
		{return false;}
	}
	static final String[] ExerThresSaveKeys={"ExerThresHiExcBegNoti","ExerThresHiExcEndNoti","ExerThresLoExcBegNoti","ExerThresLoExcEndNoti"};
	static final String[] NumDevsSaveKeys={"NumEmg","NumMon","NumPux"};
	MainActivity	mActivity;
	int	mPriSnd;
	int	mPriMod;
	int	mPriNch;
	final	Bitmap[]	mPartBmps=new Bitmap[7];
	ABodyMgmtConf.LFrag[]	mLV3Frags;
	final int[]	mNotiVals=new int[4];
	final int[]	mNumChns =new int[3];
	//----
	int				mNumDevsExac;
	final int[]	mPanelCaps=new int[3];
	final int[]	mPanelDevs=new int[3];
	int		mPanelMaxCap;
	int		mPanelMaxDev;
	/**
	 * One id per cell in row-major order, with -1 for an empty cell, sized for the 4x4 maximum.
	 */
	final int[][]	mPanelMats=new int[3][16];
	final int[][] mPanelCons=new int[3][16];
	static	final	int	LCNF_GOOD=0;
	static	final	int	LCNF_OOB =1;//Out of boundary
	static	final	int	LCNF_DUP =2;//Duplication
	/**
	 * Static, so these values are shared by all instances and kept across loads.
	 */
	static	float	mEmgRmsExScale=1.0f;
	static	int		mEmgRmsWinSize=400;
	static	int		mEmgMvicForeSecs=	1;
	static	int		mEmgMvicBackSecs=	1;
	static	int		mEmgMvicBodySecs=	3;
}
