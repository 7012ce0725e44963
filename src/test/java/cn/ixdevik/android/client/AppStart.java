/*
 * Boots the launcher activity under Robolectric through its full lifecycle. It then prints the
 * application class, the activity class and an indented tree of the visible views, with their ids
 * and texts.
 */
package cn.ixdevik.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ixdevik.android.client.ui.IndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start (not a test of a job): launches the launcher activity in Robolectric and prints its first screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Activity activity = Robolectric.buildActivity(IndexActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Runs the main-looper tasks that the lifecycle posted, so the printed views reflect them.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Started " + activity.getApplication().getClass().getSimpleName() + " / "
				+ activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// Hidden or gone views are left out, together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A view without an id prints an empty id.
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Each level of nesting adds two spaces.
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
