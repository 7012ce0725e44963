/*
 * Reuses the ImageGridFragment grid, changing only the media flag it returns.
 */
package cn.ixdevik.android.client.ui;

public class DocumentGridFragment extends ImageGridFragment {

	@Override
	protected int getMediaFlag() {
		return 0x41;
	}
}
