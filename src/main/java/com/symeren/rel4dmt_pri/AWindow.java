/*
 * Shows a stack of views on a SurfaceView. A render thread draws frames into off-screen bitmaps,
 * and a commit path copies finished frames to the surface. That path is a commit thread, the
 * handler thread through mCommitRoutine, or the mAutoCommitter runnable. RenderWorker writes
 * mRenderBuffers[mRenderTarget] and Commit reads mRenderBuffers[mCommitTarget]. NumRender and
 * NumCommit, guarded by mBufferLocker, keep rendering at most NumBuffers frames ahead of output.
 * Surface callbacks drive the lifecycle: the first valid surfaceChanged runs OnCreate and later
 * ones run OnResume, while OnPause and OnDestroy stop the workers and free the buffers.
 * mRenderLocker serializes rendering, key and touch dispatch, and the view-stack changes that are
 * posted to mHandler.
 */
package com.symeren.rel4dmt_pri;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ViewConstructor")
final class AWindow extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Prefix for the TLog enter tags of this class's callbacks.
     */
    final String ClassName = this.getClass().getSimpleName();

    /**
     * With 2 the renderer and the committer take turns on two bitmaps. Every branch that tests
     * NumBuffers > 1 switches to the single-buffer handshake through mRenderStep and mRenderLocker
     * when this is 1.
     */
    private static final int NumBuffers = 2;
    /**
     * When true, Thread_TryCommit posts mCommitRoutine to mHandler and blocks for up to 3000 ms.
     * When false, it calls Commit directly on the worker thread.
     */
    private static boolean mCommitInMainThread = false;
    private static final int CanvasPaint_DefaultFlags = 0;
    /**
     * Chooses between horizontal and vertical movement for View_TransFxSlide in
     * Render_ViewTransFx.
     */
    private static boolean View_TransFxSlideHorizontal = true;
    /**
     * Length in ms of each transition phase. A transition has a hiding phase and a showing phase,
     * so it runs about 2 * 250 = 500 ms.
     */
    private static final int View_TransAniamteTime = 250;

    /**
     * The scale effect shrinks toward Min = 1 - 0.25 * 0.5 = 0.875 when hiding and grows toward
     * Max = 1.25 otherwise.
     */
    private static final float View_TransFxScale_Val = 0.25f;
    private static final float View_TransFxScale_Min = 1.0f - (View_TransFxScale_Val * 0.5f);
    private static final float View_TransFxScale_Max = 1.0f + View_TransFxScale_Val;

    /**
     * Transition kinds passed to View_TransStart. View_TransPop swaps which phase uses the hiding
     * motion in Render_ViewTransFx.
     */
    static final int View_TransNone = 0;
    static final int View_TransAdd = 1;
    static final int View_TransPop = 2;
    static final int View_TransReplace = 3;

    /**
     * Effect ids tested by Render_ViewTransFx. While View_TransFx is View_TransFxNone,
     * View_TransStart starts no transition at all.
     */
    static final int View_TransFxNone = 0;
    static final int View_TransFxSlide = 1;
    static final int View_TransFxSplitDown = 2;
    static final int View_TransFxScale = 3;
    static final int View_TransFxCount = 4;
    static int View_TransFx = View_TransFxScale;

    static final long SurfaceRestoreTimer = 1000L;
    long SurfaceRestoreTick;

    /**
     * View-stack routines, main-thread commits, the auto committer and UI clears are all posted to
     * this handler, taken from the activity.
     */
    MainActivity mActivity;
    Handler mHandler;
    SurfaceHolder mHolder;

    /**
     * Static layout target filled in by SetWindowDirection. It must be set before constructing
     * AWindow, because the constructor reads WinLandscape, WinSetupW and WinSetupH.
     */
    static int WinSetupW;
    static int WinSetupH;
    /**
     * Ratio of working surface height to the design height WinSetupH. For example, 1080 / 1080
     * gives 1.0, and a 1440-high surface without optimal sizing gives 1.333. Touch and FPS drawing
     * sizes scale by it.
     */
    float mUiScale;
    /**
     * Size of each render bitmap, always equal to mSurfWorkSize after construction.
     */
    int WinW;
    int WinH;
    static int WinRatioX;
    static int WinRatioY;
    static float WinAspect;
    static boolean WinLandscape;
    static boolean WinPortrait;

    /**
     * True only between __CreateBuffers and __DestroyBuffers. The render loop idles and Commit
     * draws nothing while it is false.
     */
    boolean mBuffersAvail;
    Bitmap[] mRenderBuffers = new Bitmap[NumBuffers];
    Canvas[] mRenderCanvass = new Canvas[NumBuffers];
    /**
     * Index of the bitmap being drawn. RenderWorker advances it modulo NumBuffers after each
     * frame.
     */
    int mRenderTarget;
    /**
     * Index of the bitmap to present. __Commit_Flush advances it modulo NumBuffers, so it trails
     * mRenderTarget by NumRender - NumCommit frames.
     */
    int mCommitTarget;

    /**
     * Ordered bottom to top. The last element is the top view, which receives keys and touches
     * first.
     */
    ArrayList<AView> mViews = new ArrayList<AView>();
    ArrayList<AView> mViewsLocked = new ArrayList<AView>();

    /**
     * Held for a whole frame in Render_Window, for input dispatch and for every view-stack change.
     * In single-buffer mode it is also the wait/notify monitor between renderer and committer.
     */
    final Object mRenderLocker = new Object();
    /**
     * Guards the bitmaps, both target indices and the NumRender/NumCommit pair.
     */
    final Object mBufferLocker = new Object();

    /**
     * Source rectangle covering the whole window bitmap, and the letterboxed destination on the
     * working surface, set by UpdateCanvasDRect.
     */
    private Rect CanvasSRect = new Rect();
    private Rect CanvasDRect = new Rect();
    /**
     * Pixels of surface per window pixel along each axis, used by ScreenToWindow and
     * WindowToScreen.
     */
    private float CanvasOutScaleX = 1.0f;
    private float CanvasOutScaleY = 1.0f;
    private boolean ShouldFilterWhenOutput;
    /**
     * While either flag is set, surface callbacks are ignored and Commit only advances the
     * counters without touching the surface.
     */
    boolean mRecreatingForMovie;
    boolean mPlayingMovie;

    /**
     * Each Thread_Start creates fresh worker objects and does not reuse the old ones.
     */
    Thread mRenderWorkerThread;
    RenderWorker mRenderWorker;
    Thread mCommitWorkerThread;
    CommitWorker mCommitWorker;
    /**
     * When true, Thread_GetTimeInfo uses a 200 ms frame interval, and each commit resets
     * TmrInstall to the attempt time.
     */
    boolean mAnyTaskRunning;
    /**
     * Incremented by both Thread_Start and Thread_Stop. Every worker captures the value at
     * creation and exits once it differs, so a worker from an earlier start stops even if mRunning
     * is set true again.
     */
    int mThreadSerial;
    boolean mRunning;
    boolean mSurfaceAvail;
    boolean mCreated;
    boolean mPaused;
    /**
     * 0 after a commit, 1 while Render_Window runs, and 2 when a frame is ready. The single-buffer
     * path waits for it to return to 0.
     */
    private int mRenderStep;
    /**
     * Monotonic frame counters. NumRender - NumCommit is the number of rendered but unpresented
     * frames, and it stays between 0 and NumBuffers.
     */
    long NumRender;
    long NumCommit;

    /**
     * Last time Thread_Resume or Thread_Kick ran, readable through Thread_GetKickTime.
     */
    private long mThreadKickTime;
    /**
     * While true the commit worker presents nothing and sleeps in Thread_WaitForResume. It is
     * written under mThreadPausedLocker but read without it in the workers.
     */
    private boolean mThreadPaused;
    private final Object mThreadPausedLocker = new Object();
    /**
     * __Commit_Flush never lets TmrInstall fall more than this many ms behind now. This stops a
     * burst of back-to-back commits after a stall.
     */
    private static final long THREAD_MAXIMUM_OVERDUE = 100;

    /**
     * Paint for output to the surface and for letterbox fill. OnCreate makes it solid black, and
     * Commit toggles its bitmap filtering and Xfermode temporarily.
     */
    private Paint CanvasPaint = new Paint(CanvasPaint_DefaultFlags);
    private Paint CopyingPaint = new Paint();
    /**
     * Copy of CanvasPaint made in OnCreate. Overlays, transitions and the FPS text draw with it
     * into the render bitmaps and restore its colour afterwards.
     */
    private Paint WindowPaint;
    private int TmrRenderCount;
    AConsole mConsole;

    /**
     * Setting this asks Render_Window to save the next rendered frame as PNG. It is cleared before
     * writing, so each request is honoured once.
     */
    File mScreenCaptureFile;
    /**
     * Only the first render or commit exception after OnCreate is passed to ExceptionLogger. Later
     * exceptions are only logged.
     */
    private boolean LoggedRenderException;

    /**
     * Snapshot bitmap for transitions. View_TransStart copies the old frame into it, and the
     * showing phase copies the new frame into it.
     */
    Bitmap mTempBuffer;
    Canvas mTempCanvas;

    /**
     * mWastedTime totals time spent paused. mNormalTick is now minus that total, so view clocks do
     * not advance across a pause.
     */
    long mWastedTime;
    long mPausedTick;
    long mNormalTick;

    /**
     * View_TransStep is 0 during the hiding phase and 1 during the showing phase. View_TransTime
     * of 0 means the phase starts on the next rendered frame.
     */
    private int View_TransType;
    private int View_TransStep;
    private long View_TransTime;

    /**
     * When set, touches are dropped until the next down action.
     */
    private boolean mTouchIgnore;
    private boolean mTouchDown;
    private PointF mTouchPoint = new PointF();
    /**
     * Fade level of the touch ring, from 1 (finger down) to 0 (gone). mTouchProgTime is the last
     * time it was decayed.
     */
    private float mTouchProg;
    private long mTouchProgTime;
    private boolean TouchEffectUseCircle = false;

    /**
     * TmrTimeout is the frame interval in ms (20 after Thread_Start). TmrInstall is the time base
     * the next commit is scheduled from.
     */
    private long TmrTimeout;
    private long TmrInstall;

    /**
     * mSurfRealSize is the requested window size. mSurfWorkSize is the possibly smaller buffer
     * size given to setFixedSize.
     */
    private final Point mSurfRealSize = new Point();
    private final Point mSurfWorkSize = new Point();

    static boolean UseOptimalSurface = true;

    /**
     * True while mAutoCommitter is posted and not yet finished, so that the render thread posts it
     * at most once at a time.
     */
    private boolean mAutoCommitterScheduled;

/**
 * Works out the working surface size and UI scale from the requested W x H. Threads and buffers
 * are not created here; that happens once the surface reports a size.
 */
AWindow(MainActivity Activity,int W,int H) {
    super(Activity);

    mActivity = Activity;
    mHandler = mActivity.mHandler;

    mHolder = getHolder();
    mHolder.setFormat(PixelFormat.RGBA_8888);
    mHolder.addCallback(this);

    // Swaps the dimensions to match the orientation chosen by SetWindowDirection. For example,
    // 1080 x 2340 in landscape mode becomes 2340 x 1080.
    if( WinLandscape != (W >= H) ){
        int Tmp = W;
        W = H;
        H = Tmp;
    }

    Point WinSize;
    WinSize = new Point(W,H);
    if( UseOptimalSurface ) {
        mSurfRealSize.set(WinSize.x, WinSize.y);
        // Downscales only when both sides exceed the design size, keeping the aspect ratio. For
        // example, 3200 x 1440 against 1920 x 1080 has aspect 2.22 >= 1.78, so it scales by 0.75
        // to 2400 x 1080.
        if( WinSize.x > WinSetupW && WinSize.y > WinSetupH ) {
            if( WinSize.x / (float)WinSize.y >= WinSetupW / (float)WinSetupH ) {
                float ScaleDown = WinSetupH / (float)WinSize.y;
                WinSize.x = Math.round(WinSize.x * ScaleDown);
                WinSize.y = WinSetupH;
            }
            else {
                float ScaleDown = WinSetupW / (float)WinSize.x;
                WinSize.y = Math.round(WinSize.y * ScaleDown);
                WinSize.x = WinSetupW;
            }
        }
        mSurfWorkSize.set(WinSize.x, WinSize.y);
        TLog.v("win.mSurfRealSize=" + mSurfRealSize.x + "," + mSurfRealSize.y);
        TLog.v("win.mSurfWorkSize=" + mSurfWorkSize.x + "," + mSurfWorkSize.y);
        // A fixed size makes the system scale the smaller surface buffer up to the view. That is
        // why touch coordinates need the real/work ratio in ScreenToWindow.
        mHolder.setFixedSize(mSurfWorkSize.x,mSurfWorkSize.y);
    }
    else {
        mSurfRealSize.set(WinSize.x, WinSize.y);
        mSurfWorkSize.set(WinSize.x, WinSize.y);
    }

    WinW = mSurfWorkSize.x;
    WinH = mSurfWorkSize.y;

    mUiScale = mSurfWorkSize.y / (float)WinSetupH;

    // The view needs focus so that onKeyDown and onKeyUp receive hardware keys.
    this.setFocusableInTouchMode(true);
    this.setFocusable(true);
    this.requestFocus();
}

/**
 * Sets the static design resolution, either 1920 x 1080 at 16:9 or 1080 x 1920 at 9:16. WinAspect
 * then becomes 1.778 or 0.5625, and exactly one of WinLandscape and WinPortrait is true.
 */
static void SetWindowDirection(boolean Landscape) {
    if( Landscape ){
        WinRatioX = 16;
        WinRatioY = 9;
        WinSetupW = 1920;
        WinSetupH = 1080;
    }
    else {
        WinRatioX = 9;
        WinRatioY = 16;
        WinSetupW = 1080;
        WinSetupH = 1920;
    }
    WinAspect = (float)(WinRatioX / (double)WinRatioY);
    WinLandscape = (WinSetupW > WinSetupH);
    WinPortrait = (WinSetupH > WinSetupW);
}

/**
 * Bitmap and canvas of the frame currently being drawn. They are null while buffers are destroyed.
 */
Bitmap RenderBuffer(){
    return mRenderBuffers[mRenderTarget];
}

Canvas RenderCanvas(){
    return mRenderCanvass[mRenderTarget];
}

/**
 * Reads the visible display frame of the activity layout and orders its sides by the wanted
 * orientation. For example, a 1080 x 2200 frame with Landscape true gives (2200, 1080).
 */
static Point GetWindowSize(MainActivity Activity, boolean Landscape){
    Point Result;
    Rect OsWinRect = new Rect();
    Activity.mLayout.getWindowVisibleDisplayFrame(OsWinRect);
    int w = OsWinRect.width();
    int h = OsWinRect.height();
    if( w > h ) {
        if( Landscape )
            Result = new Point(w, h);
        else
            Result = new Point(h, w);
    }
    else {
        if( Landscape )
            Result = new Point(h, w);
        else
            Result = new Point(w, h);
    }
    return Result;
}

/**
 * Nothing starts here, because surfaceChanged supplies the size that OnCreate needs.
 */
@Override
public void surfaceCreated(SurfaceHolder holder) {
}

/**
 * Forwards loss of the active surface to the activity's onStop. Destruction during movie playback
 * or recreation is ignored, and so is a destruction arriving before the surface ever became
 * available.
 */
@Override
public void surfaceDestroyed(SurfaceHolder holder) {
    TLog.enter(ClassName + ".surfaceDestroyed");
    try {
        if (mRecreatingForMovie || mPlayingMovie)
            return;
        if (holder.getSurface() == mHolder.getSurface() && mSurfaceAvail) {
            mActivity.onStop();
        }
    } catch (Exception ex) {
        if( Config.logging ) {
            TLog.logException(ex);
        }
    } finally {
        TLog.leave();
    }
}

/**
 * Accepts sizes matching the configured orientation. A square size passes in both modes.
 */
static boolean CheckSurfaceOrientation(int W,int H){
    if( AWindow.WinLandscape ){
        if( W < H )
            return false;
    }
    else {
        if( H < W )
            return false;
    }
    return true;
}

/**
 * The first valid size after the surface becomes available runs OnCreate, or OnResume(true) if
 * already created. While mSurfaceAvail stays true, further size changes return early.
 */
@Override
public void surfaceChanged(SurfaceHolder holder, int format, int W, int H) {
    mHolder = holder;
    TLog.enter(ClassName + ".surfaceChanged(" + format + ", " + W + " x " + H + ")");
    try {
        // A surface reported in the wrong orientation is skipped, and the next surfaceChanged is
        // waited for.
        if( !CheckSurfaceOrientation(W,H) ){
            if( Config.logging ) {
                TLog.e("Invalid surface orientation (" + W + " x " + H + ")");
            }
            return;
        }
        if (W <= 0 || H <= 0) {
            return;
        }
        if (mRecreatingForMovie || mPlayingMovie)
            return;
        if( mSurfaceAvail )
            return;
        mSurfaceAvail = true;
        if (mCreated == false) {
            OnCreate();
        } else {
            OnResume(true);
        }
    } catch (Exception ex) {
        if( Config.logging ) {
            TLog.logException(ex);
        }
        ExceptionLogger.Log(mActivity,ex);
    } finally {
        TLog.leave();
    }
}

/**
 * The top view gets the key first. Unconsumed keys go to the default SurfaceView handling. Holding
 * mRenderLocker keeps the view list and frame drawing from changing during dispatch.
 */
@Override
public boolean onKeyDown(int keyCode, @NonNull KeyEvent msg) {
    TLog.enter(ClassName + ".onKeyDown",false);
    try {
        synchronized (mRenderLocker) {
            AView V = View_TopView();
            if (AView.IsAlive(V)) {
                if (V.OnKeyDown(keyCode, msg) == true) {
                    return true;
                }
            }
            return super.onKeyDown(keyCode, msg);
        }
    } catch (Exception ex) {
        if( Config.logging ) {
            TLog.logException(ex);
        }
        ExceptionLogger.Log(mActivity,ex);
        return false;
    } finally {
        TLog.leave();
    }
}

@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    TLog.enter(ClassName + ".onKeyUp",false);
    try {
        synchronized (mRenderLocker) {
            AView V = View_TopView();
            if (AView.IsAlive(V)) {
                if (V.OnKeyUp(keyCode, event) == true) {
                    return true;
                }
            }
            return super.onKeyUp(keyCode, event);
        }
    } catch (Exception ex) {
        if( Config.logging ) {
            TLog.logException(ex);
        }
        ExceptionLogger.Log(mActivity,ex);
        return false;
    } finally {
        TLog.leave();
    }
}

/**
 * Marks a press so that Render_TouchEffect keeps the ring at full strength.
 */
private void InternalOnTouchDown(){
    mTouchDown = true;
}

/**
 * Starts the fade of the touch ring from full strength at the release time.
 */
private void InternalOnTouchUp(){
    mTouchDown = false;
    mTouchProgTime = System.currentTimeMillis();
    mTouchProg = 1.0f;
}

/**
 * Tracks press state and the window-space touch point for the ring effect. It also decides whether
 * this event is ignored.
 */
private void InternalProcessTouch(MotionEvent event){
    final int ActionCode = (event.getAction() &  MotionEvent.ACTION_MASK);
    final boolean IsDownAction =
            ActionCode == MotionEvent.ACTION_DOWN ||
            ActionCode == MotionEvent.ACTION_POINTER_DOWN;

    // While AIdex.mSaving is true, every touch is swallowed and the ignore flag is left set. After
    // that, only a new down action ends the ignore state.
    if( !AIdex.mSaving ) {
        if (mTouchIgnore) {
            if (IsDownAction) {
                mTouchIgnore = false;
            } else {
                return;
            }
        }
    }
    else {
        mTouchIgnore = true;
        return;
    }

    final boolean WasDown = mTouchDown;

    // Converts the raw point in place from surface pixels to window-bitmap pixels.
    mTouchPoint.set(event.getX(), event.getY());
    ScreenToWindow(mTouchPoint,mTouchPoint);

    switch ( ActionCode ){
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_POINTER_DOWN: {
            mTouchDown = true;
        }
        break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL: {
            mTouchDown = false;
        }
        break;
    }
    // A change from down to up starts the fade. A new down after that restores full strength.
    if( WasDown == true && mTouchDown == false ){
        InternalOnTouchUp();
    }
    if ( IsDownAction ) {
        InternalOnTouchDown();
    }
}

/**
 * Dispatches each touch to the top view as a SimpleTouch under mRenderLocker. If the view does not
 * consume it, the ring fades and the rest of the gesture is ignored until the next down action.
 */
@Override
@SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(@NonNull MotionEvent event) {
    TLog.enter(ClassName + ".onTouchEvent",false);
    try {
        synchronized (mRenderLocker) {
            InternalProcessTouch(event);
            if (mTouchIgnore) {
                return false;
            }

            SimpleTouch t = SimpleTouch.Analyze(event, this);

            AView V = View_TopView();
            if (AView.IsAlive(V)) {
                if (V.OnTouch(t) == true) {
                    return true;
                }
            }
            InternalOnTouchUp();
            mTouchIgnore = true;
            // Returning false for a down event means Android delivers no more events of that
            // gesture to this view.
            return false;
        }
    } catch (Exception ex) {
        if( Config.logging ) {
            TLog.logException(ex);
        }
        ExceptionLogger.Log(mActivity,ex);
        // After an exception the default handling decides the return value, and the exception is
        // still logged.
        return super.onTouchEvent(event);
    } finally {
        TLog.leave();
    }
}

/**
 * Frame interval that the next __Commit_Flush adds to TmrInstall. It is set just before Commit by
 * Thread_TryCommit or the auto committer.
 */
private long __TmrIncrement;

/**
 * Render loop bound to one thread serial. It sleeps while unready, holds back when all buffers
 * await commit, renders one frame, publishes it, then sleeps about half a frame interval.
 */
class RenderWorker implements Runnable {
    private int mLocalSerial;
    RenderWorker(int Serial){
        mLocalSerial = Serial;
    }

    @Override
    public void run() {
        while( mRunning && mThreadSerial == mLocalSerial )
        {
            // Polls every 200 ms until OnCreate has finished and buffers exist, for example after
            // OnPause destroyed them.
            if( !mCreated || !mBuffersAvail ){
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {}
                continue;
            }

            if( NumBuffers > 1 ){
                // Checks without the lock first, then again under mBufferLocker. For example, with
                // NumRender 3 and NumCommit 1 there are 2 pending frames and 2 buffers, so it
                // waits 10 ms instead of overwriting an unpresented frame.
                if( NumRender - NumCommit >= NumBuffers ){
                    boolean WaitingCommit = false;
                    boolean BufferFull = false;
                    synchronized (mBufferLocker){
                        if( NumRender - NumCommit >= NumBuffers ) {
                            WaitingCommit = true;
                            BufferFull = true;
                        }
                    }
                    if( BufferFull ) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception ex) {
                        }
                    }
                    if( WaitingCommit ){
                        // In auto-commit mode there is no commit thread, so the renderer must make
                        // sure mAutoCommitter is posted whenever frames are pending.
                        if( mUseAutoCommitter && !mAutoCommitterScheduled ) {
                            synchronized (mAutoCommitter){
                                if( NumRender > NumCommit && !mAutoCommitterScheduled ) {
                                    mAutoCommitterScheduled = true;
                                    mHandler.post(mAutoCommitter);
                                }
                            }
                        }
                        continue;
                    }
                }
            }

            // Single-buffer handshake: after rendering, wait for Commit to reset mRenderStep to 0.
            // Commit and OnDestroy notify mRenderLocker, and the timed wait limits each pass to
            // 500 ms.
            if( NumBuffers <= 1 && mRenderStep != 0 ){
                synchronized (mRenderLocker) {
                    if( mRenderStep == 2 ) {
                        try {
                            mRenderLocker.wait(500);
                        } catch (Exception ex) {}
                    }
                }
                continue;
            }

            final long RenderStartTime = System.currentTimeMillis();

            try{
                mRenderStep = 1;
                Render_Window();
            }
            catch(Exception re) {
                if( Config.logging ) {
                    TLog.logException(re);
                }
                // Render exceptions do not end the loop. The frame is still counted in the finally
                // block, so the committer is not left waiting.
                if (!LoggedRenderException) {
                    LoggedRenderException = true;
                    ExceptionLogger.Log(mActivity, re);
                }
            }
            finally {
                if( NumBuffers > 1 ) {
                    synchronized (mBufferLocker) {
                        // The target advances and the frame counts only if buffers survived the
                        // render. If OnPause destroyed them meanwhile, nothing is published.
                        if (mBuffersAvail) {
                            if( NumBuffers > 1 ){
                                mRenderTarget = (mRenderTarget + 1) % NumBuffers;
                            }
                            ++NumRender;
                            mRenderStep = 2;
                        }
                        mBufferLocker.notify();
                    }
                }
                else {
                    ++NumRender;
                    mRenderStep = 2;
                }

                // Posts the auto committer after each frame if it is not already queued. The flag
                // is rechecked under mAutoCommitter to avoid a double post.
                if( mUseAutoCommitter && !mAutoCommitterScheduled ) {
                    synchronized (mAutoCommitter) {
                        if (NumRender > NumCommit && !mAutoCommitterScheduled) {
                            mAutoCommitterScheduled = true;
                            mHandler.post(mAutoCommitter);
                        }
                    }
                }

                final long Elapsed = System.currentTimeMillis() - RenderStartTime;
                // Sleeps half the frame interval minus the render time, but at least 5 ms. With
                // TmrTimeout 20 and a 4 ms render that is max(5, 10 - 4) = 6 ms.
                long SleepMs = Math.max(5,(TmrTimeout / 2) - Elapsed);
                if( SleepMs > 0 ) {
                    try {
                        Thread.sleep(SleepMs);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        if( Config.logging ) {
            TLog.i("RenderWorker(" + mLocalSerial + ") returning..");
        }
    }
}

/**
 * Commit loop bound to one thread serial. Each pass commits at most one frame, then blocks while
 * paused. It ends when Thread_TryCommit reports stopped.
 */
class CommitWorker implements Runnable {
    private int mLocalSerial;

    CommitWorker(int Serial){
        mLocalSerial = Serial;
    }

    @Override
    public void run() {
        while( Thread_TryCommit(mLocalSerial,true,false) ){
            Thread_WaitForResume(mLocalSerial);
        }

        if( Config.logging ) {
            TLog.i("CommitWorker(" + mLocalSerial + ") returning..");
        }
    }
}

/**
 * Starts one generation of workers tagged with a new serial. A second call while running is
 * ignored. Thread_Stop must run before starting again.
 */
void Thread_Start(){
    TLog.enter(ClassName + ".Thread_Start");
    try {
        if (mRunning) {
            if( Config.logging ) {
                TLog.i("Already running, ignore..");
            }
            return;
        }
        mRunning = true;

        // Stale workers see the changed serial and exit, even if they missed the mRunning change
        // in between.
        ++mThreadSerial;
        int _Serial = mThreadSerial;
        Thread_Resume();

        // Schedules commits every 20 ms, which is at most about 50 frames per second, with the
        // first due 20 ms from now.
        TmrInstall = System.currentTimeMillis();
        TmrTimeout = 20;

        // In auto-commit mode commits come from mAutoCommitter posted by the renderer, so no
        // commit thread is created.
        if( !mUseAutoCommitter ) {
            if( Config.logging ) {
                TLog.i("Starting CommitWorker(" + _Serial + ")..");
            }
            mCommitWorker = new CommitWorker(_Serial);
            mCommitWorkerThread = new Thread(mCommitWorker);
            mCommitWorkerThread.start();
        }

        if( Config.logging ) {
            TLog.i("Starting RenderWorker(" + _Serial + ")..");
        }
        mRenderWorker = new RenderWorker(_Serial);
        mRenderWorkerThread = new Thread(mRenderWorker);
        mRenderWorkerThread.start();
    } catch (Exception ex) {
        if( Config.logging ) {
            TLog.logException(ex);
        }
    } finally {
        TLog.leave();
    }
}

/**
 * Ends the current worker generation without joining the threads. It clears mRunning, bumps the
 * serial, and wakes every place a worker may be blocked: the main-thread commit wait, the
 * single-buffer render wait and the pause wait.
 */
void Thread_Stop(){
    TLog.enter(ClassName + ".Thread_Stop");
    try {
        if( Config.logging ) {
            TLog.i("Stopping threads(" + mThreadSerial + ") ..");
        }
        mRunning = false;
        ++mThreadSerial;

        mCommitWorkerThread = null;
        if( mCommitInMainThread ) {
            synchronized (mCommitRoutine){
                if( mCommitWaiting ) {
                    mCommitRoutine.notify();
                }
            }
        }

        mRenderWorkerThread = null;
        synchronized (mRenderLocker){
            mRenderLocker.notify();
        }

        // Thread_Resume notifies mThreadPausedLocker, so a commit worker asleep in
        // Thread_WaitForResume rechecks the serial and exits.
        Thread_Resume();
    } catch (Exception ex) {
        if( Config.logging ) {
            TLog.logException(ex);
        }
    } finally {
        TLog.leave();
    }
}

/**
 * Halts presentation only. The renderer keeps going until all buffers are pending, and then waits
 * like any full pipeline.
 */
void Thread_Pause(){
    TLog.enter(ClassName + ".Thread_Pause");
    try {
        synchronized (mThreadPausedLocker) {
            if (!mThreadPaused) {
                mThreadPaused = true;
            }
        }

        // Releases a commit worker waiting on mCommitRoutine so it can see the pause without the
        // full 3000 ms timeout.
        if( mCommitInMainThread ) {
            synchronized (mCommitRoutine){
                if( mCommitWaiting ) {
                    mCommitRoutine.notify();
                }
            }
        }

        if( Config.logging ) {
            TLog.i("paused.");
        }

    } catch (Exception ex) {
        if( Config.logging ) {
            TLog.logException(ex);
        }
    } finally {
        TLog.leave();
    }
}

/**
 * Clears the pause and sets TmrInstall to Now - TmrTimeout. Remain = TmrTimeout - (Now -
 * TmrInstall) is then 0, so the first commit after resuming is due at once.
 */
void Thread_Resume(){
    TLog.enter(ClassName + ".Thread_Resume");
    try {
        final long Now = System.currentTimeMillis();
        mThreadKickTime = Now;
        synchronized (mThreadPausedLocker) {
            if (mThreadPaused) {
                mThreadPaused = false;
                TmrInstall = Now - TmrTimeout;
                mThreadPausedLocker.notify();
            }
        }
        if( Config.logging ) {
            TLog.i("resumed.");
        }
    } catch (Exception ex) {
        if( Config.logging ) {
            TLog.logException(ex);
        }
    } finally {
        TLog.leave();
    }
}

long Thread_GetKickTime(){
    return mThreadKickTime;
}

/**
 * Wakes a paused commit path, or otherwise only records the kick time.
 */
void Thread_Kick(){
    TLog.enter(ClassName + ".Thread_Kick",false);
    try {
        if( mThreadPaused ) {
            Thread_Resume();
        }
        else {
            mThreadKickTime = System.currentTimeMillis();
        }
    } catch (Exception ex) {
        if( Config.logging ) {
            TLog.logException(ex);
        }
    } finally {
        TLog.leave();
    }
}

/**
 * False when the window is paused through OnPause or the caller's serial is stale. That signals
 * the caller's worker to exit.
 */
private boolean Thread_IsRunning(int Serial){
    if( mPaused || Serial != mThreadSerial ) {
        return false;
    }
    return true;
}

private long[] __TimeoutAndRemain = new long[2];

/**
 * Effective frame interval and ms left until the next commit is due; the remainder is negative
 * when late. The interval is 200 ms during movies or tasks. For example, with interval 20 and
 * TmrInstall 15 ms ago, Remain is 5.
 */
private void Thread_GetTimeInfo(long Now,long[] TimeoutAndRemain) {
    final long TmrTimeout = (!mPlayingMovie && !mAnyTaskRunning)?
            this.TmrTimeout
    :
            200
    ;
    final long Elapsed = Now - TmrInstall;
    TimeoutAndRemain[0] = TmrTimeout;
    TimeoutAndRemain[1] = TmrTimeout - Elapsed;
}

/**
 * One commit attempt for a worker. It returns false when the worker should exit, and true after
 * committing or when paused so the caller can wait. It rechecks the stop and pause state after
 * every sleep.
 */
private boolean Thread_TryCommit(int Serial,boolean RenderThread,boolean WaitExecute) {
    final long[] TimeoutAndRemain = __TimeoutAndRemain;

    if( !Thread_IsRunning(Serial) )
        return false;

    if( mThreadPaused )
        return true;

    final long Now = System.currentTimeMillis();
    Thread_GetTimeInfo(Now,TimeoutAndRemain);
    final long TmrTimeout = TimeoutAndRemain[0];
    final long Remain = TimeoutAndRemain[1];

    // Sleeps until about 10 ms (or 5 ms on the main-thread route) before the due time, but at
    // least that margin. For example, with Remain 30 off the main thread it sleeps max(10, 20) =
    // 20 ms, and with Remain 18 it sleeps 10 ms.
    final long SleepMs = Math.max(
            (mCommitInMainThread ? 5 : 10)
            ,Remain - (mCommitInMainThread ? 5 : 10)
    );

    try{ Thread.sleep(SleepMs); } catch(Exception ex) {}

    if( !Thread_IsRunning(Serial) )
        return false;

    if( mThreadPaused )
        return true;

    if( NumBuffers > 1 ){
        // Wait until the render thread has produced a new frame
        while( NumRender <= NumCommit ){
            boolean ShouldSleep = false;
            synchronized (mBufferLocker) {
                if( NumRender <= NumCommit ) {
                    ShouldSleep = true;
                }
            }
            if( ShouldSleep ) {
                try {
                    Thread.sleep(5);
                } catch (Exception ex) {
                }
            }
            if( !Thread_IsRunning(Serial) )
                return false;
            if( mThreadPaused )
                return true;
        }
    }

    // Published for __Commit_Flush, which advances TmrInstall by exactly one interval after
    // presenting.
    __TmrIncrement = TmrTimeout;

    // mCommitWaiting lets the posted routine tell whether this thread is still waiting. A routine
    // that runs only after the 3000 ms timeout finds it false and does not commit a second time.
    if( mCommitInMainThread ) {
        synchronized (mCommitRoutine) {
            mCommitWaiting = true;
            mHandler.post(mCommitRoutine);
            try {
                mCommitRoutine.wait(3000);
            } catch (Exception ex) {
            }
            mCommitWaiting = false;
        }
    }
    else {
        Commit();
    }

    // During tasks the schedule restarts from this attempt's start time, instead of keeping a
    // fixed cadence.
    if( mAnyTaskRunning ){
        TmrInstall = Now;
    }

    if( ++TmrRenderCount >= 30 ){
        TmrRenderCount = 0;
    }
    return true;
}

/**
 * Blocks while paused with 1 s timed waits. The wait also ends once the serial goes stale or the
 * window is paused through OnPause.
 */
private void Thread_WaitForResume(int Serial){
    while( mThreadPaused ){
        synchronized (mThreadPausedLocker){
            if( !Thread_IsRunning(Serial) || !mThreadPaused )
                break;
            try {
                mThreadPausedLocker.wait(1000);
            } catch (Exception ex) {
            }
        }
    }
}

/**
 * Marks one frame as presented. It must run under the lock matching NumBuffers. For example,
 * TmrInstall 1000 with increment 20 becomes 1020, but if now is 1200 it is clamped to 1100.
 */
private void __Commit_Flush() {
    if( NumBuffers > 1 )
        mCommitTarget = (mCommitTarget + 1) % NumBuffers;
    ++NumCommit;
    mRenderStep = 0;
    TmrInstall += __TmrIncrement;
    final long Now = System.currentTimeMillis();
    if( TmrInstall < Now - THREAD_MAXIMUM_OVERDUE ) {
        TmrInstall = Now - THREAD_MAXIMUM_OVERDUE;
    }
}

/**
 * Paints the letterbox bars around CanvasDRect with CanvasPaint. For example, a destination from
 * 240 to 2160 on a 2400-wide surface fills 0-240 and 2160-2400. Sides flush with the surface edge
 * draw nothing.
 */
private void Commit_FillOutside(Canvas c){
    if( CanvasDRect.left != 0 )
        c.drawRect(0,0,CanvasDRect.left,mSurfWorkSize.y,CanvasPaint);
    if( CanvasDRect.right != mSurfWorkSize.x )
        c.drawRect(CanvasDRect.right,0,mSurfWorkSize.x,mSurfWorkSize.y,CanvasPaint);
    if( CanvasDRect.top != 0 )
        c.drawRect(0,0,mSurfWorkSize.x,CanvasDRect.top,CanvasPaint);
    if( CanvasDRect.bottom != mSurfWorkSize.y )
        c.drawRect(0,CanvasDRect.bottom,mSurfWorkSize.x,mSurfWorkSize.y,CanvasPaint);
}

private boolean mCommitWaiting;

/**
 * Main-thread commit used when mCommitInMainThread is true. It commits only if the worker is still
 * waiting, and always notifies it, even when Commit throws.
 */
private final Runnable mCommitRoutine = new Runnable() {
    @Override
    public void run() {
        synchronized (mCommitRoutine ){
            if( mCommitWaiting ) {
                try{
                    Commit();
                }
                catch (Throwable ignored){
                }
                finally{
                    mCommitRoutine.notify();
                }
            }
        }
    }
};

/**
 * When true, Thread_Start creates no commit thread and RenderWorker posts mAutoCommitter instead.
 */
private boolean mUseAutoCommitter = false;

/**
 * Handler-side committer. Each run sleeps until about 5 ms before the due time when at least 10 ms
 * remain, then commits one frame. It reposts itself while frames are still pending; otherwise it
 * clears mAutoCommitterScheduled so the renderer can post it again.
 */
private final Runnable mAutoCommitter = new Runnable() {
    boolean TryCommit(){
        boolean PositiveExecute = false;
        if( mRunning && !mPaused && NumRender > NumCommit ){
            long Now = System.currentTimeMillis();
            long[] TimeoutAndRemain = __TimeoutAndRemain;
            Thread_GetTimeInfo(Now,TimeoutAndRemain);
            long TmrTimeout = TimeoutAndRemain[0];
            long Remain = TimeoutAndRemain[1];
            __TmrIncrement = TmrTimeout;
            if( Remain >= 10 ){
                try {
                    Thread.sleep(Remain - 5);
                } catch (Exception ignored) {
                }
            }
            if( mRunning && !mPaused ) {
                try{
                    Commit();
                    PositiveExecute = true;
                }
                catch(Throwable ignored){
                }
            }
        }
        return PositiveExecute;
    }
    @Override
    public void run() {
        boolean Committed = TryCommit();
        if( Committed && mRunning && !mPaused && NumRender > NumCommit ){
            mHandler.post(this);
        }
        else {
            synchronized (mAutoCommitter) {
                mAutoCommitterScheduled = false;
            }
        }
    }
};

/**
 * Scratch points reused by Commit to map the Unity player rectangle. The CLEAR mode punches fully
 * transparent pixels.
 */
private PointF Unity_WinLT = new PointF();
private PointF Unity_WinRB = new PointF();
private PointF Unity_ScrLT = new PointF();
private PointF Unity_ScrRB = new PointF();
private PorterDuffXfermode Unity_Xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

/**
 * Presents the frame at mCommitTarget scaled into CanvasDRect. Every call advances the counters
 * through __Commit_Flush, even on early return, hidden view or exception. Flushed tracks this, so
 * the renderer never stalls on a frame that was never shown.
 */
void Commit() {
    boolean Flushed = false;

    try {
        // During movie playback the surface is left untouched, but the pipeline keeps moving.
        if (mPlayingMovie) {
            synchronized (NumBuffers > 1 ? mBufferLocker : mRenderLocker) {
                __Commit_Flush();
                Flushed = true;
                (NumBuffers > 1 ? mBufferLocker : mRenderLocker).notify();
            }
        } else {

            if( !mSurfaceAvail )
                return;

            // isShown and a valid surface are both required before lockCanvas. Otherwise the frame
            // is dropped and flushed in the finally block.
            if (isShown() && mHolder.getSurface().isValid()) {
                Canvas c = null;
                try {
                    c = mHolder.lockCanvas();

                    if (c != null) {

                        if (NumBuffers > 1) {
                            synchronized (mBufferLocker) {
                                if (mBuffersAvail) {
                                    final Bitmap CommitBuffer = mRenderBuffers[mCommitTarget];
                                    Commit_FillOutside(c);
                                    // Bitmap filtering is turned on only for scaling that is not
                                    // an integer multiple, and is reset after drawing.
                                    if (ShouldFilterWhenOutput) {
                                        CanvasPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
                                    }

                                    // Draws the frame, then clears a transparent hole where the
                                    // Unity player shows through. The rectangle maps screen to
                                    // window coordinates with 1 px padding clamped to the window,
                                    // then window to surface with another 1 px clamped to
                                    // CanvasDRect. For example, scale 1.125 and ul 100 give inf_l
                                    // = round(112.5) - 1 = 112.
                                    if (mActivity.IsUnityActivity && mActivity.mUnityPlayerVisible && !mActivity.mUnityPlayerScreen) {
                                        // Clear a transparent hole where the Unity player is shown
                                        Rect urc = mActivity.mUnityPlayerRect;

                                        Unity_ScrLT.set(urc.left,  urc.top);
                                        Unity_ScrRB.set(urc.right, urc.bottom);
                                        ScreenToWindow(Unity_ScrLT, Unity_WinLT);
                                        ScreenToWindow(Unity_ScrRB, Unity_WinRB);

                                        int ul = Math.round(Unity_WinLT.x) - 1;
                                        if (ul < 0)
                                            ul = 0;
                                        int ut = Math.round(Unity_WinLT.y) - 1;
                                        if (ut < 0)
                                            ut = 0;
                                        int ur = Math.round(Unity_WinRB.x) + 1;
                                        if (ur > WinW)
                                            ur = WinW;
                                        int ub = Math.round(Unity_WinRB.y) + 1;
                                        if (ub > WinH)
                                            ub = WinH;

                                        Rect sr = CanvasSRect;
                                        final int sw = sr.width();
                                        final int sh = sr.height();
                                        Rect dr = CanvasDRect;
                                        final int dw = dr.width();
                                        final int dh = dr.height();

                                        final float ScaleSrcToDstX = (float)dw / sw;
                                        final float ScaleSrcToDstY = (float)dh / sh;
                                        final int inf_l = Math.max(dr.left   , dr.left + Math.round(ul * ScaleSrcToDstX) - 1);
                                        final int inf_t = Math.max(dr.top    , dr.top  + Math.round(ut * ScaleSrcToDstY) - 1);
                                        final int inf_r = Math.min(dr.right  , dr.left + Math.round(ur * ScaleSrcToDstX) + 1);
                                        final int inf_b = Math.min(dr.bottom , dr.top  + Math.round(ub * ScaleSrcToDstY) + 1);

                                        c.drawBitmap(CommitBuffer, CanvasSRect, CanvasDRect, CanvasPaint);
                                        // The shared paint's Xfermode and colour are restored, so
                                        // later drawing with CanvasPaint is not affected by the
                                        // clear.
                                        Xfermode OldXfermode = CanvasPaint.getXfermode();
                                        int OldColor = CanvasPaint.getColor();
                                        CanvasPaint.setXfermode(Unity_Xfermode);
                                        Utils.DrawRect(c,inf_l,inf_t,inf_r,inf_b,Color.WHITE,true,CanvasPaint);
                                        CanvasPaint.setColor(OldColor);
                                        CanvasPaint.setXfermode(OldXfermode);
                                    }
                                    else {
                                        c.drawBitmap(CommitBuffer, CanvasSRect, CanvasDRect, CanvasPaint);
                                    }

                                    if (ShouldFilterWhenOutput) {
                                        CanvasPaint.setFlags(CanvasPaint_DefaultFlags);
                                    }
                                }
                                __Commit_Flush();
                                Flushed = true;
                                mBufferLocker.notify();
                            }
                        } else {
                            synchronized (mRenderLocker) {
                                if (mBuffersAvail) {
                                    final Bitmap CommitBuffer = mRenderBuffers[mCommitTarget];
                                    Commit_FillOutside(c);
                                    if (ShouldFilterWhenOutput) {
                                        CanvasPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
                                    }
                                    c.drawBitmap(CommitBuffer, CanvasSRect, CanvasDRect, CanvasPaint);
                                    if (ShouldFilterWhenOutput) {
                                        CanvasPaint.setFlags(CanvasPaint_DefaultFlags);
                                    }
                                }
                                __Commit_Flush();
                                Flushed = true;
                                mRenderLocker.notify();
                            }
                        }
                    }
                } finally {
                    // Posting in finally hands back every locked canvas, including when drawing
                    // throws.
                    if (c != null)
                        mHolder.unlockCanvasAndPost(c);
                }
            }
        }
    } catch (IllegalStateException ise) {
        if( Config.logging ) {
            TLog.v("Commit: Ignored " + ise);
        }
    }
    catch (Exception re) {
        if( Config.logging ) {
            TLog.logException(re);
        }
        if (!LoggedRenderException) {
            LoggedRenderException = true;
            ExceptionLogger.Log(mActivity, re);
        }
    }
    finally {
        if( !Flushed ){
            try {
                synchronized (NumBuffers > 1 ? mBufferLocker : mRenderLocker) {
                    __Commit_Flush();
                    (NumBuffers > 1 ? mBufferLocker : mRenderLocker).notify();
                }
            } catch (Exception ignored) {}
        }
    }
}

@SuppressLint("NewApi")
private void __getRealMetrics(Display display,DisplayMetrics dm){
    display.getRealMetrics(dm);
}

/**
 * Maps a touch in view pixels to window-bitmap pixels. It first scales by work/real size, then
 * removes the letterbox offset and output scale. For example, real 3200 x 1440, work 2400 x 1080
 * and an unscaled destination map (1600, 720) to (1200, 540).
 */
void ScreenToWindow(PointF SP,PointF WP){
    float sx = SP.x;
    float sy = SP.y;
    if( UseOptimalSurface ) {
        sx *= (mSurfWorkSize.x / (float) mSurfRealSize.x);
        sy *= (mSurfWorkSize.y / (float) mSurfRealSize.y);
    }
    WP.x = (sx - CanvasDRect.left) / CanvasOutScaleX;
    WP.y = (sy - CanvasDRect.top ) / CanvasOutScaleY;
}

/**
 * Exact inverse of ScreenToWindow: it applies output scale and offset, then scales from work size
 * back to real size.
 */
void WindowToScreen(PointF WP,PointF SP){
    SP.x = WP.x * CanvasOutScaleX + CanvasDRect.left;
    SP.y = WP.y * CanvasOutScaleY + CanvasDRect.top;
    if( UseOptimalSurface ) {
        SP.x *= (mSurfRealSize.x / (float) mSurfWorkSize.x);
        SP.y *= (mSurfRealSize.y / (float) mSurfWorkSize.y);
    }
}

/**
 * Suggests a window size with the design aspect that fits inside w x h. Binary stepping halves
 * both sides while both exceed 1.225 times the design size. For example, 3840 x 2160 against a
 * 2352 x 1323 allowance becomes 1920 x 1080. Then a 2400 x 1080 result would be cut to 1920 x 1080
 * at 16:9.
 */
static Point GetOptimalWindowSize(int w,int h,boolean BinaryStepping){
    int AllowW = Math.round(WinSetupW * 1.225f);
    int AllowH = Math.round(WinSetupH * 1.225f);

    if( BinaryStepping ) {
        while( w > AllowW && h > AllowH ) {
            w /= 2;
            h /= 2;
        }
    }
    else {
        if( w > WinSetupW && h > WinSetupH ) {
            float ar = w / ((float) h);
            if( ar >= WinAspect ){
                w = Math.round( (float)w * WinSetupH / h);
                h = WinSetupH;
            }
            else {
                h = Math.round( (float)h * WinSetupW / w);
                w = WinSetupW;
            }
        }
    }

    float DAspect = w / ((float) h);
    int WinW;
    int WinH;
    if( DAspect >= WinAspect ) {
        WinW = Math.round(WinRatioX * h / (float)WinRatioY);
        WinH = h;
    } else {
        WinW = w;
        WinH = Math.round(WinRatioY * w / (float)WinRatioX);
    }

    return new Point(WinW,WinH);
}

/**
 * setHasAlpha exists only from API 12, so older devices keep the bitmap's default.
 */
private static void __Bitmap_SetHasAlphaSafe(Bitmap b,boolean HasAlpha){
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
        b.setHasAlpha(HasAlpha);
}

/**
 * Allocates only missing bitmaps, so repeated calls keep existing contents. Each ARGB_8888 bitmap
 * costs WinW * WinH * 4 bytes; at 1920 x 1080 that is about 8.3 MB, or about 24.9 MB for the two
 * render buffers plus the temp buffer.
 */
private void __CreateBuffers(){
    synchronized (mBufferLocker){
        for( int i=0; i < NumBuffers; ++i ){
            if( mRenderBuffers[i] == null ) {
                mRenderBuffers[i] = Bitmap.createBitmap(WinW, WinH, Bitmap.Config.ARGB_8888);
                __Bitmap_SetHasAlphaSafe(mRenderBuffers[i],true);
                mRenderCanvass[i]   = new Canvas(mRenderBuffers[i]);
            }
        }
        if( mTempBuffer == null ){
            mTempBuffer = Bitmap.createBitmap(WinW, WinH, Bitmap.Config.ARGB_8888);
            __Bitmap_SetHasAlphaSafe(mTempBuffer,true);
            mTempCanvas = new Canvas(mTempBuffer);
        }
        mBuffersAvail = true;
    }
}

/**
 * Recycles all bitmaps and drops their canvases under mBufferLocker. Afterwards RenderBuffer and
 * RenderCanvas return null.
 */
private void __DestroyBuffers(){
    synchronized (mBufferLocker){
        for( int i=0; i < NumBuffers; ++i ){
            Utils.RecycleBitmap(mRenderBuffers[i]);
            mRenderBuffers[i] = null;
            mRenderCanvass[i] = null;
        }
        Utils.RecycleBitmap(mTempBuffer);
        mTempBuffer = null;
        mTempCanvas = null;
        mBuffersAvail = false;
    }
}

/**
 * Builds everything in order: buffers and counters, output rectangles, paints, clock, console,
 * first view, then threads. mCreated is set last, so the render loop keeps idling until the whole
 * setup is done.
 */
void OnCreate() {
    mViews.clear();
    mViewsLocked.clear();

    synchronized (mBufferLocker) {
        TLog.i("OnCreate: Creating buffers");
        __CreateBuffers();

        mRenderTarget = 0;
        mCommitTarget = 0;
        // Both counters restart at zero, so the pipeline starts empty and the renderer draws into
        // index 0 first.
        NumRender = NumCommit = 0;
    }

    mPaused = false;

    // Counting all time until now as wasted makes mNormalTick start near 0 ms.
    mWastedTime = System.currentTimeMillis();
    LoggedRenderException = false;

    CanvasSRect.set(0, 0, WinW, WinH);
    // Fits the window into the working surface, preserving its aspect.
    UpdateCanvasDRect(false);

    ACtrlUtil.Create(WinW, WinH);

    CanvasPaint.setFlags(CanvasPaint_DefaultFlags);
    CanvasPaint.setAlpha(255);
    CanvasPaint.setStyle(Paint.Style.FILL);
    CanvasPaint.setColor(Color.BLACK);

    CopyingPaint.setAlpha(255);

    CanvasPaint.setTypeface(MainActivity.mTypefaceB.get());

    WindowPaint = new Paint(CanvasPaint);

    Time_UpdateWindowTime();

    mConsole = new AConsole(mActivity);
    mConsole.Create();
    mConsole.SetEnabled(false);

    AView V;

    // The first view depends on the build flags in Config.
    if (Config.IdexBuild) {
        V = new AViewIdexLogo(mActivity);
    } else {
        if( Config.PrivHeal )
            V = new AViewHomeHeal(mActivity);
        else
            V = new AViewIdex(mActivity);
    }

    // Posted through mHandler, so the first view joins the stack asynchronously. The workers may
    // render a few empty frames before it appears.
    View_ReplaceEx(View_TransNone,true,V);
    Thread_Start();

    mCreated = true;
}

/**
 * Places the window bitmap on the working surface, either stretched or centred with bars on the
 * longer axis. For example, a 2400 x 1080 surface and a 1920 x 1080 window give a scale of 1.0 and
 * a destination from 240 to 2160, with no filtering because 1920 / 1920 is a whole number.
 */
void UpdateCanvasDRect(boolean FullRatio){
    if( FullRatio ) {
        CanvasDRect.set(0, 0, mSurfWorkSize.x, mSurfWorkSize.y);
    }
    else {
        if( mSurfWorkSize.x / (float) mSurfWorkSize.y >= WinW / (float) WinH ) {
            float ScaleToWork = mSurfWorkSize.y / (float) WinH;
            int DstW = Math.round(WinW * ScaleToWork);
            int DstX = (mSurfWorkSize.x - DstW) / 2;
            CanvasDRect.set(DstX, 0, DstX + DstW, mSurfWorkSize.y);
        } else {
            float ScaleToWork = mSurfWorkSize.x / (float) WinW;
            int DstH = Math.round(WinH * ScaleToWork);
            int DstY = (mSurfWorkSize.y - DstH) / 2;
            CanvasDRect.set(0, DstY, mSurfWorkSize.x, DstY + DstH);
        }
    }

    CanvasOutScaleX = CanvasDRect.width() / (float) WinW;
    CanvasOutScaleY = CanvasDRect.height() / (float) WinH;

    if( UseOptimalSurface ) {
        ShouldFilterWhenOutput = false;
    }
    else {
        // Integer division checks for an exact whole-number upscale. For example, 2560 / 1920 = 1
        // and 1 * 1920 != 2560, so filtering is turned on.
        if ((CanvasDRect.width() / WinW) * WinW != CanvasDRect.width() ||
                (CanvasDRect.height() / WinH) * WinH != CanvasDRect.height()) {
            ShouldFilterWhenOutput = true;
        } else {
            ShouldFilterWhenOutput = false;
        }
    }
}

/**
 * Stops the workers, then destroys controls, views and buffers under mRenderLocker. The notify
 * releases a single-buffer renderer still waiting.
 */
void OnDestroy(){
    Thread_Stop();
    synchronized (mRenderLocker) {
        ACtrlUtil.Destroy();
        View_PopAll(false);

        TLog.i("OnDestroy: Destroying buffers");

        __DestroyBuffers();
        mCreated = false;
        mPaused = false;
        if( mConsole != null ){
            mConsole.Destroy();
            mConsole = null;
        }
        mRenderLocker.notify();
    }
}

/**
 * Event true is a real lifecycle pause: it sets mPaused, starts timing the pause and pauses each
 * view. A repeated event pause is ignored. Event false only stops the workers and frees buffers.
 */
void OnPause(boolean Event){
    if( Event && mPaused ) {
        if( Config.logging ) {
            TLog.i(ClassName + ".OnPause ignoring for mPaused=true");
        }
    }
    else {
        Thread_Stop();
        synchronized (mRenderLocker){
            TLog.i("OnPause: Destroying buffers");
            __DestroyBuffers();

            if ( Event ){
                mPaused = true;
                mPausedTick = System.currentTimeMillis();
            }

            try {
                // Clears each live view's auto resources around Ctrl_Pause. A failure in one view
                // stops the loop but does not undo the buffer teardown.
                for (int iView=0; iView < mViews.size(); ++iView) {
                    AView V = mViews.get(iView);
                    if( AView.IsAlive(V) ) {
                        V.ClearAutoRes();
                        if ( Event ) {
                            V.Ctrl_Pause();
                        }
                        V.ClearAutoRes();
                    }
                }
            } catch (Exception ex) {
                if( Config.logging ) {
                    TLog.logException(ex);
                }
                ExceptionLogger.Log(mActivity,ex);
            }
        }
    }
}

/**
 * Reverses OnPause. A real resume adds the paused span to mWastedTime, then buffers are rebuilt
 * with empty counters. Views are recreated top-down before the workers restart.
 */
void OnResume(boolean Event){
    if( Event && !mPaused ) {
        if( Config.logging ) {
            TLog.i(ClassName + ".OnResume ignoring for mPaused=false");
        }
    }
    else {
        synchronized (mRenderLocker) {
            if ( Event ) {
                mPaused = false;
                mWastedTime += System.currentTimeMillis() - mPausedTick;
            }

            synchronized (mBufferLocker) {
                // Skips buffer creation when the window has no size yet.
                if (WinW > 0 && WinH > 0) {
                    TLog.i("OnResume: Creating buffers");
                    __CreateBuffers();
                    mRenderTarget = 0;
                    mCommitTarget = 0;
                    NumRender = NumCommit = 0;
                }
            }

            try {
                for (int iView=mViews.size()-1; iView >= 0 ; --iView) {
                    AView V = mViews.get(iView);
                    if( AView.IsAlive(V) ) {
                        V.Ctrl_CreateAndLayout(true);
                        if ( Event ) {
                            V.Ctrl_Resume();
                        }
                    }
                }

                Thread_Start();
            } catch (Exception ex) {
                if( Config.logging ) {
                    TLog.logException(ex);
                }
                ExceptionLogger.Log(mActivity,ex);
            }
        }
    }
}

/**
 * Advances one view's clock from the window clock. The first call sets its start tick. For
 * example, start 1000, tick 1500 and previous elapsed 480 give elapsed 500 ms and delta 20 ms =
 * 0.02 s.
 */
private void Time_UpdateViewTime(AView V) {
    if (V.ViewStartTick == 0) {
        V.ViewStartTick = mNormalTick;
    }

    long ViewElapsedMilsPrev = V.ViewElapsedMils;

    V.ViewElapsedMils = mNormalTick - V.ViewStartTick;
    V.ViewDeltaMils = V.ViewElapsedMils - ViewElapsedMilsPrev;

    V.ViewDeltaTime = (V.ViewDeltaMils) / 1000.0f;
    V.ViewElapsedTime = V.ViewElapsedMils / 1000.0f;
}

/**
 * Frozen at mPausedTick while paused, so view clocks stop during a pause. Both branches subtract
 * the accumulated pause time.
 */
long Time_UpdateWindowTime() {
    mNormalTick = mPaused ? mPausedTick : System.currentTimeMillis();
    mNormalTick -= mWastedTime;
    return mNormalTick;
}

void Time_RefreshViewTime(AView V) {
    Time_UpdateWindowTime();
    Time_UpdateViewTime(V);
}

/**
 * Draws one frame of the transition effect into the current render canvas with tr from 0 to 1. In
 * the hiding phase it transforms the snapshot taken at View_TransStart. In the showing phase it
 * first copies the freshly drawn views into the temp buffer and runs tr backwards, so the new
 * frame settles into place.
 */
private void Render_ViewTransFx(boolean Hiding,int fx,float tr){
    final int ww = WinW;
    final int wh = WinH;
    Canvas c = mRenderCanvass[mRenderTarget];
    Paint p = WindowPaint;

    Canvas tempCanvas = mTempCanvas;
    Bitmap tempBitmap = mTempBuffer;
    if( !Hiding ) {
        tr = 1.0f - tr;
        if (tempBitmap != null) {
            tempCanvas.drawBitmap(mRenderBuffers[mRenderTarget], 0, 0, p);
        }
    }

    // Add and replace use the hiding motion while hiding and the opposite while showing; pop swaps
    // them, so it plays as the reverse of add.
    final boolean HidingAnimation = Hiding?
            (View_TransType != View_TransPop)
            :
            (View_TransType == View_TransPop)
    ;

    // Scales the snapshot about the centre and fills the exposed border. It then washes the whole
    // frame with the paint colour at alpha 255 * tr. For example, hiding at tr 0.5 gives s =
    // 0.9375 and about a half-strength wash.
    if( fx == View_TransFxScale ){
        final int FillColor = p.getColor();
        final int FillAlphaMask = Utils.GetAlphaMask(Math.round(255.0f * tr));
        final float x = ww * 0.5f;
        final float y = wh * 0.5f;

        final float s = HidingAnimation ?
                (1.00f + (View_TransFxScale_Min - 1f) * tr)
                :
                (1.00f + (View_TransFxScale_Max - 1f) * tr)
        ;

        if (s <= 1.0f) {
            float l = (x) - (x * s);
            float r = (x) + (x * s);
            float t = (y) - (y * s);
            float b = (y) + (y * s);
            Utils.DrawRect(c,0,0,ww,t+1,FillColor,true,p);
            Utils.DrawRect(c,0,b-1,ww,wh,FillColor,true,p);
            Utils.DrawRect(c,0,t+0,l+1,b-0,FillColor,true,p);
            Utils.DrawRect(c,r-1,t+0,ww,b-0,FillColor,true,p);
        }

        Utils.DrawBitmapXformEx(c, tempBitmap, p, x, y, 0.5f, 0.5f, s, s, 0);

        // Utils.DrawRect may change the paint colour, so the original fill colour is set back
        // afterwards.
        Utils.DrawRect(c,0,0,ww,wh,FillColor & FillAlphaMask,true,p);
        p.setColor(FillColor);
    }
    else
    if( fx == View_TransFxSplitDown ){
        // Splits the snapshot at the centre and slides the halves apart, filling the gap. For
        // example, width 1920 at tr 0.5 gives MidX 960 and Amount 480, so the halves shift by -480
        // and +480.
        if (HidingAnimation) {
            int MidX = Math.round(ww * 0.5f);
            int Amount = Math.round(MidX * tr);
            int x1 = MidX - Amount;
            int x2 = MidX + Amount;
            c.drawRect(x1, 0, x2, wh, p);
            if (tempBitmap != null) {
                c.save(Canvas.CLIP_SAVE_FLAG);
                c.clipRect(-Amount, 0, -Amount + MidX, wh);
                c.drawBitmap(tempBitmap, -Amount, 0, p);
                c.restore();

                c.save(Canvas.CLIP_SAVE_FLAG);
                c.clipRect(Amount + MidX, 0, ww + Amount, wh);
                c.drawBitmap(tempBitmap, Amount, 0, p);
                c.restore();
            }
        } else {
            // The other phase slides the whole frame up by wh * tr and fills the uncovered strip
            // at the bottom.
            int y = Math.round(-wh * tr);
            if (y < 0) {
                c.drawRect(0, y + wh, ww, wh, p);
            } else {
                c.drawRect(0, 0, ww, y, p);
            }
            if (tempBitmap != null) {
                c.drawBitmap(tempBitmap, 0, y, p);
            }
        }
    }
    else
    if( fx == View_TransFxSlide ){
        // Slides the frame by a fraction tr of the window, left or up when hiding and right or
        // down otherwise. The paint colour fills the uncovered strip.
        int x = 0;
        int y = 0;
        if( View_TransFxSlideHorizontal ) {
            if( HidingAnimation )
                x = Math.round(-ww * tr);
            else
                x = Math.round( ww * tr);
            if (x < 0) {
                c.drawRect(x + ww, 0, ww, wh, p);
            } else {
                c.drawRect(0, 0, x, wh, p);
            }
        }
        else {
            if( HidingAnimation )
                y = Math.round(wh * tr);
            else
                y = Math.round(-wh * tr);
            if (y < 0) {
                c.drawRect(0, y + wh, ww, wh, p);
            } else {
                c.drawRect(0, 0, ww, y, p);
            }
        }
        if (tempBitmap != null) {
            c.drawBitmap(tempBitmap, x, y, p);
        }
    }
}

private Paint TouchPaint;

/**
 * Draws a ring at the last touch point. It stays full while pressed, then fades and widens from
 * RadiusBase to 1.5 * RadiusBase. Each frame removes elapsed/300 with elapsed capped at 75 ms, so
 * the fade lasts at least 300 ms, about 15 frames at 20 ms.
 */
private void Render_TouchEffect(){
    if( mTouchDown )
        mTouchProg = 1.0f;
    else
    if( mTouchProg > 0.0f ){
        long NowMs = System.currentTimeMillis();
        int Elapsed = (int)Math.min(75,NowMs - mTouchProgTime);
        mTouchProg -= Elapsed / 300.f;
        mTouchProgTime = NowMs;
    }

    if( mTouchProg > 0.0f ){
        // Created once on first use with the stroke width then in effect. A later change of
        // mUiScale does not resize it.
        if( TouchPaint == null ){
            if( TouchEffectUseCircle ) {
                TouchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                TouchPaint.setStyle(Paint.Style.FILL);
            }
            else {
                TouchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                TouchPaint.setStyle(Paint.Style.STROKE);
                TouchPaint.setStrokeWidth(5 * Math.max(1.0f, mUiScale));
            }
        }
        final Paint p = TouchPaint;

        final float RadiusBase = (70f * mUiScale);
        final float Radius = mTouchDown ?
                RadiusBase
                :
                (RadiusBase + (RadiusBase * 0.5f * (1.0f - mTouchProg)))
        ;

        if( TouchEffectUseCircle ) {
            ACtrlUtil.TouchCircle(mRenderCanvass[mRenderTarget], p, mTouchPoint.x, mTouchPoint.y, Radius * 2f + 1f, mTouchProg);
        }
        else {
            int Alpha = Math.round(255.0f * mTouchProg);
            // Alpha follows mTouchProg, and the mask clears some colour bits before drawing.
            int Color = Utils.GetAlphaMask(Alpha) & ~0x999999;
            p.setColor(Color);
            mRenderCanvass[mRenderTarget].drawCircle(mTouchPoint.x, mTouchPoint.y, Radius, p);
        }
    }
}

/**
 * While the console is enabled, measures frame rate over each 10 rendered frames. It keeps a
 * smoothed value as 0.8 * old + 0.2 * new. For example, 10 frames in 0.2 s gives 50, moving a
 * smoothed 40 to 42. Both numbers are drawn with a grey offset shadow.
 */
void Render_Fps(){
    if( mConsole != null && mConsole.mEnabled ) {
        if( Fps_CheckTime == 0 ){
            Fps_CheckTime = System.currentTimeMillis();
        }
        ++Fps_NumFrames;
        if( Fps_NumFrames >= 10 ){
            final long NowMs = System.currentTimeMillis();
            float ElapS = (NowMs - Fps_CheckTime) / 1000.0f;
            Fps_Now = Fps_NumFrames / ElapS;
            Fps_Fus = (Fps_Fus * 0.8f) + (Fps_Now * 0.2f);

            Fps_NowString = String.format(Locale.US,"%.1f",Fps_Now);
            Fps_FusString = String.format(Locale.US,"%.1f",Fps_Fus);

            Fps_CheckTime = NowMs;
            Fps_NumFrames = 0;
        }

        Canvas c = mRenderCanvass[mRenderTarget];
        Paint p = WindowPaint;

        float UiScale = mUiScale;

        int x1 = Math.round(10f * UiScale);
        int y1 = Math.round(130f * UiScale);
        int x2,y2;

        float TextS = 32f * UiScale;
        float TextD = TextS * 0.075f;
        x2 = x1 + Math.max(1,Math.round(TextD));
        y2 = y1 + Math.max(1,Math.round(TextD));

        int FusGap = Math.round(TextS * 1.25f);

        int OldColor = p.getColor();
        p.setTextSize(TextS);

        p.setColor(0xAA666666);
        Utils.DrawTextSingle(c,x2,y2,Gravity.NO_GRAVITY,Fps_NowString,p);
        p.setColor(0xFFFFFFFF);
        Utils.DrawTextSingle(c,x1,y1,Gravity.NO_GRAVITY,Fps_NowString,p);

        p.setColor(0xAA666666);
        Utils.DrawTextSingle(c,x2,y2+FusGap,Gravity.NO_GRAVITY,Fps_FusString,p);
        p.setColor(0xFFFFFFFF);
        Utils.DrawTextSingle(c,x1,y1+FusGap,Gravity.NO_GRAVITY,Fps_FusString,p);

        p.setColor(OldColor);
    }
}

/**
 * FPS statistics. Fps_CheckTime of 0 means measurement has not started.
 */
long Fps_CheckTime;
float Fps_Now;
float Fps_Fus;
int Fps_NumFrames;
String Fps_NowString = "";
String Fps_FusString = "";

/**
 * One-shot overlay shape. Render_OvRect draws it on the next frame and then empties the rectangle,
 * so callers must set it again for every frame it should show.
 */
final Rect     OvRect_Rect     =  new Rect();
boolean  OvRect_Fill     =  true;
boolean  OvRect_Oval     =  false;
int      OvRect_Color    =  Color.BLACK;
private final RectF  OvRect_OvalTmp  =  new RectF();

void OvRect_Reset(){
    OvRect_Rect.setEmpty();
    OvRect_Fill = true;
    OvRect_Oval = false;
    OvRect_Color = Color.BLACK;
}

/**
 * Draws the pending overlay rectangle or oval, filled or outlined, restoring WindowPaint's colour
 * and style afterwards.
 */
void Render_OvRect(){
    if( !OvRect_Rect.isEmpty() ){
        Canvas c = mRenderCanvass[mRenderTarget];
        Paint p = WindowPaint;
        int OColor = p.getColor();
        if( OvRect_Oval ){
            OvRect_OvalTmp.set(OvRect_Rect);
            Paint.Style Style = OvRect_Fill ?
                    Paint.Style.FILL
                    :
                    Paint.Style.STROKE;
            Paint.Style OStyle = p.getStyle();
            if( OStyle != Style ){
                p.setStyle(Style);
            }
            p.setColor(OvRect_Color);
            c.drawOval(OvRect_OvalTmp, p);
            if( OStyle != Style ){
                p.setStyle(OStyle);
            }
        }
        else {
            Utils.DrawRect(c,OvRect_Rect,OvRect_Color,OvRect_Fill,p);
        }
        p.setColor(OColor);
        OvRect_Rect.setEmpty();
    }
}

/**
 * Drawing order sets stacking: the saving tint first, then the overlay shape, touch ring and FPS
 * text on top.
 */
void Render_Overlay(){
    if( AIdex.mSaving ) {
        final int ww = WinW;
        final int wh = WinH;
        final int OColor = WindowPaint.getColor();
        Utils.DrawRect(mRenderCanvass[mRenderTarget], 0, 0, ww, wh, 0x80FF8080, true, WindowPaint);
        WindowPaint.setColor(OColor);
    }

    Render_OvRect();

    Render_TouchEffect();

    Render_Fps();
}

/**
 * Builds one frame in the current render buffer while holding mRenderLocker throughout. It draws
 * the transition hiding phase or the views, then the showing phase, then a pending capture,
 * console, toasts and overlays. Nothing is drawn during movie playback or without a buffer.
 */
void Render_Window() throws Exception {
    synchronized (mRenderLocker) {
        if (mRenderBuffers[mRenderTarget] != null) {
            Time_UpdateWindowTime();
            if (!mPlayingMovie) {
                long Ms;
                long NowMs;

                // The hiding phase starts on its first rendered frame. After 250 ms it hands over
                // to the showing phase, advancing View_TransTime by exactly 250 ms so the second
                // phase keeps the schedule.
                if (View_TransType != View_TransNone && View_TransStep == 0) {
                    if (View_TransTime == 0) {
                        View_TransTime = (NowMs = System.currentTimeMillis());
                    } else {
                        NowMs = System.currentTimeMillis();
                    }
                    if ((Ms = (NowMs - View_TransTime)) >= View_TransAniamteTime) {
                        View_TransStep = 1;
                        View_TransTime += View_TransAniamteTime;
                    } else {
                        float tr = Utils.AddTransition(Utils.Transition.DECELERATE, (int) Ms / (float) View_TransAniamteTime);
                        Render_ViewTransFx(true, View_TransFx, tr);
                    }
                }

                // Views are drawn only when no transition runs or during the showing phase. While
                // hiding, the frame consists of the transformed snapshot.
                if (View_TransType == View_TransNone || View_TransStep != 0) {
                    for (int iView = 0; iView < mViews.size(); ++iView) {
                        AView V = mViews.get(iView);
                        if (AView.IsAlive(V)) {
                            Time_UpdateViewTime(V);
                            int OFlags = V.PaintX.getFlags();
                            V.Ctrl_Draw(mRenderCanvass[mRenderTarget],V.PaintX,V.UiRoot,V.UiDownGetUi());
                            // Restores PaintX flags a view changed while drawing, so the next
                            // frame starts from the same state.
                            if( V.PaintX.getFlags() != OFlags ){
                                V.PaintX.setFlags(OFlags);
                            }
                            // The view's UI tree is cleared later on the handler, not during the
                            // draw pass.
                            if( V.UiInvalidated ) {
                                V.UiInvalidated = false;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                            V.UiRoot.Clear();
                                            V.UiDown = null;
                                    }
                                });
                            }
                        }
                    }
                }

                // Once the showing phase passes 250 ms, the transition state resets, and later
                // frames draw views without effects.
                if (View_TransType != View_TransNone && View_TransStep == 1) {
                    NowMs = System.currentTimeMillis();
                    if (View_TransTime == 0) {
                        View_TransTime = NowMs;
                    }
                    if ((Ms = (NowMs - View_TransTime)) >= View_TransAniamteTime) {
                        View_TransType = View_TransNone;
                        View_TransStep = 0;
                        View_TransTime = 0;
                    } else {
                        float tr = Utils.AddTransition(Utils.Transition.DECELERATE, (int) Ms / (float) View_TransAniamteTime);
                        Render_ViewTransFx(false, View_TransFx, tr);
                    }
                }

                // Saves the just-rendered frame as PNG, creating parent folders. On failure any
                // partial file is deleted and an error toast is shown. The stream is always
                // closed.
                if (mScreenCaptureFile != null) {
                    File TheFile = mScreenCaptureFile;
                    mScreenCaptureFile = null;
                    FileOutputStream os = null;
                    try {
                        TheFile.getParentFile().mkdirs();
                        os = new FileOutputStream(TheFile);
                        mRenderBuffers[mRenderTarget].compress(Bitmap.CompressFormat.PNG, 100, os);
                        AToast.Show(TheFile.getName() + " saved");
                    } catch (Exception screenex) {
                        if (TheFile.exists())
                            TheFile.delete();
                        AToast.ShowEx(TheFile.getName() + " failed to save", Color.RED);
                    } finally {
                        Utils.ForceClose(os);
                    }
                }

                mConsole.Render(mRenderCanvass[mRenderTarget]);

                AToast.Draw(mRenderCanvass[mRenderTarget], WinW, WinH);

                Render_Overlay();
            }
        }
    }
}

/**
 * Unsynchronized accessors. Callers on other threads should hold mRenderLocker while indexing.
 */
int View_NumViews() {
    return mViews.size();
}

AView View_GetView(int Index) {
    return mViews.get(Index);
}

/**
 * Returns the lowest-positioned view with the id, or null.
 */
AView View_FindView(int ViewId) {
    synchronized (mRenderLocker){
        AView view;
        final int NumViews = mViews.size();
        for (int i=0; i < NumViews; ++i) {
            if ((view = mViews.get(i)).mViewId == ViewId) {
                return view;
            }
        }
        return null;
    }
}

/**
 * Last view in the stack, or null when it is empty.
 */
AView View_TopView(){
    synchronized (mRenderLocker){
        final int NumViews = mViews.size();
        return (NumViews > 0) ? mViews.get(NumViews-1) : null;
    }
}

/**
 * Copies the current render buffer into the temp buffer for the hiding phase; with no buffers
 * (paused) nothing is copied.
 */
void View_TransStart(int TransType){
    // Marks the start of a transition under mRenderLocker. The next Render_Window frame sets its
    // start time because View_TransTime is reset to 0.
    if( View_TransFx != View_TransFxNone ) {
        synchronized (mRenderLocker) {
            View_TransType = TransType;
            View_TransStep = 0;
            if( View_TransType != View_TransNone && mTempCanvas != null && mRenderBuffers[mRenderTarget] != null ) {
                mTempCanvas.drawBitmap(mRenderBuffers[mRenderTarget], 0, 0, WindowPaint);
            }
            View_TransTime = 0;
        }
    }
}

private static boolean View_ShouldSuppressTransFx(int ViewId){
    return false;
}

void View_Replace(boolean SafeCall, AView NewView) {
    View_ReplaceEx(View_TransReplace,SafeCall,NewView);
}

/**
 * Replaces the whole stack with NewView. Current views are marked mFinalized at once under
 * mRenderLocker. Destroying them and adding the new view happen later in a routine posted to
 * mHandler when SafeCall is true, or handed to Utils.RunOnMainThread otherwise.
 */
void View_ReplaceEx(int TransType,boolean SafeCall,final AView NewView) {
    if (Config.logging) {
        TLog.i("View_Replace: " + (NewView != null ? NewView.mViewId : -1));
    }

    assert (NewView != null);

    if( !View_ShouldSuppressTransFx(NewView.mViewId) ) {
        View_TransStart(TransType);
    }

    synchronized (mRenderLocker) {
        for (AView V : mViews) {
            V.mFinalized = true;
        }
    }

    Runnable Routine = new Runnable() {
        @Override
        public void run() {
            synchronized (mRenderLocker) {
                try {
                    // Destroys views from the top down, removing each after its Ctrl_Destroy,
                    // until the list is empty.
                    for (; ; ) {
                        int NumViews = mViews.size();
                        if (NumViews > 0 == false)
                            break;
                        int iView = NumViews - 1;
                        AView V = mViews.get(iView);
                        V.Ctrl_Destroy();
                        mViews.remove(iView);
                    }
                    if (NewView != null ){
                        mViews.add(NewView);
                        NewView.Ctrl_CreateAndLayout(false);
                    }
                } catch (Exception ex) {
                    TLog.logException(ex);
                }
            }
        }
    };

    if( SafeCall ) {
        mHandler.post(Routine);
    }
    else {
        Utils.RunOnMainThread(mHandler, Routine);
    }
}

/**
 * True when some view in the stack has the id.
 */
boolean View_IsView(int ViewId){
    return View_FindView(ViewId) != null;
}

@SuppressWarnings("unused")
boolean View_IsView(AView V){
    synchronized (mRenderLocker) {
        return mViews.contains(V);
    }
}

@SuppressWarnings("unused")
boolean View_IsTop(AView V){
    return View_TopView() == V;
}

boolean View_IsTop(int ViewId){
    AView V = View_TopView();
    return V != null && V.mViewId == ViewId;
}

/**
 * Pushes NewView on top with the add transition.
 */
void View_Add(boolean SafeCall, AView NewView) {
    View_AddEx(View_TransAdd,SafeCall,NewView);
}

/**
 * Starts the transition at once. The push and the view's Ctrl_CreateAndLayout run later under
 * mRenderLocker, as in View_ReplaceEx.
 */
void View_AddEx(int TransType,boolean SafeCall,final AView NewView) {
    if (Config.logging) {
        TLog.i("View_Add: " + NewView.mViewId);
    }

    if( !View_ShouldSuppressTransFx(NewView.mViewId) ) {
        View_TransStart(TransType);
    }

    Runnable Routine = new Runnable() {
        @Override
        public void run() {
            synchronized (mRenderLocker) {
                try {
                    mViews.add(NewView);
                    NewView.Ctrl_CreateAndLayout(false);
                } catch (Exception ex) {
                    TLog.logException(ex);
                }
            }
        }
    };

    if( SafeCall ) {
        mHandler.post(Routine);
    }
    else {
        Utils.RunOnMainThread(mHandler, Routine);
    }
}

/**
 * Removes one view with the pop transition.
 */
void View_Pop(boolean SafeCall,AView PopView){
    View_PopEx( View_TransPop,SafeCall,PopView);
}

/**
 * Marks PopView finalized at once. Its Ctrl_Destroy and removal run later under mRenderLocker, and
 * removal works wherever the view sits in the stack.
 */
void View_PopEx(int TransType,boolean SafeCall,final AView PopView){
    if (Config.logging) {
        TLog.i("View_Pop: " + PopView.mViewId);
    }

    if( !View_ShouldSuppressTransFx(PopView.mViewId) ) {
        View_TransStart(TransType);
    }

    synchronized (mRenderLocker) {
        PopView.mFinalized = true;
    }

    Runnable Routine = new Runnable() {
        @Override
        public void run() {
            synchronized (mRenderLocker) {
                try {
                    PopView.Ctrl_Destroy();
                    mViews.remove(PopView);
                } catch (Exception ex) {
                    TLog.logException(ex);
                }
            }
        }
    };

    if( SafeCall ) {
        mHandler.post(Routine);
    }
    else {
        Utils.RunOnMainThread(mHandler, Routine);
    }
}

/**
 * Empties the stack without a transition. OnDestroy calls it with SafeCall false while already
 * holding mRenderLocker.
 */
void View_PopAll(boolean SafeCall) {
    synchronized (mRenderLocker) {
        for (AView V : mViews) {
            V.mFinalized = true;
        }
    }

    Runnable Routine = new Runnable() {
        @Override
        public void run() {
            synchronized (mRenderLocker) {
                try {
                    for (; ; ) {
                        int NumViews = mViews.size();
                        if (NumViews > 0 == false)
                            break;
                        int iView = NumViews - 1;
                        AView V = mViews.get(iView);
                        V.Ctrl_Destroy();
                        mViews.remove(iView);
                    }
                } catch (Exception ex) {
                    TLog.logException(ex);
                }
            }
        }
    };

    if( SafeCall ) {
        mHandler.post(Routine);
    }
    else {
        Utils.RunOnMainThread(mHandler, Routine);
    }
}

}
