/*
 * Starts StartActivity twice under Robolectric with native graphics. The first start waits for the
 * welcome layout to become visible. The second start comes after pref_is_welcome is stored and
 * waits until the next screen shows both its article title and every slider image. Each stage goes
 * through show(), which prints the screen's texts and saves its picture under the stage name.
 */
package com.solvolia.twooranges;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.activity.StartActivity;
import com.solvolia.twooranges.util.MethodUtil;

/**
 * The start command (README), not part of the test run: launches the app as the system would,
 * lets its own start flow run, prints each screen and saves a PNG of it under target/screens/.
 * It clicks nothing. A first start ends on the welcome pages; a returning user's start goes on
 * to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final StartActivity first = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		show(first, "1-start");
		// Advances two seconds of app time before polling, giving StartActivity's start flow time
		// to move on.
		Screens.pass(Duration.ofSeconds(2));
		Screens.waitUntil(() -> first.findViewById(R.id.start_welcome_rel).getVisibility() == android.view.View.VISIBLE);
		show(first, "2-welcome");

		// a returning user: the app cleared pref_is_welcome when the user first entered
		MethodUtil.getOrSaveDataToSQLLite(first, "pref_is_welcome", false, "set", true, true);
		// Built with the same launcher intent, so this start reads the value stored just above.
		StartActivity again = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		show(again, "3-start-again");
		Screens.pass(Duration.ofSeconds(2));
		Activity main = Screens.next(again);
		Screens.waitUntil(() -> ((TextView) main.findViewById(R.id.room_view_article_title)).length() > 0
				&& imagesShown((ViewGroup) main.findViewById(R.id.room_view_viewpage)));
		// the slider scrolls smoothly (at most 600 ms) to its first ad
		Screens.pass(Duration.ofSeconds(1));
		show(main, "4-main");
	}

	/** The ad images arrive from Universal Image Loader's own threads, after the titles. */
	private static boolean imagesShown(ViewGroup ads) {
		// Every child is cast to ImageView, and one without a drawable makes the check false. An
		// empty slider also returns false, so the wait goes on until ads have been added.
		for (int i = 0; i < ads.getChildCount(); i++)
			if (((ImageView) ads.getChildAt(i)).getDrawable() == null)
				return false;
		return ads.getChildCount() > 0;
	}

	private static void show(Activity activity, String name) throws Exception {
		System.out.println("=== " + name + ": " + activity.getClass().getSimpleName() + "\n" + Screens.texts(activity));
		Screens.save(activity, name);
	}
}
