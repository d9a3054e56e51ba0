/*
 * Analyze fills the next ring slot and returns it, so a returned snapshot is overwritten after
 * sixteen more calls and must be used or copied before then. It stores every pointer's id and
 * position, then sets X/Y and X0/Y0 from the first pointer, X1/Y1 from the second, and the
 * distance between them. The Is* tests read only the masked action code.
 */
package com.symeren.rel4dmt_pri_pul;

import android.graphics.PointF;
import android.view.MotionEvent;

/*
 * Snapshot of a touch event, taken from a small ring of reused objects.
 * Pointer coordinates are mapped to window space when a window is given.
 */
class SimpleTouch
{
  int ActionFull;
  int ActionCode;
  int ActionIndex;
  int PointerCount;
  /**
   * Sized for at most 64 pointers; Analyze writes PointerCount entries without a bound check.
   */
  int PointerIds[]=new int[64];
  float X;
  float Y;
  float X0;
  float Y0;
  float X1;
  float Y1;
  float PointerDelta;

  float PointerXs[]=new float[64];
  float PointerYs[]=new float[64];

  static final int TouchArraySize=16;
  static int TouchArrayIndex;
  static SimpleTouch[] TouchArray=new SimpleTouch[TouchArraySize];

  static
    {
    for(int i=0;i<TouchArraySize;i++)
      {
      TouchArray[i]=new SimpleTouch();
      }
    }

  /**
   * Scratch points shared by every Analyze call, like the ring index, so Analyze must not run on
   * two threads at once.
   */
  static PointF SP=new PointF();
  static PointF WP=new PointF();

  static SimpleTouch Analyze(MotionEvent event,AWindow win)
    {
    // Precedence makes this (index+1)&15, which wraps 15 back to 0. The mask only works because
    // TouchArraySize is a power of two.
    TouchArrayIndex=TouchArrayIndex+1 & (TouchArraySize-1);
    SimpleTouch result=TouchArray[TouchArrayIndex];
    result.ActionFull=event.getAction();
    result.ActionCode=result.ActionFull & MotionEvent.ACTION_MASK;
    result.PointerCount=event.getPointerCount();
    result.ActionIndex=event.getActionIndex();
    for(int i=0;i<result.PointerCount;i++)
      {
      result.PointerIds[i]=event.getPointerId(i);
      result.PointerXs[i]=event.getX(i);
      result.PointerYs[i]=event.getY(i);
      if (win!=null)
        {
        SP.set(result.PointerXs[i],result.PointerYs[i]);
        win.ScreenToWindow(SP,WP);
        result.PointerXs[i]=WP.x;
        result.PointerYs[i]=WP.y;
        }
      }
    // Fields are only written for the pointers present. With no pointers, X/Y keep the slot's
    // previous values; with one pointer, X1, Y1 and PointerDelta keep theirs.
    if (result.PointerCount>=1)
      {
      result.X=result.X0=result.PointerXs[0];
      result.Y=result.Y0=result.PointerYs[0];
      if (result.PointerCount>=2)
        {
        result.X1=result.PointerXs[1];
        result.Y1=result.PointerYs[1];
        float dx=result.X1-result.X0;
        float dy=result.Y1-result.Y0;
        // Euclidean distance between the first two pointers, e.g. (0,0) and (3,4) give 5.
        result.PointerDelta=(float)Math.sqrt(dx*dx+dy*dy);
        }
      }
    return result;
    }

  boolean IsDown()
    {
    // ACTION_POINTER_DOWN counts as well, so an extra finger landing is a down; ActionIndex tells
    // which pointer it was.
    return ActionCode==MotionEvent.ACTION_DOWN
      || ActionCode==MotionEvent.ACTION_POINTER_DOWN;
    }

  boolean IsUp()
    {
    return ActionCode==MotionEvent.ACTION_UP
      || ActionCode==MotionEvent.ACTION_POINTER_UP;
    }

  boolean IsCancel()
    {
    return ActionCode==MotionEvent.ACTION_CANCEL;
    }

  boolean IsMove()
    {
    return ActionCode==MotionEvent.ACTION_MOVE;
    }
}
