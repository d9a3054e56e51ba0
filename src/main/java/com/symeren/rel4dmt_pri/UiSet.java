/*
 * Keeps a tree of rectangular UI regions, each tied to a control object and id, with attribute
 * bits that gate searches and hit tests, a per-node scroll offset for children, and a debug
 * renderer. Add searches the whole subtree before inserting, so each control/id pair appears once;
 * searches compare Ctrl by reference. HitTest walks the tree carrying a shrinking clip rectangle
 * and the accumulated scroll, and prefers the deepest nodes hit. When several nodes are hit and a
 * popup exists, only hits inside the popup count. Render draws dashed outlines clipped the same
 * way, and the popup helpers hide or unlink popup nodes.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;

//=====================================================================================
class UiSet
{
    /**
     * Bits kept in Flag for pointer state: __Render draws FLAG_DOWN in green with FLAG_INSIDE and
     * in red without it. ClearFlags resets these bits across a subtree.
     */
    static final int FLAG_SCROLL = 4;
    static final int FLAG_INSIDE = 2;
    static final int FLAG_DOWN   = 1;

    /**
     * Bits kept in Attr. ATTR_ACTIVE is 3, the union of ATTR_VISIBLE and ATTR_ENABLE, so
     * IsAttribute(ATTR_ACTIVE) needs both bits.
     */
    static final int ATTR_VISIBLE = 1;
    static final int ATTR_ENABLE  = 2;
    static final int ATTR_ACTIVE  = 3;
    static final int ATTR_POPUP = 4;
    static final int ATTR_PREVENT_AUTOCLOSE = 8;

    static final int    UNDEFINED_ID = -1;
    /**
     * Dash pattern of one pixel drawn and two skipped, used for every outline in Render.
     */
    static DashPathEffect DashPathFx = new DashPathEffect (new float[] {1,2}, 0);

    UiSet               Parent;
    RectF               Area;
    float               Scale = 1f;
    float               ScrollX, ScrollY;
    float               Scale2;
    Object              Ctrl;
    int                 CtrlId;
    int                 Attr;
    int                 Flag;
    /**
     * Child order decides which node Find, FindFirst and HitTest report first, and later children
     * draw over earlier ones.
     */
    ArrayList<UiSet> Childs = new ArrayList<UiSet>();

    /**
     * Packs control ids into decimal slots, for example Id1Pop(0) is 10000, Id2(0,0) is 10001 and
     * Id3(0,0,0) is 100010001. The forms that multiply id1+1 by 100000000 stay within int range
     * only for id1 up to 19.
     */
    static int   Id1Pop(int id1)	{ return     (id1+1) * 10000; }
    static int  Id2Pop(int id1, int id2)	{ return (id1+1) * 100000000 + (id2+1) * 10000; }
    static int   Id2(int id1, int id2)	{ return     (id1+1) * 10000     + (id2+1); }
    static int   Id3(int id1, int id2, int id3) { return (id1+1)*100000000 + (id2+1)*10000 + (id3+1); }

    //-------------------------------------------------------------------------------
    @Override public String toString ()
    {
        String s = (Ctrl == null)? "?": Ctrl.getClass().getSimpleName();
        return s + ":" + CtrlId;
    }

    //-------------------------------------------------------------------------------
    UiSet (UiSet _Parent, RectF _Area, Object _Ctrl, int _CtrlId, int _Flag, int _Attr)
    {
        Parent = _Parent;
        Area = _Area;
        Ctrl = _Ctrl;
        CtrlId = _CtrlId;
        Flag = _Flag;
        Attr = _Attr;
    }

    //-------------------------------------------------------------------------------
    void Clear ()
    {
        // ClearFlags runs after the children are dropped, so only this node's flags are reset
        // here.
        Childs.clear();
        ClearFlags();
    }

    //-------------------------------------------------------------------------------
    boolean IsAttribute (int AttrMask)
    {
        // True only when every bit of the mask is set, so a mask of 0 always matches; Add and
        // Unlink pass 0 to search with no attribute limits.
        return (Attr & AttrMask) == AttrMask;
    }
    void AddAttribute (int AttrMask)    { Attr|=  AttrMask; }
    void SubAttribute (int AttrMask)    { Attr&= ~AttrMask; }

    //-------------------------------------------------------------------------------
    void Add (UiSet Child)
    {
        // Sets the child's Parent but leaves it in any previous parent's list, so a node that
        // already has a parent should be unlinked first.
        Childs.add(Child);
        Child.Parent = this;
    }
    
    //-------------------------------------------------------------------------------
    UiSet Add (RectF Area, Object Ctrl, int CtrlId, int Attr)
    {
        // Searches the whole subtree, not only the direct children. An existing node is returned
        // unchanged with its old Area and Attr; otherwise a new node is appended to this node.
        UiSet Ui = Find(Ctrl, CtrlId, 0, 0);
        if(Ui == null) {
            Ui = new UiSet(null, Area, Ctrl, CtrlId, 0, Attr);
            Add(Ui);
        }
        return Ui;
    }

    //-------------------------------------------------------------------------------
    UiSet Add (RectF Area, Object Ctrl, int CtrlId)
    {
        return Add(Area, Ctrl, CtrlId, ATTR_ACTIVE);
    }
    
    UiSet AddInf (RectF Area, float InfX, float InfY, Object Ctrl, int CtrlId)
    {
        // RectF.inset with negative amounts grows the caller's rectangle in place, so inflating
        // (10,10,20,20) by 4 gives (6,6,24,24), and that same object is kept as Area.
        Area.inset(-InfX, -InfY);
        return Add(Area, Ctrl, CtrlId);
    }
    UiSet AddInf (RectF Area, float Inflate, Object Ctrl, int CtrlId)
    {
        Area.inset(-Inflate, -Inflate);
        return Add(Area, Ctrl, CtrlId);
    }

    //-------------------------------------------------------------------------------
    void Unlink ()
    {
        // ArrayList.remove uses equals, which UiSet does not override, so this exact node is
        // removed; a node without a parent is left as is.
        if(Parent != null) {
            Parent.Childs.remove(this);
            Parent = null;
        }
    }
    
    //-------------------------------------------------------------------------------
    void Unlink (Object Ctrl, int CtrlId)
    {
        UiSet Ui = Find(Ctrl, CtrlId, 0, 0);
        if(Ui != null) Ui.Unlink();
    }

    //-------------------------------------------------------------------------------
    void ClearFlags ()
    {
        Flag = 0;
        final int NumChild = Childs.size();
        for(int i=0; i<NumChild; i++) {
            UiSet Child = Childs.get(i);
            Child.ClearFlags();
        }
    }

    //-------------------------------------------------------------------------------
    UiSet FindRoot ()
    {
        UiSet UiRoot = this;
        while(UiRoot.Parent != null) UiRoot = UiRoot.Parent;
        return UiRoot;
    }

    //-------------------------------------------------------------------------------
    boolean Contains (UiSet Ref, int CA, int LA)
    {
        boolean found;
        // True when Ref is reached through nodes that each carry the CA bits and Ref itself
        // carries the LA bits. Ref's own CA bits are not checked, and a node that fails CA hides
        // its whole subtree.
        if(this == Ref) found = IsAttribute(LA);
        else {
            if(!IsAttribute(CA))  found = false;
            else {
                final int NumChild = Childs.size();
                for(int i=0; i<NumChild; i++) {
                    UiSet Child = Childs.get(i);
                    if(Child.Contains(Ref, CA, LA)) return true;
                }
                found = false;
            }
        }
        return found;
    }
    
    //-------------------------------------------------------------------------------
    UiSet FindFast_Childs (Object Ctrl, int CtrlId, int NumChild)
    {
        UiSet Match;
        for(int i=0; i<NumChild; i++) {
            Match = Childs.get(i);
            // Matches the identical Ctrl reference and CtrlId, ignores attributes, and searches
            // depth-first in child order.
            if(Match.CtrlId == CtrlId && Match.Ctrl == Ctrl) {
                return Match;
            }
            final int Child_NumChild = Match.Childs.size();
            if(Child_NumChild > 0) {
                Match = Match.FindFast_Childs(Ctrl, CtrlId, Child_NumChild);
                if(Match != null) return Match;
            }
        }
        Match = null;
        return Match;
    }
    
    //-------------------------------------------------------------------------------
    UiSet FindFast (Object Ctrl, int CtrlId)
    {
        UiSet self =  this;
        if(this.Ctrl != Ctrl || this.CtrlId != CtrlId) {
            UiSet Match;

            final int NumChild = Childs.size();
            if(NumChild > 0) Match = FindFast_Childs(Ctrl,CtrlId, NumChild);
            else             Match = null;
            return Match;
        }
        return self;
    }

    //-------------------------------------------------------------------------------
    UiSet Find (Object Ctrl, int CtrlId, int CA, int LA)
    {
        UiSet self =  this;
        UiSet result = null;
        // A node that matches the control and id but lacks the LA bits yields null, and its
        // children are not searched for another match.
        if(this.Ctrl == Ctrl && this.CtrlId == CtrlId) result = ((Attr & LA) != LA)? null: self;
        else {
            if((Attr & CA) == CA) {
                final int NumChild = Childs.size();
                for(int i=0; i<NumChild; i++) {
                    UiSet Child = Childs.get(i);
                    UiSet Match = Child.Find(Ctrl, CtrlId, CA, LA);
                    if(Match != null) return Match;
                }
            }
        }
        return result;
    }

    //-------------------------------------------------------------------------------
    UiSet FindFirst (int CA, int LA)
    {
        UiSet Match = this;
        // Pre-order search: returns this node if it has the LA bits, otherwise the first such
        // descendant reached through nodes with the CA bits, or null if there is none.
        if(!IsAttribute(LA)) {
            if(IsAttribute(CA)) {
                final int NumChild = Childs.size();
                for(int i=0; i<NumChild; i++) {
                    UiSet Child = Childs.get(i);
                    Match = Child.FindFirst(CA, LA);
                    if(Match != null) return Match;
                }
                Match = null;
            } else Match = null;
        }
        return Match;
    }
    UiSet FindPopup (int CA, int LA)
    {
        // Adds ATTR_POPUP to the required bits, so only popup nodes qualify.
        return FindFirst(CA, ATTR_POPUP|LA);
    }

    //-------------------------------------------------------------------------------
    void Scroll (float DeltaX, float DeltaY)
    {
        // The offsets move this node's children in HitTestIntersect and __Render; this node's own
        // Area is not shifted by them.
        ScrollX += DeltaX;
        ScrollY += DeltaY;
    }
    void ScrollTo (float _ScrollX, float _ScrollY)
    {
        ScrollX = _ScrollX;
        ScrollY = _ScrollY;
    }

    //-------------------------------------------------------------------------------
    boolean HitTestIntersect (ArrayList<UiSet> Hits, float InAreaL, float InAreaT, float InAreaR, float InAreaB, float InScrollX, float InScrollY, float x, float y, int CA, int LA)
    {
{// cut intersection
        // Narrows the incoming clip to this node's Area shifted by its ancestors' scroll. For
        // example, a child with left 110 and right 130 under a parent with ScrollX -20 and a clip
        // of 0..100 becomes 90..100.
        if(Area.left  + InScrollX > InAreaL) InAreaL = Area.left  + InScrollX;
        if(Area.top   + InScrollY > InAreaT) InAreaT = Area.top   + InScrollY;
        if(Area.right + InScrollX < InAreaR) InAreaR = Area.right + InScrollX;
        if(Area.bottom+ InScrollY < InAreaB) InAreaB = Area.bottom+ InScrollY;
}
        boolean SomethingHit = false;
        // Children are visited only when this node has the CA bits, and each child gets the
        // narrowed clip plus this node's scroll. Every child is tested, so several siblings can
        // end up in Hits.
        if(IsAttribute(CA)) {
            float childScrollX = InScrollX + ScrollX;
            float childScrollY = InScrollY + ScrollY;
            final int NumChild = Childs.size();
            for(int i=0; i<NumChild; i++) {
                UiSet Child = Childs.get(i);
                if(Child.HitTestIntersect(Hits, InAreaL, InAreaT, InAreaR, InAreaB, childScrollX, childScrollY, x, y, CA, LA)) {
                    SomethingHit = true;
                }
            }
        }
        boolean z;
        // A node whose descendants were hit is not added itself, so Hits holds the deepest nodes.
        if(SomethingHit) z = true;
        else {
            // The inside test is half-open, so a point on the right or bottom edge misses, and a
            // clip narrowed to nothing misses every point.
            if(!IsAttribute(LA))                     z = false;
            else if (x <  InAreaL || y <  InAreaT || x >= InAreaR || y >= InAreaB) z = false;
            else {
                Hits.add(this);
                z = true;
            }
        }
        return z;
    }
    UiSet HitTest (float x, float y, int CA, int LA)
    {
        final ArrayList<UiSet> Hits = new ArrayList<UiSet>(16);
        // The starting clip spans 0 to 0x7fff on both axes, so points with negative coordinates
        // never hit.
        final float MAX_SCREEN_SIZE = 0x7fff;
        final float InfScreenAreaL = 0;
        final float InfScreenAreaT = 0;
        final float InfScreenAreaR = MAX_SCREEN_SIZE;
        final float InfScreenAreaB = MAX_SCREEN_SIZE;
        HitTestIntersect(Hits, InfScreenAreaL, InfScreenAreaT, InfScreenAreaR, InfScreenAreaB, 0f, 0f, x, y, CA, LA);
        final int NumHit = Hits.size();
        UiSet Ui;
        // A single hit is returned even while a popup is open; the popup rule applies only to two
        // or more hits.
        if(NumHit == 0) Ui = null;
        else if(NumHit == 1) Ui = Hits.get(0);
        else {
            // The popup is looked up with CA as both the descent bits and the required bits. The
            // first hit in list order inside its subtree wins, and if no hit is inside, null
            // blocks the input.
            UiSet UiPopup = FindPopup(CA, CA);
            if(UiPopup != null) {// if there's a popup, allow only popup subtree to have input
                for(int i=0; i<NumHit; i++) {
                    Ui = Hits.get(i);
                    if(UiPopup.Contains(Ui, CA, LA)) return Ui;
                }
                return null;
            }
            Ui = Hits.get(0);
        }
        return Ui;
    }

    //-------------------------------------------------------------------------------
    boolean IsInteractable ()
    {
        UiSet UiRoot = FindRoot();
        // A visible popup found from the root takes over the test, and otherwise the test starts
        // at the root. Either way, this node counts only if it and every node down to it are
        // visible.
        UiSet UiPopup = UiRoot.FindPopup(ATTR_VISIBLE, ATTR_VISIBLE);
        boolean Contains;
        if(UiPopup != null) {
            Contains = UiPopup.Contains(this, ATTR_VISIBLE, ATTR_VISIBLE);
            if(!Contains && Config.logging) TLog.i("Popup(" + UiPopup.CtrlId + ") can't see " + CtrlId);
        } else {
            Contains = UiRoot .Contains(this, ATTR_VISIBLE, ATTR_VISIBLE);
            if(!Contains && Config.logging) TLog.i("Root can't see " + CtrlId);
        }
        return Contains;
    }

    //-------------------------------------------------------------------------------
    void ClosePopupParental (boolean Recursively)
    {
        // Starts at this node and walks up through its parents, hiding each popup by clearing
        // ATTR_VISIBLE; without Recursively it stops after the nearest popup. The nodes stay in
        // the tree.
        UiSet UiCursor = this;
        do {
            if(UiCursor.IsAttribute(ATTR_POPUP)) {
                UiCursor.SubAttribute(ATTR_VISIBLE);
                if(!Recursively) break;
            }
            UiCursor = UiCursor.Parent;
        } while(UiCursor != null);
    }
    void CloseAllPopups (boolean Force)
    {
        final int NumChild = Childs.size();
        // Walks children from last to first because a popup child unlinks itself from Childs, and
        // going backwards keeps the indices still to visit valid.
        for(int i=NumChild-1; i>=0; i--) {
            UiSet Child = Childs.get(i);
            Child.CloseAllPopups(Force);
        }
        // Popups marked ATTR_PREVENT_AUTOCLOSE are unlinked only when Force is set. The node this
        // is called on is unlinked too if it is a popup with a parent.
        if(IsAttribute(ATTR_POPUP) && (Force || !IsAttribute(ATTR_PREVENT_AUTOCLOSE))) Unlink();
    }

    //-------------------------------------------------------------------------------
    private void __Render (Canvas canvas, float InScrollX, float InScrollY, Paint paint)
    {
        // An invisible node draws nothing, and neither do any of its children.
        if( (Attr & ATTR_VISIBLE) != 0 ) {
            int A = 255;
            int LineColor;
            // Pressed state takes precedence over the attribute colors.
            if( (Flag & FLAG_DOWN) != 0 ) {
                if( (Flag & FLAG_INSIDE) != 0 ) LineColor = 0x00ff00 | 0xff000000;
                else                            LineColor = 0xff0000 | 0xff000000;
            } else if( (Attr & ATTR_POPUP) != 0 ) {
                if( (Attr & ATTR_ENABLE) != 0 ) LineColor = Color.argb(0xFF, 0x88, 0x88, 0xFF);
                else                            LineColor = 0x0000ff | 0xff000000;
            } else if( (Attr & ATTR_ENABLE) != 0 ) {
                LineColor = 0xffffff | 0xff000000;
            } else {
                LineColor = 0x888888 | 0xff000000; // ui inactive color
            }
            int AlphaMask = Utils.GetAlphaMask(A);
            // ~0xffffff is opaque black, drawn one pixel right and down as a shadow before the
            // colored outline goes on top.
            paint.setColor(~0xffffff & AlphaMask); // shadow
            {
            canvas.drawRect( 1f + (Area.left + InScrollX), 1f + (Area.top    + InScrollY),
                             1f + (Area.right+ InScrollX), 1f + (Area.bottom + InScrollY), paint);
            }
            paint.setColor(LineColor & AlphaMask);
            {
            canvas.drawRect( 0f + (Area.left + InScrollX), 0f + (Area.top    + InScrollY),
                             0f + (Area.right+ InScrollX), 0f + (Area.bottom + InScrollY), paint);
            }
            
            final int NumChild = Childs.size();
            if(NumChild > 0) {
                // Children are clipped to this node's scrolled area, and the save/restore pair
                // keeps that clip from applying to siblings.
                canvas.save(Canvas.CLIP_SAVE_FLAG);
                canvas.clipRect(Area.left + InScrollX,Area.top    + InScrollY,
                                Area.right+ InScrollX,Area.bottom + InScrollY, Region.Op.INTERSECT);
                float childScrollX = InScrollX + ScrollX;
                float childScrollY = InScrollY + ScrollY;
                for(int i=0; i<NumChild; i++) {
                    UiSet Child = Childs.get(i);
                    Child.__Render(canvas, childScrollX, childScrollY, paint);
                }
                canvas.restore();
            }
        }
    }
    void Render (Canvas canvas, Paint paint)
    {
        // The caller's paint style and path effect are restored afterwards, so the dashed stroke
        // does not carry over to later drawing.
        Paint.Style OldStyle = paint.getStyle();
        PathEffect OldPathFx = paint.getPathEffect();
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(DashPathFx);
        __Render(canvas, 0f, 0f, paint);
        paint.setPathEffect(OldPathFx);
        paint.setStyle(OldStyle);
    }
}
