/*
 * Lets a list row be dragged by its grab handle and reports the start and end rows to a
 * DropListener on release. onInterceptTouchEvent starts a drag only when a down press lands inside
 * the handle. From then on onTouchEvent owns the gesture and follows the row under the finger
 * until up or cancel.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are moved by dragging their grab handle (the view named by the grabber
 * attribute). Releasing the drag over another row tells the drop listener both positions.
 */
public class DraggableListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	private final int grabberId;
	private DropListener dropListener;
	private int dragFrom = INVALID_POSITION;
	private int dragTo = INVALID_POSITION;

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
		// This is -1 when the layout gives no grabber attribute.
		grabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
		a.recycle();
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
			int x = (int) ev.getX(), y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				View grabber = row.findViewById(grabberId);
				if (grabber != null) {
					Rect r = new Rect();
					grabber.getHitRect(r);
					// The hit rect is in the row's own coordinates, so the touch point is first
					// shifted by the row's left and top.
					if (r.contains(x - row.getLeft(), y - row.getTop())) {
						dragFrom = dragTo = position;
						// Returning true takes the gesture away from the list, so the following
						// moves reach onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION)
			return super.onTouchEvent(ev);
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		// Between rows the position is invalid, so the last row the finger touched stays the
		// target.
		if (position != INVALID_POSITION)
			dragTo = position;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			if (dragTo != dragFrom)
				dropListener.drop(dragFrom, dragTo);
			// fall through
		case MotionEvent.ACTION_CANCEL:
			dragFrom = dragTo = INVALID_POSITION;
			break;
		}
		return true;
	}
}
