/*
 * Keeps the image view square by passing the width spec as both dimensions to the default measure.
 * It also frames the view with a gray outline drawn over the image. Every constructor sets up the
 * paint, so it is ready before the first draw.
 */
package cn.ixdevik.android.client.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	private Paint mPaint;
	
	
	public SquareImageView(Context context) {
		super(context);
		initDraw(context);
	}
	
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDraw(context);
	}
	
	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDraw(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) { 
        super.onDraw(canvas);
        Rect r = canvas.getClipBounds();
        // With Paint's default stroke width of 0 the outline is a one-pixel hairline. The clip's
        // right and bottom edges are exclusive, so shrinking them by 1 keeps the last column and
        // row of the outline visible.
        r.right -= 1;
        r.bottom -= 1;
        canvas.drawRect(r, mPaint);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height gets the same constraint as width, so an exact width of 120px also makes the
		// height spec exactly 120px.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
	
	private void initDraw(Context context) {
		// Stroke style only outlines the rectangle, leaving the image visible inside it.
		mPaint = new Paint();
		mPaint.setColor(Color.GRAY);
		mPaint.setStyle(Style.STROKE);
	}

}
