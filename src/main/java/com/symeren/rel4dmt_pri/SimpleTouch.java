/*
 * Copies one MotionEvent into a reusable snapshot: the action code and index, each pointer's id
 * and position, the first two pointers as X0/Y0 and X1/Y1, and their distance. When an AWindow is
 * given, positions are mapped into that window's coordinates. Snapshots come from a 16-slot static
 * ring, so a returned object is overwritten 16 Analyze calls later and must not be kept longer.
 */
package com.symeren.rel4dmt_pri;

import android.graphics.PointF;
import android.view.MotionEvent;

class SimpleTouch {

	int ActionFull;
	int ActionCode;
	int ActionIndex;
	int PointerCount;
	/**
	 * Sized for up to 64 pointers per event.
	 */
	int [] PointerIds = new int[64];
	float [] PointerXs = new float[64];
	float [] PointerYs = new float[64];
	/**
	 * Distance between the first two pointers; written only when the event has two or more
	 * pointers.
	 */
	float PointerDelta;
	float X, Y;
	float X0, Y0, X1, Y1;
	
	static final int TouchArraySize = 16;
	static SimpleTouch [] TouchArray = new SimpleTouch[TouchArraySize];
	static int TouchArrayIndex;
	static {
		for(int i = 0; i < TouchArraySize; i++)
			TouchArray[i] = new SimpleTouch();
	}
	
	static SimpleTouch Analyze(MotionEvent event, AWindow win) {
		// Advancing with a mask works because the size is a power of two: index 15 becomes (16 &
		// 15) = 0.
		TouchArrayIndex = (TouchArrayIndex + 1) & (TouchArraySize - 1);
		SimpleTouch t = TouchArray[TouchArrayIndex];
		t.ActionFull = event.getAction();
		t.ActionCode = (t.ActionFull & MotionEvent.ACTION_MASK);
		t.PointerCount = event.getPointerCount();
		t.ActionIndex = event.getActionIndex();
		for(int i = 0; i < t.PointerCount; i++) {
			t.PointerIds[i] = event.getPointerId(i);
			t.PointerXs[i] = event.getX(i);
			t.PointerYs[i] = event.getY(i);
			// Each point goes through the shared static SP/WP scratch points and is replaced by
			// its window coordinates.
			if(win != null) {
				SP.set(t.PointerXs[i], t.PointerYs[i]);
				win.ScreenToWindow(SP, WP);
				t.PointerXs[i] = WP.x;
				t.PointerYs[i] = WP.y;
			}
		}
		if(t.PointerCount >= 1) {
			t.X = t.X0 = t.PointerXs[0];
			t.Y = t.Y0 = t.PointerYs[0];
			if(t.PointerCount >= 2) {
				t.X1 = t.PointerXs[1];
				t.Y1 = t.PointerYs[1];
				float delta_x = t.X1 - t.X0, delta_y = t.Y1 - t.Y0;
				// Example: pointers at (0,0) and (3,4) give a delta of 5.
				t.PointerDelta = (float)Math.sqrt(delta_x * delta_x + delta_y * delta_y);
			}
		}
		return t;
	}
	
	boolean IsDown() {
		return ActionCode == MotionEvent.ACTION_DOWN || ActionCode == MotionEvent.ACTION_POINTER_DOWN;
	}
	
	boolean IsUp() {
		return ActionCode == MotionEvent.ACTION_UP || ActionCode == MotionEvent.ACTION_POINTER_UP;
	}
	
	boolean IsCancel() {
		return ActionCode == MotionEvent.ACTION_CANCEL;
	}
	
	boolean IsMove() {
		return ActionCode == MotionEvent.ACTION_MOVE;
	}
	
	// ------------------------------------------------------------------

	static PointF SP = new PointF();
	static PointF WP = new PointF();	
	
}
