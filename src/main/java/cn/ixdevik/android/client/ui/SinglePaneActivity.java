/*
 * Hosts one fragment that fills the content area: a subclass supplies it through onCreatePane, and
 * the launching intent is turned into its arguments.
 */
package cn.ixdevik.android.client.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.ixdevik.android.client.util.BoxActivity;

/**
 * An activity that shows the one fragment given by {@link #onCreatePane()}.
 */
public abstract class SinglePaneActivity extends BoxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on a fresh start: after recreation the fragment manager restores the fragment, and
		// adding it again would show two copies.
		if (savedInstanceState == null) {
			Fragment fragment = onCreatePane();
			fragment.setArguments(intentToFragmentArguments(getIntent()));
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commit();
		}
	}

	protected abstract Fragment onCreatePane();
}
