package cn.ixdevik.android.client.ui;

import cn.ixdevik.android.client.util.BoxActivity;

/**
 * The base of the tablet activities.
 */
public class MultiPaneActivity extends BoxActivity {

}
