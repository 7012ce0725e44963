/*
 * Hosts the dashboard as the single pane of a top-level screen. The action bar's home button is
 * hidden, and if it is still selected the event is consumed without doing anything. Back first
 * runs the default handling and then calls exitBoxActivities.
 */
package cn.ixdevik.android.client.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.ixdevik.android.client.ui.DashboardFragment;
import cn.ixdevik.android.client.ui.SinglePaneActivity;

import com.actionbarsherlock.view.MenuItem;

public class HomeActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new DashboardFragment();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling rather than replacing it.
		exitBoxActivities();
	}

}
