/*
 * Receives a scale with its pivot point for each zoom step, then onComplete at the end.
 */
package cn.ixdevik.android.client.ui.widget;

public interface ZoomAnimationListener {

    public void onZoom(float scale, float pivotX, float pivotY);
    public void onComplete();

}
