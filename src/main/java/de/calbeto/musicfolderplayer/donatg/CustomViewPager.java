/*
 * ViewPager whose swipe paging can be switched off with setSwipeGestureEnabled, in which case
 * touch events are neither consumed nor intercepted and so reach the child views. Exceptions
 * thrown by the superclass while drawing or handling touches are swallowed, and a failed touch
 * call reports the event as unhandled.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager
{

	private boolean swipeEnabled= true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void draw(Canvas canvas) {
		try{
			super.draw(canvas);
		}catch(Exception e){/*do nothing*/}
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent ev){
		if(this.swipeEnabled){
			try{
				return super.onTouchEvent(ev);
			}catch(Exception e){/*do nothing*/}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(this.swipeEnabled){
			try{
				return super.onInterceptTouchEvent(ev);
			}catch(Exception e){/*do nothing*/}
		}
		return false;
	}

	public void setSwipeGestureEnabled(boolean val){
		this.swipeEnabled = val;
	}
}
