/*
 * Text view that draws its text twice in onDraw: first as a stroke in strokeColor with
 * strokeWidth, then filled in the normal text colour on top, which gives outlined text.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class OutlineTextView extends ScrollTextView {

	private int strokeColor = 0;
	private int strokeWidth = 0;

	public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OutlineTextView(Context context) {
		super(context);
	}

	public void setStrokeColor(int c){
		strokeColor = c;
	}
	
	public void setStrokeWidth(int w){
		strokeWidth = w;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The fill colour is read before setTextColor replaces it, so it can be restored for the
		// second pass.
		int fillColor = getTextColors().getDefaultColor();

		// draw the outline fist
		setTextColor(strokeColor);
		getPaint().setStrokeWidth(strokeWidth);
		getPaint().setStyle(Paint.Style.STROKE);

		super.onDraw(canvas);
		
		// draw the inline with fill color
		setTextColor(fillColor);
		getPaint().setStrokeWidth(0);
		getPaint().setStyle(Paint.Style.FILL);

		super.onDraw(canvas);
	}
	
	/**
	 * Returning false means the view does not apply alpha itself, so the framework applies it.
	 */
	@Override
	protected boolean onSetAlpha(int alpha){
		return false;
	}
}
