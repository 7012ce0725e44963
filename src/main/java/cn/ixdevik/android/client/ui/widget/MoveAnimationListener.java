/*
 * Single callback that receives an x and y value for a move step.
 */
package cn.ixdevik.android.client.ui.widget;

public interface MoveAnimationListener {

    public void onMove(float x, float y);
    
}
