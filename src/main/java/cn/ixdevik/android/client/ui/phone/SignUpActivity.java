/*
 * Binds the sign-up form's username, password, confirmation and server fields, and onSignUp reads
 * them when it is called. A server address is taken only when the private-server checkbox is
 * checked. Otherwise a debug line is logged.
 */
package cn.ixdevik.android.client.ui.phone;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.util.BoxActivity;

public class SignUpActivity extends BoxActivity {

	private static final String TAG = "SignUpActivity";
	private EditText mConfirmText;
	private EditText mUsernameText;
	private EditText mPasswordText;
	private EditText mServerText;
	private CheckBox mServerCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		
		mConfirmText = (EditText)findViewById(R.id.confirm);
		mUsernameText = (EditText)findViewById(R.id.username);
		mPasswordText = (EditText)findViewById(R.id.password);
		mServerText = (EditText)findViewById(R.id.server);
		mServerCheckBox = (CheckBox)findViewById(R.id.check_private_ixdevik);
	}
	
	/**
	 * Public, void and taking a single View, which is the signature the android:onClick layout
	 * attribute requires of a handler.
	 */
	public void onSignUp(View view) {
		String confirm = mConfirmText.getText().toString();
		String username = mUsernameText.getText().toString();
		String password = mPasswordText.getText().toString();
		// Stays null only when the checkbox is unchecked. If the box is checked but the server
		// field is empty, url becomes "" and the first branch below still runs.
		String url = null;
		if (mServerCheckBox.isChecked()) {
			url = mServerText.getText().toString();
		}
		if (url != null) {
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		} else {
			Log.d(TAG, "ERROOOOOOOOR");
		}
	}

}
