/*
 * Shows an ImageSpaceFragment as its single pane and keeps a reference to the instance it created.
 */
package cn.ixdevik.android.client.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.ixdevik.android.client.ui.ImageSpaceFragment;
import cn.ixdevik.android.client.ui.SinglePaneActivity;

public class ImageSpaceActivity extends SinglePaneActivity {

	/**
	 * Null until onCreatePane runs, and then holds the fragment returned as the pane.
	 */
	private ImageSpaceFragment mFragment;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected Fragment onCreatePane() {
		mFragment = new ImageSpaceFragment();
		return mFragment;
	}
	
}
