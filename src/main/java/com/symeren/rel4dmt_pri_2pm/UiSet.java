/*
 * Keeps a tree of rectangular regions, each tied to a control object and integer id, with
 * attribute bits for visibility, enablement and popups plus per-node press flags and a scroll
 * offset. Callers build the tree with Add, which reuses a matching node, and remove nodes with
 * Unlink or CloseAllPopups. HitTest walks the tree, adding up ancestor scroll offsets and clipping
 * each child to its ancestors, then prefers hits inside an open popup. Render draws the same
 * geometry as dashed outlines whose colours show each node's state.
 */
package com.symeren.rel4dmt_pri_2pm;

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
	static final int UNDEFINED_ID = -1;
	// Nested control ids: each level is packed into its own decimal slot of 4 digits
	static int Id1Pop(int id1) { return (id1+1)*10000; }
	static int Id2(int id1, int id2) { return (id1+1)*10000+(id2+1); }
	static int Id2Pop(int id1, int id2) { return (id1+1)*100000000+(id2+1)*10000; }
	static int Id3(int id1, int id2, int id3) { return (id1+1)*100000000+(id2+1)*10000+(id3+1); }
	
	static final int ATTR_VISIBLE = 1;
	static final int ATTR_ENABLE = 2;
	/**
	 * Equals 3, so IsAttribute(ATTR_ACTIVE) needs both bits set.
	 */
	static final int ATTR_ACTIVE = ATTR_ENABLE|ATTR_VISIBLE;
	
	/**
	 * Popup nodes are preferred by HitTest and closed by ClosePopupParental and CloseAllPopups,
	 * which spares ATTR_PREVENT_AUTOCLOSE nodes unless forced.
	 */
	static final int ATTR_POPUP = 4;
	static final int ATTR_PREVENT_AUTOCLOSE = 8;
	
	/**
	 * Flag bits hold press state for Render: FLAG_DOWN with FLAG_INSIDE draws green and FLAG_DOWN
	 * alone draws red.
	 */
	static final int FLAG_DOWN = 1;
	static final int FLAG_INSIDE = 2;
	static final int FLAG_SCROLL = 4;
	
	static DashPathEffect DashPathFx = new DashPathEffect(new float[]{1.f, 2.f}, 0);
	
	int Attr;
	float Scale = 1.f, Scale2;
	UiSet Parent;
	ArrayList<UiSet> Childs = new ArrayList<UiSet>();
	
	int Flag;
	/**
	 * Offsets added to every child's position during hit testing and rendering, but never to this
	 * node's own Area.
	 */
	float ScrollX, ScrollY;
	
	Object Ctrl;
	int CtrlId;
	RectF Area;
	
	UiSet(UiSet _Parent, RectF _Area, Object _Ctrl, int _CtrlId, int _Flag, int _Attr)
	{
		Parent = _Parent;
		Area = _Area;
		Ctrl = _Ctrl;
		CtrlId = _CtrlId;
		Flag = _Flag;
		Attr = _Attr;
	}
	@Override
	public String toString()
	{
		return (Ctrl==null?"?":Ctrl.getClass().getSimpleName())+":"+CtrlId;
	}

	void Clear()
	{
		Childs.clear();
		ClearFlags();
	}
	
	boolean IsAttribute(int AttrMask)
	{
		// All bits of the mask must be set, so a mask of 0 always passes; Add and Unlink rely on
		// this to search every node.
		return (Attr&AttrMask)==AttrMask;
	}
	void AddAttribute(int AttrMask)
	{
		Attr |= AttrMask;
	}
	void SubAttribute(int AttrMask)
	{
		Attr &= ~AttrMask;
	}
	void Add(UiSet Child)
	{
		Childs.add(Child);
		Child.Parent = this;
	}
	/**
	 * Returns an existing node with the same Ctrl reference and id anywhere in the subtree without
	 * changing its Area or Attr, so repeated layout passes do not create duplicates.
	 */
	UiSet Add(RectF Area, Object Ctrl, int CtrlId, int Attr)
	{
		UiSet Ui = Find(Ctrl, CtrlId, 0, 0);
		if (Ui == null)
		{
			Ui = new UiSet(null, Area, Ctrl, CtrlId, 0, Attr);
			Add(Ui);
		}
		return Ui;
	}
	UiSet Add(RectF Area, Object Ctrl, int CtrlId)
	{
		return Add(Area, Ctrl, CtrlId, ATTR_ACTIVE);
	}
	UiSet AddInf(RectF Area, float InfX, float InfY, Object Ctrl, int CtrlId)
	{
		// Grows the caller's RectF in place: inset(-2,-3) widens it by 4 and heightens it by 6.
		Area.inset(-InfX, -InfY);
		return Add(Area, Ctrl, CtrlId);
	}
	UiSet AddInf(RectF Area, float Inflate, Object Ctrl, int CtrlId)
	{
		Area.inset(-Inflate, -Inflate);
		return Add(Area, Ctrl, CtrlId);
	}
	
	void Unlink()
	{
		if (Parent != null)
		{
			Parent.Childs.remove(this);
			Parent = null;
		}
	}
	void Unlink(Object Ctrl, int CtrlId)
	{
		UiSet Ui = Find(Ctrl, CtrlId, 0, 0);
		if (Ui != null)
			Ui.Unlink();
	}
	
	void ClearFlags()
	{
		Flag = 0;
		for (int i=0,NumChild=Childs.size(); i<NumChild; i++)
		{
			Childs.get(i).ClearFlags();
		}
	}
	UiSet FindRoot()
	{
		UiSet UiRoot = this;
		while (UiRoot.Parent != null)
			UiRoot = UiRoot.Parent;
		return UiRoot;
	}
	boolean Contains(UiSet Ref, int CA, int LA)
	{
		// LA is checked only on Ref itself; CA must hold on every node above it for the search to
		// go down.
		if (this == Ref)
		{
			return IsAttribute(LA);
		}
		if (IsAttribute(CA))
		{
			for (int i=0,NumChild=Childs.size(); i<NumChild; i++)
			{
				if (Childs.get(i).Contains(Ref, CA, LA))
					return true;
			}
		}
		return false;
	}
	UiSet FindFast_Childs(Object Ctrl, int CtrlId, int NumChild)
	{
		for (int i=0; i<NumChild; i++)
		{
			UiSet Match = Childs.get(i);
			// Ctrl is compared by reference, and attributes are ignored, unlike Find.
			if (Match.CtrlId == CtrlId && Match.Ctrl == Ctrl)
			{
				return Match;
			}
			int Child_NumChild = Match.Childs.size();
			if (Child_NumChild > 0)
			{
				Match = Match.FindFast_Childs(Ctrl, CtrlId, Child_NumChild);
				if (Match != null)
					return Match;
			}
		}
		return null;
	}
	UiSet FindFast(Object Ctrl, int CtrlId)
	{
		UiSet UiResult = this;
		if (this.Ctrl != Ctrl || this.CtrlId != CtrlId)
		{
			UiResult = null;
			int NumChild = Childs.size();
			if (NumChild > 0)
			{
				UiResult = FindFast_Childs(Ctrl, CtrlId, NumChild);
			}
		}
		return UiResult;
	}
	UiSet Find(Object Ctrl, int CtrlId, int CA, int LA)
	{
		UiSet UiResult = null;
		if (this.Ctrl == Ctrl && this.CtrlId == CtrlId)
		{
			// A matching node that fails LA gives null at once; its children are not searched.
			if ((Attr&LA) == LA)
			{
				UiResult = this;
			}
		}
		else
		{
			if ((Attr&CA) == CA)
			{
				for (int i=0,NumChild=Childs.size(); i<NumChild; i++)
				{
					UiSet Match = Childs.get(i).Find(Ctrl, CtrlId, CA, LA);
					if (Match != null)
					{
						UiResult = Match;
						break;
					}
				}
			}
		}
		return UiResult;
	}
	UiSet FindFirst(int CA, int LA)
	{
		UiSet Match = this;
		if (!IsAttribute(LA))
		{
			if (!IsAttribute(CA))
				Match = null;
			else
			{
				Match = null;
				for (int i=0,NumChild=Childs.size(); i<NumChild; i++)
				{
					Match = Childs.get(i).FindFirst(CA, LA);
					if (Match != null)
						return Match;
				}
			}
		}
		return Match;
	}
	UiSet FindPopup(int CA, int LA)
	{
		return FindFirst(CA, LA|ATTR_POPUP);
	}
	void Scroll(float DeltaX, float DeltaY)
	{
		ScrollX += DeltaX;
		ScrollY += DeltaY;
	}
	void ScrollTo(float _ScrollX, float _ScrollY)
	{
		ScrollX = _ScrollX;
		ScrollY = _ScrollY;
	}
	
	boolean HitTestIntersect(ArrayList<UiSet> Hits, float InAreaL, float InAreaT, float InAreaR, float InAreaB, float InScrollX, float InScrollY, float x, float y, int CA, int LA)
	{
		{
			// Shrinks the inherited clip to this node's Area shifted by ancestor scroll; an empty
			// result makes the final bounds test fail on its own.
			if (Area.left+InScrollX > InAreaL) InAreaL = Area.left+InScrollX;
			if (Area.top+InScrollY > InAreaT) InAreaT = Area.top+InScrollY;
			if (Area.right+InScrollX < InAreaR) InAreaR = Area.right+InScrollX;
			if (Area.bottom+InScrollY < InAreaB) InAreaB = Area.bottom+InScrollY;
		}
		
		boolean SomethingHit = false;
		if (IsAttribute(CA))
		{
			// This node's own scroll moves only its children.
			InScrollX += ScrollX;
			InScrollY += ScrollY;
			for (int i=0,NumChild=Childs.size(); i<NumChild; i++)
			{
				if (Childs.get(i).HitTestIntersect(Hits, InAreaL, InAreaT, InAreaR, InAreaB, InScrollX, InScrollY, x, y, CA, LA))
					SomethingHit = true;
			}
		}
		
		// Only the deepest hit nodes are recorded: a parent is added only when none of its
		// descendants were hit. Bounds are half-open, so x equal to the right edge misses.
		if (SomethingHit)
		{
			return true;
		}
		else
		{
			if (IsAttribute(LA) && x >= InAreaL && y >= InAreaT && x < InAreaR && y < InAreaB)
			{
				Hits.add(this);
				return true;
			}
			else
				return false;
		}
	}
	
	UiSet HitTest(float x, float y, int CA, int LA)
	{
		final int MAX_HITS = 16;
		ArrayList<UiSet> Hits = new ArrayList<UiSet>(MAX_HITS);
		//	Find all objects intersecting the area
		HitTestIntersect(Hits, 0, 0, 32767, 32767, 0, 0, x, y, CA, LA);

		int NumHit = Hits.size();
		if (NumHit == 0)
		{
			return null;
		}
		if (NumHit == 1)
		{
			return Hits.get(0);
		}
		else
		{
			// With several hits, an open popup only lets its own controls be hit
			final UiSet UiPopup = FindPopup(CA, CA);
			if (UiPopup != null)
			{
				for (int i=0; i<NumHit; i++)
				{
					final UiSet Ui = Hits.get(i);
					if (UiPopup.Contains(Ui, CA, LA))
						return Ui;
				}
				// Hits that all lie outside the open popup are swallowed instead of falling
				// through to the controls beneath.
				return null;
			}
			else
			{
				// The first hit comes from the earliest child in insertion order.
				return Hits.get(0);
			}
		}
	}
	boolean IsInteractable()
	{
		// Visible here means every node from the root, or from the first visible popup, down to
		// this node has ATTR_VISIBLE.
		UiSet UiRoot = FindRoot();
		UiSet UiPopup = UiRoot.FindPopup(ATTR_VISIBLE, ATTR_VISIBLE);
		boolean Contains;
		if (UiPopup != null)
		{
			Contains = UiPopup.Contains(this, ATTR_VISIBLE, ATTR_VISIBLE);
			if (!Contains)
			{
				if (Config.logging) TLog.i("Popup("+UiPopup.CtrlId+") can't see "+CtrlId);
			}
		}
		else
		{
			Contains = UiRoot.Contains(this, ATTR_VISIBLE, ATTR_VISIBLE);
			if (!Contains)
			{
				if (Config.logging) TLog.i("Root can't see "+CtrlId);
			}
		}
		return Contains;
	}
	void ClosePopupParental(boolean Recursively)
	{
		UiSet UiCursor = this;
		do
		{
			// Popups are hidden, not unlinked; the walk starts at this node and stops at the first
			// popup unless Recursively is set.
			if (UiCursor.IsAttribute(UiSet.ATTR_POPUP))
			{
				UiCursor.SubAttribute(UiSet.ATTR_VISIBLE);
				if (!Recursively)
					break;
			}
			UiCursor = UiCursor.Parent;
		}
		while (UiCursor != null);
	}
	void CloseAllPopups(boolean Force)
	{
		// Goes backwards because a child's Unlink removes it from this Childs list, which would
		// shift later indices in a forward loop.
		for (int i=Childs.size()-1; i>=0; i--)
		{
			Childs.get(i).CloseAllPopups(Force);
		}
		if (IsAttribute(ATTR_POPUP))
		{
			if (Force || !IsAttribute(ATTR_PREVENT_AUTOCLOSE))
			{
				Unlink();
			}
		}
	}
	
	private void __Render(Canvas canvas, float InScrollX, float InScrollY, Paint paint)
	{
		if ((Attr&ATTR_VISIBLE) != 0)
		{
			// Colours: pressed gives green or red; otherwise an enabled popup is light blue, a
			// disabled one blue, and other nodes white or gray.
			final int LineAlpha = 255;
			final int LineColor;
			if ((Flag&FLAG_DOWN) != 0)
			{
				if ((Flag&FLAG_INSIDE) != 0)
					LineColor = Color.GREEN;
				else
					LineColor = Color.RED;
			}
			else
			{
				if ((Attr&ATTR_POPUP) != 0)
				{
					if ((Attr&ATTR_ENABLE) != 0)
						LineColor = Color.argb(255, 136, 136, 255);
					else
						LineColor = Color.BLUE;
				}
				else
				{
					if ((Attr&ATTR_ENABLE) != 0)
						LineColor = Color.WHITE;
					else
						LineColor = Color.GRAY;
				}
			}
			
			int AlphaMask = Utils.GetAlphaMask(LineAlpha);
			
			// Dark shadow offset by one pixel, then the colored outline
			paint.setColor(0xFF000000 & AlphaMask);
			canvas.drawRect(+1+Area.left+InScrollX, +1+Area.top+InScrollY, +1+Area.right+InScrollX, +1+Area.bottom+InScrollY, paint);
			
			
			paint.setColor(LineColor & AlphaMask);
			canvas.drawRect(+0+Area.left+InScrollX, +0+Area.top+InScrollY, +0+Area.right+InScrollX, +0+Area.bottom+InScrollY, paint);
			
			int NumChild = Childs.size();
			if (NumChild > 0)
			{
				// Children are clipped to this node's outline, and restore drops the clip so
				// siblings are unaffected.
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(Area.left+InScrollX, Area.top+InScrollY, Area.right+InScrollX, Area.bottom+InScrollY, Region.Op.INTERSECT);
				InScrollX += ScrollX;
				InScrollY += ScrollY;
				for (int i=0; i<NumChild; i++)
				{
					Childs.get(i).__Render(canvas, InScrollX, InScrollY, paint);
				}
				canvas.restore();
			}
		}
	}
	void Render(Canvas canvas, Paint paint)
	{
		// The caller's paint style and path effect are restored afterwards so the shared Paint
		// comes back unchanged.
		final Paint.Style OldStyle = paint.getStyle();
		final PathEffect OldPathFx = paint.getPathEffect();
		paint.setStyle(Paint.Style.STROKE);
		paint.setPathEffect(DashPathFx);
		__Render(canvas, 0, 0, paint);
		paint.setPathEffect(OldPathFx);
		paint.setStyle(OldStyle);
	}
}
