package de.calbeto.musicfolderplayer.donatg;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

public class ScrollTextView extends AppCompatTextView {
  public ScrollTextView (Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Single line with no ellipsis keeps the whole text on one line so it can scroll.
    this.setSingleLine();
    setEllipsize(null);
  }
	
	public ScrollTextView (Context context) {
		this (context, null);
		this.setSingleLine();
    setEllipsize(null);
	}
	
	public ScrollTextView (Context context, AttributeSet attrs) {
		this (context, attrs, android.R.attr.textViewStyle);
		this.setSingleLine();
  	setEllipsize(null);
	}
	
	/* Let the element resets the animation before every show */

	public void resetScroll () {

		/* Calculate the starting position of the text, in the sight of the view */
 		this.startOffset = ( this.getWidth() ) * -1;
 		
 		/* Flag to notify the animation has to be restart */
 		this.needsRestart = true;
 		this.startScrolling();
	}

	/**
	 * Begin scrolling the TextView
	 */
  public void startScrolling() {
    // needsRestart is cleared below, so repeated calls do not restart a scroll already running.
    if (needsRestart == false) {
      return;
    }
    setHorizontallyScrolling(true);

    /* setup animation */
    scroller = new Scroller(getContext(), new LinearInterpolator());
    setScroller(scroller);

    /* Build the animation */
    int distance = (measureScrollDistance() - (getWidth() + this.startOffset));
    int duration = (new Double(this.rndDuration * distance * 1.0 / measureScrollDistance())).intValue();

    /* Start the animation */
    this.setVisibility(View.VISIBLE);
    scroller.startScroll(this.startOffset, 0, distance, 0, duration);
    invalidate();

    needsRestart = false;
  }
	
	private int measureScrollDistance () {
		TextPaint paint = this.getPaint();
		Rect bounds = new Rect();
		String str = this.getText().toString();
		
		paint.getTextBounds (str, 0, str.length(), bounds);
		return ( bounds.width() + this.getWidth() );
	}
	/**
	 * Called by the system, this method is responsible to calculate the scrolling position
	 * of the view and render it
	 */
	@Override
	public void computeScroll () {
		super.computeScroll();
		if (scroller == null) {
			return;
		}
		// A finished scroll restarts from the right edge, so the text keeps looping.
		if (scroller.isFinished()) {
			if (needsRestart == false) {
				this.resetScroll();
			}
		}
		
	}
	
	/**
	 * @return the duration, in ms, of the animation
	 */
	public int getRndDuration() {
		return rndDuration;
	}
	/**
	 * Set the duration, in ms, of the animation
	 * @param duration
	 */
	public void setRndDuration(int duration) {
		this.rndDuration = duration;
	}

	public boolean forceFocused = false;
	
	@Override
	public boolean isFocused() {
		if (forceFocused) {
			return true;
		} else {
			return super.isFocused();
		}
	}
	private Scroller scroller;
  // Duration of a full scroll in ms, scaled by the remaining distance (time = rndDuration * distance / (text width + view width))
  private int rndDuration = 12000;

  // Scroll position of the scroller 
  private int startOffset = 0;

  private boolean needsRestart = true;
}
