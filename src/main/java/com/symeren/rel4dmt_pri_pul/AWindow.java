/*
 * Draws the app's screens in software and presents them on a SurfaceView. A stack of AView screens
 * is drawn into an off-screen bitmap on a render thread. A commit thread, or the main thread, then
 * copies the finished bitmap, letterboxed, onto the surface. Frames are tracked by two counters:
 * the renderer draws into mRenderBuffers[mRenderTarget] and bumps NumRender, while Commit draws
 * mRenderBuffers[mCommitTarget] and bumps NumCommit, so NumRender - NumCommit is the number of
 * frames waiting. mRenderLocker guards the view stack, drawing and input, and mBufferLocker guards
 * the bitmaps and counters. Every Thread_Stop or Thread_Start bumps mThreadSerial, which makes the
 * older worker threads exit. Surface callbacks call OnCreate on the first valid size and OnResume
 * after that, while OnPause and OnDestroy stop the threads and free the bitmaps.
 */
package com.symeren.rel4dmt_pri_pul;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

/* 软件渲染的主画面 */
@SuppressLint("ViewConstructor")
final class AWindow extends SurfaceView implements SurfaceHolder.Callback {
  /**
   * Prefix for the TLog enter names in this class.
   */
  final String ClassName = getClass().getSimpleName();

  /**
   * With 2, the renderer fills one bitmap while the committer presents the other. The branches for
   * NumBuffers <= 1 use the mRenderStep handshake on mRenderLocker instead of the two counters.
   */
  private static final int NumBuffers = 2;  // 缓冲数量，为2代表开启双缓冲

  /**
   * Flags of 0 mean no bitmap filtering; Commit restores CanvasPaint to this value after any
   * filtered blit.
   */
  private static final int CanvasPaint_DefaultFlags = 0;
  //===========================================================
  //== 其他实体
  //===========================================================
  // Activity
  MainActivity mActivity;
  // Activity 的主线程handler
  Handler mHandler;
  // SurfaceHlder
  SurfaceHolder mHolder;
  // 主画面窗口大小
  int WinW;
  /**
   * Working surface size in pixels. It is also the size of every render bitmap and the window
   * coordinate space that views and touches use.
   */
  int WinH;
  // 各种窗口
  ArrayList<AView> mViews = new ArrayList<AView>();
  ArrayList<AView> mViewsLocked = new ArrayList<AView>();
  // 实时信息控制台
  AConsole mConsole;
  //===========================================================
  //== Surface 大小
  //===========================================================
  // 用于画面的Surface大小（实际大小）
  private final Point mSurfRealSize = new Point();
  // 用于画面的Surface大小（工作大小）
  private final Point mSurfWorkSize = new Point();
  //===========================================================
  //== 窗口状态
  //===========================================================
  boolean mCreated;
  // 为 true 表示窗口处于暂停状态
  boolean mPaused;
  /**
   * OnPause(true) stamps this; OnResume adds the paused span to mWastedTime.
   */
  long mPausedTick;
  /**
   * Time_UpdateWindowTime subtracts this from the clock so time stands still while paused.
   * OnCreate sets it to the current time, so mNormalTick starts near 0. Example: paused at 10000
   * and resumed at 13000, so 3000 is added.
   */
  long mWastedTime;
  /**
   * Window clock in ms, excluding paused spans; per-view times are measured from it.
   */
  long mNormalTick;
  /**
   * Only the first render or commit exception since OnCreate is sent to ExceptionLogger; later
   * ones are only logged when Config.logging is set.
   */
  private boolean LoggedRenderException;
  //===========================================================
  //== 渲染线程
  //===========================================================
  //――控制
  boolean mRunning;
  /**
   * Set true by surfaceChanged on the first valid size. Commit skips drawing while it is false.
   */
  boolean mSurfaceAvail;
  /**
   * True between __CreateBuffers and __DestroyBuffers, and changed only under mBufferLocker.
   * Commit and the renderer check it before touching the bitmaps.
   */
  boolean mBuffersAvail;
  /**
   * While set, Render_Window draws nothing, Commit only advances the counters, and the surface
   * callbacks are ignored.
   */
  boolean mPlayingMovie;
  boolean mRecreatingForMovie;
  /**
   * Makes Thread_GetTimeInfo use a 200 ms commit interval instead of TmrTimeout.
   */
  boolean mAnyTaskRunning;
  //――渲染线程状态
  long NumRender;
  // 渲染后、提交前的状态
  // 0 = 完成提交，1 = 开始渲染，2 = 渲染完成
  private int mRenderStep;
  //――渲染缓冲区
  //####
  // 渲染缓存
  Bitmap[] mRenderBuffers = new Bitmap[NumBuffers];
  /**
   * One canvas per render bitmap, at the same index, rebuilt whenever the bitmaps are recreated.
   */
  Canvas[] mRenderCanvass = new Canvas[NumBuffers];
  /**
   * Held for a whole Render_Window, during key and touch dispatch, and during every change to
   * mViews, so those never overlap. With a single buffer it is also the wait/notify channel
   * between renderer and committer.
   */
  final Object mRenderLocker = new Object();
  //####
  // 渲染高速缓冲，用于在启用新动画时记住旧画面
  Bitmap mTempBuffer;
  /**
   * Snapshot of the old screen. View_TransStart fills it, and Render_ViewTransFx draws it shifted,
   * split or scaled during a view transition.
   */
  Canvas mTempCanvas;
  //――渲染线程缓冲目指
  int mRenderTarget;
  //――提交线程状态
  long NumCommit;
  /**
   * Index of the next bitmap to present. __Commit_Flush advances it in the same cycle as
   * mRenderTarget, so it trails by NumRender - NumCommit frames. Example with 2 buffers: both
   * start at 0; after one render the render target is 1, and the commit at 0 then moves to 1.
   */
  int mCommitTarget;
  /**
   * True only while a commit thread is blocked waiting for mCommitRoutine. If the main thread runs
   * the routine after the 3 s timeout cleared the flag, it does nothing.
   */
  private boolean mCommitWaiting;
  //――缓冲锁
  final Object mBufferLocker = new Object();
  // 是否在主线程执行提交任务
  private static boolean mCommitInMainThread = false;
  // mPlayingMovie 后多久恢复正常渲染
  static final long SurfaceRestoreTimer = 1000;
  // mPlayingMovie 后多久恢复，持续更新
  long SurfaceRestoreTick;
  //――提交线程
  RenderWorker mRenderWorker;
  /**
   * Thread_Stop only drops these references. The threads end on their own once they see mRunning
   * false or a changed mThreadSerial.
   */
  Thread mRenderWorkerThread;
  CommitWorker mCommitWorker;
  Thread mCommitWorkerThread;
  // 线程暂停/恢复
  private boolean mThreadPaused;
  /**
   * Guards mThreadPaused. Thread_Resume notifies it to wake a committer blocked in
   * Thread_WaitForResume.
   */
  private final Object mThreadPausedLocker = new Object();
  // 线程序号
  // 当线程恢复时会有一个新的运行的线程，以取代旧线程
  int mThreadSerial;
  //――提交运行状态
  // 提交计时器的起点
  private long TmrInstall;
  /**
   * Time of the last Thread_Resume or Thread_Kick, reported by Thread_GetKickTime.
   */
  private long mThreadKickTime;
  //――提交运行参数
  private int TmrRenderCount;
  /**
   * Target commit interval in ms, set to 20 by Thread_Start. TmrInstall marks the start of the
   * current interval, and the time left is TmrTimeout - (Now - TmrInstall).
   */
  private long TmrTimeout;
  // 提交执行的任务，主要运行于主线程
  private final Runnable mCommitRoutine = new Runnable() {
    @Override
    public void run() {
      // Runs on the main thread. Entering this monitor requires the committer to be inside wait(),
      // so the notify in finally always reaches it, even when Commit throws.
      synchronized (mCommitRoutine) {
        if (mCommitWaiting) try {
          Commit();
        } catch (Throwable E) {
        } finally {
          mCommitRoutine.notify();
        }
      }
    }
  };
  // 是否使用主线程输出画面
  private boolean mUseAutoCommitter = false;
  private boolean mAutoCommitterScheduled;
  private final Runnable mAutoCommitter = new Runnable() {
    // Main-thread committer. It returns false when stopped, paused or with no frame waiting.
    // Otherwise it sleeps until about 5 ms before the interval ends and commits once. Example:
    // interval 20 and 4 ms elapsed gives Remain 16, so it sleeps 11 ms. A Remain under 10 commits
    // at once.
    boolean TryCommit() {
      boolean committed = false;
      if (!mRunning || mPaused) return committed;
      if (NumRender <= NumCommit) return committed;
      //------
      long Now = System.currentTimeMillis();
      long[] TimeoutAndRemain = __TimeoutAndRemain;
      Thread_GetTimeInfo(Now, TimeoutAndRemain);
      long TmrTimeout = TimeoutAndRemain[0];
      long Remain = TimeoutAndRemain[1];
      //------
      __TmrIncrement = TmrTimeout;
      if (Remain >= 10) {
        try {
          Thread.sleep(Remain - 5);
        } catch (Exception e) {
        }
      }
      //--
      if (!mRunning || mPaused) return committed;
      try {
        Commit();
        committed = true;
      } catch (Throwable e) {
      }
      return committed;
    }

    @Override
    public void run() {
      boolean Committed = TryCommit();
      // Reposts itself while frames are still waiting. Otherwise it clears the scheduled flag
      // under the same lock the render thread uses to post it, so exactly one post is in flight at
      // a time.
      if (Committed && mRunning && !mPaused && (NumRender > NumCommit)) {
        mHandler.post(mAutoCommitter);
      }
      else {
        synchronized (mAutoCommitter) {
          mAutoCommitterScheduled = false;
        }
      }
    }
  };
  //===========================================================
  //== 画面动画
  //===========================================================
  //――View状态
  static final int View_TransFxNone = 0;
  /**
   * Values for View_TransFx; View_TransFxCount is the number of effects.
   */
  static final int View_TransFxSlide = 1;
  static final int View_TransFxSplitDown = 2;
  static final int View_TransFxScale = 3;
  static final int View_TransFxCount = 4;
  // 设置
  private static boolean View_TransFxSlideHorizontal = true;  // Slide 方向
  /**
   * Effect used by every transition. With View_TransFxNone, View_TransStart returns at once and no
   * effect plays.
   */
  static int View_TransFx = View_TransFxScale;
  // 状态
  private int View_TransStep;  // 状态：0=开始, 1=结束渲染
  /**
   * 0 means the phase timer starts on the next rendered frame.
   */
  private long View_TransTime;  // 状态: 动画计时
  /**
   * View_TransNone means no transition is in progress. View_TransPop reverses the direction of the
   * effect.
   */
  private int View_TransType;
  // 参数
  private final static int View_TransAniamteTime = 250;  // 动画持续时间(ms);
  // 参数
  static final int View_TransNone = 0;
  /**
   * Transition kinds passed to View_TransStart by the Add, Pop and Replace helpers.
   */
  static final int View_TransAdd = 1;
  static final int View_TransPop = 2;
  static final int View_TransReplace = 3;
  // 参数：缩放动画
  private static final float
      View_TransFxScale_Val = 0.25f;
  /**
   * With a value of 0.25 these come to 1.25 and 0.875, the grow and shrink limits of the scale
   * effect.
   */
  private static final float
      View_TransFxScale_Max = 1.0f + View_TransFxScale_Val,
      View_TransFxScale_Min = 1.0f - (View_TransFxScale_Val * 0.5f);
  //===========================================================
  //== 画面填充
  //===========================================================
  private Rect CanvasSRect = new Rect();
  /**
   * Surface rectangle the buffer is drawn into, centred and letterboxed by UpdateCanvasDRect.
   * CanvasSRect is always the whole WinW x WinH buffer.
   */
  private Rect CanvasDRect = new Rect();
  /**
   * Destination size over buffer size. ScreenToWindow and WindowToScreen divide and multiply by
   * it.
   */
  private float CanvasOutScaleX = 1.0f;
  private float CanvasOutScaleY = 1.0f;
  /**
   * Paint for blitting the frame and for the black letterbox bars, whose colour is set in
   * OnCreate.
   */
  private Paint CanvasPaint = new Paint(CanvasPaint_DefaultFlags);
  private Paint CopyingPaint = new Paint();
  /**
   * Copy of CanvasPaint made in OnCreate for transition and overlay drawing on the render thread.
   * Users restore its colour, so blits are not affected.
   */
  private Paint WindowPaint;
  //===========================================================
  //== 触摸
  //===========================================================
  private PointF mTouchPoint = new PointF();
  /**
   * Time of the last fade update of mTouchProg.
   */
  private long mTouchProgTime;
  /**
   * 1 while pressed; after release it falls toward 0, and the touch ring is hidden at 0.
   */
  private float mTouchProg;
  private boolean mTouchDown;
  /**
   * Set while saving, or when the top view refuses a touch. Every event is then dropped until the
   * next down action.
   */
  private boolean mTouchIgnore;
  //===========================================================
  //== 屏幕参数
  //===========================================================
  float mUiScale;
  //===========================================================
  //== 静态参数
  //===========================================================
  static boolean WinLandscape;
  /**
   * Filled by SetWindowDirection, which must run before a window is built because the constructor
   * reads them.
   */
  static boolean WinPortrait;
  static int WinSetupW;
  static int WinSetupH;
  static float WinAspect;
  static int WinRatioX;
  static int WinRatioY;
  /**
   * When true, the surface buffer is shrunk to about the design size and the system scales it up
   * to the screen.
   */
  static boolean UseOptimalSurface = true;  // 使用最适合窗口设计比例来渲染Surface
  //===========================================================
  //== 临时变量
  //===========================================================
  private Paint TouchPaint;
  private boolean TouchEffectUseCircle = false;
  /**
   * Scratch array for Thread_GetTimeInfo: [0] is the interval in ms, [1] the ms left in it, which
   * can be negative.
   */
  private long[] __TimeoutAndRemain = new long[2];
  /**
   * Amount that the next __Commit_Flush adds to TmrInstall.
   */
  private long __TmrIncrement;
  private int[] Unity_Scanline;
  /**
   * Scratch points for the Unity player cut-out in Commit, in screen (Scr) and window (Win)
   * coordinates.
   */
  private PointF Unity_WinLT = new PointF();
  private PointF Unity_WinRB = new PointF();
  private PointF Unity_ScrLT = new PointF();
  private PointF Unity_ScrRB = new PointF();
  /**
   * CLEAR mode: a rectangle drawn with it erases the pixels to transparent instead of painting.
   */
  private PorterDuffXfermode Unity_Xfermode = new PorterDuffXfermode(
      PorterDuff.Mode.CLEAR);
  //===========================================================
  //== FPS
  //===========================================================
  float Fps_Fus;
  /**
   * Smoothed FPS: each update keeps 80% of the old value and adds 20% of the new one.
   */
  int Fps_NumFrames;
  float Fps_Now;
  long Fps_CheckTime;
  String Fps_NowString = "";
  String Fps_FusString = "";
  //===========================================================
  //== 屏幕覆盖矩形
  //===========================================================
  final Rect OvRect_Rect = new Rect();
  /**
   * One-shot shape drawn over the frame by Render_OvRect; an empty rect means nothing is drawn.
   */
  boolean OvRect_Fill = true;
  boolean OvRect_Oval = false;
  int OvRect_Color = 0xFF000000;
  private final RectF OvRect_OvalTmp = new RectF();
  //===========================================================
  //== 配置
  //===========================================================
  private boolean ShouldFilterWhenOutput;
  //===========================================================
  //== 屏幕截图
  //===========================================================
  File mScreenCaptureFile;

  /**
   * Builds the surface for a screen of _W x _H. It first swaps the sides to match the design
   * orientation. With UseOptimalSurface, a screen larger than the design size on both axes is
   * shrunk to the design height or width, keeping the screen's aspect, and the surface buffer is
   * fixed at that size. Example with a 1920x1080 design: a 2560x1440 screen becomes a 1920x1080
   * buffer.
   */
  AWindow(MainActivity _Activity, int _W, int _H) {
    super(_Activity);
    mActivity = _Activity;
    mHandler = mActivity.mHandler;
    mHolder = getHolder();
    mHolder.setFormat(PixelFormat.RGBA_8888);
    mHolder.addCallback(this);
    //------
    boolean IsLandscape = (_W >= _H);
    // Example: 1080x2400 passed in while the design is landscape becomes 2400x1080.
    if (WinLandscape != IsLandscape) {
      int Tmp = _W;
      _W = _H;
      _H = Tmp;
    }
    Point WinSize = new Point(_W, _H);
    //------
    if (AWindow.UseOptimalSurface) {
      mSurfRealSize.set(WinSize.x, WinSize.y);
      //--
      if ((WinSize.x > WinSetupW) && (WinSize.y > WinSetupH)) {
        // A screen wider than the design is fitted to the design height. Example: 2880x1600 has
        // ratio 1.8 >= 1.777, so the scale is 0.675, giving 1944x1080.
        boolean ShouldScaleToHeight =
            (float) WinSize.x / (float) WinSize.y >= (float) WinSetupW / (float) WinSetupH;
        if (ShouldScaleToHeight) {
          float ScaleDown = (float) WinSetupH / (float) WinSize.y;
          WinSize.x = Math.round(WinSize.x * ScaleDown);
          WinSize.y = WinSetupH;
        }
        else {
          float ScaleDown = (float) WinSetupW / (float) WinSize.x;
          WinSize.y = Math.round(WinSize.y * ScaleDown);
          WinSize.x = WinSetupW;
        }
      }
      mSurfWorkSize.set(WinSize.x, WinSize.y);
      TLog.v("win.mSurfRealSize=" + mSurfRealSize.x + "," + mSurfRealSize.y);
      TLog.v("win.mSurfWorkSize=" + mSurfWorkSize.x + "," + mSurfWorkSize.y);
      // The surface buffer becomes the working size while touches still arrive in real screen
      // pixels, which is why ScreenToWindow rescales them.
      mHolder.setFixedSize(mSurfWorkSize.x, mSurfWorkSize.y);
    }
    else {
      mSurfRealSize.set(WinSize.x, WinSize.y);
      mSurfWorkSize.set(WinSize.x, WinSize.y);
    }
    //----
    WinW = mSurfWorkSize.x;
    WinH = mSurfWorkSize.y;
    // Scale of the UI relative to the design. Example: a 720-high buffer with a 1080 design gives
    // about 0.667.
    mUiScale = (float) (mSurfWorkSize.y) / (float) (WinSetupH);
    // Takes focus so that key events reach onKeyDown.
    setFocusableInTouchMode(true);
    setFocusable(true);
    requestFocus();
  }

  /**
   * Sets the design size and ratio for landscape (1920x1080, 16:9) or portrait (1080x1920, 9:16).
   * The constructor, CheckSurfaceOrientation and GetOptimalWindowSize all read these values.
   */
  static void SetWindowDirection(boolean Landscape) {
    if (Landscape) {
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
    // About 1.778 for landscape and 0.5625 for portrait.
    WinAspect = (float) ((double) (WinRatioX) / (double) (WinRatioY));
    WinLandscape = (WinSetupW > WinSetupH);
    WinPortrait = (WinSetupH > WinSetupW);
  }

  /**
   * The bitmap changes after every rendered frame, so callers get the current target only.
   */
  Bitmap RenderBuffer() {
    return mRenderBuffers[mRenderTarget];
  }

  Canvas RenderCanvas() {
    return mRenderCanvass[mRenderTarget];
  }

  /**
   * Visible display frame of the activity layout, with its sides swapped so that width is the
   * longer side when Landscape is true and the shorter side otherwise.
   */
  static Point GetWindowSize(MainActivity _Activity, boolean Landscape) {
    Rect OsWinRect = new Rect();
    _Activity.mLayout.getWindowVisibleDisplayFrame(OsWinRect);
    //--
    int w, h;
    w = OsWinRect.width();
    h = OsWinRect.height();
    if (w > h) {
      if (Landscape) return new Point(w, h);
      else return new Point(h, w);
    }
    else {
      if (Landscape) return new Point(h, w);
      else return new Point(w, h);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    TLog.enter(ClassName + ".surfaceDestroyed");
    try {
      // Surface loss during movie playback or recreation is expected and must not stop the
      // activity.
      if (mRecreatingForMovie) return;
      if (mPlayingMovie) return;
      //----
      if (holder.getSurface() == mHolder.getSurface()) {
        if (mSurfaceAvail) {
          mActivity.onStop();
        }
      }
    } catch (Exception e) {
      if (Config.logging) TLog.logException(e);
    } finally {
      TLog.leave();
    }
  }

  /**
   * A square surface passes in both orientations. Example: 1080x1920 while the design is landscape
   * returns false.
   */
  static boolean CheckSurfaceOrientation(int width, int height) {
    boolean ok = true;
    if (WinLandscape) {
      if (width < height) ok = false;
    }
    else {
      if (height < width) ok = false;
    }
    return ok;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Keeps the latest holder, because Commit locks its surface.
    mHolder = holder;
    TLog.enter(ClassName + ".surfaceChanged(" + format + ", " + width + " x " + height + ")");
    try {
      // A surface of the wrong orientation, such as one seen mid-rotation, is skipped; a later
      // callback with the right shape does the work.
      if (!CheckSurfaceOrientation(width, height)) {
        if (Config.logging) TLog.e("Invalid surface orientation (" + width + " x " + height + ")");
        return;
      }
      //------
      if ((width > 0) && (height > 0)) {
        if (mRecreatingForMovie) return;
        if (mPlayingMovie) return;
        //----
        if (mSurfaceAvail == false) {
          mSurfaceAvail = true;
          //----
          if (mCreated == false) {
            OnCreate();
          }
          else {
            OnResume(true);
          }
        }
      }
    } catch (Exception e) {
      if (Config.logging) TLog.logException(e);
      ExceptionLogger.Log(mActivity, e);
    } finally {
      TLog.leave();
    }
  }

  //===========================================================
  //== 触摸
  //===========================================================
  @Override
  public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
    TLog.enter(ClassName + ".onKeyDown", false);
    try {
      // Holding the render lock keeps the top view from changing or drawing while it handles the
      // key; keys it does not take go to the default handling.
      synchronized (mRenderLocker) {
        AView V = View_TopView();
        if (AView.IsAlive(V)) {
          if (V.OnKeyDown(keyCode, event)) return true;
        }
        return super.onKeyDown(keyCode, event);
      }
    } catch (Exception e) {
      if (Config.logging) TLog.logException(e);
      ExceptionLogger.Log(mActivity, e);
      return false;
    } finally {
      TLog.leave();
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    TLog.enter(ClassName + ".onKeyUp", false);
    try {
      synchronized (mRenderLocker) {
        AView V = View_TopView();
        if (AView.IsAlive(V)) {
          if (V.OnKeyUp(keyCode, event)) return true;
        }
        return super.onKeyUp(keyCode, event);
      }
    } catch (Exception e) {
      if (Config.logging) TLog.logException(e);
      ExceptionLogger.Log(mActivity, e);
      return false;
    } finally {
      TLog.leave();
    }
  }

  /**
   * The pressed flag makes Render_TouchEffect hold the ring at full strength.
   */
  private void InternalOnTouchDown() {
    mTouchDown = true;
  }

  /**
   * Starts the release fade from full strength at the current time.
   */
  private void InternalOnTouchUp() {
    mTouchDown = false;
    mTouchProgTime = System.currentTimeMillis();
    mTouchProg = 1.0f;
  }

  /**
   * Tracks the pressed state for the touch ring and stores the last point in window coordinates.
   * It handles the down-after-ignore rule used by onTouchEvent.
   */
  private void InternalProcessTouch(MotionEvent event) {
    final int ActionCode = (event.getAction() & MotionEvent.ACTION_MASK);
    boolean IsDownAction = (ActionCode == MotionEvent.ACTION_DOWN)
        || (ActionCode == MotionEvent.ACTION_POINTER_DOWN);
    // While saving, the whole gesture is dropped, and it stays dropped until a fresh down.
    if (AIdex.mSaving) {
      mTouchIgnore = true;
      return;
    }
    if (mTouchIgnore) {
      if (!IsDownAction) return;
      mTouchIgnore = false;
    }
    final boolean WasDown = mTouchDown;
    mTouchPoint.set(event.getX(), event.getY());
    // Converts in place, because the touch ring is drawn in buffer coordinates.
    ScreenToWindow(mTouchPoint, mTouchPoint);
    switch (ActionCode) {
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        mTouchDown = true;
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_POINTER_UP:
        mTouchDown = false;
        break;
    }
    // A pressed-to-released change starts the fade; a down restores the pressed state.
    if (WasDown && (!mTouchDown)) InternalOnTouchUp();
    if (IsDownAction) InternalOnTouchDown();
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(@NonNull MotionEvent event) {
    TLog.enter(ClassName + ".onTouchEvent", false);
    try {
      // Touch tracking and dispatch run under the render lock so they never interleave with a
      // frame or a change to the view stack.
      synchronized (mRenderLocker) {
        InternalProcessTouch(event);
        if (mTouchIgnore) return false;
        SimpleTouch t = SimpleTouch.Analyze(event, this);
        AView V = View_TopView();
        if (AView.IsAlive(V)) {
          if (V.OnTouch(t)) return true;
        }
        // 强制抬起
        InternalOnTouchUp();
        mTouchIgnore = true;
        return false;
      }
    } catch (Exception e) {
      if (Config.logging) TLog.logException(e);
      ExceptionLogger.Log(mActivity, e);
      return super.onTouchEvent(event);
    } finally {
      TLog.leave();
    }
  }

  //===========================================================
  //== 线程
  //===========================================================
  class RenderWorker implements Runnable {
    private int mLocalSerial;

    /**
     * The serial ties the worker to one Thread_Start; a later start or stop changes mThreadSerial
     * and the loop ends.
     */
    RenderWorker(int Serial) {
      mLocalSerial = Serial;
    }

    @Override
    public void run() {
      while (mRunning && (mThreadSerial == mLocalSerial)) {
        // Before OnCreate finishes, or while the bitmaps are freed, it polls every 200 ms.
        if ((mCreated == false) || (mBuffersAvail == false)) {
          // 未创建或者缓冲尚未准备好，那么循环延迟。
          try {
            Thread.sleep(200);
          } catch (Exception e) {
          }
          continue;
        }
        if (NumBuffers > 1) {
          // 渲染超前（所有缓冲都在等待提交），则延迟，然后循环
          if (NumRender - NumCommit >= NumBuffers) {
            // Render-ahead guard, checked again under mBufferLocker. Example: NumRender 7 and
            // NumCommit 5 gives 2 >= 2, so it sleeps 10 ms and retries instead of overwriting a
            // frame that has not been shown.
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
              } catch (Exception e) {
              }
            }
            //--
            if (WaitingCommit) {
              // With the main-thread committer, a full backlog is also a moment to post it when no
              // post is pending.
              if (mUseAutoCommitter && !mAutoCommitterScheduled) {
                synchronized (mAutoCommitter) {
                  if (NumRender > NumCommit && !mAutoCommitterScheduled) {
                    mAutoCommitterScheduled = true;
                    mHandler.post(mAutoCommitter);
                  }
                }
              }
              continue;
            }
          }
          //----
        }
        else { // (NumBuffers > 1)
          // Single-buffer handshake: once a frame is drawn (step 2) it waits up to 500 ms for
          // Commit to reset the step to 0 and notify.
          if (mRenderStep != 0) {
            // 渲染完成，尚未提交。则等待提交后再循环。
            synchronized (mRenderLocker) {
              if (mRenderStep == 2) try {
                mRenderLocker.wait(500);
              } catch (Exception e) {
              }
            }
            continue;
          }
        }
        long RenderStartTime = System.currentTimeMillis();
        try {
          // Step 1 marks a frame in progress for the single-buffer handshake.
          mRenderStep = 1;
          // 渲染，失败只记录日志
          Render_Window();
        } catch (Exception e) {
          if (Config.logging) TLog.logException(e);
          if (!LoggedRenderException) {
            LoggedRenderException = true;
            ExceptionLogger.Log(mActivity, e);
          }
        } finally {
          // 切换到下一个渲染缓冲
          if (NumBuffers > 1) {
            // The frame counts only if the bitmaps still exist; if OnPause freed them mid-frame,
            // the counters stay unchanged. Example: target 1 moves to (1+1)%2 = 0.
            synchronized (mBufferLocker) {
              if (mBuffersAvail) {
                if (NumBuffers > 1) mRenderTarget = (mRenderTarget + 1) % NumBuffers;
                NumRender++;
                mRenderStep = 2;
              }
              // 无论缓冲是否可用，都唤醒等待的线程
              mBufferLocker.notify();
            }
          }
          else { // (NumBuffers <= 1)
            NumRender++;
            mRenderStep = 2;
          }
          // 自动提交
          if (mUseAutoCommitter && !mAutoCommitterScheduled) {
            synchronized (mAutoCommitter) {
              if (NumRender > NumCommit && !mAutoCommitterScheduled) {
                mAutoCommitterScheduled = true;
                mHandler.post(mAutoCommitter);
              }
            }
          }
          long Elapsed = System.currentTimeMillis() - RenderStartTime;
          // Paces rendering to about half the commit interval, with at least 5 ms. Example:
          // interval 20 and render time 3 gives 7 ms; render time 15 gives 5 ms. It reads the
          // field TmrTimeout, so the 200 ms movie or task interval is not used here.
          long SleepMs = Math.max(5, TmrTimeout / 2 - Elapsed);
          if (SleepMs > 0) {
            try {
              Thread.sleep(SleepMs);
            } catch (Exception e) {
            }
          }
        }
      }
      if (Config.logging) TLog.i("RenderWorker(" + mLocalSerial + ") returning..");
    }
  }

  /**
   * Alternates commit attempts with a wait while paused; it ends when Thread_TryCommit reports
   * that the thread was retired.
   */
  class CommitWorker implements Runnable {
    private int mLocalSerial;

    CommitWorker(int Serial) {
      mLocalSerial = Serial;
    }

    @Override
    public void run() {
      while (Thread_TryCommit(mLocalSerial, true, false)) Thread_WaitForResume(mLocalSerial);
      if (Config.logging) TLog.i("CommitWorker(" + mLocalSerial + ") returning..");
    }
  }

  //----------------------------------
  void Thread_Start() {
    // Starts workers for a new serial. It clears the pause flag, resets the timer to a 20 ms
    // interval, starts the commit thread unless the main-thread committer is used, and then starts
    // the render thread. A call while mRunning is already true does nothing.
    TLog.enter(ClassName + ".Thread_Start");
    try {
      if (mRunning) {
        if (Config.logging) TLog.i("Already running, ignore..");
        return;
      }
      // RunCore
      int _Serial;
      mRunning = true;
      // The new serial makes any older workers still looping leave on their next check.
      _Serial = ++mThreadSerial;
      Thread_Resume();
      // RunTiming
      TmrInstall = System.currentTimeMillis();
      TmrTimeout = 20;
      // RunWorker
      if (mUseAutoCommitter == false) {
        if (Config.logging) TLog.i("Starting CommitWorker(" + _Serial + ")..");
        mCommitWorker = new CommitWorker(_Serial);
        mCommitWorkerThread = new Thread(mCommitWorker);
        mCommitWorkerThread.start();
      }
      if (Config.logging) TLog.i("Starting RenderWorker(" + _Serial + ")..");
      mRenderWorker = new RenderWorker(_Serial);
      mRenderWorkerThread = new Thread(mRenderWorker);
      mRenderWorkerThread.start();
    } catch (Exception e) {
      if (Config.logging) TLog.logException(e);
    } finally {
      TLog.leave();
    }
  }

  void Thread_Stop() {
    // Does not join the threads. It clears mRunning, bumps the serial and wakes every wait
    // (main-thread commit, render lock, pause lock), so that each worker sees the change promptly
    // and exits.
    TLog.enter(ClassName + ".Thread_Stop");
    try {
      if (Config.logging) TLog.i("Stopping threads(" + mThreadSerial + ") ..");
      mRunning = false;
      mThreadSerial++;
      //--
      mCommitWorkerThread = null;
      if (mCommitInMainThread) {
        synchronized (mCommitRoutine) {
          if (mCommitWaiting) {
            mCommitRoutine.notify();
          }
        }
      }
      mRenderWorkerThread = null;
      synchronized (mRenderLocker) {
        mRenderLocker.notify();//提早解锁
      }
      Thread_Resume();
    } catch (Exception e) {
      if (Config.logging) TLog.logException(e);
    } finally {
      TLog.leave();
    }
  }

  void Thread_Pause() {
    // Only the committer reacts: Thread_TryCommit returns early and Thread_WaitForResume blocks.
    // The render thread does not read this flag; it fills both bitmaps and then loops in its
    // render-ahead wait.
    TLog.enter(ClassName + ".Thread_Pause");
    try {
      synchronized (mThreadPausedLocker) {
        if (!mThreadPaused) {
          mThreadPaused = true;
        }
      }
      //--
      if (mCommitInMainThread) {
        synchronized (mCommitRoutine) {
          if (mCommitWaiting) {
            mCommitRoutine.notify();
          }
        }
      }
      //--
      if (Config.logging) TLog.i("paused.");
    } catch (Exception e) {
      if (Config.logging) TLog.logException(e);
    } finally {
      TLog.leave();
    }
  }

  /**
   * Clears the pause and backdates TmrInstall by one interval so that the first commit after
   * resuming does not wait. Example: Now 5000 and interval 20 gives TmrInstall 4980 and Remain 0.
   */
  void Thread_Resume() {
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
      if (Config.logging) TLog.i("resumed.");
    } catch (Exception e) {
      if (Config.logging) TLog.logException(e);
    } finally {
      TLog.leave();
    }
  }

  long Thread_GetKickTime() {
    return mThreadKickTime;
  }

  /**
   * Resumes if paused, otherwise only records the kick time.
   */
  void Thread_Kick() {
    TLog.enter(ClassName + ".Thread_Kick", false);
    try {
      if (mThreadPaused) {
        Thread_Resume();
      }
      else {
        mThreadKickTime = System.currentTimeMillis();
      }
    } catch (Exception e) {
      if (Config.logging) TLog.logException(e);
    } finally {
      TLog.leave();
    }
  }

  /**
   * Checks the window pause flag and the serial only, not mRunning; Thread_Stop bumps the serial,
   * so stopped workers still fail this check.
   */
  private boolean Thread_IsRunning(int Serial) {
    return !mPaused && (Serial == mThreadSerial);
  }

  /**
   * Example: TmrInstall 1000, Now 1012, normal interval 20 gives Remain 8; during a movie the
   * interval is 200, giving Remain 188. Remain goes negative when commits fall behind.
   */
  private void Thread_GetTimeInfo(long Now, long[] TimeoutAndRemain) {
    long TmrTimeout;
    if (mPlayingMovie || mAnyTaskRunning) {
      TmrTimeout = 200;
    }
    else {
      TmrTimeout = this.TmrTimeout;
    }
    long Elapsed = Now - TmrInstall;
    TimeoutAndRemain[0] = TmrTimeout;
    TimeoutAndRemain[1] = TmrTimeout - Elapsed;
  }

  /* 等待提交时间间隔和可提交的渲染帧，然后提交。
   *   返回 false 表示线程应当退出。
   */
  private boolean Thread_TryCommit(int Serial, boolean RenderThread, boolean WaitExecute) {
    // Returns false only when the window is paused or the serial changed, which ends the worker. A
    // thread pause returns true without committing.
    long[] TimeoutAndRemain = __TimeoutAndRemain;
    if (!Thread_IsRunning(Serial)) return false;
    if (mThreadPaused) return true;
    //--
    long Now = System.currentTimeMillis();
    Thread_GetTimeInfo(Now, TimeoutAndRemain);
    long TmrTimeout = TimeoutAndRemain[0];
    long Remain = TimeoutAndRemain[1];
    // 等待时间
    int MinSleepMs = (mCommitInMainThread ? 5 : 10);
    // Example with a minimum of 10: Remain 40 sleeps 30; Remain 15 or any negative Remain sleeps
    // 10. There is always a sleep of at least the minimum.
    long SleepMs = Math.max(MinSleepMs, Remain - MinSleepMs);//超出了等待时间，设为最小
    try {
      Thread.sleep(SleepMs);
    } catch (Exception e) {
    }
    //--
    if (!Thread_IsRunning(Serial)) return false;
    if (mThreadPaused) return true;
    // 等待可提交的渲染帧
    if (NumBuffers > 1) {
      while (NumRender <= NumCommit) {
        boolean DropCommit = false;
        synchronized (mBufferLocker) {
          if (NumRender <= NumCommit) DropCommit = true;
        }
        if (DropCommit) {
          // 无渲染帧，延迟，然后重试循环
          try {
            Thread.sleep(5);
          } catch (Exception e) {
          }
        }
        if (!Thread_IsRunning(Serial)) return false;
        if (mThreadPaused) return true;
      }
    }
    // 提交
    __TmrIncrement = TmrTimeout;
    // Main-thread path: posts the routine and waits up to 3 s. wait releases the monitor so that
    // the routine can enter and notify. The flag is cleared afterwards so that a late run does
    // nothing.
    if (mCommitInMainThread) {
      synchronized (mCommitRoutine) {
        mCommitWaiting = true;
        mHandler.post(mCommitRoutine);
        try {
          mCommitRoutine.wait(3 * 1000);
        } catch (Exception e) {
        }
        mCommitWaiting = false;
      }
    }
    else {
      Commit();
    }
    // While a task runs, the interval restarts at the time this attempt began instead of the time
    // advanced by the flush.
    if (mAnyTaskRunning) TmrInstall = Now;
    TmrRenderCount++;
    // Counts commits, wrapping to 0 at 30.
    if (TmrRenderCount >= 30) TmrRenderCount = 0;
    //--
    return true;
  }

  /**
   * Returns at once when not paused. Otherwise it waits in 1 s slices until Thread_Resume clears
   * the flag or the worker is retired.
   */
  private void Thread_WaitForResume(int Serial) {
    while (true) {
      if (mThreadPaused) {
        synchronized (mThreadPausedLocker) {
          if (!Thread_IsRunning(Serial)) break;
          //--
          if (mThreadPaused) {
            try {
              mThreadPausedLocker.wait(1000);
            } catch (Exception e) {
            }
            continue;
          }
          //--
        }
        break;
      }
      break;
    }
  }

  //===========================================================
  //== 渲染
  //===========================================================
  private void __Commit_Flush() {
    // Callers hold mBufferLocker, or mRenderLocker with a single buffer. Resetting mRenderStep to
    // 0 releases a single-buffer renderer.
    if (NumBuffers > 1) mCommitTarget = (mCommitTarget + 1) % NumBuffers;
    NumCommit++;
    mRenderStep = 0;
    //--
    TmrInstall += __TmrIncrement;
    // 计时器最多落后1/10秒
    long Now = System.currentTimeMillis();
    final long MaxPulseMs = 100;
    if (TmrInstall < Now - MaxPulseMs) {
      TmrInstall = Now - MaxPulseMs;
    }
  }

  private void Commit_FillOutside(Canvas c) {
    // Repaints the letterbox bars with CanvasPaint's colour, drawing only the sides where
    // CanvasDRect leaves a margin.
    if (CanvasDRect.left != 0)
      c.drawRect(0, 0, CanvasDRect.left, mSurfWorkSize.y, CanvasPaint);
    if (CanvasDRect.right != mSurfWorkSize.x)
      c.drawRect(CanvasDRect.right, 0, mSurfWorkSize.x, mSurfWorkSize.y, CanvasPaint);
    if (CanvasDRect.top != 0)
      c.drawRect(0, 0, mSurfWorkSize.x, CanvasDRect.top, CanvasPaint);
    if (CanvasDRect.bottom != mSurfWorkSize.y)
      c.drawRect(0, CanvasDRect.bottom, mSurfWorkSize.x, mSurfWorkSize.y, CanvasPaint);
  }

  void Commit() {
    // Presents one rendered frame. The counters are advanced on every exit: in the movie branch,
    // after drawing, and in the outer finally for early returns, a null canvas and exceptions.
    // This keeps the render thread from stalling on a frame that was never shown.
    boolean Flushed = false;
    try {
      // During a movie nothing is drawn; the flush and notify only keep the render loop moving.
      if (mPlayingMovie) {
        Object Locker = (NumBuffers > 1 ? mBufferLocker : mRenderLocker);
        synchronized (Locker) {
          __Commit_Flush();
          Flushed = true;
          Locker.notify();
        }
        return;
      }
      //--
      if (mSurfaceAvail == false) return;
      if (isShown() == false) return;
      if (mHolder.getSurface().isValid() == false) return;
      //------
      Canvas c = null;
      try {
        // lockCanvas can return null when the surface cannot be drawn; the frame is then still
        // flushed in the outer finally.
        c = mHolder.lockCanvas();
        if (c != null) {
          if (NumBuffers > 1) {
            synchronized (mBufferLocker) {
              // Checked under the same lock that __DestroyBuffers takes, so a bitmap recycled by
              // OnPause is never drawn.
              if (mBuffersAvail) {
                Bitmap CommitBuffer = mRenderBuffers[mCommitTarget];
                Commit_FillOutside(c);
                // Filtering is on only when the buffer is scaled by a non-integer factor.
                if (ShouldFilterWhenOutput) CanvasPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
                //----
                if (mActivity.IsUnityActivity && mActivity.mUnityPlayerVisible && !mActivity.mUnityPlayerScreen) {
                  // 把 Unity 部分从渲染画布中剪开
                  Rect urc = mActivity.mUnityPlayerRect;
                  // Unity player region: its screen rect is converted to window coordinates,
                  // widened by 1 px and clamped to the window, then mapped into CanvasDRect with
                  // another 1 px margin. That area is erased to transparent after the frame is
                  // drawn.
                  Unity_ScrLT.set(urc.left, urc.top);
                  Unity_ScrRB.set(urc.right, urc.bottom);
                  // 获取窗口坐标
                  ScreenToWindow(Unity_ScrLT, Unity_WinLT);
                  ScreenToWindow(Unity_ScrRB, Unity_WinRB);
                  // 裁剪
                  int ul = Math.round(Unity_WinLT.x) - 1;
                  if (ul < 0) ul = 0;
                  int ut = Math.round(Unity_WinLT.y) - 1;
                  if (ut < 0) ut = 0;
                  int ur = Math.round(Unity_WinRB.x) + 1;
                  if (ur > WinW) ur = WinW;
                  int ub = Math.round(Unity_WinRB.y) + 1;
                  if (ub > WinH) ub = WinH;
                  // 画图
                  Rect sr = CanvasSRect, dr = CanvasDRect;
                  int sw = sr.width(), sh = sr.height();
                  int dw = dr.width(), dh = dr.height();
                  // Example: source width 1920 and destination width 1280 give 0.667, so ul 300
                  // maps to dr.left + 200 - 1.
                  float ScaleSrcToDstX = (float) (dw) / (float) (sw);
                  float ScaleSrcToDstY = (float) (dh) / (float) (sh);
                  int inf_l = Math.max(dr.left, dr.left + Math.round(ul * ScaleSrcToDstX) - 1),
                      inf_t = Math.max(dr.top, dr.top + Math.round(ut * ScaleSrcToDstY) - 1),
                      inf_r = Math.min(dr.right, dr.left + Math.round(ur * ScaleSrcToDstX) + 1),
                      inf_b = Math.min(dr.bottom, dr.top + Math.round(ub * ScaleSrcToDstY) + 1);
                  c.drawBitmap(CommitBuffer, CanvasSRect, CanvasDRect, CanvasPaint);
                  Xfermode OldXfermode = CanvasPaint.getXfermode();
                  int OldColor = CanvasPaint.getColor();
                  // A rect drawn in CLEAR mode erases pixels; the xfermode and colour are put back
                  // so later blits paint normally.
                  CanvasPaint.setXfermode(Unity_Xfermode);
                  Utils.DrawRect(c, inf_l, inf_t, inf_r, inf_b, 0xFFFFFFFF, true, CanvasPaint);
                  CanvasPaint.setColor(OldColor);
                  CanvasPaint.setXfermode(OldXfermode);
                }
                else {
                  c.drawBitmap(CommitBuffer, CanvasSRect, CanvasDRect, CanvasPaint);
                }
                //----
                if (ShouldFilterWhenOutput) CanvasPaint.setFlags(CanvasPaint_DefaultFlags);
              }
              //--
              // 即使并没有绘制结果，也要提交，
              // 避免占住render线程
              __Commit_Flush();
              Flushed = true;
              mBufferLocker.notify();
            }
          }
          else { // (NumBuffers <= 1)
            synchronized (mRenderLocker) {
              if (mBuffersAvail) {
                Bitmap CommitBuffer = mRenderBuffers[mCommitTarget];
                Commit_FillOutside(c);
                if (ShouldFilterWhenOutput) CanvasPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
                c.drawBitmap(CommitBuffer, CanvasSRect, CanvasDRect, CanvasPaint);
                if (ShouldFilterWhenOutput) CanvasPaint.setFlags(CanvasPaint_DefaultFlags);
              }
              // 即使并没有绘制结果，也要提交，
              // 避免占住render线程
              __Commit_Flush();
              Flushed = true;
              mRenderLocker.notify();
            }
          }
        }
      } finally {
        if (c != null) {
          // Posting the canvas shows the frame; it runs even when drawing threw, so the surface is
          // not left locked.
          mHolder.unlockCanvasAndPost(c);
        }
      }
    } catch (IllegalStateException ise) {
      // Raised when the surface goes away mid-commit; it is logged at verbose level only and the
      // frame is still flushed.
      if (Config.logging) TLog.v("Commit: Ignored " + ise);
    } catch (Exception e) {
      if (Config.logging) TLog.logException(e);
      if (!LoggedRenderException) {
        LoggedRenderException = true;
        ExceptionLogger.Log(mActivity, e);
      }
    } finally {
      // Flushes frames that were not flushed above, so NumCommit keeps up with NumRender.
      if (!Flushed) {
        try {
          synchronized (NumBuffers > 1 ? mBufferLocker : mRenderLocker) {
            __Commit_Flush();
            (NumBuffers > 1 ? mBufferLocker : mRenderLocker).notify();
          }
        } catch (Exception e) {
        }
      }
    }
  }

  //===========================================================
  //== 窗口大小控制
  //===========================================================
  @SuppressLint("NewApi")
  private void __getRealMetrics(Display display, DisplayMetrics dm) {
    display.getRealMetrics(dm);
  }

  //----------------------------------
  void ScreenToWindow(PointF SP, PointF WP) {
    // Screen pixels to buffer pixels: first rescales from the real screen to the working surface,
    // then removes the letterbox offset and scale. Example: real 2560 wide, work 1920 wide, DRect
    // left 0, scale 1: x 1280 becomes 960.
    float sx = SP.x, sy = SP.y;
    if (UseOptimalSurface) {
      sx *= (float) mSurfWorkSize.x / (float) mSurfRealSize.x;
      sy *= (float) mSurfWorkSize.y / (float) mSurfRealSize.y;
    }
    WP.x = (sx - CanvasDRect.left) / CanvasOutScaleX;
    WP.y = (sy - CanvasDRect.top) / CanvasOutScaleY;
  }

  void WindowToScreen(PointF WP, PointF SP) {
    // Exact inverse of ScreenToWindow: applies scale and offset, then rescales up to the real
    // screen size.
    SP.x = WP.x * CanvasOutScaleX + CanvasDRect.left;
    SP.y = WP.y * CanvasOutScaleY + CanvasDRect.top;
    if (UseOptimalSurface) {
      SP.x *= (float) mSurfRealSize.x / (float) mSurfWorkSize.x;
      SP.y *= (float) mSurfRealSize.y / (float) mSurfWorkSize.y;
    }
  }

  //----------------------------------
  static Point GetOptimalWindowSize(int w, int h, boolean BinaryStepping) {
    // Picks a buffer size in the design aspect for a w x h screen. Binary stepping halves both
    // sides while both exceed 1.225 times the design size; otherwise the screen is shrunk to the
    // design size as in the constructor. The result is then the largest design-aspect rect that
    // fits. Example with a 1920x1080 design: 3840x2160 halves to 1920x1080.
    final float Allow = 1.225f;
    int AllowW = Math.round((float) (WinSetupW) * Allow);
    int AllowH = Math.round((float) (WinSetupH) * Allow);
    //----
    if (BinaryStepping) {
      while ((w > AllowW) && (h > AllowH)) {
        w >>= 1;
        h >>= 1;
      }
    }
    else if ((w > WinSetupW) && (h > WinSetupH)) {
      float ar = (float) w / (float) h;
      if (ar >= AWindow.WinAspect) {
        w = Math.round((float) w * (float) (WinSetupH) / (float) h);
        h = WinSetupH;
      }
      else {
        h = Math.round((float) h * (float) (WinSetupW) / (float) w);
        w = WinSetupW;
      }
    }
    //--
    int WinW, WinH;
    // Example: 2400x1080 has aspect 2.22 >= 1.778, so the window is round(16*1080/9) = 1920 by
    // 1080.
    float DAspect = (float) w / (float) h;
    if (DAspect >= AWindow.WinAspect) {
      // 画面宽一点，按高度算出窗口
      WinW = Math.round((float) (WinRatioX) * (float) h
          / (float) (WinRatioY));
      WinH = h;
    }
    else {
      // 画面长一点，按宽度算出窗口
      WinW = w;
      WinH = Math.round((float) (WinRatioY) * (float) (w)
          / (float) (WinRatioX));
    }
    //--
    return new Point(WinW, WinH);
  }

  //==========================================================================
  //== 渲染缓冲区
  //==========================================================================
  private static void __Bitmap_SetHasAlphaSafe(Bitmap b, boolean HasAlpha) {
    // setHasAlpha exists only from this API level on; older devices keep the bitmap's default.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      b.setHasAlpha(HasAlpha);//api 12
    }
  }

  private void __CreateBuffers() {
    // Allocates only empty slots, so repeated calls keep existing bitmaps; every bitmap is WinW x
    // WinH ARGB.
    synchronized (mBufferLocker) {
      for (int i = 0; i < NumBuffers; i++) {
        if (mRenderBuffers[i] == null) {
          mRenderBuffers[i] = Bitmap.createBitmap(WinW, WinH, Bitmap.Config.ARGB_8888);
          __Bitmap_SetHasAlphaSafe(mRenderBuffers[i], true);
          mRenderCanvass[i] = new Canvas(mRenderBuffers[i]);
        }
      }
      if (mTempBuffer == null) {
        mTempBuffer = Bitmap.createBitmap(WinW, WinH, Bitmap.Config.ARGB_8888);
        __Bitmap_SetHasAlphaSafe(mTempBuffer, true);
        mTempCanvas = new Canvas(mTempBuffer);
      }
      mBuffersAvail = true;
    }
  }

  private void __DestroyBuffers() {
    // Runs under the lock that Commit and the renderer check, so neither can draw into a bitmap
    // while it is being recycled.
    synchronized (mBufferLocker) {
      for (int i = 0; i < NumBuffers; i++) {
        Utils.RecycleBitmap(mRenderBuffers[i]);
        mRenderBuffers[i] = null;
        mRenderCanvass[i] = null;
      }
      //----
      Utils.RecycleBitmap(mTempBuffer);
      mTempBuffer = null;
      mTempCanvas = null;
      //--
      mBuffersAvail = false;
    }
  }

  //----------------------------------
  void OnCreate() {
    // Order matters: bitmaps and counters first, then the output rect, paints, console and first
    // view, with the threads started last. mCreated is set after the threads, and the render
    // thread polls until then.
    mViews.clear();
    mViewsLocked.clear();
    //--
    synchronized (mBufferLocker) {
      TLog.i("OnCreate: Creating buffers");
      __CreateBuffers();
      // Both targets at 0 and both counts at 0 means no frame is waiting.
      mRenderTarget = mCommitTarget = 0;
      NumRender = NumCommit = 0;
    }
    //--
    mPaused = false;
    // Makes the window clock start near 0 by subtracting the creation time.
    mWastedTime = System.currentTimeMillis();
    LoggedRenderException = false;
    //--
    CanvasSRect.set(0, 0, WinW, WinH);
    UpdateCanvasDRect(false);
    //--
    ACtrlUtil.Create(WinW, WinH);
    //--
    CanvasPaint.setFlags(CanvasPaint_DefaultFlags);
    CanvasPaint.setAlpha(0xFF);
    CanvasPaint.setStyle(Paint.Style.FILL);
    CanvasPaint.setColor(0xFF000000);
    CopyingPaint.setAlpha(0xFF);
    CanvasPaint.setTypeface(MainActivity.mTypefaceB.get());
    // A separate copy, so colour changes during overlay drawing do not affect the paint used for
    // blitting.
    WindowPaint = new Paint(CanvasPaint);
    //--
    Time_UpdateWindowTime();
    //----------
    mConsole = new AConsole(mActivity);
    mConsole.Create();
    mConsole.SetEnabled(false);
    //----------
    // 创建 游戏界面
    AView V;
    // The first screen depends on the build flags; a replace with no transition installs it.
    if (Config.IdexBuild) {
      V = new AViewIdexLogo(mActivity);
    }
    else if (Config.PrivHeal) {
      V = new AViewHomeHeal(mActivity);
    }
    else {
      V = new AViewIdex(mActivity);
    }
    View_ReplaceEx(View_TransNone, true, V);
    //--
    Thread_Start();
    mCreated = true;
  }

  /**
   * With FullRatio the buffer is stretched over the whole surface; otherwise it is scaled
   * uniformly and centred. Example: a 2400x1080 surface and a 1920x1080 buffer give scale 1, width
   * 1920 and x 240, so the rect is 240..2160 wide and 0..1080 high.
   */
  void UpdateCanvasDRect(boolean FullRatio) {
    if (FullRatio) {
      CanvasDRect.set(0, 0, mSurfWorkSize.x, mSurfWorkSize.y);
    }
    else { // if (FullRatio == false)
      if (((float) mSurfWorkSize.x / (float) mSurfWorkSize.y)
          >= ((float) WinW / (float) WinH)) {
        float ScaleToWork = (float) mSurfWorkSize.y / (float) WinH;
        int DstW = Math.round((float) WinW * ScaleToWork);
        int DstX = (mSurfWorkSize.x - DstW) / 2;
        CanvasDRect.set(DstX, 0, DstX + DstW, mSurfWorkSize.y);
      } else {
        float ScaleToWork = (float) mSurfWorkSize.x / (float) WinW;
        int DstH = Math.round((float) WinH * ScaleToWork);
        int DstY = (mSurfWorkSize.y - DstH) / 2;
        CanvasDRect.set(0, DstY, mSurfWorkSize.x, DstY + DstH);
      }
    }
    CanvasOutScaleX = (float) (CanvasDRect.width()) / (float) (WinW);
    CanvasOutScaleY = (float) (CanvasDRect.height()) / (float) (WinH);
    //----
    if (UseOptimalSurface) ShouldFilterWhenOutput = false;
    else {
      // Filtering is needed only when the output is not an integer multiple of the buffer.
      // Example: 2160/1080 = 2 exactly, so no filter; 1600/1080*1080 is 1080, not 1600, so filter.
      // An optimal surface is never filtered.
      if ((CanvasDRect.width() / WinW * WinW == CanvasDRect.width())
          && (CanvasDRect.height() / WinH * WinH == CanvasDRect.height()))
        ShouldFilterWhenOutput = false;
      else ShouldFilterWhenOutput = true;
    }
  }

  void OnDestroy() {
    // Threads are stopped before teardown, under the render lock, so no frame is in progress while
    // the views and bitmaps are released.
    Thread_Stop();
    synchronized (mRenderLocker) {
      ACtrlUtil.Destroy();
      //--
      View_PopAll(false);
      //--
      TLog.i("OnDestroy: Destroying buffers");
      __DestroyBuffers();
      mCreated = false;
      mPaused = false;
      //--
      if (mConsole != null) {
        mConsole.Destroy();
        mConsole = null;
      }
      //--
      mRenderLocker.notify();
    }
  }

  void OnPause(boolean Event) {
    // Event marks a lifecycle pause, ignored when already paused. A call without Event stops the
    // threads and frees the bitmaps but leaves mPaused and the window clock unchanged.
    if (Event && mPaused) {
      if (Config.logging) TLog.i(ClassName + ".OnPause ignoring for mPaused=true");
      return;
    }
    //--
    Thread_Stop();
    synchronized (mRenderLocker) {
      TLog.i("OnPause: Destroying buffers");
      __DestroyBuffers();
      //----
      if (Event) {
        mPaused = true;
        mPausedTick = System.currentTimeMillis();
      }
      //------
      try {
        // Views are walked bottom to top. Only a lifecycle pause calls Ctrl_Pause; ClearAutoRes
        // runs both before and after it.
        for (int iView = 0; iView < mViews.size(); iView++) {
          AView V = mViews.get(iView);
          if (AView.IsAlive(V)) {
            V.ClearAutoRes();
            if (Event) {
              V.Ctrl_Pause();
            }
            V.ClearAutoRes();
          }
        }
      } catch (Exception e) {
        if (Config.logging) TLog.logException(e);
        ExceptionLogger.Log(mActivity, e);
      }
    }
  }

  void OnResume(boolean Event) {
    // Mirror of OnPause: a lifecycle resume runs only when paused, and it adds the paused span to
    // mWastedTime so the window clock continues without a jump.
    if (Event && !mPaused) {
      if (Config.logging) TLog.i(ClassName + ".OnResume ignoring for mPaused=false");
      return;
    }
    //--
    synchronized (mRenderLocker) {
      if (Event) {
        mPaused = false;
        mWastedTime += (System.currentTimeMillis() - mPausedTick);
      }
      //------
      synchronized (mBufferLocker) {
        // Bitmaps are rebuilt only for a positive window size; counters and targets are reset
        // because old frames were lost with the bitmaps.
        if ((WinW > 0) && (WinH > 0)) {
          TLog.i("OnResume: Creating buffers");
          __CreateBuffers();
          mRenderTarget = mCommitTarget = 0;
          NumRender = NumCommit = 0;
        }
      }
      //--------
      try {
        // Views are rebuilt from the top down; the threads restart only after every view has been
        // laid out again.
        for (int iView = mViews.size() - 1; iView >= 0; iView--) {
          AView V = mViews.get(iView);
          if (AView.IsAlive(V)) {
            V.Ctrl_CreateAndLayout(true);
            if (Event) {
              V.Ctrl_Resume();
            }
          }
        }
        //----
        Thread_Start();
      } catch (Exception e) {
        if (Config.logging) TLog.logException(e);
        ExceptionLogger.Log(mActivity, e);
      }
    }
  }

  //===========================================================
  //== 渲染时间
  //===========================================================
  private void Time_UpdateViewTime(AView V) {
    // The first frame a view is drawn in marks its start. Example: start 5000, clock 5250,
    // previous elapsed 233 gives elapsed 250 and delta 17 ms, or 0.017 s.
    if (V.ViewStartTick == 0) V.ViewStartTick = mNormalTick;
    long ViewElapsedMilsPrev = V.ViewElapsedMils;
    V.ViewElapsedMils = mNormalTick - V.ViewStartTick;
    V.ViewDeltaMils = V.ViewElapsedMils - ViewElapsedMilsPrev;
    V.ViewDeltaTime = (float) (V.ViewDeltaMils) / 1000.0f;
    V.ViewElapsedTime = (float) (V.ViewElapsedMils) / 1000.0f;
  }

  long Time_UpdateWindowTime() {
    // While paused the clock reads the pause time, so it stands still. Example: pause at 9000 with
    // 2000 ms wasted gives 7000 until resume.
    mNormalTick = (mPaused ? mPausedTick : System.currentTimeMillis());
    mNormalTick -= mWastedTime;
    return mNormalTick;
  }

  void Time_RefreshViewTime(AView V) {
    Time_UpdateWindowTime();
    Time_UpdateViewTime(V);
  }

  //==========================================================================
  //== View 渲染
  //==========================================================================
  private void Render_ViewTransFx(boolean Hiding, int fx, float tr) {
    // Draws one transition frame into the current buffer, with tr from 0 to 1 through the phase.
    // In the reveal phase, tr is inverted and the just-drawn new frame is copied to the snapshot,
    // so the effect runs backwards onto the new screen. Pop swaps the hide and reveal motions.
    int ww = WinW, wh = WinH;
    Canvas c = mRenderCanvass[mRenderTarget];
    final Paint p = WindowPaint;
    final Canvas c1 = mTempCanvas;
    final Bitmap b1 = mTempBuffer;
    //--
    if (!Hiding) {
      tr = 1.0f - tr;
      if (b1 != null) c1.drawBitmap(mRenderBuffers[mRenderTarget], 0, 0, p);
    }
    //--
    boolean HidingAnimation;
    if (Hiding) {
      HidingAnimation = ((View_TransType == View_TransPop) ? false : true);
    }
    else {
      HidingAnimation = ((View_TransType == View_TransPop) ? true : false);
    }
    //--
    if (fx == View_TransFxSplitDown) {
      // The snapshot splits at the centre and both halves move out, leaving a band of the paint
      // colour. Example: width 1920 and tr 0.5 give MidX 960 and Amount 480, so the band runs
      // 480..1440.
      if (HidingAnimation) {
        int MidX = Math.round((float) (ww) * 0.5f);
        int Amount = Math.round((float) (MidX) * tr);
        int x1 = MidX - Amount, x2 = MidX + Amount;
        c.drawRect(x1, 0, x2, wh, p);
        if (b1 != null) {
          c.save(Canvas.CLIP_SAVE_FLAG);
          c.clipRect(-Amount, 0, (-Amount) + MidX, wh);
          c.drawBitmap(b1, -Amount, 0, p);
          c.restore();
          //----
          c.save(Canvas.CLIP_SAVE_FLAG);
          c.clipRect(Amount + MidX, 0, ww + Amount, wh);
          c.drawBitmap(b1, Amount, 0, p);
          c.restore();
        }
      }
      else {
        // The snapshot moves up by tr of the height, and the uncovered strip below it is filled.
        int y = Math.round((float) (-wh) * tr);
        if (y < 0) {
          c.drawRect(0, y + wh, ww, wh, p);
        }
        else { // (y >= 0)
          c.drawRect(0, 0, ww, y, p);
        }
        if (b1 != null) c.drawBitmap(b1, 0, y, p);
      }
    }
    else if (fx == View_TransFxScale) {

      int FillColor = p.getColor();
      int FillAlphaMask = Utils.GetAlphaMask(Math.round(255.0f * tr));
      float x = (float) (ww) * 0.5f, y = (float) (wh) * 0.5f;
      float s;
      // Hiding shrinks the snapshot to 1 - 0.125*tr, otherwise it grows to 1 + 0.25*tr. Example:
      // tr 0.4 while hiding gives s 0.95, with bands filled around it, and then a cover with alpha
      // round(255*0.4) = 102.
      if (HidingAnimation) {
        s = 1.0f + (-View_TransFxScale_Val * 0.5f * tr);
      }
      else {
        s = 1.0f + (View_TransFxScale_Val * tr);
      }
      if (s <= 1.0f) {
        float l = x - x * s, r = x + x * 1.0f * s,
            t = y - y * 1.0f * s, b = y + y * 1.0f * s;
        Utils.DrawRect(c, 0, 0, ww, t + 1, FillColor, true, p);
        Utils.DrawRect(c, 0, b - 1, ww, wh, FillColor, true, p);
        Utils.DrawRect(c, 0, t - 0, l + 1, b - 0, FillColor, true, p);
        Utils.DrawRect(c, r - 1, t - 0, ww, b - 0, FillColor, true, p);
      }
      Utils.DrawBitmapXformEx(c, b1, p, x, y, 0.5f, 0.5f, s, s, 0.0f);
      Utils.DrawRect(c, 0, 0, ww, wh, FillColor & FillAlphaMask, true, p);
      p.setColor(FillColor);

    }
    else if (fx == View_TransFxSlide) {
      //--
      int y, x;
      // Hiding slides left (or down), revealing slides right (or up); the uncovered strip is
      // filled with the paint colour.
      if (View_TransFxSlideHorizontal) {
        // 横向
        y = 0;
        if (HidingAnimation) x = Math.round((float) (-ww) * tr);
        else x = Math.round((float) (ww) * tr);
        if (x < 0) c.drawRect(x + ww, 0, ww, wh, p);
        else c.drawRect(0, 0, x, wh, p);
      }
      else {
        // 纵向
        x = 0;
        if (HidingAnimation) y = Math.round((float) (wh) * tr);
        else y = Math.round((float) (-wh) * tr);
        if (y < 0) c.drawRect(0, y + wh, ww, wh, p);
        else c.drawRect(0, 0, ww, y, p);
      }
      if (b1 != null) c.drawBitmap(b1, x, y, p);
    }
  }

  //==========================================================================
  //== 触摸效果
  //==========================================================================
  private void Render_TouchEffect() {
    // While pressed the ring is at full strength. After release each frame subtracts elapsed/300,
    // with the elapsed time capped at 75 ms, so the fade takes at least 300 ms and a stalled frame
    // removes at most 0.25.
    if (mTouchDown) {
      mTouchProg = 1.0f;
    }
    else if (mTouchProg > 0.0f) {
      long NowMs = System.currentTimeMillis();
      int Elapsed = (int) Math.min(75, NowMs - mTouchProgTime);
      mTouchProg -= (float) Elapsed / 300.0f;
      mTouchProgTime = NowMs;
    }
    if (mTouchProg <= 0.0f) return;
    //--
    if (TouchPaint == null) {
      // Paint is created once, on first use; the ring's stroke is 5 px times the UI scale, and
      // never under 5 px.
      if (TouchEffectUseCircle) {
        TouchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TouchPaint.setStyle(Paint.Style.FILL);
      }
      else {
        TouchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TouchPaint.setStyle(Paint.Style.STROKE);
        TouchPaint.setStrokeWidth(Math.max(1.0f, mUiScale) * 5.0f);
      }
    }
    Paint p = TouchPaint;
    float RadiusBase = mUiScale * 70.0f;
    float Radius;
    if (mTouchDown) {
      Radius = RadiusBase;
    }
    else {
      // 抬起后圆圈逐渐扩大
      Radius = RadiusBase + 0.5f * RadiusBase * (1.0f - mTouchProg);
    }
    if (TouchEffectUseCircle) {
      ACtrlUtil.TouchCircle(mRenderCanvass[mRenderTarget], p, mTouchPoint.x, mTouchPoint.y,
          2.0f * Radius + 1.0f, mTouchProg);
    }
    else {
      // Example: progress 0.5 gives alpha 128.
      int Alpha = Math.round(mTouchProg * 255.0f);
      p.setColor(Utils.GetAlphaMask(Alpha) & ~0x999999);
      mRenderCanvass[mRenderTarget].drawCircle(mTouchPoint.x, mTouchPoint.y, Radius, p);
    }
  }

  //==========================================================================
  //== FPS
  //==========================================================================
  void Render_Fps() {
    // Runs only while the console is enabled. The rate is recomputed every 10 frames. Example: 10
    // frames in 0.2 s gives 50; a previous smoothed value of 40 becomes 42.
    if (mConsole == null || !mConsole.mEnabled) return;
    //--
    if (Fps_CheckTime == 0) Fps_CheckTime = System.currentTimeMillis();
    Fps_NumFrames++;
    if (Fps_NumFrames >= 10) {
      long NowMs = System.currentTimeMillis();
      float ElapS = (float) (NowMs - Fps_CheckTime) / 1000.0f;
      //--
      Fps_Now = (float) (Fps_NumFrames) / ElapS;
      Fps_Fus = Fps_Fus * (1 - 0.2f) + Fps_Now * 0.2f;
      //--
      Fps_NowString = String.format(Locale.US, "%.1f", Fps_Now);
      Fps_FusString = String.format(Locale.US, "%.1f", Fps_Fus);
      //--
      Fps_CheckTime = NowMs;
      Fps_NumFrames = 0;
    }
    //--
    Canvas c = mRenderCanvass[mRenderTarget];
    Paint p = WindowPaint;
    float UiScale = mUiScale;
    int x1 = Math.round(10.0f * UiScale),
        y1 = Math.round(130.0f * UiScale);
    float TextS = UiScale * 32.0f;
    float TextD = TextS * 0.075f;
    // Each text is drawn twice, first in grey offset by 7.5% of the text size (at least 1 px) as a
    // shadow, then in white; the smoothed line sits 1.25 text sizes lower.
    int x2 = x1 + Math.max(1, Math.round(TextD)),
        y2 = y1 + Math.max(1, Math.round(TextD));
    final int FusGap = Math.round(TextS * 1.25f);
    int OldColor = p.getColor();
    p.setTextSize(TextS);
    p.setColor(0xAA666666);
    Utils.DrawTextSingle(c, x2, y2, 0, Fps_NowString, p);
    p.setColor(0xFFFFFFFF);
    Utils.DrawTextSingle(c, x1, y1, 0, Fps_NowString, p);
    p.setColor(0xAA666666);
    Utils.DrawTextSingle(c, x2, y2 + FusGap, 0, Fps_FusString, p);
    p.setColor(0xFFFFFFFF);
    Utils.DrawTextSingle(c, x1, y1 + FusGap, 0, Fps_FusString, p);
    p.setColor(OldColor);
  }

  //==========================================================================
  //== OvRect
  //==========================================================================
  void OvRect_Reset() {
    // Clears the shape and restores the defaults: filled, rectangle, opaque black.
    OvRect_Rect.setEmpty();
    OvRect_Fill = true;
    OvRect_Oval = false;
    OvRect_Color = 0xFF000000;
  }

  void Render_OvRect() {
    // One-shot: drawing empties the rect, so a caller must set it again for every frame it should
    // appear in.
    if (OvRect_Rect.isEmpty()) return;
    Canvas c = mRenderCanvass[mRenderTarget];
    Paint p = WindowPaint;
    int OColor = p.getColor();
    if (OvRect_Oval) {
      OvRect_OvalTmp.set(OvRect_Rect);
      Paint.Style style = (OvRect_Fill ? Paint.Style.FILL : Paint.Style.STROKE);
      Paint.Style OStyle = p.getStyle();
      if (OStyle != style) {
        p.setStyle(style);
      }
      p.setColor(OvRect_Color);
      c.drawOval(OvRect_OvalTmp, p);
      if (OStyle != style) {
        p.setStyle(OStyle);
      }
    }
    else {
      Utils.DrawRect(c, OvRect_Rect, OvRect_Color, OvRect_Fill, p);
    }
    p.setColor(OColor);
    //--
    OvRect_Rect.setEmpty();
  }

  /**
   * Drawn last, above the views, console and toasts: a tint while saving, then the shape, the
   * touch ring and the FPS text.
   */
  void Render_Overlay() {
    if (AIdex.mSaving) {
      int ww = WinW, wh = WinH;
      int OColor = WindowPaint.getColor();
      Utils.DrawRect(mRenderCanvass[mRenderTarget], 0, 0, ww, wh, 0x80FF8080, true, WindowPaint);
      WindowPaint.setColor(OColor);
    }
    //--
    Render_OvRect();
    Render_TouchEffect();
    Render_Fps();
  }

  //==========================================================================
  //== Window 渲染
  //==========================================================================
  void Render_Window() throws Exception {
    // The whole frame is built under the render lock, so view stack changes posted to the main
    // thread and input dispatch wait until it is done.
    synchronized (mRenderLocker) {
      // The bitmaps may have been freed by OnPause between the renderer's check and here.
      if (mRenderBuffers[mRenderTarget] == null) return;
      //--
      Time_UpdateWindowTime();
      //--
      if (mPlayingMovie) {
        return;
      }
      //--
      long NowMs = System.currentTimeMillis();
      // 渲染总任务开始：View特技渲染
      if ((View_TransType != View_TransNone) && (View_TransStep == 0)) {
        if (View_TransTime == 0) View_TransTime = NowMs;
        long Ms = (NowMs - View_TransTime);
        if (Ms >= View_TransAniamteTime) {
          View_TransStep = 1;
          View_TransTime += View_TransAniamteTime;
        }
        else {
          // The fraction of elapsed time is eased with DECELERATE before driving the effect.
          float tr = Utils.AddTransition(Utils.Transition.DECELERATE,
              (int) Ms / (float) View_TransAniamteTime);
          Render_ViewTransFx(true, View_TransFx, tr);
        }
      }
      // 渲染所有View
      if ((View_TransType == View_TransNone) || (View_TransStep != 0)) {
        // 渲染
        for (int iView = 0; iView < mViews.size(); iView++) {
          AView V = mViews.get(iView);
          if (AView.IsAlive(V)) {
            Time_UpdateViewTime(V);
            // Restores the view paint's flags if drawing changed them, so the next frame starts
            // from the same state.
            int OFlags = V.PaintX.getFlags();
            V.Ctrl_Draw(mRenderCanvass[mRenderTarget], V.PaintX, V.UiRoot, V.UiDownGetUi());
            if (V.PaintX.getFlags() != OFlags) V.PaintX.setFlags(OFlags);
            // Ui 在主线程推迟清空
            if (V.UiInvalidated) {
              V.UiInvalidated = false;
              mHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                V.UiRoot.Clear();
                                V.UiDown = null;
                              }
                            }
              );
            }
          }
        }
        // 渲染总任务结束：View特技渲染
        if ((View_TransType != View_TransNone) && (View_TransStep == 1)) {
          // The reveal plays over the freshly drawn views; after 250 ms the transition state
          // returns to none.
          NowMs = System.currentTimeMillis();
          if (View_TransTime == 0) View_TransTime = NowMs;
          long Ms = (NowMs - View_TransTime);
          if (Ms >= View_TransAniamteTime) {
            View_TransType = View_TransNone;
            View_TransStep = 0;
            View_TransTime = 0;
          }
          else {
            float tr =
                Utils.AddTransition(Utils.Transition.DECELERATE, (int) Ms / (float) View_TransAniamteTime);
            Render_ViewTransFx(false, View_TransFx, tr);
          }
        }
      }
      //----
      if (mScreenCaptureFile != null) {
        // One-shot: the request is taken and cleared first. The current buffer is written as PNG
        // before the console, toasts and overlays are drawn, so they do not appear in the capture.
        // On failure the partial file is deleted and a red toast is shown.
        File TheFile = mScreenCaptureFile;
        mScreenCaptureFile = null;
        boolean Save;
        FileOutputStream os = null;
        try {
          TheFile.getParentFile().mkdirs();
          os = new FileOutputStream(TheFile);
          mRenderBuffers[mRenderTarget].compress(Bitmap.CompressFormat.PNG, 100, os);
          AToast.Show(TheFile.getName() + " saved");
          Save = true;
        }
        catch (Exception e) {
          Save = false;
        }
        finally {
          Utils.ForceClose(os);
        }
        //--
        if (!Save) {
          if (TheFile.exists()) TheFile.delete();
          AToast.ShowEx(TheFile.getName() + " failed to save", 0xFFFF0000);
        }
      }
      mConsole.Render(mRenderCanvass[mRenderTarget]);
      AToast.Draw(mRenderCanvass[mRenderTarget], WinW, WinH);
      Render_Overlay();
    }
  }

  //===========================================================
  //== View 窗口控制
  //===========================================================
  int View_NumViews() {
    return mViews.size();
  }

  AView View_GetView(int Index) {
    return mViews.get(Index);
  }

  /**
   * Returns the lowest matching view in the stack, or null.
   */
  AView View_FindView(int ViewId) {
    synchronized (mRenderLocker) {
      int NumViews = mViews.size();
      for (int i = 0; i < NumViews; i++) {
        AView view = mViews.get(i);
        if (view.mViewId == ViewId) {
          return view;
        }
      }
    }
    return null;
  }

  /**
   * The last element is the top of the stack; an empty stack gives null.
   */
  AView View_TopView() {
    synchronized (mRenderLocker) {
      int NumViews = mViews.size();
      return NumViews > 0 ? mViews.get(NumViews - 1) : null;
    }
  }

  //----------------------------------
  void View_TransStart(int TransType) {
    // Copies the current render target into the snapshot under the render lock, so no frame is
    // half drawn. The timer is left at 0 so the effect starts on the next rendered frame.
    if (View_TransFx == View_TransFxNone) return;
    //--
    synchronized (mRenderLocker) {
      View_TransType = TransType;
      View_TransStep = 0;
      if ((View_TransType != View_TransNone) && (mTempCanvas != null)
          && (mRenderBuffers[mRenderTarget] != null))
        mTempCanvas.drawBitmap(mRenderBuffers[mRenderTarget], 0, 0, WindowPaint);
      View_TransTime = 0;
    }
  }

  private static boolean View_ShouldSuppressTransFx(int ViewId) {
    // Returns false for every id, so the transition always starts.
    return false;
  }

  void View_Replace(boolean SafeCall, final AView view) {
    View_ReplaceEx(View_TransReplace, SafeCall, view);
  }

  /**
   * Marks all current views finalized at once under the lock. The main thread then destroys and
   * removes them from the top down and pushes the new view. SafeCall always posts; otherwise
   * Utils.RunOnMainThread runs the routine.
   */
  void View_ReplaceEx(int TransType, boolean SafeCall, final AView NewView) {
    if (Config.logging) TLog.i("View_Replace: " + (NewView != null ? NewView.mViewId : -1));
    assert (NewView != null);
    if (!View_ShouldSuppressTransFx(NewView.mViewId))
      View_TransStart(TransType);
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
            while (true) {
              int NumViews = mViews.size();
              if (NumViews > 0) {
                AView V = mViews.get(NumViews - 1);
                V.Ctrl_Destroy();
                mViews.remove(NumViews - 1);
              }
              else {
                if (NewView != null) {
                  mViews.add(NewView);
                  NewView.Ctrl_CreateAndLayout(false);
                }
                break;
              }
            }
          } catch (Exception e) {
            TLog.logException(e);
          }
        }
      }
    };
    if (SafeCall) {
      mHandler.post(Routine);
    }
    else {
      Utils.RunOnMainThread(mHandler, Routine);
    }
  }

  boolean View_IsView(int ViewId) {
    return View_FindView(ViewId) != null;
  }

  boolean View_IsView(AView V) {
    synchronized (mRenderLocker) {
      return mViews.contains(V);
    }
  }

  boolean View_IsTop(AView V) {
    return View_TopView() == V;
  }

  boolean View_IsTop(int ViewId) {
    AView V = View_TopView();
    return (V != null) && (V.mViewId == ViewId);
  }

  void View_Add(boolean SafeCall, AView NewView) {
    View_AddEx(View_TransAdd, SafeCall, NewView);
  }

  /**
   * Starts the transition first, so the snapshot holds the old screen, then pushes and lays out
   * the new view on the main thread.
   */
  void View_AddEx(int TransType, boolean SafeCall, final AView NewView) {
    if (Config.logging) TLog.i("View_Add: " + NewView.mViewId);
    if (!View_ShouldSuppressTransFx(NewView.mViewId))
      View_TransStart(TransType);
    //--
    Runnable Routine = new Runnable() {
      @Override
      public void run() {
        synchronized (mRenderLocker) {
          try {
            mViews.add(NewView);
            NewView.Ctrl_CreateAndLayout(false);
          } catch (Exception e) {
            TLog.logException(e);
          }
        }
      }
    };
    if (SafeCall) {
      mHandler.post(Routine);
    }
    else {
      Utils.RunOnMainThread(mHandler, Routine);
    }
  }

  void View_Pop(boolean SafeCall, final AView PopView) {
    View_PopEx(View_TransPop, SafeCall, PopView);
  }

  /**
   * The view is marked finalized at once. Destruction and removal run later on the main thread;
   * removal takes the first equal element, and an absent view is left unremoved.
   */
  void View_PopEx(int TransType, boolean SafeCall, final AView PopView) {
    if (Config.logging) TLog.i("View_Pop: " + PopView.mViewId);
    if (!View_ShouldSuppressTransFx(PopView.mViewId))
      View_TransStart(TransType);
    //--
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
          } catch (Exception e) {
            TLog.logException(e);
          }
        }
      }
    };
    if (SafeCall) {
      mHandler.post(Routine);
    }
    else {
      Utils.RunOnMainThread(mHandler, Routine);
    }
  }

  /**
   * Same top-down teardown as View_ReplaceEx, with no transition and no new view, leaving the
   * stack empty.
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
            while (true) {
              int NumViews = mViews.size();
              if (NumViews > 0) {
                AView V = mViews.get(NumViews - 1);
                V.Ctrl_Destroy();
                mViews.remove(NumViews - 1);
              }
              else {
                break;
              }
            }
          } catch (Exception e) {
            TLog.logException(e);
          }
        }
      }
    };
    if (SafeCall) {
      mHandler.post(Routine);
    }
    else {
      Utils.RunOnMainThread(mHandler, Routine);
    }
  }
}
