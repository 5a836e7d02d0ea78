/*
 * Measures the image view as a square. When exactly one side is fixed exactly by the parent, that
 * size is used for both sides. When both or neither are exact, the smaller of the two offered
 * sizes is used for both.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {



    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);


            boolean widthExact = widthMode == MeasureSpec.EXACTLY;
            boolean heightExact = heightMode == MeasureSpec.EXACTLY;

            if (widthExact ^ heightExact) {
                // only one dimension is exact: use it for both sides
                if (widthExact) {
                    heightSize = widthSize;
                } else {
                    widthSize = heightSize;
                }
            } else {
                // both or neither exact: use the smaller size for both sides
                int fittingSize = Math.min(widthSize, heightSize);
                widthSize = fittingSize;
                heightSize = fittingSize;
            }
            // Worked example: exactly 300 wide and at most 500 high gives 300x300. At most 400
            // wide and at most 250 high gives 250x250.
            setMeasuredDimension(widthSize, heightSize);
        } catch (Exception ex) {
        }
    }
}
