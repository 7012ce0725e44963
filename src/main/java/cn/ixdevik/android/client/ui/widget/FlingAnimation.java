/*
 * Decays a fling step by step. Each update turns the elapsed milliseconds and the current
 * velocities into a displacement for the listener's onMove. It then multiplies both velocities by
 * factor. Once either velocity is at or below the threshold, it calls onComplete and returns
 * false.
 */
package cn.ixdevik.android.client.ui.widget;

public class FlingAnimation implements Animation {

	private float factor = 0.85f;
	private float velocityX;
	private float velocityY;
	/**
	 * Fixed at 10; no setter changes it.
	 */
	private float threshold = 10f;
	private FlingAnimationListener listener;

	public FlingAnimation() {
		
	}
	
    @Override
    public boolean update(GestureImageView view, long dt) {
        // response seconds
        float dts = dt / 1000f;
        // x & y next distance
        float x = dts * velocityX;
        float y = dts * velocityY;
        // velocity attenuation factor
        velocityX *= factor;
        velocityY *= factor;
        // keep running while both velocities are above the threshold
        boolean retValue = (Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold);
        // callback
        if (listener != null) {
            // onMove also fires on the final step, before onComplete. Without a listener, only the
            // return value reports progress.
            listener.onMove(x, y);
            if (!retValue) {
            	listener.onComplete();
            }
        }
        return retValue;
    }
    
    public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}
    
    public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}
    
    public void setFactor(float factor) {
		this.factor = factor;
	}
    
    public void setListener(FlingAnimationListener listener) { 
        this.listener = listener;
    }
	
}
