// Stand-in for futuremind recyclerviewfastscroll's FastScroller: a handle beside a RecyclerView that follows the list and scrolls it when dragged.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.futuremind.recyclerviewfastscroll.viewprovider.ScrollerViewProvider;

public class FastScroller extends FrameLayout {
	private View handle;
	private RecyclerView recyclerView;

	public FastScroller(Context context) {
		super(context);
	}

	public FastScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only a handle view is asked for and added here; the library's FastScroller also takes a
	 * bubble view from its view provider and adds it beside the handle, and this stub leaves the
	 * bubble out.
	 */
	public void setViewProvider(ScrollerViewProvider viewProvider) {
		removeAllViews();
		handle = viewProvider.provideHandleView(this);
		addView(handle);
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView rv, int dx, int dy) {
				if (handle == null || handle.isSelected()) return;
				int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
				moveHandle(range <= 0 ? 0 : rv.computeVerticalScrollOffset() / (float) range);
			}
		});
	}

	private void moveHandle(float fraction) {
		handle.setY(fraction * (getHeight() - handle.getHeight()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (handle == null || recyclerView == null || recyclerView.getAdapter() == null) return super.onTouchEvent(event);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN && (event.getY() < handle.getY() || event.getY() > handle.getY() + handle.getHeight())) return false;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			handle.setSelected(false);
			return true;
		}
		handle.setSelected(true);
		float fraction = Math.max(0f, Math.min(1f, (event.getY() - handle.getHeight() / 2f) / Math.max(1, getHeight() - handle.getHeight())));
		moveHandle(fraction);
		int position = Math.round(fraction * (recyclerView.getAdapter().getItemCount() - 1));
		if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
			((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
		} else {
			recyclerView.scrollToPosition(position);
		}
		return true;
	}
}
