/*
 * Presents another BaseAdapter's data unchanged. Each adapter query goes straight to the wrapped
 * adapter, and that adapter's change and invalidation events are raised again on this one, so a
 * subclass can override single methods while the list keeps seeing the child's data.
 */
package cn.ixdevik.android.client.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Simple BaseAdapter that is a wrapper around a child {@link BaseAdapter} and
 * pass all methods along.
 */
public class AdapterWrapper extends BaseAdapter {

	/** The adapter to wrap. */
	private BaseAdapter mWrapped = null;

	public AdapterWrapper(BaseAdapter wrapped) {
		mWrapped = wrapped;
		// The wrapper keeps no copy of the data, so without this observer, views bound to the
		// wrapper would not refresh when the wrapped adapter changes.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public Object getItem(int position) {
		return (mWrapped.getItem(position));
	}

	@Override
	public int getCount() {
		return (mWrapped.getCount());
	}

	@Override
	public int getViewTypeCount() {
		return (mWrapped.getViewTypeCount());
	}

	@Override
	public int getItemViewType(int position) {
		return (mWrapped.getItemViewType(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return (mWrapped.areAllItemsEnabled());
	}

	@Override
	public boolean isEnabled(int position) {
		return (mWrapped.isEnabled(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return (mWrapped.getView(position, convertView, parent));
	}

	@Override
	public long getItemId(int position) {
		return (mWrapped.getItemId(position));
	}

	protected ListAdapter getWrappedAdapter() {
		return (mWrapped);
	}

}
