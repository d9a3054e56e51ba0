/*
 * Renders a stack of AView screens into off-screen bitmaps on a worker thread and copies finished
 * frames onto a SurfaceView. surfaceChanged starts everything through OnCreate or OnResume, which
 * allocate the buffers and start the threads. RenderWorker calls Render_Window to draw the views,
 * any transition, the console, toasts and overlays into mRenderBuffers[mRenderTarget], then
 * increments NumRender. A commit path (CommitWorker, a handler-posted routine, or mAutoCommitter)
 * scales mRenderBuffers[mCommitTarget] into CanvasDRect on the surface and increments NumCommit,
 * so the two counters pace each other. Key and touch input go to the top view under mRenderLocker,
 * and changes to the view stack are posted to the activity handler. mThreadSerial retires stale
 * workers, and mRenderLocker is taken before mBufferLocker.
 */
package com.symeren.rel4dmt_pri_2pm;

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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A SurfaceView built with fixed reference sizes: SetWindowDirection must run first, because the
 * constructor reads the static WinLandscape, WinSetupW and WinSetupH to orient and cap the
 * surface.
 */
@SuppressLint("ViewConstructor")
final class AWindow extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Used as the prefix for every TLog.enter trace name in this class.
     */
    final String ClassName = this.getClass().getSimpleName();

    MainActivity mActivity;
    /**
     * Handler taken from the activity; view-stack routines, UI-tree clears and the optional commit
     * runnables are posted to it.
     */
    Handler mHandler;

    SurfaceHolder mHolder;

    /**
     * Set at the end of OnCreate and cleared in OnDestroy; RenderWorker idles while it is false,
     * and surfaceChanged uses it to choose OnCreate or OnResume.
     */
    boolean mCreated;
    boolean mRunning;
    /**
     * Every Thread_Start and Thread_Stop increments this, and each worker keeps the value it was
     * started with, so workers from an earlier start exit even if a later start sets mRunning back
     * to true.
     */
    int mThreadSerial;

    /**
     * View stack: index 0 is drawn first and the last element is the top view that receives input;
     * it is mutated only inside mRenderLocker by posted routines.
     */
    ArrayList<AView> mViews = new ArrayList<>();
    ArrayList<AView> mViewsLocked = new ArrayList<>();

    /**
     * Becomes true on the first usable surfaceChanged; Commit draws nothing while it is false, and
     * surfaceDestroyed calls the activity's onStop only if it is set.
     */
    boolean mSurfaceAvail;

    static final long SurfaceRestoreTimer = 1000L;
    long SurfaceRestoreTick;

    // Scaling factor for UI layout (relative to WinSetupH)
    float mUiScale;

    /**
     * Size of the work bitmaps, equal to the capped surface size chosen in the constructor; all
     * view drawing uses these coordinates.
     */
    int WinW, WinH;

    /**
     * When true, the surface buffer is fixed at the capped work size and touch coordinates are
     * rescaled between view pixels and work pixels.
     */
    static boolean UseOptimalSurface = true;

    /**
     * Reference resolution set by SetWindowDirection; it caps the work size and is the base for
     * mUiScale.
     */
    static int WinSetupW, WinSetupH;

    static float WinAspect;
    static int WinRatioX, WinRatioY;
    static boolean WinLandscape, WinPortrait;

    /**
     * mPaused freezes the window clock at mPausedTick, and mWastedTime accumulates paused time so
     * that mNormalTick excludes pauses.
     */
    boolean mPaused;
    long mPausedTick;
    long mWastedTime;

    long mNormalTick;

    /**
     * Limits ExceptionLogger reports from rendering and committing to the first failure after each
     * OnCreate.
     */
    private boolean LoggedRenderException;

    private static final int NumBuffers = 2;
    /**
     * Index of the buffer the renderer draws into next; the commit path reads mCommitTarget, which
     * trails it.
     */
    int mRenderTarget;
    Bitmap[] mRenderBuffers = new Bitmap[NumBuffers];
    Canvas[] mRenderCanvass = new Canvas[NumBuffers];

    /**
     * mRenderLocker guards the view stack, the render pass and input dispatch; mBufferLocker
     * guards buffer allocation, the targets and the frame counters. OnResume nests them
     * render-then-buffer.
     */
    final Object mRenderLocker = new Object();
    final Object mBufferLocker = new Object();
    /**
     * True only while the bitmaps exist; the renderer idles and Commit skips drawing while it is
     * false.
     */
    boolean mBuffersAvail;
    /**
     * Frame phase for the single-buffer path: 1 while rendering, 2 once rendered and waiting, 0
     * after a commit.
     */
    private int mRenderStep;
    int mCommitTarget;

    /**
     * Scratch bitmap holding the snapshot that transition effects animate.
     */
    Bitmap mTempBuffer;
    Canvas mTempCanvas;

    /**
     * Source rectangle covering the whole work bitmap, set to 0,0,WinW,WinH in OnCreate.
     */
    private Rect CanvasSRect = new Rect();

    /**
     * Destination of the work bitmap inside the surface, centred with letterbox bars; its offset
     * and scale drive both coordinate conversions.
     */
    private Rect CanvasDRect = new Rect();

    private float CanvasOutScaleX = 1.0f, CanvasOutScaleY = 1.0f;

    private static final int CanvasPaint_DefaultFlags = 0;
    /**
     * Used for the surface blit and the letterbox fill; OnCreate sets it to opaque black, so the
     * bars are black.
     */
    private Paint CanvasPaint = new Paint(CanvasPaint_DefaultFlags);
    private Paint CopyingPaint = new Paint();
    /**
     * Toggles bitmap filtering on CanvasPaint only around the blit, for non-integer upscales.
     */
    private boolean ShouldFilterWhenOutput;

    /**
     * A copy of CanvasPaint made in OnCreate, used for overlays, FPS text and transition fills, so
     * changes made there do not affect the blit paint.
     */
    private Paint WindowPaint;

    private PointF mTouchPoint = new PointF();
    /**
     * Touch ripple state: mTouchProg goes from 1 to 0 as the effect fades, and mTouchIgnore
     * swallows events until the next finger-down.
     */
    private boolean mTouchDown;
    private float mTouchProg;
    private long mTouchProgTime;
    private boolean mTouchIgnore;
    private Paint TouchPaint;

    /**
     * Sets the 16:9 or 9:16 reference ratio and resolution. Example for landscape: WinAspect =
     * 16/9 ≈ 1.778, WinLandscape true, WinPortrait false.
     */
    static void SetWindowDirection(boolean Landscape)
    {
        if (Landscape) {
            WinRatioX = 16;
            WinRatioY = 9;

            //16:9의 FullHD형식
            WinSetupW = 1920;
            WinSetupH = 1080;
        }
        else {
            WinRatioX = 9;
            WinRatioY = 16;

            //9:16의 FullHD형식
            WinSetupW = 1080;
            WinSetupH = 1920;
        }
        // The division is done in double; in int, 16 / 9 would truncate to 1.
        WinAspect = (float)((double)WinRatioX / WinRatioY);

        // Both flags come from the setup size; since the two branches never give a square, exactly
        // one of them is true.
        WinLandscape = (WinSetupW > WinSetupH);
        WinPortrait = (WinSetupH > WinSetupW);
    }

    /**
     * Returns the bitmap currently being drawn; it is null after __DestroyBuffers.
     */
    Bitmap RenderBuffer()
    {
        return mRenderBuffers[mRenderTarget];
    }

    Canvas RenderCanvas()
    {
        return mRenderCanvass[mRenderTarget];
    }

    /**
     * Orients the given size to the configured direction, caps it to the reference resolution,
     * fixes the surface buffer to that capped size, and derives mUiScale from its height.
     */
    AWindow(MainActivity _Activity, int _W, int _H)
    {
        super(_Activity);

        mActivity = _Activity;
        mHandler = mActivity.mHandler;

        mHolder = getHolder();
        mHolder.setFormat(PixelFormat.RGBA_8888);
        mHolder.addCallback(this);

        // Swaps the dimensions when their orientation disagrees with WinLandscape; for example,
        // landscape with 1080x2340 becomes 2340x1080.
        if (WinLandscape != (_W >= _H)) {
            int Tmp = _W;
            _W = _H;
            _H = Tmp;
        }

        Point WinSize = new Point(_W, _H);

        // Caps only when both sides exceed the reference size, keeping the aspect ratio. Example:
        // real 2560x1440 has ratio ≥ 1920/1080, so Scale = 1080/1440 = 0.75 and the work size is
        // 1920x1080. A 3200x1440 screen becomes 2400x1080, and 1920x900 is left unchanged.
        if (UseOptimalSurface) {
            mSurfRealSize.set(WinSize.x, WinSize.y);

            // 작업용 화면의 크기를 미리 정해지는 화면의 크기값들로 크기가 제한되도록 조정
            // (작업용 화면의 해상도는 현재 사용하는 화면의 해상도보다 크지 말아야 한다.)
            if (WinSize.x > WinSetupW && WinSize.y > WinSetupH) {
                if ((float) WinSize.x / WinSize.y >= (float) WinSetupW / WinSetupH) {
                    float Scale = (float) WinSetupH / WinSize.y;
                    WinSize.x = Math.round(WinSize.x * Scale);
                    WinSize.y = WinSetupH;
                }
                else {
                    float Scale = (float) WinSetupW / WinSize.x;
                    WinSize.y = Math.round(WinSize.y * Scale);
                    WinSize.x = WinSetupW;
                }
            }
            mSurfWorkSize.set(WinSize.x, WinSize.y);
            if (UseOptimalSurface) {
                TLog.v("win.mSurfRealSize=" + mSurfRealSize.x + "," + mSurfRealSize.y);
                TLog.v("win.mSurfWorkSize=" + mSurfWorkSize.x + "," + mSurfWorkSize.y);

                // The surface buffer gets the work size and is scaled up to the view by the
                // system, which is why ScreenToWindow multiplies touches by work/real.
                mHolder.setFixedSize(mSurfWorkSize.x, mSurfWorkSize.y);
            }
        }
        else {
            mSurfRealSize.set(WinSize.x, WinSize.y);
            mSurfWorkSize.set(WinSize.x, WinSize.y);
        }

        // WinW and WinH equal the work size, so mUiScale = workHeight / WinSetupH; for example, a
        // height of 720 against 1080 gives about 0.667.
        WinW = mSurfWorkSize.x;
        WinH = mSurfWorkSize.y;

        //UI크기조정
        mUiScale = (float) mSurfWorkSize.y / AWindow.WinSetupH;

        // The view takes focus so that onKeyDown and onKeyUp receive key events.
        this.setFocusableInTouchMode(true);
        this.setFocusable(true);
        this.requestFocus();

    }

    /**
     * Reads the activity's visible display frame and returns it oriented as requested; for
     * example, a 1080x2200 frame with Landscape true gives 2200x1080.
     */
    static Point GetWindowSize(MainActivity _Activity, boolean Landscape)
    {
        Rect OsWinRect = new Rect();
        _Activity.mLayout.getWindowVisibleDisplayFrame(OsWinRect);
        int w = OsWinRect.width(), h = OsWinRect.height();
        if (w > h) {
            return (Landscape ? new Point(w, h) : new Point(h, w));
        }
        else {
            return (Landscape ? new Point(h, w) : new Point(w, h));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // 초기화는 surfaceChanged() 에서 처리한다.
    }

    /**
     * While a movie is playing or being set up the destruction is ignored; otherwise, if this
     * holder's surface goes away after it was available, the activity's onStop is called.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        TLog.enter(ClassName + ".surfaceDestroyed");
        try {
            if (mRecreatingForMovie)
                return;
            if (mPlayingMovie)
                return;

            if (holder.getSurface() == mHolder.getSurface()) {
                if (mSurfaceAvail)
                    mActivity.onStop();
            }
        }
        catch (Exception e) {
            if (Config.logging)
                TLog.logException(e);
        }
        finally {
            TLog.leave();
        }
    }

    /**
     * Rejects sizes whose orientation contradicts WinLandscape; a square passes in both modes.
     * Example: landscape with 1080x1920 returns false.
     */
    static boolean CheckSurfaceOrientation(int width, int height)
    {
        boolean ok = true;
        if (WinLandscape) {
            if (width < height)
                ok = false;
        }
        else {
            if (height < width)
                ok = false;
        }
        return ok;
    }

    /**
     * The first valid callback with the right orientation starts the window: OnCreate the first
     * time, OnResume(true) afterwards. Later changes while mSurfaceAvail is already true do
     * nothing, and zero sizes or movie states are skipped.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // The latest holder is kept so that Commit locks the canvas of the current surface.
        mHolder = holder;

        TLog.enter(ClassName + ".surfaceChanged(" + format + ", " + width + " x " + height +")");

        try {
            if (! CheckSurfaceOrientation(width, height)) {
                if (Config.logging)
                    TLog.e("Invalid surface orientation (" + width + " x " + height + ")");
                return;
            }

            if (width > 0 && height > 0) {
                if (mRecreatingForMovie)
                    return;
                if (mPlayingMovie)
                    return;

                if (!mSurfaceAvail) {
                    mSurfaceAvail = true;
                    if (!mCreated)
                        OnCreate();
                    else
                        OnResume(true);
                }
            }
        }
        catch (Exception e) {
            if (Config.logging)
                TLog.logException(e);
            ExceptionLogger.Log(mActivity, e);
        }
        finally {
            TLog.leave();
        }
    }

    /**
     * The top view gets the key first, inside mRenderLocker, so the stack cannot change and no
     * frame renders during dispatch; unconsumed keys fall through to SurfaceView.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
    {
        TLog.enter(ClassName + ".onKeyDown", false);
        try {
            synchronized (mRenderLocker) {
                AView V = View_TopView();
                if (AView.IsAlive(V)) {
                    if (V.OnKeyDown(keyCode, event))
                        return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        }
        catch (Exception e) {
            if (Config.logging)
                TLog.logException(e);
            ExceptionLogger.Log(mActivity, e);
            return false;
        }
        finally {
            TLog.leave();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        TLog.enter(ClassName + ".onKeyUp", false);
        try {
            synchronized (mRenderLocker) {
                AView V = View_TopView();
                if (AView.IsAlive(V)) {
                    if (V.OnKeyUp(keyCode, event))
                        return true;
                }
                return super.onKeyUp(keyCode, event);
            }
        }
        catch (Exception e) {
            if (Config.logging)
                TLog.logException(e);
            ExceptionLogger.Log(mActivity, e);
            return false;
        }
        finally {
            TLog.leave();
        }
    }

    private void InternalOnTouchDown()
    {
        mTouchDown = true;
    }

    /**
     * Starts the fade of the touch ripple: progress goes back to full and the time reference is
     * set for Render_TouchEffect.
     */
    private void InternalOnTouchUp()
    {
        mTouchDown = false;
        mTouchProgTime = System.currentTimeMillis();
        mTouchProg = 1.0f;
    }

    /**
     * Tracks pressed state for the ripple and converts the touch point to window coordinates.
     * While AIdex.mSaving is true every event is swallowed, and after that events stay ignored
     * until a new down action arrives.
     */
    private void InternalProcessTouch(MotionEvent event)
    {
        int ActionCode = event.getAction() & MotionEvent.ACTION_MASK;
        boolean IsDownAction = (ActionCode == MotionEvent.ACTION_DOWN || ActionCode == MotionEvent.ACTION_POINTER_DOWN);

        if (AIdex.mSaving) {
            mTouchIgnore = true;
            return;
        }

        if (mTouchIgnore) {
            if (IsDownAction)
                mTouchIgnore = false;
            else return;
        }

        // The previous state is kept so that a release is detected only on a transition from down
        // to up.
        boolean WasDown = mTouchDown;
        mTouchPoint.set(event.getX(), event.getY());
        // The same PointF is passed as source and destination; ScreenToWindow reads both
        // coordinates before writing, so the in-place conversion works.
        ScreenToWindow(mTouchPoint, mTouchPoint);

        // 터치시작을 검출한다.
        switch (ActionCode) {
            case MotionEvent.ACTION_DOWN: mTouchDown = true; break;
            case MotionEvent.ACTION_POINTER_DOWN: mTouchDown = true; break;
            case MotionEvent.ACTION_MOVE: mTouchDown = true; break;
            case MotionEvent.ACTION_UP: mTouchDown = false; break;
            // Lifting any pointer clears the pressed state, even if other fingers are still down.
            case MotionEvent.ACTION_POINTER_UP: mTouchDown = false; break;
            case MotionEvent.ACTION_CANCEL: mTouchDown = false; break;
        }
        // 터치상태를 검사하여 사용자에게 효과알림을 설정한다.
        if (WasDown && !mTouchDown)
            InternalOnTouchUp();
        if (IsDownAction)
            InternalOnTouchDown();
    }

    /**
     * Passes the analysed touch to the top view. If the view does not consume it, the ripple fades
     * and the rest of the gesture is ignored until the next down action. An exception defers to
     * SurfaceView's default handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event)
    {
        TLog.enter(ClassName + ".onTouchEvent", false);
        try {
            synchronized (mRenderLocker) {
                InternalProcessTouch(event);

                if (mTouchIgnore)
                    return false;

                SimpleTouch t = SimpleTouch.Analyze(event, AWindow.this);

                AView V = View_TopView();
                if (AView.IsAlive(V)) {
                    if (V.OnTouch(t))
                        return true;
                }

                InternalOnTouchUp();
                mTouchIgnore = true;
            }
        }
        catch (Exception e) {
            if (Config.logging)
                TLog.logException(e);
            ExceptionLogger.Log(mActivity, e);
            return super.onTouchEvent(event);
        }
        finally {
            TLog.leave();
        }

        return false;
    }

    // ========================================================================
    // Worker Threads
    // ========================================================================

    // 작업용 화면의 크기는 미리 정해진 화면크기값들로 크기의 상한값을 가진다.
    private final Point mSurfRealSize = new Point();
    /**
     * mSurfRealSize holds the view's pixel size and mSurfWorkSize the capped surface-buffer size;
     * their ratio converts touch coordinates.
     */
    private final Point mSurfWorkSize = new Point();

    // 두개의 쓰레드
    CommitWorker mCommitWorker;
    /**
     * Each worker holds the serial it was started with and stops once that serial is out of date.
     */
    RenderWorker mRenderWorker;

    Thread mCommitWorkerThread;
    Thread mRenderWorkerThread;

    /**
     * Does nothing if already running. Otherwise it takes a new serial, clears any pause, starts
     * the commit timer with a 20 ms period (about 50 frames per second), and starts CommitWorker
     * unless the handler-based auto committer is in use, then RenderWorker.
     */
    void Thread_Start()
    {
        TLog.enter(ClassName + ".Thread_Start");
        try {
            if (mRunning) {
                if (Config.logging)
                    TLog.i("Already running, ignore..");
                return;
            }
            mRunning = true;
            mThreadSerial++;
            int _Serial = mThreadSerial;

            Thread_Resume();

            TmrInstall = System.currentTimeMillis();
            TmrTimeout = 20;

            if (! mUseAutoCommitter) {
                if (Config.logging)
                    TLog.i("Starting CommitWorker(" + _Serial + ")..");

                mCommitWorker = new CommitWorker(_Serial);
                mCommitWorkerThread = new Thread(mCommitWorker);
                mCommitWorkerThread.start();
            }

            if (Config.logging)
                TLog.i("Starting RenderWorker(" + _Serial + ")..");

            mRenderWorker = new RenderWorker(_Serial);
            mRenderWorkerThread = new Thread(mRenderWorker);
            mRenderWorkerThread.start();
        }
        catch (Exception e) {
            if (Config.logging)
                TLog.logException(e);
        }
        finally {
            TLog.leave();
        }
    }

    /**
     * Clears mRunning and increments the serial so both worker loops end at their next check. It
     * does not join the threads; it wakes anything waiting on the commit routine, on mRenderLocker
     * or on the pause lock so they can see the change.
     */
    void Thread_Stop()
    {
        // 작업 스레드들을 정지시킨다.
        TLog.enter(ClassName + ".Thread_Stop");
        try {
            if (Config.logging)
                TLog.i("Stopping threads(" + mThreadSerial + ") ..");

            mRunning = false;
            mThreadSerial++;

            mCommitWorkerThread = null;
            if (mCommitInMainThread) {
                synchronized (mCommitRoutine) {
                    if (mCommitWaiting)
                        mCommitRoutine.notify();
                }
            }

            mRenderWorkerThread = null;
            synchronized (mRenderLocker) {
                mRenderLocker.notify(); // 렌더러가 대기하지 않게 함.
            }
            Thread_Resume();
        }
        catch (Exception e) {
            if (Config.logging)
                TLog.logException(e);
        }
        finally {
            TLog.leave();
        }
    }

    private boolean mThreadPaused;

    private final Object mThreadPausedLocker = new Object();

    /**
     * Sets the pause flag so the commit loop stops committing and parks in Thread_WaitForResume; a
     * handler commit that is waiting is woken so it does not hold up the caller.
     */
    void Thread_Pause()
    {
        TLog.enter(ClassName + ".Thread_Pause");
        try {
            synchronized (mThreadPausedLocker) {
                if (! mThreadPaused) {
                    mThreadPaused = true;
                }
            }
            if (mCommitInMainThread) {
                synchronized (mCommitRoutine) {
                    if (mCommitWaiting)
                        mCommitRoutine.notify();
                }
            }
            if (Config.logging)
                TLog.i("paused.");
        }
        catch (Exception e) {
            if (Config.logging)
                TLog.logException(e);
        }
        finally {
            TLog.leave();
        }
    }

    /**
     * Records the kick time; if paused, clears the flag and sets TmrInstall back by one period so
     * the first commit after resuming is due immediately (Remain = 0), then wakes the parked
     * commit worker.
     */
    void Thread_Resume()
    {
        TLog.enter(ClassName + ".Thread_Resume");
        try {
            long Now = System.currentTimeMillis();
            mThreadKickTime = Now;
            synchronized (mThreadPausedLocker) {
                if (mThreadPaused) {
                    mThreadPaused = false;
                    TmrInstall = Now - TmrTimeout;
                    mThreadPausedLocker.notify();
                }
            }

            if (Config.logging)
                TLog.i("resumed.");
        }
        catch (Exception e) {
            if (Config.logging)
                TLog.logException(e);
        }
        finally {
            TLog.leave();
        }
    }

    /**
     * Time of the last resume or kick, exposed through Thread_GetKickTime.
     */
    private long mThreadKickTime;

    long Thread_GetKickTime()
    {
        return mThreadKickTime;
    }

    void Thread_Kick()
    {
        // 스레드를 깨운다.
        TLog.enter(ClassName + ".Thread_Kick", false);
        try {
            if (mThreadPaused) {
                Thread_Resume();
            }
            else {
                mThreadKickTime = System.currentTimeMillis();
            }
        }
        catch (Exception e) {
            if (Config.logging)
                TLog.logException(e);
        }
        finally {
            TLog.leave();
        }
    }

    /**
     * False while the window is paused or once the serial has moved on, so either condition ends
     * the commit loop.
     */
    private boolean Thread_IsRunning(int Serial)
    {
        if (mPaused)
            return false;
        return (Serial == mThreadSerial);
    }

    /**
     * Waits in one-second slices so that a stopped serial or a cleared flag is seen even without a
     * notify.
     */
    private void Thread_WaitForResume(int Serial)
    {
        // 일시정지가 풀릴 때까지 대기한다.
        while (mThreadPaused) {
            synchronized (mThreadPausedLocker) {
                if (! Thread_IsRunning(Serial)) {
                    break;
                }
                if (! mThreadPaused) {
                    break;
                }
                try {
                    mThreadPausedLocker.wait(1000);
                }
                catch (Exception ignored) {
                }
            } // synchronized
        } // while
    }

    /**
     * TmrInstall marks the start of the current frame period, TmrTimeout is its length in ms, and
     * __TmrIncrement is how far each commit moves TmrInstall forward.
     */
    private long TmrInstall, TmrTimeout, __TmrIncrement;
    private int TmrRenderCount;

    /**
     * TmrInstall never lags more than 100 ms behind now, so after a stall at most about 100/20 = 5
     * commits run back to back to catch up.
     */
    private static final long THREAD_MAXIMUM_OVERDUE = 100L;

    private long[] __TimeoutAndRemain = new long[2];

    /**
     * Uses a 200 ms period while a movie or task is running, otherwise the normal period. Example:
     * period 20, TmrInstall 1000, Now 1012 gives remain 8.
     */
    private void Thread_GetTimeInfo(long Now, long[] TimeoutAndRemain)
    {
        long TmrTimeout;
        if (mPlayingMovie || mAnyTaskRunning) {
            TmrTimeout = 200;
        }
        else {
            TmrTimeout = this.TmrTimeout;
        }

        // 타이머 설치 이후 경과된 시간
        long Elapsed = Now - TmrInstall;
        TimeoutAndRemain[0] = TmrTimeout;
        TimeoutAndRemain[1] = TmrTimeout - Elapsed;
    }

    /**
     * One commit-loop step. It returns false when the worker should exit and true to continue,
     * including while paused. It sleeps until the period is due, waits for a rendered but not yet
     * committed frame, then commits on this thread or through the handler.
     */
    private boolean Thread_TryCommit(int Serial, boolean RenderThread, boolean WaitExecute)
    {
        long TmrTimeout, Remain;
        long Now;
        long[] TimeoutAndRemain = __TimeoutAndRemain;
        if (! Thread_IsRunning(Serial)) {
            return false;
        }
        if (mThreadPaused) {
            return true;
        }

        Now = System.currentTimeMillis();
        Thread_GetTimeInfo(Now, TimeoutAndRemain);
        TmrTimeout = TimeoutAndRemain[0];
        Remain = TimeoutAndRemain[1];

        int MinSleepMs = (mCommitInMainThread ? 5 : 10);
        // Always sleeps at least MinSleepMs. Example with MinSleepMs 10: remain 8 gives max(10,
        // -2) = 10 ms, and remain 35 gives 25 ms.
        long SleepMs = Math.max(MinSleepMs, Remain - MinSleepMs);

        try {
            Thread.sleep(SleepMs);
        }
        catch (Exception e) {
        }
        if (! Thread_IsRunning(Serial)) {
            return false;
        }
        if (mThreadPaused) {
            return true;
        }

        // With two buffers, a commit only proceeds once the renderer has finished a frame that has
        // not been committed yet.
        if (NumBuffers <= 1 || NumRender > NumCommit) {
            // Commit 이 필요하다.
        }
        else {
            // 렌더링된 버퍼가 생길 때까지 기다린다.
            while (true) {
                if (NumRender > NumCommit)
                    break;
                boolean ShouldSleep = false;
                synchronized (mBufferLocker) {
                    // The counter is rechecked under the lock; the loop polls every 5 ms and
                    // rechecks the serial and pause state after each wait.
                    if (NumRender <= NumCommit) {
                        ShouldSleep = true;
                    }
                }
                if (ShouldSleep) {
                    try {
                        Thread.sleep(5);
                    }
                    catch (Exception e) {
                    }
                }
                if (! Thread_IsRunning(Serial)) {
                    return false;
                }
                if (mThreadPaused) {
                    return true;
                }
            }
        }

        // __Commit_Flush adds this, so the schedule moves forward by the period that was in effect
        // for this commit.
        __TmrIncrement = TmrTimeout;

        // This path posts mCommitRoutine and waits on its monitor for up to 3 s. wait releases the
        // monitor, so the routine can enter, commit and notify.
        if (mCommitInMainThread) {
            synchronized (mCommitRoutine) {
                mCommitWaiting = true;
                mHandler.post(mCommitRoutine);
                try {
                    mCommitRoutine.wait(3000L);
                }
                catch (Exception e) {
                }
                mCommitWaiting = false;
            }
        }
        else {
            Commit();
        }

        // During a task the accumulated schedule is replaced by this call's start time, so no
        // catch-up commits follow.
        if (mAnyTaskRunning)
            TmrInstall = Now;

        if (++TmrRenderCount >= 30) {
            TmrRenderCount = 0;
        }

        return true;
    }

    /**
     * Draws frames as long as its serial is current, keeping at most NumBuffers rendered frames
     * ahead of the commits and pacing itself to half the frame period.
     */
    class RenderWorker implements Runnable
    {
        private int mLocalSerial;

        RenderWorker(int Serial)
        {
            mLocalSerial = Serial;
        }

        @Override
        public void run()
        {
            while (mRunning && mThreadSerial == mLocalSerial) {
                // Polls every 200 ms until the window exists and its buffers are allocated, for
                // example while paused or before OnCreate.
                if (! mCreated || ! mBuffersAvail) {
                    try {
                        Thread.sleep(200);
                    }
                    catch (Exception e) {
                    }
                    continue;
                }

                // Back-pressure: with 2 buffers, NumRender 5 and NumCommit 3 differ by 2, so the
                // renderer sleeps 10 ms instead of overwriting a frame that has not been shown.
                if (NumBuffers > 1 && NumRender - NumCommit >= NumBuffers) {
                    boolean WaitingCommit = false;
                    boolean ShouldSleep = false;
                    synchronized (mBufferLocker) {
                        if (NumRender - NumCommit >= NumBuffers) {
                            WaitingCommit = true;
                            ShouldSleep = true;
                        }
                    }
                    if (ShouldSleep) {
                        try {
                            Thread.sleep(10);
                        }
                        catch (Exception e) {
                        }
                    }
                    if (WaitingCommit) {
                        // Commit 을 전담하지 않기때문에, 손수 스레드를 깨워준다.
                        if (mUseAutoCommitter && ! mAutoCommitterScheduled) {
                            synchronized (mAutoCommitter) {
                                if (NumRender > NumCommit && ! mAutoCommitterScheduled) {
                                    mAutoCommitterScheduled = true;
                                    mHandler.post(mAutoCommitter);
                                }
                            }
                        }
                        continue;
                    }
                }

                if (NumBuffers <= 1 && mRenderStep != 0) {
                    // 단일 버퍼에서는 Commit 이 끝날 때까지 기다린다.
                    synchronized (mRenderLocker) {
                        if (mRenderStep == 2) {
                            try {
                                mRenderLocker.wait(500);
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                    continue;
                }

                long RenderStartTime = System.currentTimeMillis();
                try {
                    // Marks the frame as being drawn before the render pass starts.
                    mRenderStep = 1;
                    Render_Window();
                }
                catch (Exception e) {
                    if (Config.logging)
                        TLog.logException(e);
                    // Only the first failure is reported; later ones are logged only when logging
                    // is on.
                    if (! LoggedRenderException) {
                        LoggedRenderException = true;
                        ExceptionLogger.Log(mActivity, e);
                    }
                }
                finally {
                    if (NumBuffers > 1) {
                        synchronized (mBufferLocker) {
                            // The target and counter advance only if the buffers survived the
                            // render, so a frame rendered across a pause that freed the buffers is
                            // not counted. The target alternates 0, 1, 0.
                            if (mBuffersAvail) {
                                if (NumBuffers > 1)
                                    mRenderTarget = (mRenderTarget + 1) % NumBuffers;
                                NumRender++;
                                mRenderStep = 2;
                            }
                            mBufferLocker.notify();
                        }
                    }
                    else {
                        NumRender++;
                        mRenderStep = 2;
                    }

                    // Same single-post guard as above: once a frame is counted, the handler-based
                    // committer is scheduled if it is in use.
                    if (mUseAutoCommitter && ! mAutoCommitterScheduled) {
                        synchronized (mAutoCommitter) {
                            if (NumRender > NumCommit && ! mAutoCommitterScheduled) {
                                mAutoCommitterScheduled = true;
                                mHandler.post(mAutoCommitter);
                            }
                        }
                    }

                    long Elapsed = System.currentTimeMillis() - RenderStartTime;

                    // Sleeps for half the frame period minus the render time, at least 5 ms.
                    // Example with period 20: a 4 ms render sleeps 6 ms, and a 12 ms render sleeps
                    // 5 ms.
                    long SleepMs = Math.max(5, TmrTimeout / 2 - Elapsed);
                    try {
                        if (SleepMs > 0)
                            Thread.sleep(SleepMs);
                    }
                    catch (Exception e) {
                    }
                }
            }

            if (Config.logging)
                TLog.i("RenderWorker(" + mLocalSerial + ") returning..");
        }
    }

    /**
     * Repeats Thread_TryCommit until it returns false, parking between steps while the threads are
     * paused.
     */
    class CommitWorker implements Runnable
    {
        private int mLocalSerial;

        CommitWorker(int Serial)
        {
            mLocalSerial = Serial;
        }

        @Override
        public void run()
        {
            while (Thread_TryCommit(mLocalSerial, true, false)) {
                Thread_WaitForResume(mLocalSerial);
            }

            if (Config.logging)
                TLog.i("CommitWorker(" + mLocalSerial + ") returning..");
        }
    }

    /**
     * The routine commits only while a worker is still waiting. A post that runs after the 3 s
     * timeout finds the flag cleared and does nothing, and the notify in finally wakes the waiter
     * even if Commit throws.
     */
    private boolean mCommitWaiting;
    private final Runnable mCommitRoutine = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (mCommitRoutine) {
                if (mCommitWaiting) {
                    try {
                        Commit();
                    }
                    catch (Throwable ignored) {
                    }
                    finally {
                        mCommitRoutine.notify();
                    }
                }
            }
        }
    };

    /**
     * False, so commits run directly on the CommitWorker thread.
     */
    private static boolean mCommitInMainThread = false;

    /**
     * Stays true from the post until the committer stops rescheduling, which prevents duplicate
     * handler posts.
     */
    private boolean mAutoCommitterScheduled;

    /**
     * False, so Thread_Start creates a CommitWorker instead of relying on this handler-posted
     * committer.
     */
    private boolean mUseAutoCommitter = false;

    /**
     * Handler-based committer: it sleeps on the handler thread until about 5 ms before the period
     * is due, commits, and reposts itself while the renderer is still ahead. Otherwise it clears
     * the scheduled flag under the same lock the renderer checks.
     */
    private final Runnable mAutoCommitter = new Runnable()
    {
        boolean TryCommit()
        {
            boolean Committed = false;
            if (mRunning && ! mPaused && NumRender > NumCommit) {
                long Now = System.currentTimeMillis();
                long TmrTimeout, Remain;

                long[] TimeoutAndRemain = __TimeoutAndRemain;
                Thread_GetTimeInfo(Now, TimeoutAndRemain);
                TmrTimeout = TimeoutAndRemain[0];
                Remain = TimeoutAndRemain[1];
                __TmrIncrement = TmrTimeout;

                // Example: remain 18 sleeps 13 ms; remain 9 commits at once.
                if (Remain >= 10) {
                    try {
                        Thread.sleep(Remain - 5);
                    }
                    catch (Exception e) {
                    }
                }
                if (mRunning && ! mPaused) {
                    try {
                        Commit();
                        Committed = true;
                    }
                    catch (Throwable ignored) {
                    }
                }
            }

            return Committed;
        }

        @Override
        public void run()
        {
            boolean Committed = TryCommit();
            if (Committed && mRunning && ! mPaused && NumRender > NumCommit) {
                // 렌더러가 여전히 앞서 있으면 Commit을 다시 예약한다.
                mHandler.post(mAutoCommitter);
            }
            else {
                synchronized (mAutoCommitter) {
                    mAutoCommitterScheduled = false;
                }
            }
        }
    };

    /**
     * Called with the buffer lock (or render lock) held. It advances the commit index and counter,
     * resets the render step, and moves the schedule forward by one period, clamped to the overdue
     * limit. Example: TmrInstall 1000 plus 20 gives 1020, but with Now 1200 it is raised to 1100.
     */
    private void __Commit_Flush()
    {
        if (NumBuffers > 1)
            mCommitTarget = (mCommitTarget + 1) % NumBuffers;
        NumCommit++;

        mRenderStep = 0;

        TmrInstall += __TmrIncrement;
        long Now = System.currentTimeMillis();
        if (TmrInstall < Now - THREAD_MAXIMUM_OVERDUE)
            TmrInstall = Now - THREAD_MAXIMUM_OVERDUE;
    }

    /**
     * Frame counters that only increase between resets in OnCreate and OnResume; NumRender minus
     * NumCommit is the number of rendered frames waiting, and the renderer stalls while it reaches
     * NumBuffers.
     */
    long NumRender, NumCommit;

    /**
     * A locked surface canvas does not keep earlier content, so every strip outside CanvasDRect is
     * repainted with CanvasPaint's colour on each commit.
     */
    private void Commit_FillOutside(Canvas c)
    {
        if (CanvasDRect.left != 0) {
            c.drawRect(0, 0, CanvasDRect.left, mSurfWorkSize.y, CanvasPaint);
        }
        if (CanvasDRect.right != mSurfWorkSize.x) {
            c.drawRect(CanvasDRect.right, 0, mSurfWorkSize.x, mSurfWorkSize.y, CanvasPaint);
        }
        if (CanvasDRect.top != 0) {
            c.drawRect(0, 0, mSurfWorkSize.x, CanvasDRect.top, CanvasPaint);
        }
        if (CanvasDRect.bottom != mSurfWorkSize.y) {
            c.drawRect(0, CanvasDRect.bottom, mSurfWorkSize.x, mSurfWorkSize.y, CanvasPaint);
        }
    }

    /**
     * Copies the oldest rendered buffer to the surface. Every call ends with a flush, even on
     * early return, a null canvas or an exception, so NumCommit always advances and the renderer
     * is never blocked by a frame that could not be shown. During a movie only the flush happens.
     */
    void Commit()
    {
        boolean Flushed = false;
        try {
            if (mPlayingMovie) {
                // Uses the lock matching the buffer mode, the same one the renderer uses to
                // advance its counters.
                Object Locker = (NumBuffers > 1 ? mBufferLocker : mRenderLocker);
                synchronized (Locker) {
                    __Commit_Flush();
                    Flushed = true;
                    Locker.notify();
                }
                return;
            }

            if (! mSurfaceAvail)
                return;
            if (! isShown())
                return;
            if (! mHolder.getSurface().isValid())
                return;

            Canvas c = null;
            try {
                // lockCanvas can return null; nothing is drawn then, and the finally block still
                // flushes.
                c = mHolder.lockCanvas();
                if (c != null) {
                    if (NumBuffers > 1) {
                        synchronized (mBufferLocker) {
                            // If a pause freed the buffers between rendering and committing,
                            // drawing is skipped but the frame is still flushed.
                            if (mBuffersAvail) {
                                Bitmap CommitBuffer = mRenderBuffers[mCommitTarget];

                                Commit_FillOutside(c);

                                if (ShouldFilterWhenOutput)
                                    CanvasPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

                                // When a Unity player is shown beneath this surface, the frame is
                                // drawn and then its area is cleared to transparent with the CLEAR
                                // xfermode. The screen rectangle is converted to window
                                // coordinates, grown by 1 px, clamped to the window, mapped
                                // through the source-to-destination scale with another 1 px
                                // margin, and clamped to CanvasDRect. Example at scale 1 with
                                // window (100,200)-(500,600): the cleared area is
                                // (98,198)-(502,602).
                                if (mActivity.IsUnityActivity && mActivity.mUnityPlayerVisible && ! mActivity.mUnityPlayerScreen) {
                                    // 유니티를 밑에서 출력하므로 여기서는 유니티영역을 날려버려야 한다.
                                    Rect urc = mActivity.mUnityPlayerRect; // 스크린상의 유니티영역
                                    Unity_ScrLT.set(urc.left, urc.top);
                                    Unity_ScrRB.set(urc.right, urc.bottom);
                                    ScreenToWindow(Unity_ScrLT, Unity_WinLT);
                                    ScreenToWindow(Unity_ScrRB, Unity_WinRB);

                                    // 경계 완충영역을 넓힘
                                    int
                                        ul = Math.round(Unity_WinLT.x) - 1,
                                        ut = Math.round(Unity_WinLT.y) - 1,
                                        ur = Math.round(Unity_WinRB.x) + 1,
                                        ub = Math.round(Unity_WinRB.y) + 1;
                                    if (ul < 0) ul = 0;
                                    if (ut < 0) ut = 0;
                                    if (ur > WinW) ur = WinW;
                                    if (ub > WinH) ub = WinH;

                                    // Dst영역을 고려하여 체크
                                    Rect sr = CanvasSRect;
                                    int sw = sr.width(), sh = sr.height();

                                    Rect dr = CanvasDRect;
                                    int dw = dr.width(), dh = dr.height();
                                    float ScaleSrcToDstX = (float) dw / sw, ScaleSrcToDstY = (float) dh / sh;

                                    int inf_l = Math.max(dr.left, dr.left + Math.round(ul * ScaleSrcToDstX) - 1);
                                    int inf_t = Math.max(dr.top, dr.top + Math.round(ut * ScaleSrcToDstY) - 1);
                                    int inf_r = Math.min(dr.right, dr.left + Math.round(ur * ScaleSrcToDstX) + 1);
                                    int inf_b = Math.min(dr.bottom, dr.top + Math.round(ub * ScaleSrcToDstY) + 1);

                                    // The frame is drawn before the hole is cleared; the other
                                    // order would paint over the hole.
                                    c.drawBitmap(CommitBuffer, CanvasSRect, CanvasDRect, CanvasPaint);

                                    Xfermode OldXfermode = CanvasPaint.getXfermode();
                                    int OldColor = CanvasPaint.getColor();
                                    {
                                        // The colour and xfermode are restored right away because
                                        // CanvasPaint also fills the letterbox on later commits.
                                        CanvasPaint.setXfermode(Unity_Xfermode);
                                        Utils.DrawRect(c, inf_l, inf_t, inf_r, inf_b, -1, true, CanvasPaint);
                                        CanvasPaint.setColor(OldColor);
                                        CanvasPaint.setXfermode(OldXfermode);
                                    }

                                }
                                else {
                                    c.drawBitmap(CommitBuffer, CanvasSRect, CanvasDRect, CanvasPaint);
                                }

                                if (ShouldFilterWhenOutput)
                                    CanvasPaint.setFlags(CanvasPaint_DefaultFlags);
                            }

                            __Commit_Flush();
                            Flushed = true;
                            mBufferLocker.notify();
                        }
                    }
                    else {
                        synchronized (mRenderLocker) {
                            if (mBuffersAvail) {
                                Bitmap CommitBuffer = mRenderBuffers[mCommitTarget];

                                Commit_FillOutside(c);

                                if (ShouldFilterWhenOutput)
                                    CanvasPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

                                c.drawBitmap(CommitBuffer, CanvasSRect, CanvasDRect, CanvasPaint);

                                if (ShouldFilterWhenOutput)
                                    CanvasPaint.setFlags(CanvasPaint_DefaultFlags);
                            }

                            __Commit_Flush();
                            Flushed = true;
                            mRenderLocker.notify();
                        }
                    }
                }
            }
            catch (Throwable e) {
                // On any throwable the locked canvas is still posted before rethrowing, so the
                // surface is not left locked.
                if (c != null)
                    mHolder.unlockCanvasAndPost(c);
                throw e;
            }

            if (c != null)
                mHolder.unlockCanvasAndPost(c);
        }
        catch (IllegalStateException e) {
            if (Config.logging)
                TLog.v("Commit: Ignored " + e);
        }
        catch (Exception e) {
            if (Config.logging)
                TLog.logException(e);
            if (! LoggedRenderException) {
                LoggedRenderException = true;
                ExceptionLogger.Log(mActivity, e);
            }
        }
        finally {
            // Guarantees the counter advance and wake-up for calls that left before flushing or
            // failed partway.
            if (! Flushed) {
                try {
                    Object Locker = (NumBuffers > 1 ? mBufferLocker : mRenderLocker);
                    synchronized (Locker) {
                        __Commit_Flush();
                        Locker.notify();
                    }
                }
                catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Wraps Display.getRealMetrics, which needs API 17; the lint check is suppressed here.
     */
    @SuppressLint("NewApi")
    private void __getRealMetrics(Display display, DisplayMetrics dm)
    {
        display.getRealMetrics(dm);
    }

    /**
     * Converts view pixels to work pixels (when UseOptimalSurface is on), then removes the
     * letterbox offset and scale. Example: real 2560x1440, work 1920x1080, full-size CanvasDRect
     * at scale 1: a touch at 1280,720 maps to 960,540.
     */
    void ScreenToWindow(PointF SP, PointF WP)
    {
        float sx = SP.x, sy = SP.y;
        if (UseOptimalSurface) {
            sx = sx * ((float) mSurfWorkSize.x / mSurfRealSize.x);
            sy = sy * ((float) mSurfWorkSize.y / mSurfRealSize.y);
        }

        WP.x = (sx - CanvasDRect.left) / CanvasOutScaleX;
        WP.y = (sy - CanvasDRect.top) / CanvasOutScaleY;
    }

    /**
     * Inverse of ScreenToWindow: applies the window scale and offset, then scales work pixels back
     * to view pixels.
     */
    void WindowToScreen(PointF WP, PointF SP)
    {
        float sx, sy;

        SP.x = sx = WP.x * CanvasOutScaleX + CanvasDRect.left;
        SP.y = sy = WP.y * CanvasOutScaleY + CanvasDRect.top;

        if (UseOptimalSurface) {
            sx *= (float) mSurfRealSize.x / mSurfWorkSize.x;
            sy *= (float) mSurfRealSize.y / mSurfWorkSize.y;

            SP.x = sx;
            SP.y = sy;
        }
    }

    /**
     * Picks a window size in the reference aspect ratio. In binary mode both sides are halved
     * while both exceed 1.225× the reference (for example 2560x1440 becomes 1280x720). Otherwise a
     * size larger than the reference on both sides is scaled down to it. The result is then
     * cropped to WinRatioX:WinRatioY. Example: 2400x1080 in landscape gives 1920x1080.
     */
    static Point GetOptimalWindowSize(int w, int h, boolean BinaryStepping)
    {
        int AllowW = Math.round(WinSetupW * 1.225f), AllowH = Math.round(WinSetupH * 1.225f);

        if (BinaryStepping) {
            while (w > AllowW && h > AllowH) {
                w /= 2;
                h /= 2;
            }
        }
        else {
            if (w > WinSetupW && h > WinSetupH) {
                float ar = (float)w / h;
                if (ar >= WinAspect) {
                    w = Math.round((float)w * WinSetupH / h);
                    h = WinSetupH;
                }
                else {
                    h = Math.round((float)h * WinSetupW / w);
                    w = WinSetupW;
                }
            }
        }

        int WinW, WinH;
        float DAspect = (float)w / h;
        if (DAspect >= WinAspect) {
            WinW = Math.round((float)WinRatioX * h / WinRatioY);
            WinH = h;
        }
        else {
            WinW = w;
            WinH = Math.round((float)WinRatioY * w / WinRatioX);
        }

        return new Point(WinW, WinH);
    }

    /**
     * Bitmap.setHasAlpha exists only from API 12, so older devices skip the call.
     */
    private static void __Bitmap_SetHasAlphaSafe(Bitmap b, boolean HasAlpha)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            b.setHasAlpha(HasAlpha);
    }

    /**
     * Allocates only the slots that are still null, so repeated calls keep existing bitmaps. Each
     * WinW×WinH ARGB_8888 buffer at 1920x1080 takes 8,294,400 bytes, about 24.9 MB for the two
     * render buffers plus the temp buffer.
     */
    private void __CreateBuffers()
    {
        synchronized (mBufferLocker) {
            for (int i = 0; i < NumBuffers; i++) {
                if (mRenderBuffers[i] == null) {
                    mRenderBuffers[i] = Bitmap.createBitmap(
                        WinW, WinH, Bitmap.Config.ARGB_8888
                    );
                    __Bitmap_SetHasAlphaSafe(mRenderBuffers[i], true);
                    mRenderCanvass[i] = new Canvas(mRenderBuffers[i]);
                }
            }
            if (mTempBuffer == null) {
                mTempBuffer = Bitmap.createBitmap(
                    WinW, WinH, Bitmap.Config.ARGB_8888
                );
                __Bitmap_SetHasAlphaSafe(mTempBuffer, true);
                mTempCanvas = new Canvas(mTempBuffer);
            }

            mBuffersAvail = true;
        }
    }

    /**
     * Recycles all bitmaps and clears mBuffersAvail under mBufferLocker, which makes the renderer
     * idle and Commit skip drawing.
     */
    private void __DestroyBuffers()
    {
        synchronized (mBufferLocker) {
            for (int i = 0; i < NumBuffers; i++) {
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
     * Starts the window: fresh buffers and counters, a window clock starting near zero, the
     * destination rectangle, paints, console, the first view (posted through the handler) and the
     * threads. mCreated is set last, so the renderer waits until all of this is in place.
     */
    void OnCreate()
    {
        mViews.clear();
        mViewsLocked.clear();

        synchronized (mBufferLocker) {
            TLog.i("OnCreate: Creating buffers");
            __CreateBuffers();

            mRenderTarget = 0;
            mCommitTarget = 0;
            // The counters and targets are reset under mBufferLocker, so no thread sees new
            // buffers together with stale indexes.
            NumRender = NumCommit = 0;
        }

        mPaused = false;
        // Using the current time as wasted time makes mNormalTick start at about 0, because the
        // clock is now minus this value.
        mWastedTime = System.currentTimeMillis();
        LoggedRenderException = false;

        CanvasSRect.set(0, 0, WinW, WinH);
        UpdateCanvasDRect(false);

        ACtrlUtil.Create(WinW, WinH);

        CanvasPaint.setFlags(CanvasPaint_DefaultFlags);
        CanvasPaint.setAlpha(255);
        CanvasPaint.setStyle(Paint.Style.FILL);
        // Opaque black: it fills the letterbox and, through the WindowPaint copy, the gaps
        // uncovered by transitions.
        CanvasPaint.setColor(0xff000000);

        CopyingPaint.setAlpha(255);

        CanvasPaint.setTypeface(MainActivity.mTypefaceB.get());

        // The copy is made after CanvasPaint is configured, so it starts with the same colour,
        // style and typeface.
        WindowPaint = new Paint(CanvasPaint);

        Time_UpdateWindowTime();

        mConsole = new AConsole(mActivity);
        mConsole.Create();
        mConsole.SetEnabled(false);

        AView V;
        // The first screen depends on the build flags, checked in this order.
        if (Config.IdexBuild)
            V = new AViewIdexLogo(mActivity);
        else if (Config.PrivHeal)
            V = new AViewHomeHeal(mActivity);
        else
            V = new AViewIdex(mActivity);

        // No transition, and SafeCall true means the view is added later on the handler.
        View_ReplaceEx(View_TransNone, true, V);

        Thread_Start();

        mCreated = true;
    }

    /**
     * Fits WinW×WinH into the work surface, centred, preserving the ratio (or stretched to fill
     * when FullRatio is true), and derives the output scales. Example: work 2400x1080, window
     * 1920x1080 gives ScaleToWork 1, DstX 240, CanvasDRect (240,0,2160,1080), with 240 px bars on
     * each side.
     */
    void UpdateCanvasDRect(boolean FullRatio)
    {
        if (FullRatio) {
            CanvasDRect.set(0, 0, mSurfWorkSize.x, mSurfWorkSize.y);
        }
        else {
            if ((float)mSurfWorkSize.x / mSurfWorkSize.y >= (float)WinW / WinH) {
                float ScaleToWork = (float)mSurfWorkSize.y / WinH;
                int DstW = Math.round(WinW * ScaleToWork);
                int DstX = (mSurfWorkSize.x - DstW) / 2;
                CanvasDRect.set(DstX, 0, DstX + DstW, mSurfWorkSize.y);
            }
            else {
                float ScaleToWork = (float)mSurfWorkSize.x / WinW;
                int DstH = Math.round(WinH * ScaleToWork);
                int DstY = (mSurfWorkSize.y - DstH) / 2;
                CanvasDRect.set(0, DstY, mSurfWorkSize.x, DstY + DstH);
            }
        }

        CanvasOutScaleX = (float)CanvasDRect.width() / WinW;
        CanvasOutScaleY = (float)CanvasDRect.height() / WinH;

        // With the optimal surface the blit is never filtered.
        if (UseOptimalSurface) {
            ShouldFilterWhenOutput = false;
        }
        else {
            // 정수배 확대가 아니면 필터링하여 출력한다.
            if (CanvasDRect.width() / WinW * WinW == CanvasDRect.width() - 0 &&
                    CanvasDRect.height() / WinH * WinH == CanvasDRect.height() - 0 )
            {
                // Example: 3840 / 1920 * 1920 equals 3840, so no filtering; 2880 / 1920 * 1920 =
                // 1920, not 2880, so filtering is on.
                ShouldFilterWhenOutput = false;
            }
            else {
                ShouldFilterWhenOutput = true;
            }
        }
    }

    /**
     * Stops the threads first, then under mRenderLocker pops all views, frees the buffers and the
     * console, and notifies any renderer waiting on the lock.
     */
    void OnDestroy()
    {
        Thread_Stop();

        synchronized (mRenderLocker) {
            ACtrlUtil.Destroy();

            View_PopAll(false);

            TLog.i("OnDestroy: Destroying buffers");

            __DestroyBuffers();
            mCreated = false;
            mPaused = false;

            if (mConsole != null) {
                mConsole.Destroy();
                mConsole = null;
            }

            mRenderLocker.notify();
        }
    }

    /**
     * With Event true it marks the window paused, records the tick, and ignores repeated calls. In
     * both cases it stops the threads, frees the buffers, and clears every live view's auto
     * resources from bottom to top, calling Ctrl_Pause only for a real pause event.
     */
    void OnPause(boolean Event)
    {
        if (Event && mPaused) {
            if (Config.logging)
                TLog.i(ClassName + ".OnPause ignoring for mPaused=true");
            return;
        }

        Thread_Stop();

        synchronized (mRenderLocker) {
            TLog.i("OnPause: Destroying buffers");
            __DestroyBuffers();

            if (Event) {
                mPaused = true;
                mPausedTick = System.currentTimeMillis();
            }

            try {
                AView V;
                for (int iView = 0; iView < mViews.size(); iView++) {
                    V = mViews.get(iView);
                    if (AView.IsAlive(V)) {
                        V.ClearAutoRes();
                        if (Event)
                            V.Ctrl_Pause();
                        V.ClearAutoRes();
                    }
                }

            }
            catch (Exception e) {
                if (Config.logging)
                    TLog.logException(e);
                ExceptionLogger.Log(mActivity, e);
            }
        }
    }

    /**
     * With Event true it requires an earlier paused state and adds the paused duration to
     * mWastedTime. It recreates the buffers and counters when the size is positive, re-lays out
     * live views from top to bottom, resumes them for real events, and restarts the threads while
     * still holding mRenderLocker.
     */
    void OnResume(boolean Event)
    {
        if (Event && ! mPaused) {
            if (Config.logging)
                TLog.i(ClassName + ".OnResume ignoring for mPaused=false");
            return;
        }

        synchronized (mRenderLocker) {
            if (Event) {
                mPaused = false;
                // Example: paused at 5000 and resumed at 8000 adds 3000 ms, so mNormalTick
                // continues from where it stopped.
                mWastedTime += System.currentTimeMillis() - mPausedTick;
            }

            synchronized (mBufferLocker) { // mRenderLocker → mBufferLocker 순으로 동기화.
                if (WinW > 0 && WinH > 0) {
                    TLog.i("OnResume: Creating buffers");
                    __CreateBuffers();

                    mRenderTarget = 0;
                    mCommitTarget = 0;
                    NumRender = NumCommit = 0;
                }
            }

            try {
                AView V;
                for (int iView = mViews.size() - 1; iView >= 0; iView--) {
                    V = mViews.get(iView);
                    if (AView.IsAlive(V)) {
                        V.Ctrl_CreateAndLayout(true);
                        if (Event)
                            V.Ctrl_Resume();
                    }
                }

                Thread_Start();
            }
            catch (Exception e) {
                if (Config.logging)
                    TLog.logException(e);
                ExceptionLogger.Log(mActivity, e);
            }
        }
    }

    /**
     * A view's clock starts at the first window tick it is drawn at, with 0 meaning not started.
     * Example: start 1000, previous elapsed 480, tick 1500 gives elapsed 500, delta 20 ms, delta
     * time 0.02 s.
     */
    private void Time_UpdateViewTime(AView V)
    {
        if (V.ViewStartTick == 0)
            V.ViewStartTick = mNormalTick;

        long ViewElapsedMilsPrev = V.ViewElapsedMils;

        V.ViewElapsedMils = mNormalTick - V.ViewStartTick;
        V.ViewDeltaMils = V.ViewElapsedMils - ViewElapsedMilsPrev;

        V.ViewDeltaTime = V.ViewDeltaMils / 1000.0f;
        V.ViewElapsedTime = V.ViewElapsedMils / 1000.0f;
    }

    /**
     * While paused the clock stays at the pause tick; the time spent paused is subtracted only
     * when resuming.
     */
    long Time_UpdateWindowTime()
    {
        mNormalTick = (mPaused ? mPausedTick : System.currentTimeMillis());
        mNormalTick -= mWastedTime;
        return mNormalTick;
    }

    void Time_RefreshViewTime(AView V)
    {
        Time_UpdateWindowTime();
        Time_UpdateViewTime(V);
    }

    /**
     * Transition kinds: Pop reverses which phase looks like leaving in Render_ViewTransFx.
     */
    static final int View_TransNone = 0;
    static final int View_TransAdd = 1;
    static final int View_TransPop = 2;
    static final int View_TransReplace = 3;

    static final int View_TransFxNone = 0;
    static final int View_TransFxSlide = 1;
    static final int View_TransFxSplitDown = 2;
    static final int View_TransFxScale = 3;
    static final int View_TransFxCount = 4;

    /**
     * The scale effect shrinks a leaving frame by half of this (to 0.875) and grows an arriving
     * frame by all of it (to 1.25).
     */
    private static final float View_TransFxScale_Val = 0.25f;
    private static final float View_TransFxScale_Min = 0.875f;
    private static final float View_TransFxScale_Max = 1.25f;

    /**
     * Current transition: step 0 is the hiding phase that animates the old snapshot, step 1 the
     * showing phase that animates the new frame. A time of 0 means the current phase has not
     * started.
     */
    private int View_TransType;

    private static boolean View_TransFxSlideHorizontal = true;
    /**
     * Default effect used by View_TransStart; View_TransFxNone turns transitions off.
     */
    static int View_TransFx = View_TransFxScale;

    private int View_TransStep;
    private long View_TransTime;
    /**
     * Length of each phase in ms, so a complete transition lasts 500 ms.
     */
    private static final int View_TransAniamteTime = 250;

    /**
     * During the hiding phase the snapshot taken in View_TransStart is animated out. During the
     * showing phase the freshly drawn frame is first copied into the temp buffer, then redrawn
     * with tr reversed, so it ends in its resting position. HidingAnimation picks the leaving
     * motion, swapped for Pop transitions.
     */
    private void Render_ViewTransFx(boolean Hiding, int fx, float tr)
    {
        final int ww = WinW, wh = WinH;

        Canvas c = mRenderCanvass[mRenderTarget];
        Paint p = WindowPaint;

        Canvas c1 = mTempCanvas;
        Bitmap b1 = mTempBuffer;

        if (! Hiding) {
            // Example: showing at tr 0.2 uses 0.8, and at tr 1 it uses 0, which leaves the frame
            // unchanged.
            tr = (1.0f - tr);
            if (b1 != null) {
                c1.drawBitmap(mRenderBuffers[mRenderTarget], 0, 0, p);
            }
        }

        boolean HidingAnimation = (Hiding ? View_TransType != View_TransPop :
                                            View_TransType == View_TransPop);

        // Scale effect: the snapshot is scaled about the centre. When it shrinks, the uncovered
        // border is filled with 1 px overlap, and a full-window fill whose alpha follows tr fades
        // it out. Example: hiding at tr 0.5 gives s = 0.9375 and an overlay alpha of about 128.
        if (fx == View_TransFxScale) {
            int FillColor = p.getColor();
            int FillAlphaMask = Utils.GetAlphaMask(Math.round(0xff * tr));
            final float x = ww * 0.5f, y = wh * 0.5f;
            float s;
            if (HidingAnimation) {
                s = 1.0f + (-View_TransFxScale_Val / 2) * tr;
            }
            else {
                // (2 - 1) is 1, so s = 1 + 0.25 × tr.
                s = 1.0f + (View_TransFxScale_Val * (2 - 1)) * tr;
            }
            if (s <= 1.0f) {
                float
                    l = x - x * s,
                    r = x + x * s,
                    t = y - y * s,
                    b = y + y * s;
                Utils.DrawRect(c, 0, 0, ww, 1 + t, FillColor, true, p);
                Utils.DrawRect(c, 0, b - 1, ww, wh, FillColor, true, p);
                Utils.DrawRect(c, 0, t + 0, 1 + l, b - 0, FillColor, true, p);
                Utils.DrawRect(c, r - 1, t + 0, ww, b - 0, FillColor, true, p);
            }
            Utils.DrawBitmapXformEx(c, b1, p, x, y, 0.5f, 0.5f, s, s, 0);
            Utils.DrawRect(c, 0, 0, ww, wh, FillColor & FillAlphaMask, true, p);
            // The paint colour is restored because WindowPaint is shared by the later overlay
            // drawing.
            p.setColor(FillColor);
        }
        else if (fx == View_TransFxSplitDown) {
            // When leaving, the snapshot splits into halves that move apart, and the gap is
            // filled. Example: width 1920, tr 0.5 gives MidX 960 and Amount 480; the left half is
            // drawn at -480 clipped to [-480,480), the right half at +480 clipped to [1440,2400).
            if (HidingAnimation) {
                int MidX = Math.round(ww * 0.5f);
                int Amount = Math.round(MidX * tr);
                int x1 = MidX - Amount, x2 = MidX + Amount;
                c.drawRect(x1, 0, x2, wh, p);
                if (b1 != null) {
                    c.save(Canvas.CLIP_SAVE_FLAG);
                    c.clipRect(-Amount, 0, -Amount + MidX, wh);
                    c.drawBitmap(b1, -Amount, 0, p);
                    c.restore();
                    c.save(Canvas.CLIP_SAVE_FLAG);
                    c.clipRect(Amount + MidX, 0, ww + Amount, wh);
                    c.drawBitmap(b1, +Amount, 0, p);
                    c.restore();
                }
            }
            else {
                // Otherwise the snapshot moves up by wh × tr and the uncovered strip at the bottom
                // is filled.
                int y = Math.round(-wh * tr);
                if (y < 0) {
                    c.drawRect(0, y + wh, ww, wh, p);
                }
                else {
                    c.drawRect(0, 0, ww, y, p);
                }
                if (b1 != null) {
                    c.drawBitmap(b1, 0, y, p);
                }
            }
        }
        else if (fx == View_TransFxSlide) {
            // Slide effect: horizontally, a leaving frame moves left and an arriving one enters
            // from the right; vertically, leaving moves down and arriving comes from above.
            // Example: width 1920, hiding at tr 0.25 gives x = -480 and fills 1440 to 1920.
            int x, y;
            if (View_TransFxSlideHorizontal) {
                y = 0;
                if (HidingAnimation) {
                    x = Math.round(-ww * tr);
                }
                else {
                    x = Math.round(ww * tr);
                }
                if (x < 0) {
                    c.drawRect(ww + x, 0, ww, wh, p);
                }
                else {
                    c.drawRect(0, 0, x, wh, p);
                }
            }
            else {
                x = 0;
                if (HidingAnimation) {
                    y = Math.round(wh * tr);
                }
                else {
                    y = Math.round(-wh * tr);
                }
                if (y < 0) {
                    c.drawRect(0, y + wh, ww, wh, p);
                }
                else {
                    c.drawRect(0, 0, ww, y, p);
                }
            }
            if (b1 != null) {
                c.drawBitmap(b1, x, y, p);
            }
        }
    }

    /**
     * The ripple stays at full strength while pressed. After release it fades by elapsed/300 per
     * frame, with elapsed capped at 75 ms, so a long gap removes at most 0.25 and a full fade
     * takes at least 300 ms. The radius grows from the base to 1.5 × base; with mUiScale 1,
     * progress 0.5 gives 87.5.
     */
    private void Render_TouchEffect()
    {
        if (mTouchDown) {
            mTouchProg = 1.0f;
        }
        else if (mTouchProg > 0) {
            long NowMs = System.currentTimeMillis();
            int Elapsed = (int)Math.min(75, NowMs - mTouchProgTime);
            mTouchProg -= (Elapsed / 300.0f);
            mTouchProgTime = NowMs;
        }

        if (mTouchProg > 0) {
            // The paint is created on first use with the style for the chosen effect and then
            // reused.
            if (TouchPaint == null) {
                if (TouchEffectUseCircle) {
                    TouchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    TouchPaint.setStyle(Paint.Style.FILL);
                }
                else {
                    TouchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    TouchPaint.setStyle(Paint.Style.STROKE);
                    TouchPaint.setStrokeWidth(5.0f * Math.max(1, mUiScale));
                }
            }
            Paint p = TouchPaint;

            float Radius, RadiusBase = 70 * mUiScale;
            if (mTouchDown) {
                Radius = RadiusBase;
            }
            else {
                Radius = RadiusBase + 0.5f * RadiusBase * (1.0f - mTouchProg);
            }

            if (TouchEffectUseCircle) {
                ACtrlUtil.TouchCircle(mRenderCanvass[mRenderTarget], p,
                    mTouchPoint.x, mTouchPoint.y, Radius * 2.0f + 1, mTouchProg);
            }
            else {
                int Alpha = Math.round(mTouchProg * 0xff);
                p.setColor(Utils.GetAlphaMask(Alpha) & (~0x999999));
                mRenderCanvass[mRenderTarget].drawCircle(
                    mTouchPoint.x, mTouchPoint.y, Radius, p
                );
            }
        }
    }

    long Fps_CheckTime;
    int Fps_NumFrames;
    float Fps_Now, Fps_Fus;
    String Fps_NowString = "", Fps_FusString = "";

    /**
     * Runs only while the console is enabled. Every 10 frames it computes the frame rate over the
     * elapsed time and updates an exponential average. Example: 10 frames in 0.2 s gives 50, and a
     * previous average of 40 becomes 42. Each value is drawn as a grey shadow and then white text.
     */
    void Render_Fps()
    {
        if (mConsole == null || ! mConsole.mEnabled)
            return;

        if (Fps_CheckTime == 0)
            Fps_CheckTime = System.currentTimeMillis();

        if (++Fps_NumFrames >= 10) {
            final long NowMs = System.currentTimeMillis();

            float ElapS = (NowMs - Fps_CheckTime) / 1000.0f;

            Fps_Now = Fps_NumFrames / ElapS;
            Fps_Fus = 0.8f * Fps_Fus + 0.2f * Fps_Now;

            Fps_NowString = String.format(Locale.US, "%.1f", Fps_Now);
            Fps_FusString = String.format(Locale.US, "%.1f", Fps_Fus);

            Fps_CheckTime = NowMs;
            Fps_NumFrames = 0;
        }

        Canvas c = mRenderCanvass[mRenderTarget];
        Paint p = WindowPaint;

        final float UiScale = mUiScale;

        final int x1 = Math.round(10 * UiScale);

        // The layout scales with mUiScale; at 1.0: x 10, y 130, text size 32, shadow offset 2, and
        // 40 px between the two lines.
        int y1 = Math.round(130 * UiScale);
        float
            TextS = 32 * UiScale,
            TextD = (TextS * 0.075f);

        int
            x2 = x1 + Math.max(1, Math.round(TextD)),
            y2 = y1 + Math.max(1, Math.round(TextD));
        final int FusGap = Math.round(TextS * 1.25f);

        final int OldColor = p.getColor();
        p.setTextSize(TextS);

        p.setColor(0xaa666666);
        Utils.DrawTextSingle(c, x2, y2, 0, Fps_NowString, p);
        p.setColor(0xffffffff);
        Utils.DrawTextSingle(c, x1, y1, 0, Fps_NowString, p);

        p.setColor(0xaa666666);
        Utils.DrawTextSingle(c, x2, y2 + FusGap, 0, Fps_FusString, p);
        p.setColor(0xffffffff);
        Utils.DrawTextSingle(c, x1, y1 + FusGap, 0, Fps_FusString, p);

        p.setColor(OldColor);
    }

    /**
     * One-shot overlay shape: set the fields, and the next frame draws it once and empties the
     * rectangle; OvRect_Reset restores the defaults.
     */
    final Rect OvRect_Rect = new Rect();
    boolean OvRect_Fill = true;
    boolean OvRect_Oval = false;
    int OvRect_Color = 0xff000000;

    void OvRect_Reset()
    {
        OvRect_Rect.setEmpty();
        OvRect_Fill = true;
        OvRect_Oval = false;
        OvRect_Color = 0xff000000;
    }

    private final RectF OvRect_OvalTmp = new RectF();

    /**
     * Draws the pending rectangle or oval with WindowPaint, restoring its style and colour, then
     * empties the rectangle so it is not drawn again.
     */
    void Render_OvRect()
    {
        if (! OvRect_Rect.isEmpty()) {
            Canvas c = mRenderCanvass[mRenderTarget];
            Paint p = WindowPaint;
            int OColor = p.getColor();

            if (OvRect_Oval) {
                OvRect_OvalTmp.set(OvRect_Rect);
                Paint.Style style = (OvRect_Fill ? Paint.Style.FILL : Paint.Style.STROKE);
                Paint.Style OStyle = p.getStyle();
                if (OStyle != style)
                    p.setStyle(style);
                p.setColor(OvRect_Color);
                c.drawOval(OvRect_OvalTmp, p);
                if (OStyle != style)
                    p.setStyle(OStyle);
            }
            else {
                Utils.DrawRect(c, OvRect_Rect, OvRect_Color, OvRect_Fill, p);
            }
            p.setColor(OColor);

            OvRect_Rect.setEmpty();
        }
    }

    /**
     * Draw order: a tint while AIdex.mSaving is true, then the one-shot shape, the touch ripple
     * and the frame-rate text, which end up on top.
     */
    void Render_Overlay()
    {
        if (AIdex.mSaving) {
            int ww = WinW, wh = WinH;
            int OColor = WindowPaint.getColor();
            Utils.DrawRect(mRenderCanvass[mRenderTarget], 0, 0, ww, wh, 0x80ff8080, true, WindowPaint);
            WindowPaint.setColor(OColor);
        }

        Render_OvRect();
        Render_TouchEffect();
        Render_Fps();
    }

    /**
     * mScreenCaptureFile is a one-shot request: the next rendered frame is written there as PNG
     * and the field is cleared.
     */
    boolean mPlayingMovie;
    boolean mRecreatingForMovie;
    boolean mAnyTaskRunning;

    File mScreenCaptureFile;

    /**
     * Draws one frame into the current render buffer under mRenderLocker, returning at once if the
     * buffers are gone. During a transition's hiding phase only the animated snapshot is drawn;
     * once the phase changes, the views are drawn bottom to top and the showing phase is animated
     * over them until it ends.
     */
    void Render_Window() throws Exception
    {
        synchronized (mRenderLocker) {
            if (mRenderBuffers[mRenderTarget] == null)
                return;

            Time_UpdateWindowTime();

            if (! mPlayingMovie) {
                long NowMs;

                if (View_TransType != View_TransNone && View_TransStep == 0) {
                    NowMs = System.currentTimeMillis();
                    if (View_TransTime == 0)
                        View_TransTime = NowMs;
                    long Ms = NowMs - View_TransTime;
                    if (Ms >= View_TransAniamteTime) {
                        View_TransStep = 1;
                        // The showing phase is timed from the end of the hiding phase, not from
                        // now. Example: started at 1000 and seen at 1260, the time becomes 1250
                        // and the showing phase ends at the first frame at or after 1500.
                        View_TransTime += View_TransAniamteTime;
                    }
                    else {
                        float tr = Utils.AddTransition(Utils.Transition.DECELERATE,
                            (int)Ms / (float)View_TransAniamteTime);

                        Render_ViewTransFx(true, View_TransFx, tr);
                    }
                }

                if (View_TransType == View_TransNone || View_TransStep != 0) {
                    for (int iView = 0; iView < mViews.size(); iView++) {
                        final AView V = mViews.get(iView);
                        if (AView.IsAlive(V)) {
                            Time_UpdateViewTime(V);

                            int OFlags = V.PaintX.getFlags();
                            V.Ctrl_Draw(mRenderCanvass[mRenderTarget], V.PaintX, V.UiRoot, V.UiDownGetUi());

                            // Paint flags a view changed while drawing are restored, so they do
                            // not carry over to the next frame.
                            if (V.PaintX.getFlags() != OFlags)
                                V.PaintX.setFlags(OFlags);

                            // The view's UI tree is cleared on the handler thread, outside the
                            // render pass.
                            if (V.UiInvalidated) {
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
                    if (View_TransType != View_TransNone && View_TransStep == 1) {
                        NowMs = System.currentTimeMillis();
                        if (View_TransTime == 0)
                            View_TransTime = NowMs;
                        long Ms = NowMs - View_TransTime;
                        if (Ms >= View_TransAniamteTime) {
                            View_TransType = View_TransNone;
                            View_TransStep = 0;
                            View_TransTime = 0;
                        }
                        else {
                            float tr = Utils.AddTransition(Utils.Transition.DECELERATE,
                                (int)Ms / (float)View_TransAniamteTime);
                            Render_ViewTransFx(false, View_TransFx, tr);
                        }
                    }
                }

                // The capture is taken before the console, toasts and overlays are drawn, so the
                // PNG holds only the views and any transition. The request is cleared first so
                // that a failure is not retried, and a partly written file is deleted.
                if (mScreenCaptureFile != null) {
                    FileOutputStream OutS = null;
                    File TheFile = mScreenCaptureFile;
                    mScreenCaptureFile = null;
                    try {
                        TheFile.getParentFile().mkdirs();
                        OutS = new FileOutputStream(TheFile);
                        mRenderBuffers[mRenderTarget].compress(Bitmap.CompressFormat.PNG, 100, OutS);
                        AToast.Show(TheFile.getName() + " saved");
                    }
                    catch (Exception e) {
                        if (TheFile.exists()) {
                            TheFile.delete();
                        }
                        AToast.ShowEx(TheFile.getName() + " failed to save", Color.RED);
                    }
                    finally {
                        Utils.ForceClose(OutS);
                    }
                }

                // 1. View console
                mConsole.Render(mRenderCanvass[mRenderTarget]);

                // 2. Toast
                AToast.Draw(mRenderCanvass[mRenderTarget], WinW, WinH);
                // 3. Overlay
                Render_Overlay();
            }
        }
    }

    // ViewHandler Interface

    int View_NumViews()
    {
        return mViews.size();
    }

    AView View_GetView(int Index)
    {
        return mViews.get(Index);
    }

    /**
     * Returns the first match from the bottom of the stack, or null.
     */
    AView View_FindView(int ViewId)
    {
        synchronized (mRenderLocker) {
            int NumViews = mViews.size();
            AView view;
            for (int i = 0; i < NumViews; i++) {
                view = mViews.get(i);
                if (view.mViewId == ViewId)
                    return view;
            }
            return null;
        }
    }

    /**
     * The last element is the top view; null when the stack is empty.
     */
    AView View_TopView()
    {
        synchronized (mRenderLocker) {
            int NumViews = mViews.size();
            return (NumViews > 0 ? mViews.get(NumViews - 1) : null);
        }
    }

    /**
     * Does nothing when transitions are off; otherwise it resets the phase and timer under
     * mRenderLocker so the next render starts the hiding phase.
     */
    void View_TransStart(int TransType)
    {
        if (View_TransFx != View_TransFxNone) {
            synchronized (mRenderLocker) {
                View_TransType = TransType;
                View_TransStep = 0;
                // The current frame is copied as the outgoing screen for the hiding phase; with no
                // buffers (paused) there is nothing to copy.
                if (View_TransType != View_TransNone && mTempCanvas != null && mRenderBuffers[mRenderTarget] != null)
                    mTempCanvas.drawBitmap(mRenderBuffers[mRenderTarget], 0, 0, WindowPaint);
                View_TransTime = 0;
            }
        }
    }

    private static boolean View_ShouldSuppressTransFx(int ViewId)
    {
        return false;
    }

    void View_Replace(boolean SafeCall, AView NewView)
    {
        View_ReplaceEx(View_TransReplace, SafeCall, NewView);
    }

    /**
     * Marks every current view finalized immediately under the lock, then in a routine destroys
     * them from top to bottom and adds, creates and lays out the new view. SafeCall true always
     * posts to the handler; false goes through Utils.RunOnMainThread.
     */
    void View_ReplaceEx(int TransType, boolean SafeCall, final AView NewView)
    {
        if (Config.logging)
            TLog.i("View_Replace: " + (NewView != null ? NewView.mViewId : -1));

        assert NewView != null;

        if (! View_ShouldSuppressTransFx(NewView.mViewId))
            View_TransStart(TransType);

        synchronized (mRenderLocker) {
            for (AView V : mViews) {
                V.mFinalized = true;
            }
        }

        Runnable Routine = new Runnable() {
            @Override
            public void run()
            {
                synchronized (mRenderLocker) {
                    try {
                        while (true) {
                            int NumViews = mViews.size();
                            if (NumViews <= 0)
                                break;
                            int iView = NumViews - 1;
                            AView V = mViews.get(iView);
                            V.Ctrl_Destroy();
                            mViews.remove(iView);
                        }

                        if (NewView != null) {
                            mViews.add(NewView);
                            NewView.Ctrl_CreateAndLayout(false);
                        }
                    }
                    catch (Exception e) {
                        TLog.logException(e);
                    }
                }
            }
        };
        if (SafeCall)
            mHandler.post(Routine);
        else
            Utils.RunOnMainThread(mHandler, Routine);
    }

    boolean View_IsView(int ViewId)
    {
        return (View_FindView(ViewId) != null);
    }

    boolean View_IsView(AView V)
    {
        synchronized (mRenderLocker) {
            return mViews.contains(V);
        }
    }

    /**
     * Compares identity with the current top view, which is null when the stack is empty.
     */
    boolean View_IsTop(final AView V)
    {
        return (View_TopView() == V);
    }

    boolean View_IsTop(int ViewId)
    {
        AView V = View_TopView();
        return (V != null && V.mViewId == ViewId);
    }

    void View_Add(boolean SafeCall, final AView NewView)
    {
        View_AddEx(View_TransAdd, SafeCall, NewView);
    }

    /**
     * Starts the transition, then in a routine appends the view, making it the new top, and
     * creates and lays it out under mRenderLocker.
     */
    void View_AddEx(int TransType, boolean SafeCall, final AView NewView)
    {
        if (Config.logging)
            TLog.i("View_Add: " + NewView.mViewId);

        if (! View_ShouldSuppressTransFx(NewView.mViewId))
            View_TransStart(TransType);

        Runnable Routine = new Runnable() {
            @Override
            public void run()
            {
                synchronized (mRenderLocker) {
                    try {
                        mViews.add(NewView);

                        NewView.Ctrl_CreateAndLayout(false);
                    }
                    catch (Exception e) {
                        TLog.logException(e);
                    }
                }
            }
        };
        if (SafeCall)
            mHandler.post(Routine);
        else
            Utils.RunOnMainThread(mHandler, Routine);
    }

    void View_Pop(boolean SafeCall, final AView PopView)
    {
        View_PopEx(View_TransPop, SafeCall, PopView);
    }

    /**
     * The view is marked finalized right away. The routine later destroys it and removes it by
     * identity, so it does not have to be the top view.
     */
    void View_PopEx(int TransType, boolean SafeCall, final AView PopView)
    {
        if (Config.logging)
            TLog.i("View_Pop: " + PopView.mViewId);

        if (! View_ShouldSuppressTransFx(PopView.mViewId))
            View_TransStart(TransType);

        synchronized (mRenderLocker) {
            PopView.mFinalized = true; // 동기화하고 설정해야 한다!
        }

        Runnable Routine = new Runnable() {
            @Override
            public void run()
            {
                synchronized (mRenderLocker) {
                    try {
                        PopView.Ctrl_Destroy();

                        mViews.remove(PopView);
                    }
                    catch (Exception e) {
                        TLog.logException(e);
                    }
                }
            }
        };
        if (SafeCall)
            mHandler.post(Routine);
        else
            Utils.RunOnMainThread(mHandler, Routine);
    }

    /**
     * Marks all views finalized immediately and then destroys and removes them from top to bottom
     * in a routine, with no transition.
     */
    void View_PopAll(boolean SafeCall)
    {
        synchronized (mRenderLocker) {
            for (AView V : mViews) {
                V.mFinalized = true;
            }
        }

        Runnable Routine = new Runnable()
        {
            @Override
            public void run() {
                synchronized (mRenderLocker) {
                    try {
                        while (true) {
                            int NumViews = mViews.size();
                            if (NumViews <= 0)
                                break;
                            int iView = NumViews - 1;
                            AView V = mViews.get(iView);
                            V.Ctrl_Destroy();
                            mViews.remove(iView);
                        }
                    }
                    catch (Exception e) {
                        TLog.logException(e);
                    }
                }
            }
        };

        if (SafeCall)
            mHandler.post(Routine);
        else
            Utils.RunOnMainThread(mHandler, Routine);
    }

    /**
     * Created in OnCreate and destroyed in OnDestroy; Render_Window draws it on every frame
     * outside movie playback.
     */
    AConsole mConsole;

    private int[] Unity_Scanline;
    /**
     * Scratch points reused on every commit to convert the Unity rectangle without allocating.
     */
    private PointF Unity_ScrLT = new PointF();
    private PointF Unity_ScrRB = new PointF();
    private PointF Unity_WinLT = new PointF();
    private PointF Unity_WinRB = new PointF();
    /**
     * CLEAR mode makes the rectangle drawn in Commit fully transparent, exposing the Unity player
     * underneath.
     */
    private PorterDuffXfermode Unity_Xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    /**
     * Chooses the filled circle drawn through ACtrlUtil instead of the stroked ring for the touch
     * ripple.
     */
    private boolean TouchEffectUseCircle;
}
