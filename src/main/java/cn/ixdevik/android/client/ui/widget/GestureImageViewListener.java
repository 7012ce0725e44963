/*
 * Receives a touch point, a position pair and a scale value through three separate callbacks.
 */
package cn.ixdevik.android.client.ui.widget;

public interface GestureImageViewListener {

    void onTouch(float x, float y);
    void onPosition(float oX, float oY);
    void onScale(float scale);
    
}
