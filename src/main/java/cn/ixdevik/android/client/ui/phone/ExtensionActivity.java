/*
 * Sets up a pager with two pages, a TransitListFragment tagged "Transit" and a ContactsFragment
 * tagged "Contact", added in that order with titles from string resources.
 */
package cn.ixdevik.android.client.ui.phone;

import android.os.Bundle;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.ui.ContactsFragment;
import cn.ixdevik.android.client.ui.TransitListFragment;

public class ExtensionActivity extends PagerActivity {
	
	private static final String TAG = "ExtensionActivity";
	
	private static final String TAG_CONTACT = "Contact";
	private static final String TAG_TRANSIT = "Transit";
	private static final String TAG_PHOTO = "Photo";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addFragment(TAG_TRANSIT, 
				getString(R.string.tab_transit), 
				new TransitListFragment());
		addFragment(TAG_CONTACT, 
				getString(R.string.tab_contact), 
				new ContactsFragment());
	}
}
