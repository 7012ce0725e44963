/*
 * Shows the sign-in layout. onCreate only sets the content view and binds no views or handlers.
 */
package cn.ixdevik.android.client.ui.phone;

import android.os.Bundle;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.util.BoxActivity;

public class SignInActivity extends BoxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);		
	}
	
}
