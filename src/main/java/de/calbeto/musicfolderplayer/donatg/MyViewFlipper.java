/*
 * ViewFlipper whose measured size can be capped with setBoundedWidth and setBoundedHeight, and
 * whose detach from the window tolerates exceptions.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

public class MyViewFlipper extends ViewFlipper {

	private int boundedWidth;
	private int boundedHeight;
	
	public MyViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyViewFlipper(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    int width = View.MeasureSpec.getSize(widthMeasureSpec);
	    // A bound only narrows the spec: zero or less means no bound, and a bound at least as
	    // large as the offered size is ignored. For example, a bound of 300 with 480 offered
	    // measures with 300 in the same mode, while a bound of 600 leaves 480.
	    if (boundedWidth > 0 && boundedWidth < width) {
	    	int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
	    	widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(boundedWidth, widthMode);
	    }

	    int height = View.MeasureSpec.getSize(heightMeasureSpec);
	    if (boundedHeight > 0 && boundedHeight < height) {
	    	int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
	    	heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(boundedHeight, heightMode);
	    }

	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDetachedFromWindow() {
	    try {
	        super.onDetachedFromWindow();
	    } catch(Exception e) {
	        // If the superclass detach throws, flipping is stopped directly, and any further
	        // exception from that is ignored too.
	        try {
		        stopFlipping();
	        } catch (Exception ignored) {
	        }
	    }
	}

	public void setBoundedHeight(int h){
		boundedHeight = h;
	}
	
	public void setBoundedWidth(int w){
		boundedWidth = w;
	}
}
