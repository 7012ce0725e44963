/*
 * Reports the EULA as already accepted for any context, and showing it does nothing.
 */
package cn.ixdevik.android.client.util;

import android.app.Activity;
import android.content.Context;

public class EulaHelper {

    public static boolean hasAcceptEula(Context ctx) {
        return true;
    }

    public static void showEula(boolean firstTime, Activity activity) {
    }
}
