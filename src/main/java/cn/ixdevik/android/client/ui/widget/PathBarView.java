/*
 * Draws a breadcrumb-style bar: it inflates a layout holding an icon, a title and a path text, and
 * strokes a one-dip rectangle border around itself. The title always has the separator appended.
 * Once an adapter is set, every data change rebuilds the path text by joining each item's
 * toString, each followed by the separator. All three constructors go through inflateView, so the
 * child views, border width and paint exist before any setter or draw.
 */
package cn.ixdevik.android.client.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.util.UIUtils;

public class PathBarView extends FrameLayout {

    private ImageView mIcon;
    private TextView mTitle;
    private TextView mPathText;
    private Paint mPaint;
    
    private Adapter mAdapter;

    /**
     * Border stroke width in pixels, converted from mDefaultWidth dips in inflateView.
     */
    private int mPixelWidth = 0;
    private int mDefaultWidth = 1;
    /**
     * Opaque ARGB colour used for both the border and the title text.
     */
    private int mDefaultColor = 0xFF29549F;
    private String mDefaultSeparator = " > ";

	public PathBarView(final Context context) {
		super(context);
        inflateView(context);
	}

	public PathBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context);
	}
	
    public PathBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateView(context);
	}
    
    @Override
    protected void onDraw(Canvas canvas) { 
        super.onDraw(canvas);
        Rect r = canvas.getClipBounds();
        // A stroke is centred on the rectangle's edges, so the rectangle is inset by the stroke
        // width. For example, with clip bounds 0,0,100,50, a width of 2 gives 2,2,98,48. A width
        // of 3 takes the odd branch and gives 3,3,94,44.
        r.top += mPixelWidth;
        r.left += mPixelWidth;
        if (mPixelWidth % 2 == 0) {
            r.right -= mPixelWidth;
            r.bottom -= mPixelWidth;
        } else {
            r.right -= 2 * mPixelWidth;
            r.bottom -= 2 * mPixelWidth;
        }
        canvas.drawRect(r, mPaint);
    }
    
    private void inflateView(Context context) {
    	inflate(context, R.layout.view_path_bar, this);
    	mIcon = (ImageView)findViewById(R.id.icon);
    	mTitle = (TextView)findViewById(R.id.title);
    	mPathText = (TextView)findViewById(R.id.path);
    	
    	// Even the initial empty title shows the separator, so the title reads " > ".
    	this.setTitle("");

        mPixelWidth = UIUtils.dip2px(context, mDefaultWidth);

        mPaint = new Paint();
        mPaint.setStrokeWidth(mPixelWidth);
        mPaint.setColor(mDefaultColor);
        mPaint.setStyle(Paint.Style.STROKE);

        // ViewGroups such as FrameLayout skip onDraw by default. Without this call the border
        // would never be drawn.
        this.setWillNotDraw(false);
    }
    
    /**
     * The id must be a string resource; getString throws Resources.NotFoundException otherwise.
     */
    public void setTitle(int title) {
    	String value = this.getResources().getString(title);
    	setTitle(value);
    }
    
    public void setTitle(String title) {
    	mTitle.setTextColor(mDefaultColor);
    	mTitle.setText(title + mDefaultSeparator);
    }
    
    public void setIcon(int icon) {
    	mIcon.setImageResource(icon);
    }

	/**
	 * The observer is registered on each adapter passed in, but it always reads whichever adapter
	 * was set last. The path text is built only when the adapter reports a change, not during this
	 * call.
	 */
	public void setAdapter(Adapter mAdapter) {
		this.mAdapter = mAdapter;
		mAdapter.registerDataSetObserver(mObserver);
	}   
    
    /**
     * Items "a" and "b" give "a > b > ", keeping the trailing separator. An empty adapter sets the
     * text to "". Every item must be non-null, since toString is called on each one.
     */
    private DataSetObserver mObserver = new DataSetObserver() {
    	@Override
    	public void onChanged() {
    		String text = new String();
    		int size = mAdapter.getCount();
    		for (int i = 0; i < size; i++) {
    			text += mAdapter.getItem(i).toString() + mDefaultSeparator;
    		}
    		mPathText.setText(text);
    	}
    };
    
}
