/*
 * Base node of a tree of on-screen controls. Each node holds a rectangle relative to its parent, a
 * child list and a back-pointer to its parent. Drawing lazily runs create and layout, turns
 * relative rects into absolute ones and then draws the node before its children. A vertical scroll
 * control clips and shifts the drawing of its children. Commands, touches, drag and scroll events
 * climb the parent chain through overridable hooks. Each node also keeps named auto-resources
 * whose bitmaps are recycled when they are replaced, popped, cleared or destroyed.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.InputType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

class ACtrl {
    static final int UAnc00 = 0;
    /**
     * Packed anchors combine an X anchor in bits 0-1 with a Y anchor in bits 4-5; for example
     * UAncH1 = XAncH (1) | YAnc1 (32) = 33, and masking 33 with YAncMask gives 32.
     */
    static final int UAnc01 = 32;
    static final int UAnc0H = 16;
    static final int UAnc10 = 2;
    static final int UAnc11 = 34;
    static final int UAnc1H = 18;
    static final int UAncH0 = 1;
    static final int UAncH1 = 33;
    static final int UAncHH = 17;
    static final int XAnc0 = 0;
    static final int XAnc1 = 2;
    static final int XAncH = 1;
    static final int XAncMask = 3;
    static final int XAncShift = 0;
    static final int YAnc0 = 0;
    static final int YAnc1 = 32;
    static final int YAncH = 16;
    static final int YAncMask = 48;
    static final int YAncShift = 4;

    MainActivity mActivity;
    Handler mHandler;
    AWindow mWindow;
    int mCtrlId = -1;
    String mCtrlText;
    float mCtrlTextSize;
    boolean mCtrlTextAutoSize = true;
    boolean mCtrlTextBold;
    Rect mCtrlRect = new Rect();
    Rect mCtrlRectOut = new Rect();
    int mCtrlFgColor;
    int mCtrlBgColor;
    final ArrayList<ACtrl> mCtrlChilds = new ArrayList<>();
    ACtrl mCtrlParent;
    boolean mCtrlHasCmd;
    boolean mCtrlShouldLayout = true;
    boolean mCtrlShouldCreate = true;
    /**
     * Window size is cached once at construction and is not refreshed here if the window later
     * changes.
     */
    int ww, wh; // WinW, WinH

    boolean mFinalized;
    private boolean EverDrawn = false;

    ACtrl(MainActivity Activity, int CtrlId) {
        TLog.v(this + ".ctor");
        mActivity = Activity;
        mHandler = mActivity.mHandler;
        mWindow = mActivity.mWindow;
        ww = mWindow.WinW;
        wh = mWindow.WinH;
        mCtrlId = CtrlId;
        mCtrlFgColor = Color.BLACK;
        mCtrlBgColor = Color.TRANSPARENT;
        // Default text size is 5% of window height, so a 1000-pixel-high window gives 50.
        mCtrlTextSize = wh * 0.05f;
    }

    void Ctrl_SetTextAttr(boolean Bold, boolean AutoSize, float Size) {
        mCtrlTextBold = Bold;
        mCtrlTextAutoSize = AutoSize;
        mCtrlTextSize = Size;
    }

    void Ctrl_SetTextAutoSize(boolean Auto) {
        mCtrlTextAutoSize = Auto;
    }

    /**
     * An explicit size switches auto-sizing off, so a later auto-size pass will not overwrite it.
     */
    void Ctrl_SetTextSize(float TextSize) {
        mCtrlTextAutoSize = false;
        mCtrlTextSize = TextSize;
    }

    void Ctrl_SetTextBold(boolean Bold) {
        mCtrlTextBold = Bold;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mCtrlId + ")";
    }

    void Ctrl_PrintTree(int Depth) {
        StringBuilder sb = new StringBuilder();
        // Indents one space per tree level, so depth 2 prints two spaces before the name.
        for (int i = 0; i < Depth; i++) {
            sb.append(' ');
        }
        sb.append(this.toString());

        TLog.i(sb.toString());
        final int NumChilds = mCtrlChilds.size();
        for (int i = 0; i < NumChilds; i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            Ctrl.Ctrl_PrintTree(Depth + 1);
        }
    }

    boolean Ctrl_IsUi(UiSet Ui) {
        return Ui != null && Ui.Ctrl == this;
    }

    static boolean Ctrl_IsUi(UiSet Ui, Object Ctrl, int CtrlId) {
        return Ui != null && Ui.Ctrl == Ctrl && Ui.CtrlId == CtrlId;
    }

    static boolean Ctrl_IsUi(UiSet Ui, Object Ctrl, int CtrlId, boolean WithInside) {
        // With WithInside false the inside flag is ignored; with true, the entry must also carry
        // UiSet.FLAG_INSIDE.
        return Ui != null && Ui.Ctrl == Ctrl && Ui.CtrlId == CtrlId && (!WithInside || (Ui.Flag & UiSet.FLAG_INSIDE) != 0);
    }

    void Ctrl_AddToCommands(UiSet UiRoot) {
        // Registers only controls marked as having a command, and only once per UiRoot, because
        // FindFast keyed on this control and id blocks duplicates across repeated draws.
        if (mCtrlHasCmd && UiRoot != null  && UiRoot.FindFast(this, mCtrlId) == null) {
            // The hit rectangle is the absolute output rect from the last layout, copied into a
            // new RectF.
            UiRoot.Add(new RectF(mCtrlRectOut), this, mCtrlId);
        }
    }

    void Ctrl_InvalidateCommands() {
        ACtrl Root = Ctrl_GetRoot();
        // Only a tree whose root is an AView gets flagged; a detached subtree invalidates nothing.
        if (Root instanceof AView) {
            ((AView)Root).UiInvalidated = true;
        }
    }

    void Ctrl_AttachChild(ACtrl Child) {
        String tag = this + ".AttachChild: " + Child;
        TLog.v(tag);
        // Attaching the same child twice is ignored, so no duplicate draw or layout happens.
        if (!mCtrlChilds.contains(Child)) {
            mCtrlChilds.add(Child);
            Child.mCtrlParent = this;
            // The parent is marked for relayout, so the new child gets its absolute rect on the
            // next draw.
            mCtrlShouldLayout = true;
            TLog.v(tag + " :Done");

            this.Ctrl_InvalidateCommands();
        }
    }

    void Ctrl_AttachParent(ACtrl Parent) {
        if (Parent != null) {
            Parent.Ctrl_AttachChild(this);
        }
    }

    void Ctrl_DetachChild(ACtrl Child, boolean Destroy) {
        String tag = this + ".DetachChild: " + Child;
        TLog.v(tag);

        // With Destroy, Ctrl_Destroy already detaches the child through its own parent pointer, so
        // when that parent is this control the contains check below finds nothing left to remove.
        if (Destroy) {
            Child.Ctrl_Destroy();
        } else {
            // Without Destroy the child survives, but its auto-resource bitmaps are still
            // recycled.
            Child.ClearAutoRes();
        }

        if (mCtrlChilds.contains(Child)) {
            mCtrlChilds.remove(Child);
            Child.mCtrlParent = null;
            mCtrlShouldLayout = true;
            TLog.v(tag + " :Done");
            this.Ctrl_InvalidateCommands();
        }
    }

    void Ctrl_DetachAllChilds(boolean Destroy) {
        String tag = this + ".DetachAllChilds";
        TLog.v(tag);

        if (mCtrlChilds.size() > 0) {
            if (Destroy) {
                // Destroys from the end; each Ctrl_Destroy detaches the child through this parent,
                // so the remove below is usually a no-op and the loop still shrinks the list every
                // pass.
                while (mCtrlChilds.size() > 0) {
                    int Last = mCtrlChilds.size() - 1;
                    ACtrl Child = mCtrlChilds.get(Last);
                    Child.Ctrl_Destroy();
                    Child.mCtrlParent = null;
                    mCtrlChilds.remove(Child);
                }
            } else {
                // Children are only unlinked and stripped of auto-resources here; their OnDestroy
                // is not called.
                for (int i = 0; i < mCtrlChilds.size(); i++) {
                    ACtrl Ctrl = mCtrlChilds.get(i);
                    Ctrl.ClearAutoRes();
                    Ctrl.mCtrlParent = null;
                }
                mCtrlChilds.clear();
            }
            mCtrlShouldLayout = true;
            TLog.v(tag + " :Done");
            this.Ctrl_InvalidateCommands();
        }
    }

    void Ctrl_DetachParent(boolean Destroy) {
        if (mCtrlParent != null) {
            mCtrlParent.Ctrl_DetachChild(this, Destroy);
        }
    }

    ACtrl Ctrl_FindInDescendants(ACtrl FindCtrl) {
        ACtrl Found;
        // Depth-first pre-order search by identity; it returns the match itself or null, and leaf
        // children are not descended into.
        for (ACtrl Ctrl : mCtrlChilds) {
            if  (Ctrl == FindCtrl) return Ctrl;
            if (Ctrl.mCtrlChilds.size() <= 0) continue;
            Found = Ctrl.Ctrl_FindInDescendants(FindCtrl);
            if (Found != null) return Found;
        }
        return null;
    }

    ACtrl Ctrl_FindWithType(Class<?> Type, boolean Deep) {
        ACtrl Found;
        int NumChils = mCtrlChilds.size();
        for (int i = 0; i < NumChils; i++) {
            Found = mCtrlChilds.get(i);
            // isInstance also matches subclasses, so the first descendant in pre-order of Type or
            // any subtype wins.
            if (Type.isInstance(Found)) {
                return Found;
            }
            if (Deep && Found.mCtrlChilds.size() > 0) {
                Found = Found.Ctrl_FindWithType(Type, Deep);
                if (Found != null) {
                    return Found;
                }
            }
        }
        return null;
    }

    ACtrl Ctrl_FindWithTypeAndId(Class<?> Type, int CtrlId, boolean Deep) {
        ACtrl Found;
        int NumChils = mCtrlChilds.size();
        for (int i = 0; i < NumChils; i++) {
            Found = mCtrlChilds.get(i);
            // Ids need not be unique; the first matching child in pre-order is returned.
            if (Found.mCtrlId == CtrlId && Type.isInstance(Found)) {
                return Found;
            }
            if (Deep && Found.mCtrlChilds.size() > 0) {
                Found = Found.Ctrl_FindWithTypeAndId(Type, CtrlId, Deep);
                if (Found != null) {
                    return Found;
                }
            }
        }
        return null;
    }

    ACtrl Ctrl_FindWithId(int CtrlId, boolean Deep) {
        ACtrl Found;
        int NumChils = mCtrlChilds.size();

        for (int i = 0; i < NumChils; i++) {
            Found = mCtrlChilds.get(i);
            // With Deep false only direct children are checked.
            if (Found.mCtrlId == CtrlId) {
                return Found;
            }
            if (Deep && Found.mCtrlChilds.size() > 0) {
                Found = Found.Ctrl_FindWithId(CtrlId, Deep);
                if (Found != null) {
                    return Found;
                }
            }
        }
        return null;
    }

    ACtrl Ctrl_GetRoot() {
        ACtrl Ctrl = this;
        while (Ctrl.mCtrlParent != null) {
            Ctrl = Ctrl.mCtrlParent;
        }
        return Ctrl;
    }

    private void Ctrl_Layout() {
        // The flag is cleared first, so any request made during the hooks or the child layouts can
        // be detected.
        mCtrlShouldLayout = false;
        // The default OnLayoutBegin fails for an empty rect, which leaves the control dirty so the
        // next draw retries.
        if (!this.OnLayoutBegin(mCtrlShouldCreate)) {
            mCtrlShouldLayout = true;
        }
        mCtrlRectOut.set(mCtrlRect);
        if (mCtrlParent != null) {
            // Parents are laid out before children, so the parent's output rect is already
            // absolute; parent out (100,50) plus child rect (10,20,60,40) gives (110,70,160,90).
            mCtrlRectOut.offset(mCtrlParent.mCtrlRectOut.left, mCtrlParent.mCtrlRectOut.top);
        }
        TLog.v(this + ".Layout: " + mCtrlShouldCreate + ": " + mCtrlRectOut);
        boolean ShouldLayoutLater = mCtrlShouldLayout;
        do {
            mCtrlShouldLayout = false;
            // Index loop with a re-check of the size, because a child's layout may attach or
            // detach siblings on this control.
            for (int i = 0; i < mCtrlChilds.size(); i++) {
                ACtrl Ctrl = mCtrlChilds.get(i);
                Ctrl.Ctrl_Layout();
                // A child that requested layout on this parent restarts the whole child pass, and
                // ShouldLayoutLater keeps this control dirty afterwards.
                if (mCtrlShouldLayout) {
                    ShouldLayoutLater = true;
                    break;
                }
            }
        } while (mCtrlShouldLayout);

        // Restores the pending request from OnLayoutBegin or from a child, so the next
        // CreateAndLayout lays out again.
        mCtrlShouldLayout = ShouldLayoutLater;
        if (!this.OnLayoutEnd(mCtrlShouldCreate)) {
            mCtrlShouldLayout = true;
        }
    }

    void Ctrl_Draw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        if (!EverDrawn) {
            TLog.v(this + ".Draw: " + mCtrlShouldCreate);
            EverDrawn = true;
        }
        // Pending create and layout run lazily at draw time, so mCtrlRectOut is current before
        // OnDraw uses it.
        Ctrl_CreateAndLayout(false);

        // Parent content is drawn before its children, so children appear on top.
        this.OnDraw(c, p, UiRoot, UiDown);

        if (mCtrlChilds.size() > 0) {
            boolean IsScrollCtrl = this instanceof ACtrlVScroll;
            if (IsScrollCtrl) {
                ACtrlVScroll SCtrl = (ACtrlVScroll) this;
                // Children of a scroll control register their commands in the scroll's client
                // UiSet rather than the outer root; the scroll control itself already registered
                // with the outer root in OnDraw.
                UiRoot = SCtrl.GetClient();
                c.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);           // ------------------ let clip region save
                c.clipRect(SCtrl.mCtrlRectOut);
                // Children are clipped to the scroll viewport and shifted vertically by the
                // rounded scroll offset; save and restore keep this out of sibling drawing.
                c.translate(0, Math.round(SCtrl.GetScroll()));
            }
            for (int i = 0; i < mCtrlChilds.size(); i++) {
                ACtrl Ctrl = mCtrlChilds.get(i);
                Ctrl.Ctrl_Draw(c, p, UiRoot, UiDown);
            }
            if (IsScrollCtrl) {
                c.restore();                                  // ------------------ restore clip region
            }
        }
    }

    private void Ctrl_Create() {
        TLog.v(this + ".Create: " + mCtrlShouldCreate);
        // Parent OnCreate runs before its children's; ForceCreate passes false here to nodes
        // already created.
        OnCreate(mCtrlShouldCreate);
        for (int i = 0; i < mCtrlChilds.size(); i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            Ctrl.Ctrl_Create();
        }
        // Cleared only after the children, so every child's own call clears its own flag.
        mCtrlShouldCreate = false;
    }

    void Ctrl_CreateAndLayout(boolean ForceCreate) {
        // Layout runs before create so OnCreate sees absolute rects.
        if (mCtrlShouldLayout) this.Ctrl_Layout(); // update mCtrlRectOut

        if (mCtrlShouldCreate || ForceCreate) this.Ctrl_Create();

        if (mCtrlShouldLayout) this.Ctrl_Layout(); // creation may request layout
    }

    private void Ctrl_DestroyEx(boolean Detach) {
        TLog.v(this + ".Destroy: " + mCtrlShouldCreate);
        // Children are destroyed first with Detach false, so the list is not changed while it is
        // being indexed.
        for (int i = 0; i < mCtrlChilds.size(); i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            Ctrl.Ctrl_DestroyEx(false);
        }
        OnDestroy();
        // ClearAutoRes recurses, so children's maps are visited again, but they are empty by then.
        ClearAutoRes();
        if (Detach) {
            // Only the top of the destroyed subtree unlinks from its parent; descendants keep
            // their links.
            Ctrl_DetachParent(false);
        }
    }

    void Ctrl_Destroy() {
        Ctrl_DestroyEx(true);
    }

    void Ctrl_Pause() {
        TLog.v(this + ".Pause");
        this.OnPause();
        // Pause and resume notify the parent before its children.
        for (int i = 0; i < mCtrlChilds.size(); i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            Ctrl.Ctrl_Pause();
        }
    }

    void Ctrl_Resume() {
        TLog.v(this + ".Resume");
        this.OnResume();
        for (int i = 0; i < mCtrlChilds.size(); i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            Ctrl.Ctrl_Resume();
        }
    }

    void OnCreate(boolean FirstCreate) {
    }

    void OnDestroy() {
    }

    boolean OnLayoutBegin(boolean FirstLayout) {
        // Layout succeeds only for a rect with positive width and height; false makes the control
        // stay marked for layout.
        return (mCtrlRect.width() > 0 && mCtrlRect.height() > 0);
    }

    boolean OnLayoutEnd(boolean FirstLayout){
        return true;
    }

    void OnPause() {
    }

    void OnResume() {
    }

    final static boolean mUsingFixedWidthFont = true;

    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        Ctrl_AddToCommands(UiRoot);

        // A transparent background skips filling, which is the default set in the constructor.
        if (mCtrlBgColor != Color.TRANSPARENT) {
            Utils.DrawRect(c, mCtrlRectOut, mCtrlBgColor, true, p);
        }
    }

    boolean OnCommand(Object Ctrl, int CtrlId) {
        // Commands and touches climb the parent chain but stop below an AView parent and return
        // false; drag and scroll events below climb without that stop.
        return (mCtrlParent != null && !(mCtrlParent instanceof AView)) ? mCtrlParent.OnCommand(Ctrl, CtrlId) : false;
    }

    boolean OnTouch(SimpleTouch t) {
        return (mCtrlParent != null && !(mCtrlParent instanceof AView)) ? mCtrlParent.OnTouch(t) : false;
    }

    enum CmdDragEvent {Down, Move, Up, Cancel}

    boolean OnCmdDragEvent(CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
        return (mCtrlParent != null) ? mCtrlParent.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd) : false;
    }

    void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir) {
        if (mCtrlParent != null) {
            mCtrlParent.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
        }
    }

    /**
     * The resource map is guarded by locking on itself in every accessor.
     */
    final HashMap<String, Object> AutoResMap = new HashMap<>();

    void AddAutoRes(String Name, Object Res) {
        synchronized (AutoResMap) {
            Object OldObj = AutoResMap.get(Name);
            if (OldObj != null) {
                // recycle the replaced resource, never the one being stored
                if (OldObj != Res) {
                    FindAndRecycleBitmapResources(OldObj);
                }
            }
            // Storing null makes IsAutoRes report the name as absent.
            AutoResMap.put(Name, Res);
        }
    }

    static int FindAndRecycleBitmapResources(Object Res) {
        int NumRecycled = 0;
        if (Res != null) {
            // Bitmap[] and Bitmap[][] are also Object[] in Java, so they must be tested before the
            // generic Object[] branch; nested Object[] values are walked recursively and other
            // types count 0.
            if (Res instanceof Bitmap) {
                NumRecycled += Utils.RecycleBitmap((Bitmap)Res);
            } else if (Res instanceof Bitmap[]) {
                NumRecycled += Utils.RecycleBitmaps((Bitmap[])Res);
            } else if (Res instanceof Bitmap[][]) {
                for (Bitmap[] BmpArray : (Bitmap[][])Res) {
                    NumRecycled += Utils.RecycleBitmaps(BmpArray);
                }
            } else if (Res instanceof Object[]) {
                for (Object o : (Object[])Res) {
                    NumRecycled += FindAndRecycleBitmapResources(o);
                }
            }
        }
        return NumRecycled;
    }

    void PopAutoRes(String Name) {
        synchronized (AutoResMap) {
            Object Res = AutoResMap.get(Name);
            // A missing name gives null and recycles nothing, and the remove is then a no-op.
            FindAndRecycleBitmapResources(Res);
            AutoResMap.remove(Name);
        }
    }

    /**
     * NumResAndBmp is an out-parameter summed over the whole subtree: index 0 counts map entries
     * and index 1 counts recycled bitmaps.
     */
    void ClearAutoResRecursive(final int[] NumResAndBmp) {
        for (int i = 0; i < mCtrlChilds.size(); i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            Ctrl.ClearAutoResRecursive(NumResAndBmp);
        }
        synchronized (AutoResMap) {
            Set<String> Names =  AutoResMap.keySet();
            NumResAndBmp[0] += Names.size();
            for (String Name : Names) {
                Object Res = AutoResMap.get(Name);
                NumResAndBmp[1] += FindAndRecycleBitmapResources(Res);
            }
            AutoResMap.clear();
        }
    }

    void ClearAutoRes() {
        int[] NumResAndBmp = new int[2];
        ClearAutoResRecursive(NumResAndBmp);
        if (Config.logging) TLog.v("Cleared AUTO-RES for " + this.getClass().getSimpleName() + ": " + NumResAndBmp[1] + " bitmaps in " + NumResAndBmp[0] + " resources");
    }

    Object GetAutoRes(String Name) {
        synchronized (AutoResMap) {
            return AutoResMap.get(Name);
        }
    }

    Bitmap GetAutoBmp(String Name) {
        // A stored non-Bitmap value throws ClassCastException; a missing name returns null.
        return (Bitmap)GetAutoRes(Name);
    }


    boolean IsAutoRes(String Name) {
        synchronized (AutoResMap) {
            Object Res = AutoResMap.get(Name);
            return (Res != null);
        }
    }

    void PopupEditDialog(String Head, String Desc, String Edit, boolean Number) {
        int DlgFlags = 16777216;
        if (Number) {
            // Number mode adds the numeric class and decimal flag to the base flags.
            DlgFlags |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        mActivity.TextDialog(android.R.drawable.ic_dialog_info, Head, Desc, Edit, DlgFlags,
                new TextDialog.OnSelectListener() {
                    @Override
                    public void onSelect(final String Text) {
                        synchronized (mWindow.mRenderLocker) {
                            // The entered text is trimmed, and the hook runs while holding
                            // mWindow.mRenderLocker.
                            String s = Text.trim();
                            PopupEditDialog_OnSelect(s);
                        }
                    }
                },
                new TextDialog.OnCancelListener() {
                    @Override
                    public void onCancel() {
                    }
                });

    }

    /**
     * Subclass hook that receives the trimmed text from PopupEditDialog; cancel never reaches it.
     */
    void PopupEditDialog_OnSelect(String Text) {

    }

    void PopupSelectDialog(String Head, ArrayList<String> Items) {
        mActivity.SelectDialog(Head, Items, 1,
                new SelectDialog.OnSelectListener() {
                    @Override
                    public void onSelect(int Index, String Item) {
                        synchronized (mWindow.mRenderLocker) {
                            // The selection hook also runs while holding mWindow.mRenderLocker;
                            // cancel uses the activity's shared listener.
                            PopupSelectDialog_OnSelect(Index, Item);
                        }
                    }
                }, mActivity.SelectDialogOnCancelDummy);
    }

    /**
     * Subclass hook that receives the chosen index and item text; the default does nothing.
     */
    void PopupSelectDialog_OnSelect(int ListIndex, String ListItem) {
    }

}
