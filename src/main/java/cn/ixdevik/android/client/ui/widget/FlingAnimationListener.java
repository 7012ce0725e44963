/*
 * Receives each fling step's displacement in onMove, then one onComplete call when FlingAnimation
 * stops.
 */
package cn.ixdevik.android.client.ui.widget;

public interface FlingAnimationListener {

    public void onMove(float x, float y);
    public void onComplete();
    
}
