/*
 * Gives the tests the host's side of the app under Robolectric: a JUnit rule that clears the app's
 * static state before each test and, after it, drains background work and closes every screen
 * still open, plus helpers that call the server over HTTP, drive the login screen, start the
 * screen another one asked for, let looper time pass and read a screen's texts. The rule's
 * lifecycle callbacks fill the static open and resumed lists, and settle walks them later, so
 * process() must be the test class's rule. Every wait runs the main looper on the test thread
 * while pool threads finish, with 15 seconds as the limit.
 */
package com.solvolia.twooranges;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvolia.twooranges.activity.LoginActivity;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.database.CacheViewUtil;
import com.solvolia.twooranges.net.JSONClient;

/** What the host does for the app under Robolectric: runs its looper, starts what it asks for, shows its screens. */
public final class Screens {

	/** The screens that the test opened and that are not destroyed, and those of them in front. */
	private static final List<Activity> open = new ArrayList<>(), resumed = new ArrayList<>();

	/** The timers' threads that ran before the test: one that a failed test left is not waited for again. */
	private static List<Thread> timersBefore;

	/** Every test class's rule: each test is a run of the app's process, which starts afresh and settles at the end. */
	public static TestRule process() {
		// ExternalResource calls after() once the test ends, failed or not, but only if before()
		// returned normally.
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				// Reset comes first, so a session or cache helper left in the static fields by an
				// earlier test in the same JVM cannot make this test start logged in.
				reset();
				// The timer threads alive now are kept, so settle waits only for the timers this
				// test starts.
				timersBefore = timers();
				// Both lists are static and shared by every test, so they are emptied before this
				// test's application starts filling them.
				open.clear();
				resumed.clear();
				// Created adds to open and destroyed removes from it; resumed adds to resumed and
				// paused removes from it, so resumed is always a subset of open.
				RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
					public void onActivityCreated(Activity activity, Bundle state) { open.add(activity); }
					public void onActivityStarted(Activity activity) {}
					public void onActivityResumed(Activity activity) { resumed.add(activity); }
					public void onActivityPaused(Activity activity) { resumed.remove(activity); }
					public void onActivityStopped(Activity activity) {}
					public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
					public void onActivityDestroyed(Activity activity) { open.remove(activity); }
				});
			}

			@Override
			protected void after() {
				// settle throws AssertionError when background work or a timer outlives its limit,
				// which fails the test even if its own asserts passed.
				settle();
			}
		};
	}

	/** A phone's process starts afresh: no session and no open cache from a former test. */
	public static void reset() throws Exception {
		// With no session, the next request goes out without a cookie, as it would after a fresh
		// start.
		JSONClient.SESSIONID = null;
		// helper is private and static, so it is set back to null by reflection.
		Field helper = CacheViewUtil.class.getDeclaredField("helper");
		helper.setAccessible(true);
		helper.set(null, null);
	}

	/**
	 * Ends a test so that nothing it started reaches the next one: the answers the app still waits
	 * for arrive and show, then its screens close as the user leaving the app closes them (a
	 * countdown stops with its screen), and what closing them started ends too.
	 */
	private static void settle() {
		try {
			// Answers still on their way arrive while their screens are still open, as they would
			// before the user leaves.
			answered();
			Instrumentation host = ShadowInstrumentation.getInstrumentation();
			// The loop walks a copy because callActivityOnDestroy fires onActivityDestroyed, which
			// removes the activity from open while the loop runs.
			for (Activity activity : new ArrayList<>(open)) {
				// Only a screen in front gets a pause, so each screen goes through pause, stop and
				// destroy from the state it is in.
				if (resumed.contains(activity))
					host.callActivityOnPause(activity);
				host.callActivityOnStop(activity);
				host.callActivityOnDestroy(activity);
				// A decor view still attached after destroy is removed from the window manager at
				// once, so no view of this screen stays attached into the next test.
				if (activity.getWindow().getDecorView().isAttachedToWindow())
					activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
			}
			// The loop polls every 10 ms for up to 15 s until no timer thread is left that was not
			// already alive before the test.
			long end = System.currentTimeMillis() + 15000;
			while (!timersBefore.containsAll(timers()))
				if (System.currentTimeMillis() > end)
					throw new AssertionError("a timer of the app still runs");
				else
					Thread.sleep(10);
			// Closing the screens can start work of its own, so the answers are drained a second
			// time.
			answered();
		} catch (ReflectiveOperationException | InterruptedException e) {
			// Wrapping reflection and interrupt failures in AssertionError lets after() throw them
			// without a checked exception.
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the main looper until every answer that the app waits for has arrived and shown, in
	 * whatever order. Its background work comes from the main thread only: while this thread waits,
	 * the AsyncTasks queued before a marker task, the requests on JSONClient's pool and the image
	 * loads on UIL's pools finish and post their answers; the pools are shut down to wait for them
	 * (the app makes new ones on its next use). Once a round leaves nothing to run on the main
	 * looper, nothing more is on its way.
	 */
	public static void answered() throws ReflectiveOperationException, InterruptedException {
		do {
			ShadowLooper.idleMainLooper();
			CountDownLatch marker = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs one task at a time, so when the marker runs, every AsyncTask
			// queued before it has finished its background step and posted its result for the next
			// idle.
			AsyncTask.SERIAL_EXECUTOR.execute(marker::countDown);
			// marker.await returns false after 15 s without the countdown, and await turns that
			// into a failure.
			await(marker.await(15, TimeUnit.SECONDS));
			Field client = JSONClient.class.getDeclaredField("jsonClient"), pool = JSONClient.class.getDeclaredField("m_sendPool");
			client.setAccessible(true);
			pool.setAccessible(true);
			// A null jsonClient means no client exists since the reset, so there is no pool to
			// wait for.
			JSONClient running = (JSONClient) client.get(null);
			if (running != null) {
				running.cancelInstance();
				// Shutting the pool down lets queued requests run but takes no new ones;
				// awaitTermination then waits for those running to post their answers.
				finish(pool.get(running));
			}
			Field engineField = ImageLoader.class.getDeclaredField("engine");
			engineField.setAccessible(true);
			Object engine = engineField.get(ImageLoader.getInstance());
			// Without an engine there are no image pools to wait for.
			if (engine != null) {
				// the distributor hands each load to one of the two task pools: it goes first
				Field distributor = engine.getClass().getDeclaredField("taskDistributor");
				distributor.setAccessible(true);
				Object handing = distributor.get(engine);
				// The engine gets a fresh distributor from the library's factory in place of the
				// one being shut down, so it can still hand out loads in later rounds.
				distributor.set(engine, DefaultConfigurationFactory.createTaskDistributor());
				// The old distributor is drained before the task pools, so a load it is still
				// handing over reaches a pool that still takes tasks.
				finish(handing);
				for (String name : new String[] { "taskExecutor", "taskExecutorForCachedImages" }) {
					Field tasks = engine.getClass().getDeclaredField(name);
					tasks.setAccessible(true);
					finish(tasks.get(engine));
				}
			}
		} while (!shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * shutdown lets queued tasks run but refuses new ones; awaitTermination returns false if they
	 * have not all ended within 15 s.
	 */
	private static void finish(Object executor) throws InterruptedException {
		((ExecutorService) executor).shutdown();
		await(((ExecutorService) executor).awaitTermination(15, TimeUnit.SECONDS));
	}

	/**
	 * A false from a timed wait becomes a test failure, so a background task that never ends fails
	 * the test instead of blocking it.
	 */
	private static void await(boolean done) {
		if (!done)
			throw new AssertionError("the app's background work did not end");
	}

	private static List<Thread> timers() {
		// java.util.TimerThread is the thread each java.util.Timer runs its tasks on; the class is
		// package-private, so threads are matched by class name.
		List<Thread> timers = new ArrayList<>(Thread.getAllStackTraces().keySet());
		timers.removeIf(t -> !t.getClass().getName().equals("java.util.TimerThread"));
		return timers;
	}

	/** Registers a user on the stand-in server as the register screen does (code, then register). */
	public static void signUp(String mobile, String password) throws Exception {
		// verifymobile answers with a session id under data, and the same session is sent back
		// with register.
		String session = new JSONObject(call("POST", "/v1/user/verifymobile", "mobile=" + mobile + "&isfind=0", null)).getString("data");
		// The verification code is read from the server's /_sms path instead of from a text
		// message.
		String code = new JSONObject(call("GET", "/_sms?mobile=" + mobile, null, null)).getString("code");
		call("GET", "/v1/user/register?mobile=" + mobile + "&password=" + password + "&verify=" + code, null, session);
	}

	/** Logs in through the login screen, as a user does; returns once it has finished. */
	public static void logIn(String mobile, String password) {
		// setup() runs create, start and resume and makes the window visible, so views can be
		// found and clicked.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.act_start_login_name_etext)).setText(mobile);
		((EditText) login.findViewById(R.id.act_start_login_pwd_etext)).setText(password);
		login.findViewById(R.id.act_start_login_sure_btn).performClick();
		// The screen finishing is taken as a login the server accepted; a refused login times out
		// after 15 s.
		waitUntil(() -> login.isFinishing());
	}

	/** A request to the stand-in server, as the app's own client sends it (through the proxy). */
	public static String call(String method, String path, String body, String session) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://api.service.example" + path).openConnection();
		con.setRequestMethod(method);
		// The session travels as a PHPSESSID cookie; with a null session the request goes without
		// one.
		if (session != null)
			con.setRequestProperty("Cookie", "PHPSESSID=" + session);
		if (body != null) {
			con.setDoOutput(true);
			// setDoOutput must come before getOutputStream; the body is written as UTF-8 bytes.
			con.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// getInputStream throws IOException on an error status, so a refused request fails the
		// caller instead of returning the error body.
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Idles the main looper until the condition holds: the app's network answers arrive from pool threads. */
	public static void waitUntil(BooleanSupplier condition) {
		// The condition is checked right after each idle, so one that already holds returns after
		// one round; otherwise the loop polls every 20 ms for up to 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the app's own delays run, as time passes on a phone. */
	public static void pass(Duration time) {
		// idleFor moves the main looper's clock forward and runs the messages due by then, without
		// waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	/** Starts, as the system would, the activity that this one asked for. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		// getNextStartedActivity takes the intent off the queue, so each start is returned once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("no activity was started");
		try {
			// The cast is unchecked, so a wrong T fails only where the caller uses the result.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// Passing the same intent lets the new screen read the extras the old one put in.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts that the screen shows, one line a view. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// A view that is not VISIBLE is skipped with all its children, so text inside a gone
		// layout is left out.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty TextViews add nothing; buttons and EditTexts are TextViews too, so texts A, empty
		// and B give "A\nB\n".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		// Children are walked in order, depth first, so lines come in the order of the view tree.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** Saves a PNG of the screen under target/screens/ (drawn only under @GraphicsMode(NATIVE)). */
	public static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap throws on zero width or height, so the screen must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// mkdirs makes the folder when it is missing; a file with the same name is overwritten.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** An order of the logged-in user, made as the app makes one (buildorder's parameters, e.g.
	 * "type=testing&testing_id=2"); paid, the stand-in bank pays it. Returns its id (an already paid,
	 * unused one's when the server answers so). */
	public static String order(String params, boolean paid) throws Exception {
		// The order is made with the session in JSONClient.SESSIONID, so a login must come first;
		// with a null session no cookie goes.
		JSONObject made = new JSONObject(call("POST", "/v1/problem/buildorder", "from=android&" + params, JSONClient.SESSIONID));
		// The answer comes in one of two shapes: order_id at the top, or data.id; the first is
		// read when present.
		String id = made.has("order_id") ? made.getString("order_id") : made.getJSONObject("data").getString("id");
		if (paid)
			call("GET", "/_bank/pay?order_id=" + id, null, null);
		return id;
	}

	/** The main screen as StartActivity opens it for a returning user; pause().resume() brings it back to the front. */
	public static ActivityController<MainActivity> main() {
		// ISFIRSTSHOW false marks a start that did not come through the welcome pages.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ISFIRSTSHOW", false);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** As next(from), for a screen that the test brings to the front again later (pause().resume()). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> open(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// The controller is returned instead of the screen, so the test can pause and resume
			// the same screen later.
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The latest toast, once the main looper has shown what was posted. */
	public static String toast() {
		// An always-true condition makes waitUntil idle the main looper exactly once, so a toast
		// posted from a callback is shown before it is read.
		waitUntil(() -> true);
		return ShadowToast.getTextOfLatestToast();
	}
}
