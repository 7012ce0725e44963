/*
 * Chooses between automatic and manual sign-in on the entry screen. When start finds a stored
 * user, it shows a waiting view and starts a device-discovery service, collecting the devices
 * reported. When discovery finishes, it picks a device matching the stored serial or domain and
 * updates the user info. It then asks the sync helper to refresh, and the result either opens the
 * home screen or falls back to the manual sign-in views. The phone and tablet layouts are handled
 * separately.
 */
package cn.ixdevik.android.client.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TabHost;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.service.FindService;
import cn.ixdevik.android.client.service.SyncService;
import cn.ixdevik.android.client.ui.phone.HomeActivity;
import cn.ixdevik.android.client.ui.phone.SignInActivity;
import cn.ixdevik.android.client.ui.phone.SignUpActivity;
import cn.ixdevik.android.client.ui.phone.TryItActivity;
import cn.ixdevik.android.client.util.BoxActivity;
import cn.ixdevik.android.client.util.BoxServiceHelper;
import cn.ixdevik.android.client.util.DetachableResultReceiver;
import cn.ixdevik.android.client.util.EulaHelper;
import cn.ixdevik.android.client.util.UIUtils;
import cn.ixdevik.android.client.util.UserInfo;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

public class IndexActivity extends BoxActivity {
	private static final String TAG = "IndexActivity";

	private BoxServiceHelper mServiceHelper;
	private DetachableResultReceiver mSyncReceiver;
	private DetachableResultReceiver mFindReceiver;
	private ArrayList<SignInFragment.Device> mFindDevices = new ArrayList<SignInFragment.Device>();

	@Override
	protected void onCreate(Bundle savedinstanceState) {
		super.onCreate(savedinstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.hide();

		if (!EulaHelper.hasAcceptEula(this)) {
			EulaHelper.showEula(false, this);
		}

		// The service helper is used later by autoSignIn.
		mServiceHelper = BoxServiceHelper.newInstance();
        setContentView(R.layout.activity_index);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The user stays at -1 unless both the username and domain preferences exist. The auto
		// path needs a restored suid greater than zero.
		long user = -1;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String username = settings.getString(
				"sync_service_username", null);
		String domain = settings.getString("sync_service_domain",
				null);
		if (username != null && domain != null) {
			UserInfo info = UserInfo.getUserInfo();
			info.restoreUserInfo(getContentResolver(), username, domain);
			user = info.getSuid();
		}
		if (user > 0) {
			setupUI(false);
			// Each start creates a fresh receiver, and onStop clears it.
			mFindReceiver = new DetachableResultReceiver(new Handler());
			mFindReceiver.setReceiver(mFindSubReceiver);
			Intent intent = new Intent(getActivity(), FindService.class);
			intent.putExtra("receiver", mFindReceiver);
			getActivity().startService(intent);
		} else {
			setupUI(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends a broadcast with this action and MIME type each time the activity resumes.
		Intent intent = new Intent("SyncService.ExitReceiver");
		intent.setType("exit/goodbye");
		sendBroadcast(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Detaches the sub-receivers so that results arriving after stop do not run these
		// callbacks.
		if (mSyncReceiver != null) {
			mSyncReceiver.clearReceiver();
		}
		if (mFindReceiver != null) {
			mFindReceiver.clearReceiver();
		}
	}

	private DetachableResultReceiver.Receiver mSyncSubReceiver = new DetachableResultReceiver.Receiver() {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
			case SyncService.Status.ERROR:
				// A failed sync falls back to the manual sign-in views.
				setupUI(true);
				break;
			case SyncService.Status.RUNNING:
				Intent intent = new Intent(getActivity(), HomeActivity.class);
				// CLEAR_TOP removes any activities above an existing HomeActivity in the task.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	private DetachableResultReceiver.Receiver mFindSubReceiver = new DetachableResultReceiver.Receiver() {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			if (resultCode == FindService.Status.RUNNING) {
				// A new discovery run clears the previous list, and each UPDATE then appends one
				// device.
				mFindDevices.clear();
			} else if (resultCode == FindService.Status.FINISHED) {
				autoSignIn();
			} else if (resultCode == FindService.Status.UPDATE) {
				SignInFragment.Device device = new SignInFragment.Device();
				device.port = resultData.getInt("port");
				device.domain = resultData.getString("domain");
				device.ipaddr = resultData.getString("ipaddr");
				device.serial = resultData.getString("serial");
				device.accounts = resultData.getStringArray("accounts");
				mFindDevices.add(device);
			}
		}
	};

	private void autoSignIn() {
		UserInfo info = UserInfo.getUserInfo();
		String domain = info.getDomain();
		String serial = info.getSerial();
		SignInFragment.Device inuse = null;
		// The first device in discovery order matching either the serial or the domain wins.
		// Example: with [A (domain matches), B (serial matches)], A is chosen.
		for (SignInFragment.Device device : mFindDevices) {
			if (device.serial.equals(serial)) {
				inuse = device;
				break;
			} else if (device.domain.equals(domain)) {
				inuse = device;
				break;
			}
		}

		// With no match, the stored connection info is left as it was and the refresh still runs.
		if (inuse != null) {
			info.lock().setPort(inuse.port).setDomain(inuse.domain)
					.setIpaddr(inuse.ipaddr).setSerial(inuse.serial).unlock();
		}
		mSyncReceiver = new DetachableResultReceiver(new Handler());
		mSyncReceiver.setReceiver(mSyncSubReceiver);
		mServiceHelper.refresh(getActivity(), mSyncReceiver);
	}

	private void setupTryIt(boolean isTryIt) {
		View tryItButton = findViewById(R.id.explore);
		View signUp = findViewById(R.id.sign_up);
		if (isTryIt) {
			tryItButton.setVisibility(View.VISIBLE);
			signUp.setVisibility(View.GONE);
		} else {
			tryItButton.setVisibility(View.GONE);
			signUp.setVisibility(View.VISIBLE);
		}
	}

	private void setupUI(boolean manual) {
		if (UIUtils.isTablet(getActivity())) {
			setupTabletUI(manual);
		} else {
			setupPhoneUI(manual);
		}
	}

	private void setupPhoneUI(boolean manual) {
		View autoView = findViewById(R.id.auto_sign);
		View manualView = findViewById(R.id.manual_sign);
		// The phone layout always shows try-it and hides sign-up.
		setupTryIt(true);
		if (manual) {
			autoView.setVisibility(View.GONE);
			manualView.setVisibility(View.VISIBLE);
		} else {
			autoView.setVisibility(View.VISIBLE);
			manualView.setVisibility(View.GONE);
		}
	}

	private void setupTabletUI(boolean manual) {
		View loadingView = findViewById(R.id.loading);
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// The TabHost must be set up before tabs are added.
		tabHost.setup();
		// set up again on each start and on a failed sign-in: the tabs are added once
		if (tabHost.getTabWidget().getTabCount() == 0) {
			tabHost.addTab(tabHost
					.newTabSpec("signUp")
					.setIndicator("SignUp")
					.setContent(R.id.sign_up));
			tabHost.addTab(tabHost
					.newTabSpec("signIn")
					.setIndicator("SignIn")
					.setContent(R.id.sign_in));
		}
		// Index 1 is the sign-in tab.
		tabHost.setCurrentTab(1);
		if (manual) {
			loadingView.setVisibility(View.GONE);
			tabHost.setVisibility(View.VISIBLE);
		} else {
			loadingView.setVisibility(View.VISIBLE);
			tabHost.setVisibility(View.GONE);
		}
	}

	/**
	 * Each of these three handlers opens its screen on top of this one without finishing it.
	 */
	public void onSignIn(View v) {
		Intent intent = new Intent(this, SignInActivity.class);
		startActivity(intent);
	}

	public void onSignUp(View v) {
		Intent intent = new Intent(this, SignUpActivity.class);
		startActivity(intent);
	}

	public void onTryIt(View v) {
		Intent intent = new Intent(this, TryItActivity.class);
		startActivity(intent);
	}
}
