/*
 * Per-step contract for animating a GestureImageView; FlingAnimation returns whether it should
 * keep running.
 */
package cn.ixdevik.android.client.ui.widget;

public interface Animation {

    public boolean update(GestureImageView view, long time);

}
