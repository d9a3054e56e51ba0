/*
 * Turns a MotionEvent into a reusable snapshot: action code, pointer ids and coordinates
 * (optionally mapped through a window), the first two pointers, and the distance between them.
 * Snapshots come from a fixed ring of 16 instances, so a returned one is overwritten after 16
 * further Analyze calls.
 */
package com.symeren.rel4dmt_pri_2pm;

import android.graphics.PointF;
import android.view.MotionEvent;

class SimpleTouch
{
	int ActionFull;
	int ActionCode;
	int ActionIndex;
	int PointerCount;
	int[] PointerIds;
	float[] PointerXs;
	float[] PointerYs;
	float PointerDelta;
	float X,Y,X0,Y0,X1,Y1;
	static final int TouchArraySize=16;
	static int TouchArrayIndex;
	static SimpleTouch[] TouchArray;
	static
	{
		TouchArray=new SimpleTouch[TouchArraySize];
		for(int i=0;i<TouchArraySize;++i)
			TouchArray[i]=new SimpleTouch();
	}
	static PointF SP;
	static PointF WP;
	static
	{
		SP=new PointF();
		WP=new PointF();
	}
	static SimpleTouch Analyze(MotionEvent event,AWindow win)
	{
		// The mask wraps the index because 16 is a power of two: index 15 plus 1 gives 16, and
		// 16&15 gives 0.
		TouchArrayIndex=(TouchArrayIndex+1)&(TouchArraySize-1);
		SimpleTouch s=TouchArray[TouchArrayIndex];
		s.ActionFull=event.getAction();
		// ACTION_MASK drops the pointer-index bits, so ACTION_POINTER_DOWN gives the same code
		// whichever finger caused it.
		s.ActionCode=s.ActionFull&MotionEvent.ACTION_MASK;
		s.PointerCount=event.getPointerCount();
		s.ActionIndex=event.getActionIndex();
		for(int i=0;i<s.PointerCount;++i)
		{
			s.PointerIds[i]=event.getPointerId(i);
			s.PointerXs[i]=event.getX(i);
			s.PointerYs[i]=event.getY(i);
			if(win!=null)
			{
				// SP and WP are shared static scratch points, like the ring index, so Analyze
				// calls must not overlap.
				SP.set(s.PointerXs[i],s.PointerYs[i]);
				win.ScreenToWindow(SP,WP);
				s.PointerXs[i]=WP.x;
				s.PointerYs[i]=WP.y;
			}
		}
		if(s.PointerCount>=1)
		{
			s.X=s.X0=s.PointerXs[0];
			s.Y=s.Y0=s.PointerYs[0];
			if(s.PointerCount>=2)
			{
				s.X1=s.PointerXs[1];
				s.Y1=s.PointerYs[1];
				final float dx=s.X1-s.X0;
				final float dy=s.Y1-s.Y0;
				// This is the distance between the first two pointers; for example (0,0) and (3,4)
				// give 5.
				s.PointerDelta=(float)Math.sqrt(dx*dx+dy*dy);
			}
		}
		return s;
	}
	{
		// Each ring slot gets its own 64-entry arrays once, so Analyze allocates nothing per
		// event.
		PointerIds=new int[64];
		PointerXs=new float[64];
		PointerYs=new float[64];
	}
	boolean IsDown() {return ActionCode==MotionEvent.ACTION_DOWN||ActionCode==MotionEvent.ACTION_POINTER_DOWN;}
	boolean IsUp() {return ActionCode==MotionEvent.ACTION_UP||ActionCode==MotionEvent.ACTION_POINTER_UP;}
	boolean IsCancel() {return ActionCode==MotionEvent.ACTION_CANCEL;}
	boolean IsMove() {return ActionCode==MotionEvent.ACTION_MOVE;}
}
