package com.solvolia.twooranges.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solvolia.twooranges.R;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void launcherShowsTheStartScreen() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		StartActivity act = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		TextView logo = (TextView) act.findViewById(R.id.start_logo_txt);
		assertEquals(View.VISIBLE, act.findViewById(R.id.start_logo_lin).getVisibility());
		assertEquals(act.getString(R.string.app_name), logo.getText().toString());
	}
}
