/*
 * Specializes the image grid only by the media flag value it reports to its base class.
 */
package cn.ixdevik.android.client.ui;

public class MediaGridFragment extends ImageGridFragment {
    @Override
    protected int getMediaFlag() {
        return 33;
    }
}
