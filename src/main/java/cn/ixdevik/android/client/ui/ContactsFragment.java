/*
 * A fragment with no members of its own; all behavior comes from BoxFragment.
 */
package cn.ixdevik.android.client.ui;

import cn.ixdevik.android.client.util.BoxFragment;

public class ContactsFragment extends BoxFragment {

}
