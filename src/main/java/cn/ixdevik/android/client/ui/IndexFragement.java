/*
 * Declares an empty support fragment with no members of its own.
 */
package cn.ixdevik.android.client.ui;

import android.support.v4.app.Fragment;

public class IndexFragement extends Fragment {
}
