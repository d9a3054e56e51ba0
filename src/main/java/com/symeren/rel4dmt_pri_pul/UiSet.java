/*
 * Keeps a tree of rectangular touch regions, each tied to a control object and an integer id, with
 * attribute bits (visible, enabled, popup, no auto-close) and per-touch flag bits. Nodes are found
 * by the identity of their control and id, and are hit-tested against a point using each
 * ancestor's area and scroll offset as a clip. Open popups take precedence over the rest of the
 * tree. Most searches take two masks: CA, which a node must hold before its children are visited,
 * and LA, which the node itself must hold to be returned.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;

class UiSet
{
	/**
	 * A dash pattern of 1 pixel drawn and 2 skipped, used by Render for the debug outlines.
	 */
	static	DashPathEffect	DashPathFx=new DashPathEffect(new float[]{1,2},0);

static final int FLAG_DOWN=1;
static final int FLAG_INSIDE=2;
static final int FLAG_SCROLL=4;

static final int UNDEFINED_ID=-1;

static final int ATTR_VISIBLE = 1;
static final int ATTR_ENABLE = 2;
static final int ATTR_ACTIVE = ATTR_VISIBLE | ATTR_ENABLE;
static final int ATTR_POPUP = 4;
static final int ATTR_PREVENT_AUTOCLOSE = 8;

	/**
	 * The Id helpers pack up to three zero-based indices into one id, each shifted by one so that
	 * index 0 is not confused with an empty slot. For example, Id2(2,5)=3*10000+6=30006 and
	 * Id3(1,2,3)=200030004. The Pop forms leave the last slot zero, so Id1Pop(2)=30000.
	 */
	static int Id1Pop(int id1)
	{
		return (id1+1)* 10000;
	}
	static int Id2(int id1,int id2)
	{
		return (id1+1)* 10000+(id2+1);
	}
	static int Id2Pop(int id1,int id2)
	{
		return (id1+1)*100000000+(id2+1)* 10000;
	}
	static int Id3(int id1,int id2,int id3)
	{
		return (id1+1)*100000000+(id2+1)* 10000+(id3+1);
	}

	@Override
	public String toString()
	{
		return ((Ctrl==null)? "?" : Ctrl.getClass().getSimpleName())+":"+CtrlId;
	}

	UiSet(UiSet _Parent,RectF _Area,Object _Ctrl,int _CtrlId,int _Flag,int _Attr)
	{
		Area=_Area; Flag=_Flag;
		Ctrl=_Ctrl; CtrlId=_CtrlId;
		Parent=_Parent;
		Attr=_Attr;
	}

	void Clear()
	{
		Childs.clear();
		ClearFlags();
	}

	boolean IsAttribute(int AttrMask)
	{
		return (Attr&AttrMask)==AttrMask;
	}

	void AddAttribute(int AttrMask)
	{
		Attr|=AttrMask;
	}

	void SubAttribute(int AttrMask)
	{
		Attr&=~AttrMask;
	}

	void Add(UiSet Child)
	{
		Childs.add(Child);
		Child.Parent=this;
	}

	/**
	 * Matches on control and id anywhere below this node (both masks are 0). An existing node is
	 * returned unchanged, so the new Area and Attr are ignored in that case.
	 */
	UiSet Add(RectF Area,Object Ctrl,int CtrlId,int Attr)
	{
		UiSet Ui=Find(Ctrl,CtrlId,0,0);
		if (Ui==null)
		{
			Ui=new UiSet(null,Area,Ctrl,CtrlId,0,Attr);
			Add(Ui);
		}
		return Ui;
	}

	UiSet Add(RectF Area,Object Ctrl,int CtrlId)
	{
		return Add(Area,Ctrl,CtrlId,ATTR_ACTIVE);
	}

	/**
	 * Grows the caller's RectF in place before storing it; for example, insetting by -2 turns
	 * left=10, right=20 into 8 and 22.
	 */
	UiSet AddInf(RectF Area,float InfX,float InfY,Object Ctrl,int CtrlId)
	{
		Area.inset(-InfX,-InfY);
		return Add(Area,Ctrl,CtrlId);
	}

	UiSet AddInf(RectF Area,float Inflate,Object Ctrl,int CtrlId)
	{
		Area.inset(-Inflate,-Inflate);
		return Add(Area,Ctrl,CtrlId);
	}

	void Unlink()
	{
		if (Parent!=null)
		{
			Parent.Childs.remove(this);
			Parent=null;
		}
	}

	void Unlink(Object Ctrl,int CtrlId)
	{
		UiSet Ui=Find(Ctrl,CtrlId,0,0);
		if (Ui!=null) Ui.Unlink();
	}

	void ClearFlags()
	{
		Flag=0;
		int	NumChild=Childs.size();
		for (int i=0;i<NumChild;i++)
			Childs.get(i).ClearFlags();
	}

	UiSet FindRoot()
	{
		UiSet UiRoot=this;
		while (UiRoot.Parent!=null) UiRoot=UiRoot.Parent;
		return UiRoot;
	}

	/**
	 * True when Ref is this node or lies below it, Ref holds every bit of LA, and each node on the
	 * path from this node down to Ref's parent holds every bit of CA.
	 */
	boolean Contains(UiSet Ref,int CA,int LA)
	{
		if (this==Ref)
			return IsAttribute(LA);
		else
		if (IsAttribute(CA))
		{
			int	NumChild=Childs.size();
			for (int i=0;i<NumChild;i++)
				if (Childs.get(i).Contains(Ref,CA,LA))
					return true;
		}
		return false;
	}

	/**
	 * A depth-first search that compares only control reference and id and ignores attributes;
	 * NumChild is passed in so the caller's size lookup is reused.
	 */
	UiSet FindFast_Childs(Object Ctrl,int CtrlId,int NumChild)
	{
		for (int i=0;i<NumChild;i++)
		{
			UiSet Match=Childs.get(i);
			if (Match.CtrlId==CtrlId&&Match.Ctrl==Ctrl) return Match;		
			int	Match_NumChild=Match.Childs.size();
			if (Match_NumChild>0)
			{
				Match=Match.FindFast_Childs(Ctrl,CtrlId,Match_NumChild);
				if (Match!=null) return Match;
			}
		}
		return null;
	}

	UiSet FindFast(Object Ctrl,int CtrlId)
	{
		if (this.Ctrl==Ctrl&&this.CtrlId==CtrlId)
			return this;
		else
		{
			int	NumChild=Childs.size();
			return (NumChild>0)? FindFast_Childs(Ctrl,CtrlId,NumChild) : null;
		}
	}

	/**
	 * A mask of 0 always passes, so Find(c,id,0,0) searches the whole subtree. A node whose
	 * control and id match but which lacks LA ends the search on that branch with null.
	 */
	UiSet Find(Object Ctrl,int CtrlId,int CA,int LA)
	{
		UiSet Match;
		if (this.Ctrl==Ctrl&&this.CtrlId==CtrlId)
			Match=((Attr&LA)==LA)? this : null;
		else
		if ((Attr&CA)==CA)
		{
			int NumChild=Childs.size();
			for (int i=0;i<NumChild;i++)
			{
				UiSet Ui=Childs.get(i);
				Match=Ui.Find(Ctrl,CtrlId,CA,LA);
				if (Match!=null) return Match;
			}
			Match=null;
		}
		else
			Match=null;
		return Match;

	}

	/**
	 * Returns the first node in preorder whose Attr holds all of LA. This node counts too, so it
	 * can return itself.
	 */
	UiSet FindFirst(int CA,int LA)
	{
		UiSet Match;
		if (IsAttribute(LA))
			Match=this;
		else
		{
			if (IsAttribute(CA))
			{
				int	NumChild=Childs.size();
				for (int i=0;i<NumChild;i++)
				{
					Match=Childs.get(i).FindFirst(CA,LA);
					if (Match!=null) return Match;
				}
			}
			Match=null;
		}
		return Match;
	}

	UiSet FindPopup(int CA,int LA)
	{
		return FindFirst(CA,LA|ATTR_POPUP);
	}

	void Scroll(float DeltaX,float DeltaY)
	{
		ScrollX+=DeltaX;
		ScrollY+=DeltaY;
	}

	void ScrollTo(float _ScrollX,float _ScrollY)
	{
		ScrollX=_ScrollX;
		ScrollY=_ScrollY;
	}

	/**
	 * Narrows the clip rectangle to this node's Area, shifted by the scroll offsets its ancestors
	 * have built up. Every child is tested, even after one hits, so Hits can gain several entries.
	 * This node is added only when no descendant hit and the point lies inside the narrowed
	 * rectangle, with the left and top edges inclusive and the right and bottom edges exclusive.
	 */
	boolean HitTestIntersect(ArrayList<UiSet> Hits,float InAreaL,float InAreaT,float InAreaR,float InAreaB,float InScrollX,float InScrollY,float x,float y,int CA,int LA)
	{
		if ((Area.left +InScrollX)>InAreaL) {InAreaL=Area.left +InScrollX;}
		if ((Area.top  +InScrollY)>InAreaT) {InAreaT=Area.top  +InScrollY;}
		if ((Area.right +InScrollX)<InAreaR) {InAreaR=Area.right +InScrollX;}
		if ((Area.bottom+InScrollY)<InAreaB) {InAreaB=Area.bottom+InScrollY;}
		boolean	SomethingHit=false;
		if (IsAttribute(CA))
		{
			// Children are shifted by this node's own scroll as well as its ancestors'.
			float NewInScrollX=InScrollX+ScrollX;
			float NewInScrollY=InScrollY+ScrollY;
			int NumChild=Childs.size();
			for (int i=0;i<NumChild;i++)
				if (Childs.get(i).HitTestIntersect(Hits,InAreaL,InAreaT,InAreaR,InAreaB,NewInScrollX,NewInScrollY,x,y,CA,LA))
				{
					SomethingHit=true;
				}
		}
		if (SomethingHit)
			return true;
		else
		if (IsAttribute(LA))
		{
			if (x>=InAreaL&&y>=InAreaT&&x<InAreaR&&y<InAreaB)
			{
				Hits.add(this);
				return true;
			}
		}
		return false;
	}

	UiSet HitTest(float x,float y,int CA,int LA)
	{
		ArrayList<UiSet> Hits=new ArrayList<UiSet>(16);
		// Starts with a clip from 0 to 32767 on both axes and no scroll.
		HitTestIntersect(Hits,0,0,32767,32767,0,0,x,y,CA,LA);
		int NumHit=Hits.size();
		UiSet Ui;
		if (NumHit==0)
			Ui=null;
		else
		if (NumHit==1)
			Ui=Hits.get(0);
		else
		{
			// With several hits and an open popup, only a hit inside that popup counts; if none of
			// the hits is inside it, the result is null, which blocks touches outside the popup.
			// Without a popup, the first hit in tree order wins.
			UiSet UiPopup=FindPopup(CA,CA);
			if (UiPopup!=null)
			{
				for (int i=0;i<NumHit;i++)
				{
					Ui=Hits.get(i);
					if (UiPopup.Contains(Ui,CA,LA)) return Ui;
				}
				Ui=null;
			}
			else
				Ui=Hits.get(0);
		}

		return Ui;
	}

	/**
	 * While a visible popup exists, a node counts as interactable only if it is visible within
	 * that popup; otherwise it must be visible from the root.
	 */
	boolean IsInteractable()
	{
		boolean	Result;
		UiSet	UiRoot=FindRoot();
		UiSet	UiPopup=UiRoot.FindPopup(ATTR_VISIBLE,ATTR_VISIBLE);
		if (UiPopup!=null)
		{
			Result=UiPopup.Contains(this,ATTR_VISIBLE,ATTR_VISIBLE);
			if (!Result) 
			{
				if (Config.logging) 
				TLog.i("Popup("+UiPopup.CtrlId+") can't see "+CtrlId);
			}
		}
		else
		{
			Result=UiRoot.Contains(this,ATTR_VISIBLE,ATTR_VISIBLE);
			if (!Result)
			{
				if (Config.logging) 
				TLog.i("Root can't see "+CtrlId);
			}
		}
		return Result;
	}

	/**
	 * Walks from this node up to the root and hides popups by clearing their visible bit, leaving
	 * them in the tree. When Recursively is false, it stops at the first popup it hides.
	 */
	void ClosePopupParental(boolean Recursively)
	{
		UiSet UiCursor=this;
		do
		{
			if (UiCursor.IsAttribute(ATTR_POPUP))
			{
				UiCursor.SubAttribute(ATTR_VISIBLE);
				if (!Recursively) return;
			}
			UiCursor=UiCursor.Parent;
		}
		while (UiCursor!=null);
	}

	/**
	 * Children are handled first and in reverse order, because each popup unlinks itself from its
	 * parent's list; going backwards keeps the indices still to be visited valid. Popups with the
	 * no-auto-close bit are removed only when Force is true.
	 */
	void CloseAllPopups(boolean Force)
	{
		int NumChild=Childs.size();
		for (int i=NumChild-1;i>=0;i--)
			Childs.get(i).CloseAllPopups(Force);
		if (IsAttribute(ATTR_POPUP))
		{
			if (Force||!IsAttribute(ATTR_PREVENT_AUTOCLOSE))
			{
				Unlink();
			}
		}
	}

	/**
	 * A hidden node skips its whole subtree. The outline colour shows state: one colour when
	 * pressed with the inside flag, another when pressed without it, and others for enabled or
	 * disabled popups and plain nodes.
	 */
	private void __Render(Canvas c,float InScrollX,float InScrollY,Paint p)
	{
		if ((Attr&ATTR_VISIBLE)!=0)
		{
			int	LineColor;
			int	LineAlpha=255;
			if ((Flag&FLAG_DOWN)!=0)
			{
				if ((Flag&FLAG_INSIDE)!=0)
					LineColor=0xFF00FF00;
				else
					LineColor=0xFFFF0000;
			}
			else
				if ((Attr&ATTR_POPUP)!=0)
				{
					if ((Attr&ATTR_ENABLE)!=0)
						LineColor=Color.argb(255,136,136,255);//Enabled, popup, not down
					else
						LineColor=0xFF0000FF;//Disabled popup
				}
				else
				{
					if ((Attr&ATTR_ENABLE)!=0)
						LineColor=0xFFFFFFFF;
					else
						LineColor=0xFF888888;
				}

			int	AlphaMask=Utils.GetAlphaMask(LineAlpha);
			// Draws a black copy shifted by one pixel under the coloured outline, so the outline
			// stands out on any background.
			p.setColor(0xFF000000&AlphaMask);
			c.drawRect(1+InScrollX+Area.left,1+InScrollY+Area.top,1+InScrollX+Area.right,1+InScrollY+Area.bottom,p);
			p.setColor(AlphaMask&LineColor);
			c.drawRect(0+InScrollX+Area.left,0+InScrollY+Area.top,0+InScrollX+Area.right,0+InScrollY+Area.bottom,p);

			int	NumChild=Childs.size();
			if (NumChild>0)
			{
				// Children are clipped to this node's area and drawn with its scroll added;
				// restore undoes the clip for the siblings drawn next.
				c.save(Canvas.CLIP_SAVE_FLAG);
				c.clipRect(InScrollX+Area.left,InScrollY+Area.top,InScrollX+Area.right,InScrollY+Area.bottom,Region.Op.INTERSECT);
				float NewInScrollX=InScrollX+ScrollX;
				float NewInScrollY=InScrollY+ScrollY;
				for (int i=0;i<NumChild;i++)
					Childs.get(i).__Render(c,NewInScrollX,NewInScrollY,p);
				c.restore();
			}
		}
	}

	/**
	 * Saves the paint's style and path effect and restores them afterwards, so the caller's Paint
	 * ends up as it was.
	 */
	void Render(Canvas c,Paint p)
	{
		Paint.Style			OldStyle=p.getStyle();
		PathEffect			OldPathFx=p.getPathEffect();
		p.setStyle(Paint.Style.STROKE);
		p.setPathEffect(DashPathFx);
		__Render(c,0,0,p);
		p.setPathEffect(OldPathFx);
		p.setStyle(OldStyle);
	}

	UiSet								Parent;
	ArrayList<UiSet>					Childs=new ArrayList<UiSet>();
	RectF								Area;
	Object								Ctrl;
	int									CtrlId;
	int									Flag;
	int									Attr;
	float								ScrollX,ScrollY;
	float								Scale=1f,Scale2;
}
