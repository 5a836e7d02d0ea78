/*
 * Must be registered on one RecyclerView as both item decoration and item touch listener, with the
 * listener from getScrollListener added as well. All three share dragPosition and lastY. A down
 * event claims the gesture, move and scroll events report each newly crossed row through
 * OnHeaderClickListener.onMove, and up or cancel ends the drag. The listener is expected to
 * reorder the adapter itself.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * Drag-sort of list rows. While enabled, a pressed row follows the finger: each time it passes
 * another row the listener is told to move it there. Row 0 (the way back) never moves. Near the
 * top and bottom edges (size px) the list scrolls along.
 */
class FolderNavigator extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
	interface OnHeaderClickListener {
		void onMove(int from, int to);
	}

	private final Paint paint = new Paint();
	private int size;
	private OnHeaderClickListener listener;
	private boolean dragSortEnabled;
	/**
	 * Adapter position of the dragged row, or NO_POSITION when no drag is active; it moves along
	 * with the row after each reported move.
	 */
	private int dragPosition = RecyclerView.NO_POSITION;
	/**
	 * Last finger y in list coordinates, reused when the list scrolls without a new touch event.
	 */
	private float lastY;

	void setSize(int size) {
		this.size = size;
	}

	void setColor(int color) {
		paint.setColor(color);
		// Alpha 96 of 255 keeps the tint translucent over the row. It is set after setColor
		// because setColor replaces the alpha with the color's own.
		paint.setAlpha(96);
	}

	void setListener(OnHeaderClickListener listener) {
		this.listener = listener;
	}

	void setDragSortEnabled(boolean enabled) {
		dragSortEnabled = enabled;
		// Switching the mode either way drops any drag in progress.
		dragPosition = RecyclerView.NO_POSITION;
	}

	// Rows scrolled under a held finger count as passed as well.
	RecyclerView.OnScrollListener getScrollListener() {
		return new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				moveToFinger(recyclerView);
			}
		};
	}

	private void moveToFinger(RecyclerView rv) {
		if (dragPosition == RecyclerView.NO_POSITION)
			return;
		android.view.View child = rv.findChildViewUnder(rv.getWidth() / 2f, lastY);
		int to = child == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(child);
		// The check to > 0 keeps row 0 fixed. dragPosition then follows the row, so a finger
		// jumping from row 3 to row 5 reports onMove(3, 5) and the next move starts from 5.
		if (to > 0 && to != dragPosition && listener != null) {
			listener.onMove(dragPosition, to);
			dragPosition = to;
		}
		rv.invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		if (!dragSortEnabled || e.getAction() != MotionEvent.ACTION_DOWN) {
			// The list hands the event that makes a drag claimed only here: it is handled as well.
			boolean dragging = dragPosition != RecyclerView.NO_POSITION;
			if (dragging)
				onTouchEvent(rv, e);
			return dragging;
		}
		android.view.View child = rv.findChildViewUnder(e.getX(), e.getY());
		int position = child == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(child);
		// A press on row 0 or on empty space is not claimed, so ordinary clicks pass through.
		if (position <= 0)
			return false;
		dragPosition = position;
		lastY = e.getY();
		rv.invalidate();
		return true;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		switch (e.getAction()) {
			case MotionEvent.ACTION_MOVE:
				lastY = e.getY();
				// Within size px of an edge, each move event scrolls by size / 8; for size 80 that
				// is 10 px, upward near the top and downward near the bottom, and for a size below
				// 8 the integer division gives 0 and nothing scrolls.
				if (lastY < size)
					rv.scrollBy(0, -size / 8);
				else if (lastY > rv.getHeight() - size)
					rv.scrollBy(0, size / 8);
				moveToFinger(rv);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Ending the gesture clears the drag and redraws the list, which removes the tint.
				dragPosition = RecyclerView.NO_POSITION;
				rv.invalidate();
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}

	// The dragged row is tinted.
	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		RecyclerView.ViewHolder holder = dragPosition == RecyclerView.NO_POSITION ? null : parent.findViewHolderForAdapterPosition(dragPosition);
		if (holder != null)
			c.drawRect(0, holder.itemView.getTop(), parent.getWidth(), holder.itemView.getBottom(), paint);
	}
}
