/*
 * Builds a focusable popup holding a vertical list of text rows, each with an icon and an action
 * id. Rows are added with addActionItem, in order, before show places the popup under an anchor. A
 * click on a row closes the popup and reports the row's index and id to the listener. The tag lets
 * the caller attach data that identifies what the popup was opened for.
 */
package cn.ixdevik.android.client.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup of action items shown next to an anchor view.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final LinearLayout mTrack;
	private final PopupWindow mWindow;
	private OnActionItemClickListener mListener;
	private Object mTag;

	public QuickAction(Context context) {
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(LinearLayout.VERTICAL);
		mWindow = new PopupWindow(context);
		mWindow.setContentView(mTrack);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setFocusable(true);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}

	public void addActionItem(final int actionId, CharSequence title, Drawable icon) {
		// The index of this row is the child count before it is added, so the first row gets 0.
		final int pos = mTrack.getChildCount();
		// This is 8 dp in pixels: at density 2.0 it is 16, and the right padding below becomes 32.
		int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
		TextView item = new TextView(mContext);
		item.setText(title);
		item.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		item.setCompoundDrawablePadding(padding);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setPadding(padding, padding, padding * 2, padding);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindow.dismiss();
				// mListener is called without a null check, so a listener must be set before a row
				// can be clicked.
				mListener.onItemClick(QuickAction.this, pos, actionId);
			}
		});
		mTrack.addView(item);
	}

	public void show(View anchor) {
		// right-align the popup with the anchor, below it
		mTrack.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Measuring with UNSPECIFIED gives the list its natural width, and an x offset of the
		// anchor width minus that width lines up the right edges; for example, an anchor of 200 px
		// and a list of 150 px give an offset of 50.
		mWindow.showAsDropDown(anchor, anchor.getWidth() - mTrack.getMeasuredWidth(), 0);
	}
}
