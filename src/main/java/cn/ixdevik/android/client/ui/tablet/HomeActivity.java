/*
 * Adds nothing to MultiPaneActivity; all its behaviour is inherited.
 */
package cn.ixdevik.android.client.ui.tablet;

import cn.ixdevik.android.client.ui.MultiPaneActivity;

public class HomeActivity extends MultiPaneActivity {


}
