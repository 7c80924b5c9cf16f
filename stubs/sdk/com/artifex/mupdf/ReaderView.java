/*
 * Stand-in for MuPDF's ReaderView: shows one page of its adapter at a time. moveToNext and
 * moveToPrevious turn the page; the page shown is settled (onSettle) and the one left unsettled
 * (onUnsettle). Touches reach onSingleTapUp and onScroll through a GestureDetector.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ReaderView extends FrameLayout implements GestureDetector.OnGestureListener {
	private final GestureDetector gestureDetector;
	private Adapter adapter;
	private int current;

	public ReaderView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, this);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		current = 0;
		show(0);
	}

	public int getDisplayedViewIndex() {
		return current;
	}

	public void moveToNext() {
		if (adapter != null && current + 1 < adapter.getCount()) {
			show(current + 1);
		}
	}

	public void moveToPrevious() {
		if (adapter != null && current > 0) {
			show(current - 1);
		}
	}

	private void show(int index) {
		if (getChildCount() > 0) {
			View old = getChildAt(0);
			onUnsettle(old);
			removeAllViews();
		}
		current = index;
		if (adapter != null && index < adapter.getCount()) {
			View page = adapter.getView(index, null, this);
			addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			onSettle(page);
		}
	}

	/** Like MuPDF's ReaderView it takes all the room its parent offers. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
	}

	protected void onSettle(View v) {
	}

	protected void onUnsettle(View v) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || true;
	}

	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
