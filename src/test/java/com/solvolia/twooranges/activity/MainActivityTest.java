/*
 * Checks the main screen as a returning user sees it: the ad slides and their dots, the home tiles
 * and bottom tabs, the two side menus, the back key's press-twice exit, recreation and closing,
 * and answers that arrive after the screen is gone. setUp opens the screen through Screens.main
 * after the rule has cleared the session, so each test starts logged out unless it logs in first.
 * Some tests reach into a fragment by reflection and feed its handler messages shaped like the
 * server's answers.
 */
package com.solvolia.twooranges.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.Screens;
import com.solvolia.twooranges.view.LoadMoreView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so a test can recreate or close the same screen it checks.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Rule
	public final TestRule process = Screens.process();

	@Before
	public void setUp() throws Exception {
		// as StartActivity opens it on a second start
		controller = Screens.main();
		main = controller.get();
	}

	@Test
	public void homeShowsAdsWithDotsAndTitlesTilesTabsMenusAndBackTwiceExits() {
		final TextView adTitle = (TextView) main.findViewById(R.id.room_view_article_title);
		// The first title appears once the ad list answer arrives.
		Screens.waitUntil(() -> adTitle.length() > 0);
		assertEquals("新学期家长必读：如何帮孩子收心", adTitle.getText().toString());
		assertEquals(R.drawable.room_circle_orange_bg, dot(R.id.room_page1_circle_img));
		assertEquals(R.drawable.room_circle_trans_bg, dot(R.id.room_page2_circle_img));
		// Four seconds of looper time move the slides on one page, and the orange dot moves with
		// them.
		Screens.pass(Duration.ofSeconds(4));
		assertEquals("名师在线答疑，限时优惠", adTitle.getText().toString());
		assertEquals(R.drawable.room_circle_trans_bg, dot(R.id.room_page1_circle_img));
		assertEquals(R.drawable.room_circle_orange_bg, dot(R.id.room_page2_circle_img));
		// The tile labels in order, one line each, as texts() reads them.
		assertTrue(Screens.texts(main).contains("免费提问\n资讯\n问专家\n问学者\n在线测试\n"));

		TextView title = (TextView) main.findViewById(R.id.top_view_title_txt);
		main.findViewById(R.id.main_root_img_news).performClick();
		Screens.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("news").isVisible());
		assertEquals("资讯", title.getText().toString());
		assertFalse(main.getSupportFragmentManager().findFragmentByTag("room").isVisible());
		// Logged out, the test tab does not switch: it toasts, asks for the login screen, and the
		// title keeps the news tab's.
		main.findViewById(R.id.main_root_img_test).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("资讯", title.getText().toString());
		main.findViewById(R.id.main_root_img_room).performClick();
		Screens.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("room").isVisible());
		assertEquals("两个橙子", title.getText().toString());

		// The person tab opens the left menu; the top left button then closes it and opens it
		// again.
		main.findViewById(R.id.main_root_img_persion).performClick();
		assertTrue(shown(R.id.menu_frame_left));
		main.findViewById(R.id.top_back_img).performClick();
		assertFalse(shown(R.id.menu_frame_left));
		main.findViewById(R.id.top_back_img).performClick();
		assertTrue(shown(R.id.menu_frame_left));
		main.findViewById(R.id.top_back_img).performClick();
		main.findViewById(R.id.top_right_control_img).performClick();
		assertTrue(shown(R.id.menu_frame_right));
		assertFalse(shown(R.id.menu_frame_left));

		// back first closes the menu, then asks once more, then exits
		back();
		assertFalse(shown(R.id.menu_frame_right));
		assertFalse(main.isFinishing());
		back();
		// The second back only toasts; the third one finishes the screen.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// other keys, the volume keys among them, go on to the system
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void fewerThanThreeAdsRepeatInTheSlidesAndNoneShowsNoSlide() throws Exception {
		final TextView adTitle = (TextView) main.findViewById(R.id.room_view_article_title);
		Screens.waitUntil(() -> adTitle.length() > 0);
		// The server's real ad list, so one of its ads can be fed back in the shape the screen
		// expects.
		JSONArray ads = new JSONObject(Screens.call("GET", "/v1/advertisement/list", null, null)).getJSONArray("item");
		Handler room = handler(main.getSupportFragmentManager().findFragmentByTag("room"));
		// the server's answer as the screen gets it, with only the second ad
		room.obtainMessage(10011, new JSONObject().put("item", new JSONArray().put(ads.get(1)))).sendToTarget();
		ShadowLooper.idleMainLooper();
		((ViewPager) main.findViewById(R.id.room_view_viewpage)).setCurrentItem(30002);
		assertEquals("名师在线答疑，限时优惠", adTitle.getText().toString());
		assertEquals(R.drawable.room_circle_orange_bg, dot(R.id.room_page3_circle_img));
		room.obtainMessage(10011, new JSONObject().put("item", new JSONArray())).sendToTarget();
		ShadowLooper.idleMainLooper();
		// An empty list leaves the pager with no child views at all.
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.room_view_viewpage)).getChildCount());
	}

	@Test
	public void aRecreatedMainKeepsOneOfEachMenuAndClosingStopsLocationAndSlides() throws Exception {
		LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// recreate destroys this screen and builds a new one from the saved state; each menu frame
		// must still hold one child.
		main = controller.recreate().get();
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.menu_frame_left)).getChildCount());
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.menu_frame_right)).getChildCount());
		// One location listener after recreation shows the destroyed screen's was removed.
		assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
		Handler room = handler(main.getSupportFragmentManager().findFragmentByTag("room"));
		// The test waits until the handler holds a 10012 message; closing the screen must then
		// remove it along with the location listener.
		Screens.waitUntil(() -> room.hasMessages(10012));
		controller.pause().stop().destroy();
		assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
		assertFalse(room.hasMessages(10012));
	}

	@Test
	public void answersThatArriveAfterTheMainScreenClosesAreDropped() throws Exception {
		Screens.signUp("13917000001", "123456");
		Screens.logIn("13917000001", "123456");
		MainActivity second = Screens.main().get();
		second.findViewById(R.id.main_view_ask_expert_layout).performClick();
		second.findViewById(R.id.main_root_img_test).performClick();
		second.findViewById(R.id.main_root_img_news).performClick();
		// the tabs start their requests, and the screen closes before any answer is in
		second.getSupportFragmentManager().executePendingTransactions();
		Instrumentation host = ShadowInstrumentation.getInstrumentation();
		host.callActivityOnPause(second);
		host.callActivityOnStop(second);
		host.callActivityOnDestroy(second);
		// Answers are drained after the screen is destroyed; the test passes when they arrive
		// without throwing.
		Screens.answered();
	}

	@Test
	public void tilesAskToLogInWhileLoggedOutExceptNews() {
		for (int tile : new int[] { R.id.main_view_free_question_layout, R.id.main_view_ask_expert_layout,
				R.id.main_view_ask_scholar_layout, R.id.main_view_online_test_layout }) {
			main.findViewById(tile).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
			// getNextStartedActivity takes the intent off the queue, so each tile's start is read
			// on its own.
			Intent login = shadowOf(main).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
			// ISTOQUESTION is expected true for every tile but the online test one.
			assertEquals(tile != R.id.main_view_online_test_layout, login.getBooleanExtra("ISTOQUESTION", false));
		}
		// The news tile needs no login and switches to the news tab with its title.
		main.findViewById(R.id.main_view_news_layout).performClick();
		Screens.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("news").isVisible());
		assertEquals("资讯", ((TextView) main.findViewById(R.id.top_view_title_txt)).getText().toString());
	}

	@Test
	public void loggedOutLeftMenuOffersLoginAndRightMenuIsEmpty() {
		main.findViewById(R.id.top_back_img).performClick();
		assertTrue(shown(R.id.fragment_set_right_nologin_layout));
		assertFalse(shown(R.id.fragment_set_right_logined_layout));
		assertTrue(Screens.texts(main).contains("登录 / 注册\n"));
		main.findViewById(R.id.fragment_set_right_nologin_layout).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.top_back_img).performClick();
		main.findViewById(R.id.top_right_control_img).performClick();
		// A second of looper time lets the right menu's list load; logged out it shows no rows and
		// no count badge.
		Screens.pass(Duration.ofSeconds(1));
		ListView messages = ((LoadMoreView) main.findViewById(R.id.frag_msg_view_pullview)).getListViewOfMoreView();
		assertEquals(0, messages.getCount() - messages.getFooterViewsCount());
		assertEquals(View.GONE, main.findViewById(R.id.top_right_control_msg_num_txt).getVisibility());
	}

	/** The fragment's handler, which gets its answers and ticks. */
	private static Handler handler(Fragment fragment) throws ReflectiveOperationException {
		// getDeclaredField does not search superclasses, so the fragment's own class must declare
		// handler.
		Field field = fragment.getClass().getDeclaredField("handler");
		field.setAccessible(true);
		return (Handler) field.get(fragment);
	}

	private int dot(int id) {
		// The dot's background is compared by the resource it was made from, so the assertions use
		// drawable ids.
		return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private boolean shown(int id) {
		// isShown is true only when the view and all its parents are visible and attached, so a
		// closed menu counts as not shown.
		return main.findViewById(id).isShown();
	}

	private void back() {
		// Only a down event is sent, and the screen acts on that.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
