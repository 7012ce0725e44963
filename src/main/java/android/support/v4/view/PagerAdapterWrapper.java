/*
 * Forwards every PagerAdapter call to one wrapped adapter and returns its results unchanged, so a
 * subclass can override single methods while the rest behave like the wrapped adapter. The
 * constructor links the two adapters: a change reported by the wrapped adapter is reported again
 * through this wrapper's own notifyDataSetChanged, so pagers bound to the wrapper refresh too.
 */
package android.support.v4.view;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerAdapter that is a wrapper around a child {@link PagerAdapter} and
 * passes all methods along. It lives in this package to observe the wrapped
 * adapter (registerDataSetObserver is package-private).
 */
public class PagerAdapterWrapper extends PagerAdapter {

	/** The adapter to wrap. */
	private final PagerAdapter mWrapped;

	public PagerAdapterWrapper(PagerAdapter wrapped) {
		mWrapped = wrapped;
		// The observer is not kept in a field, so it is never unregistered, and the wrapped
		// adapter keeps a reference to this wrapper for as long as it holds its observers.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Runs on each change of the wrapped data, so a pager using this wrapper asks
				// getCount and getItemPosition again.
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return mWrapped.getCount();
	}

	@Override
	public void startUpdate(ViewGroup container) {
		mWrapped.startUpdate(container);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return mWrapped.instantiateItem(container, position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mWrapped.destroyItem(container, position, object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		mWrapped.setPrimaryItem(container, position, object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		mWrapped.finishUpdate(container);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return mWrapped.isViewFromObject(view, object);
	}

	@Override
	public Parcelable saveState() {
		return mWrapped.saveState();
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		mWrapped.restoreState(state, loader);
	}

	@Override
	public int getItemPosition(Object object) {
		return mWrapped.getItemPosition(object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mWrapped.getPageTitle(position);
	}
}
