/*
 * Shows the home dashboard: six buttons that each start one phone activity (explorer, gallery,
 * events, extension, settings, info), plus an options menu with a refresh item. Each button starts
 * its activity only when UIUtils.isHoneycombTablet returns false for the host activity; otherwise
 * the click does nothing. The refresh item calls refresh on the file system that BoxFragment
 * provides.
 */
package cn.ixdevik.android.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.ui.phone.CompatSettingActivity;
import cn.ixdevik.android.client.ui.phone.EventActivity;
import cn.ixdevik.android.client.ui.phone.ExplorerActivity;
import cn.ixdevik.android.client.ui.phone.ExtensionActivity;
import cn.ixdevik.android.client.ui.phone.GalleryActivity;
import cn.ixdevik.android.client.ui.phone.InfoActivity;
import cn.ixdevik.android.client.util.BoxFragment;
import cn.ixdevik.android.client.util.UIUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class DashboardFragment extends BoxFragment {
	private static final String TAG = "DashboardFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_dashboard, container,
				false);
		
		// Explorer
		view.findViewById(R.id.home_btn_explorer).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The same check guards every button, so on devices where it returns true
						// none of these buttons open anything.
						if(!UIUtils.isHoneycombTablet(getActivity())) {
							startActivity(new Intent(getActivity(), 
									ExplorerActivity.class));
						}
					}
				});
		
		// Gallery
		view.findViewById(R.id.home_btn_gallery).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!UIUtils.isHoneycombTablet(getActivity())) {
							startActivity(new Intent(getActivity(), 
									GalleryActivity.class));
						}
					}
				});
				
		// Event
		view.findViewById(R.id.home_btn_event).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!UIUtils.isHoneycombTablet(getActivity())) {
							startActivity(new Intent(getActivity(), 
									EventActivity.class));
						}
					}
				});
				
		// Extension
		view.findViewById(R.id.home_btn_extension).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!UIUtils.isHoneycombTablet(getActivity())) {
							startActivity(new Intent(getActivity(), 
									ExtensionActivity.class));
						}
					}
				});
		
		// Settings
		view.findViewById(R.id.home_btn_setting).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!UIUtils.isHoneycombTablet(getActivity())) {
							startActivity(new Intent(getActivity(), 
									CompatSettingActivity.class));
						}
					}
				});
		
		// Information
		view.findViewById(R.id.home_btn_info).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!UIUtils.isHoneycombTablet(getActivity())) {
							startActivity(new Intent(getActivity(), 
									InfoActivity.class));
						}
					}
				});
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are
		// never called.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_dashboard, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Refresh is handled here and reported as handled; every other item goes to super.
		case R.id.menu_refresh:
			getFileSystem().refresh();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
