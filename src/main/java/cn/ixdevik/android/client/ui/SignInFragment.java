/*
 * Collects server, username and password, discovers devices on the network, and starts a sign-in
 * through a background service. onStart launches a find service whose results fill mFindDevices;
 * these results may prefill the form, offer a device picker or open a device's page in the
 * browser. The sign-in button matches the input against those devices, writes the connection
 * details into the shared UserInfo and asks the service helper to refresh. The outcome arrives on
 * mReceiver, which dismisses the loading dialog and then either saves the account and opens the
 * home screen or shows an error. Both receivers are detached in onStop, and the sign-in handler is
 * reattached in onStart.
 */
package cn.ixdevik.android.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.service.FindService;
import cn.ixdevik.android.client.service.SyncService;
import cn.ixdevik.android.client.ui.phone.HomeActivity;
import cn.ixdevik.android.client.util.BoxFragment;
import cn.ixdevik.android.client.util.BoxServiceHelper;
import cn.ixdevik.android.client.util.DetachableResultReceiver;
import cn.ixdevik.android.client.util.InputValidator;
import cn.ixdevik.android.client.util.UIUtils;
import cn.ixdevik.android.client.util.UserInfo;

import java.util.ArrayList;

/**
 * Sign in screen
 * 1. a host name
 * 2. a username
 * 3. a password
 * 4. a list of found hosts
 */
public class SignInFragment extends BoxFragment implements SelectItemDialog.OnDeviceSelectedListener {
    /**
     * Connection details for one discovered device, copied from a find-service update; accounts
     * may be null or empty.
     */
    static class Device {
        int port;
        String domain;
        String ipaddr;
        String serial;
        String[] accounts;
    }

    /** my view */
    private View mView      = null;

    /** my sub view, include flag for ixdevik.me domain and etc */
    private View mSubView   = null;

    /** my server name */
    private EditText mServer = null;

    /** my username */
    private EditText mUsername = null;

    /** my password */
    private EditText mPassword = null;

    /** my sign in button */
    private Button mButton = null;

    /** my find service result receiver */
    private DetachableResultReceiver mFindReceiver;

    /** a result receiver */
    private DetachableResultReceiver mReceiver;

    /** what my result receiver hands the results to */
    private DetachableResultReceiver.Receiver mSignInReceiver;

    /** a service helper for transport UI request to some background service */
    private BoxServiceHelper mServiceHelper;

    /** my found devices */
    private ArrayList<Device> mFindDevices = new ArrayList<Device>();

    /** device selector dialog */
    private SelectItemDialog mDeviceDialog;

    /**
     * Loading dialog shown while a sign-in is pending; it is set back to null when a result
     * arrives, so it is dismissed only once.
     */
    private LoadingDialog mLoadingDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mServiceHelper = BoxServiceHelper.newInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //connect to view
        mView = inflater.inflate(R.layout.fragment_sign_in, container, false);
        mSubView = mView.findViewById(R.id.private_ixdevik);
        mServer = (EditText) mView.findViewById(R.id.server);
        mPassword = (EditText) mView.findViewById(R.id.password);
        mUsername = (EditText) mView.findViewById(R.id.username);
        mUsername.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                // Each edit re-checks whether the sub view should show, depending on whether the
                // username is a number.
                showSubView(s.toString());
            }
        });
        mButton = (Button) mView.findViewById(R.id.sign_in);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignIn(v);
            }
        });
        // initialize my receiver.
        mReceiver = new DetachableResultReceiver(new Handler());
        // The handler is kept in a field so onStart can set it again after onStop has cleared the
        // receiver.
        mSignInReceiver = new DetachableResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

                // The loading dialog is dismissed for every result code, including codes that
                // neither case below handles.
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                switch (resultCode) {
                    case SyncService.Status.RUNNING: // sign in complete
                        {
                            UserInfo info = UserInfo.getUserInfo();
                            String name = info.getName();
                            String domain = info.getDomain();
                            // The name and domain are read back from the shared UserInfo that
                            // onSignIn filled before starting the refresh; commit writes them
                            // synchronously.
                            settings.edit().putString("sync_service_username", name).putString("sync_service_domain", domain).commit();
                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                            // CLEAR_TOP removes any activities above an existing home instance
                            // from the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } break;
                    case SyncService.Status.ERROR: // sign in failed
                        // The service's error code comes under the "error" key and is mapped to a
                        // string resource for the message.
                        DialogFragment dialog = GeneralAlertDialog.newInstance(R.string.tips_title_error, UIUtils.code2StringID(resultData.getInt("error")));
                        startDialog(dialog);
                        break;
                }
            }
        };
        mReceiver.setReceiver(mSignInReceiver);

        return mView;
    }

    /**
     * show sub view if the input is not a number, hide it if it is
     */
    private void showSubView(String aText) {
        // Visibility changes only on a transition: non-number input while hidden fades the view
        // in, and number input while visible fades it out. For example, if the view is visible,
        // typing "123" fades it out, and adding "a" fades it back in over 250 ms.
        boolean show = mSubView.getVisibility() == View.VISIBLE;
        boolean number = InputValidator.isNumber(aText);

        Animation anim = null;

        Log.d(aText, aText);
        if ((!number) && (!show)) { //animate
            anim = new AlphaAnimation(0,1);
            mSubView.setVisibility(View.VISIBLE);
        }else if (number && show) {
            anim = new AlphaAnimation(1,0);
            mSubView.setVisibility(View.INVISIBLE);
        }

        if (null != anim) {
            anim.setDuration(250);
            mSubView.startAnimation(anim);
        }
    }

    /**
     * Sign in with username and password, using a found device's
     * connection info when it matches the username or server.
     */
    private void onSignIn(View v) {
        Activity activity = getActivity();
        Device device = null;
        // Port used when no discovered device matches the input.
        int port        = 8886;
        boolean isValid = false;
        String domain   = null;
        String ipaddr   = null;
        String serial   = null;
        String server   = mServer.getText().toString();
        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();

        // Takes the first device in discovery order whose serial equals the username or whose
        // domain equals the server text.
        for (Device it: mFindDevices) {
            if (username.equals(it.serial)) {
                device = it;
            } else if (server.equals(it.domain)) {
                device = it;
            }
            if (null != device) break;
        }

        // check if we found matched device info
        if (null != device) {
            port = device.port;
            domain = device.domain;
            ipaddr = device.ipaddr;
            serial = device.serial;
        } else {
            // Without a matching device, the domain comes from the input: a numeric username
            // becomes the username plus a fixed suffix, an email username takes the server text as
            // its domain, and anything else stops with a toast. In this path ipaddr and serial
            // stay null.
            if(InputValidator.isNumber(username)) {
                domain = username + ".ixdevik.cn";
            } else if (InputValidator.isEmail(username)){
                domain = server;
            } else {
                //error
                Toast.makeText(activity, "ERROR: invalid input", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The username must be an email or a number and the password must pass isString; a matched
        // device does not skip this check.
        isValid |= InputValidator.isEmail(username);
        isValid |= InputValidator.isNumber(username);
        if (isValid & InputValidator.isString(password)) {
            //sync cloud sync domain name and/or username and password
            UserInfo info = UserInfo.getUserInfo();
            // All connection fields of the shared UserInfo are written within one lock/unlock
            // chain.
            info.lock().setPort(port)
                       .setDomain(domain)
                       .setIpaddr(ipaddr)
                       .setSerial(serial)
                       .setName(username)
                       .setPasswd(password)
                       .unlock();

            // The outcome is delivered to mReceiver and handled by mSignInReceiver, which also
            // dismisses the loading dialog started below.
            mServiceHelper.refresh(getActivity(), mReceiver);
            mLoadingDialog = LoadingDialog.newInstance("Sign In", "Signing in to Ixdevik!");
            startDialog(mLoadingDialog);
        } else {
            //show error message for invalid username and/or password
            DialogFragment dialog = GeneralAlertDialog.newInstance(R.string.tips_title_warning, R.string.tips_message_invalid_userinfo);
            startDialog(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop clears this receiver, so the handler is set again on every start.
        mReceiver.setReceiver(mSignInReceiver);

        // initiate find service for checking ixdevik pnp
        mFindReceiver = new DetachableResultReceiver(new Handler());
        // A new find receiver is created on every start; its handler resets mFindDevices on
        // RUNNING, adds to it on UPDATE and checks it on FINISHED.
        mFindReceiver.setReceiver(new DetachableResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case FindService.Status.RUNNING:
                        //clear old devices
                        mFindDevices.clear();
                        break;
                    case FindService.Status.UPDATE:
                        //add new device
                        Device device = new Device();
                        device.port = resultData.getInt("port");
                        device.domain = resultData.getString("domain");
                        device.ipaddr = resultData.getString("ipaddr");
                        device.serial = resultData.getString("serial");
                        device.accounts = resultData.getStringArray("accounts");
                        findNewDevice(device);
                        break;
                    case FindService.Status.FINISHED: //find service finish
                        // An empty list at FINISHED means no update arrived after the last RUNNING
                        // reset.
                        if (mFindDevices.size() == 0) { //no device found
                            Toast.makeText(getActivity(), getString(R.string.tips_no_device_found), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });

        // initial find service for checking ixdevik devices.
        Intent intent = new Intent(getActivity(), FindService.class);
        // The service reports back through the receiver passed under the "receiver" extra.
        intent.putExtra("receiver", mFindReceiver);
        getActivity().startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (null != mFindDevices) mFindReceiver.clearReceiver();
        if (null != mReceiver) mReceiver.clearReceiver();
    }

    public void findNewDevice(Device device) {
        // Devices are appended in discovery order, which is the order onSignIn searches.
        mFindDevices.add(device);
        if (null == mDeviceDialog) {
            mDeviceDialog = SelectItemDialog.newInstance(getString(R.string.dialog_title_select_box));
            mDeviceDialog.setOnItemSelectedListener(this);
        }
        // The picker is started only when the second device arrives; every device's domain, the
        // first one included, is added to it as an item.
        if (2 == mFindDevices.size()) {
            startDialog(mDeviceDialog);
        }
        mDeviceDialog.addSelectableItem(device.domain);
        // A device with a non-null first account fills the form only while the username is empty,
        // so a later device never overwrites text already entered. The sub view then shows only
        // when the domain ends with the suffix checked below.
        if ((null != device.accounts) &&
            (device.accounts.length > 0) &&
            (null != device.accounts[0]) &&
            (0 == mUsername.getText().length())) { //choosed default account.
            mUsername.setText(device.accounts[0]);
            mServer.setText(device.domain);
            if (device.domain.endsWith("ixdevik.me")) {
                mSubView.setVisibility(View.VISIBLE);
            } else {
                mSubView.setVisibility(View.INVISIBLE);
            }
        } else if (1 == mFindDevices.size()) {
            //nothing, just get the found ixdevik page to sign in
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(device.ipaddr));
            startActivity(intent);
        }
    }

    @Override
    public void onItemSelected(String domain) {
        Device selDevice = null;

        //find the select device information
        for (Device it : mFindDevices) {
            // There is no break, so if several devices share the domain, the last one in the list
            // is used.
            if (domain.equals(it.domain)) {
                selDevice = it;
            }
        }

        if (null == selDevice) {
            return;
        }
        // For a device without an accounts array, only its page is opened and the form stays
        // unchanged.
        if (null == selDevice.accounts) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selDevice.ipaddr));
            startActivity(intent);
        } else {
            // With one account it is filled in directly, with several a second picker lets the
            // user choose, and with none the username is left as is; in every case the server
            // field and sub view are updated below.
            if (0 != selDevice.accounts.length) {
                if (1 == selDevice.accounts.length) {
                    mUsername.setText(selDevice.accounts[0]);
                } else {
                    SelectItemDialog dialog = SelectItemDialog.newInstance(getString(R.string.dialog_title_select_user));
                    dialog.addSelectableItems(selDevice.accounts);
                    dialog.setOnItemSelectedListener(new SelectItemDialog.OnDeviceSelectedListener() {
                        @Override
                        public void onItemSelected(String value) {
                            mUsername.setText(value);
                        }
                    });
                    startDialog(dialog);
                }
            }
            mServer.setText(selDevice.domain);
            mSubView.setVisibility(View.VISIBLE);
        }
    }
}
