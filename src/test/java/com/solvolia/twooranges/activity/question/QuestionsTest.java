/*
 * Drives asking questions and the question threads under Robolectric: text, image and voice
 * questions, follow-ups, closing and rating, the history list, the message drawer, customer
 * service, and the rules behind them. Users, questions and experts' answers are made through
 * helpers imported from ExpertsTest, and the server is reached through Screens. fresh() gives the
 * emulated microphone a source that paces its reads in real time, so how long a finger holds the
 * talk button decides how long the recording is. MediaStoreStandIn answers the camera and gallery
 * Uris with real temp files, so pictures can be made on disk and fed to the screens as results.
 */
package com.solvolia.twooranges.activity.question;

import static com.solvolia.twooranges.activity.expert.ExpertsTest.answer;
import static com.solvolia.twooranges.activity.expert.ExpertsTest.ask;
import static com.solvolia.twooranges.activity.expert.ExpertsTest.main;
import static com.solvolia.twooranges.activity.expert.ExpertsTest.rows;
import static com.solvolia.twooranges.activity.expert.ExpertsTest.text;
import static com.solvolia.twooranges.activity.expert.ExpertsTest.texts;
import static com.solvolia.twooranges.activity.expert.ExpertsTest.toast;
import static com.solvolia.twooranges.activity.expert.ExpertsTest.user;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solvolia.twooranges.R;
import com.solvolia.twooranges.Screens;
import com.solvolia.twooranges.activity.LoginActivity;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.expert.ExpertDetailActivity;
import com.solvolia.twooranges.activity.set.ChooseInfoActivity;
import com.solvolia.twooranges.activity.set.SetAndHelpActivity;
import com.solvolia.twooranges.bean.Expert;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.util.ConstantsApi;
import com.solvolia.twooranges.view.LoadMoreView;

/** Asking (text, image, voice), the thread, closing and rating, history, messages, service (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

	/**
	 * Every test runs under the rule that Screens.process() returns.
	 */
	@Rule
	public final TestRule process = Screens.process();

	@Before
	public void fresh() throws Exception {
		// the host's microphone: 16 kHz mono 16-bit, in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// 16 kHz × 2 bytes × 1 channel = 32,000 bytes a second, 32 bytes a millisecond; a
				// read of 3,200 bytes sleeps 100 ms, and a read below 32 bytes still sleeps 1 ms.
				pause(Math.max(size / 32, 1));
				// Always reports the whole buffer as filled; the content is what the array already
				// held.
				return size;
			}
		});
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupted sleep fails the test instead of continuing early.
			throw new AssertionError(e);
		}
	}

	/** A screen that a row of the main screen's left menu opens. */
	static <T extends Activity> T fromMenu(int row) {
		MainActivity main = main();
		main.findViewById(R.id.top_back_img).performClick();
		main.findViewById(row).performClick();
		return Screens.next(main);
	}

	static WantQuestionActivity freeQuestion() {
		MainActivity main = main();
		main.findViewById(R.id.main_view_free_question_layout).performClick();
		return Screens.next(main);
	}

	static void type(Activity screen, int edit, String text) {
		((EditText) screen.findViewById(edit)).setText(text);
	}

	/** The thread that the asking screen opens once the server took the question. */
	static QuestionDetailActivity sent(WantQuestionActivity ask) {
		Screens.waitUntil(ask::isFinishing);
		assertEquals("提问成功", toast());
		// Waits only for the first bubble, the question itself.
		return loaded(Screens.next(ask), 1);
	}

	/** A thread opened as the history opens a row. */
	static QuestionDetailActivity thread(String question, String state) {
		// The state and the question id go in as the history puts them; the tests pass "0" for
		// open threads.
		return loaded(Robolectric.buildActivity(QuestionDetailActivity.class, new Intent()
				.putExtra("QUESTION_STATE", state).putExtra("QUESTION_ID", question)).setup().get(), 1);
	}

	static QuestionDetailActivity loaded(QuestionDetailActivity thread, int bubbles) {
		// Waits for at least this many rows, so a thread with more bubbles also passes.
		Screens.waitUntil(() -> rows(bubbles(thread)).size() >= bubbles);
		return thread;
	}

	static ListView bubbles(QuestionDetailActivity thread) {
		// The bubbles are the rows of the ListView wrapped by the pull-to-refresh view.
		return ((PullToRefreshListView) thread.findViewById(R.id.question_detail_view_list)).getRefreshableView();
	}

	static View last(QuestionDetailActivity thread) {
		List<View> all = rows(bubbles(thread));
		return all.get(all.size() - 1);
	}

	static String said(View bubble, int id) {
		return ((TextView) bubble.findViewById(id)).getText().toString();
	}

	/** What an own bubble shows beside it: "sending" (spinner), "failed" (red !) or "". */
	static String mark(View bubble) {
		ViewGroup own = (ViewGroup) bubble.findViewById(R.id.message_discuss_white);
		// Fewer than three children means nothing is shown beside the bubble; a third child that
		// is a ProgressBar means sending, any other third child means failed.
		return own.getChildCount() < 3 ? "" : own.getChildAt(2) instanceof ProgressBar ? "sending" : "failed";
	}

	static void send(QuestionDetailActivity thread, String text) {
		type(thread, R.id.question_detail_bom_edittext, text);
		thread.findViewById(R.id.question_detail_bom_send_txt).performClick();
	}

	static ListView history(QuestionHistoryActivity history, int rows) {
		// Waits for exactly this many rows, so a late extra row fails.
		ListView list = ((LoadMoreView) history.findViewById(R.id.question_history_view_loadmoreview)).getListViewOfMoreView();
		Screens.waitUntil(() -> rows(list).size() == rows);
		return list;
	}

	/** Taps an item of the action sheet that shows. */
	static void sheet(String item) {
		// The latest dialog is the action sheet; the first child of its content holds one TextView
		// per item.
		ViewGroup items = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// Every matching item is tapped; with no match nothing is tapped and the test fails later;
		// a child that is not a TextView throws.
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView) items.getChildAt(i)).getText().toString().equals(item))
				items.getChildAt(i).performClick();
	}

	/** A photo, as the camera or the gallery saves it. */
	static void picture(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 64×48 PNG; PNG is lossless, so the quality of 100 has no effect.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Downloads the whole body, used to check what the server stored.
			return in.readAllBytes();
		}
	}

	/** A finger on the hold-to-talk button: down, a move by dy px, up after the time. */
	static void hold(View speech, long ms, float dy) {
		// All events share down time t, and the UP event is stamped t + ms, so the screen measures
		// the hold as ms.
		long t = SystemClock.uptimeMillis();
		speech.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		speech.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
		// A nonzero move takes the finger off the button, and the dialog must already show the
		// cancel text before release.
		if (dy != 0)
			assertEquals("松开手指，取消发送", text((Activity) speech.getContext(), R.id.dialog_voice_info_txt));
		pause(ms);
		speech.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
	}

	/** The phone's media store, as far as the camera and the gallery use it: a scanned file gets a
	 * content Uri that answers with the file's path. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Static, so it is shared by every instance and every test in the JVM and never cleared; a
		 * file's Uri id is its 1-based place in this list.
		 */
		static final List<String> FILES = new ArrayList<>();

		static Uri add(String path) {
			FILES.add(path);
			// The first file added gets id 1, the second id 2.
			return Uri.parse("content://media/external/images/media/" + FILES.size());
		}

		static String path(Uri uri) {
			// Turns the last path segment back into the index, 1 less than the id; an unknown id
			// throws.
			return FILES.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// Registers the path given as a new file and returns its Uri under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, add(path));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A one-row cursor with the DATA column holding the file's path, all that a reader of
			// the path needs.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
			cursor.addRow(new Object[] {path(uri)});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		// not used by the camera or the gallery
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- one test per job

	@Test
	public void aFreeTextQuestionFromTheHomeTileOpensItsThread() throws Exception {
		user(21);
		WantQuestionActivity ask = freeQuestion();
		assertEquals("我要提问", text(ask, R.id.top_view_title_txt));
		// The asking screen shows the user's phone masked to its first three and last three
		// digits.
		assertEquals("139*****021", text(ask, R.id.want_question_phone));
		type(ask, R.id.wantquestion_view_edittxt, "孩子写作业总拖拉怎么办？");
		ask.findViewById(R.id.top_view_right_txt).performClick();
		QuestionDetailActivity thread = sent(ask);
		assertEquals("孩子写作业总拖拉怎么办？", said(last(thread), R.id.comment_top_content_white));
		// A free question waits for any expert, and without a chosen expert the time circle is
		// hidden.
		assertEquals("等待专家回复中…", ((EditText) thread.findViewById(R.id.question_detail_bom_edittext)).getHint().toString());
		assertEquals(View.GONE, thread.findViewById(R.id.question_detail_time_layout).getVisibility());
	}

	@Test
	public void anImageGoesFromTheCameraAsAQuestionAndFromTheGalleryIntoTheThread() throws Exception {
		user(22);
		// Registered under the media store's authority, so the app's Uris for camera and gallery
		// files resolve here.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		WantQuestionActivity ask = freeQuestion();
		ask.findViewById(R.id.act_want_question_image_layout).performClick();
		sheet("拍照");
		Intent camera = shadowOf(ask).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The picture is written to the file behind the Uri the camera was told to save to, before
		// the camera's result is delivered.
		picture(new File(MediaStoreStandIn.path((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
		shadowOf(ask).receiveResult(camera, Activity.RESULT_OK, null);
		ImageView preview = (ImageView) ask.findViewById(R.id.wantquestion_view_input_img);
		// The preview is drawn asynchronously; the wait ends once its bitmap is set.
		Screens.waitUntil(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap() != null);
		ask.findViewById(R.id.top_view_right_txt).performClick();
		QuestionDetailActivity thread = sent(ask);
		// Tapping an own image bubble opens it full size with the uploaded image's URL.
		last(thread).findViewById(R.id.message_discuss_white).performClick();
		QuestionShowImgActivity full = Screens.next(thread);
		String url = full.getIntent().getStringExtra("IMG_URL");
		assertTrue(url, url.startsWith("http://api.service.example/upload/"));
		// Tapping the full image closes it.
		full.findViewById(R.id.show_img_lin).performClick();
		assertTrue(full.isFinishing());

		thread.findViewById(R.id.act_question_detail_image_layout).performClick();
		sheet("从相册选择");
		Intent gallery = shadowOf(thread).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File file = File.createTempFile("picked", ".png");
		picture(file);
		// The gallery result carries a Uri from add(), which the app resolves back to the temp
		// file.
		shadowOf(thread).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(MediaStoreStandIn.add(file.getPath())));
		// An image follow-up shows the spinner until its upload and send finish.
		assertEquals("sending", mark(last(thread)));
		Screens.waitUntil(() -> mark(last(thread)).isEmpty());
		// The bubble's tag holds the URL of the uploaded image.
		String sentUrl = String.valueOf(last(thread).findViewById(R.id.comment_top_content_img_white).getTag());
		assertTrue(sentUrl, sentUrl.startsWith("http://api.service.example/upload/"));
	}

	@Test
	public void aVoiceIsHeldRecordedAndSentToTheChosenExpertThenPlayed() throws Exception {
		user(23);
		// Expert 4 as the server lists it, so the question goes to a chosen expert.
		Expert expert = new Expert(new JSONObject(Screens.call("GET", "/v1/professor/professor?id=4", null, null)));
		ExpertDetailActivity detail = Robolectric.buildActivity(ExpertDetailActivity.class,
				new Intent().putExtra("ISEXPERTORSCHOLAR", true).putExtra("EXPERT", expert)).setup().get();
		detail.findViewById(R.id.expert_detail_bom_ask_ta_btn).performClick();
		WantQuestionActivity ask = Screens.next(detail);
		// Held 1300 ms with no move: long enough to be sent.
		hold(ask.findViewById(R.id.act_want_question_speech_layout), 1300, 0);
		QuestionDetailActivity thread = sent(ask);
		assertEquals("4", thread.getIntent().getStringExtra("PROFESSOR_ID"));
		// A question to a chosen expert shows the time circle, unlike a free one.
		assertEquals(View.VISIBLE, thread.findViewById(R.id.question_detail_time_layout).getVisibility());
		// The length is shown in whole seconds, 1300 ms giving "1's" and 2300 ms below giving
		// "2's".
		assertEquals("1's", said(last(thread), R.id.comment_voice_white_txt));

		hold(thread.findViewById(R.id.act_question_detail_speech_layout), 2300, 0);
		Screens.waitUntil(() -> rows(bubbles(thread)).size() == 2 && mark(last(thread)).isEmpty());
		assertEquals("2's", said(last(thread), R.id.comment_voice_white_txt));
		// Index 1 of the thread's messages is the follow-up voice, after the question.
		JSONObject voice = new JSONObject(Screens.call("GET", "/v1/problem/list?problem_id=" + thread.question_id + "&page=0", null,
				JSONClient.SESSIONID)).getJSONArray("slove").getJSONObject(1);
		assertEquals("2", voice.getString("video_times"));
		byte[] mp3 = fetch(voice.getString("video_url"));
		// The top 11 bits of an MPEG audio frame header are all set; the mask keeps only those
		// bits of the second byte.
		assertEquals(0xFFE0, (mp3[0] & 0xFF) << 8 | mp3[1] & 0xE0);         // an MPEG audio frame

		// the host's media framework knows the recorded file
		String file = ConstantsApi.MP3_AUDIO_FILE;
		// The player knows the file as lasting 2000 ms and starting without delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(2000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Collects each player the app creates, so the first one can be inspected after the tap.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		last(thread).findViewById(R.id.comment_voice_white_layout).performClick();
		// Playback starts from main-looper callbacks, which must run before the checks.
		ShadowLooper.idleMainLooper();
		assertEquals(DataSource.toDataSource(file), shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void aThreadTakesFollowUpsAtOnceAndShowsTheExpertsAnswerWhenReopened() throws Exception {
		user(24);
		WantQuestionActivity ask = freeQuestion();
		type(ask, R.id.wantquestion_view_edittxt, "孩子不爱读书");
		ask.findViewById(R.id.top_view_right_txt).performClick();
		QuestionDetailActivity thread = sent(ask);
		send(thread, "补充：孩子十岁");
		// The follow-up shows at once, marked as sending, before the server answers.
		assertEquals("sending", mark(last(thread)));
		Screens.waitUntil(() -> mark(last(thread)).isEmpty());
		assertEquals(asList("孩子不爱读书", "补充：孩子十岁"), texts(bubbles(thread), R.id.comment_top_content_white));

		// The answer is given on the server directly; the open screen does not show it until
		// reloaded.
		answer(thread.question_id, "6", "每晚陪孩子读二十分钟");
		// The thread built again from the same intent loads three bubbles: question, follow-up and
		// answer.
		QuestionDetailActivity again = loaded(Robolectric.buildActivity(QuestionDetailActivity.class, thread.getIntent()).setup().get(), 3);
		assertEquals("每晚陪孩子读二十分钟", said(last(again), R.id.comment_top_content_green));
		assertEquals(View.VISIBLE, last(again).findViewById(R.id.message_discuss_green).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.top_view_right_txt).getVisibility());
		// An answered thread offers to end it and rate the expert.
		assertEquals("结束并评价", text(again, R.id.top_view_right_txt));
	}

	@Test
	public void closingAnAnsweredQuestionRatesTheExpert() throws Exception {
		user(25);
		// Asked to expert "2", who answers; the thread opens in state "0".
		String question = ask("2", null, "怎样练习阅读理解");
		answer(question, "2", "先读题再读文");
		QuestionDetailActivity thread = thread(question, "0");
		thread.findViewById(R.id.top_view_right_txt).performClick();
		// Ending the thread finishes it and opens the rating screen.
		assertTrue(thread.isFinishing());
		QuestionCommentsActivity rate = Screens.next(thread);
		assertEquals("李敏", text(rate, R.id.question_comments_name));
		assertEquals("专家", text(rate, R.id.question_comments_money_orange));
		// The rating picked here is stored by the server as score 3.
		rate.findViewById(R.id.question_comments_info_good_layout).performClick();
		rate.findViewById(R.id.top_view_right_txt).performClick();
		// Submitting without text only asks for it.
		assertEquals("请输入评价内容", toast());
		type(rate, R.id.question_comments_view_edittxt, "回答及时 很有帮助");
		rate.findViewById(R.id.top_view_right_txt).performClick();
		// The submit dialog shows once the comment is accepted.
		Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof com.solvolia.twooranges.view.dialog.SubmitCommentDialog);
		JSONObject comment = new JSONObject(Screens.call("GET", "/v1/professor/2/comment", null, null)).getJSONArray("item").getJSONObject(0);
		assertEquals("回答及时 很有帮助", comment.getString("content"));
		assertEquals("3", comment.getString("score"));
	}

	@Test
	public void theHistoryListsTypeStateAndTextAndOpensAFinishedThreadClosed() throws Exception {
		user(26);
		String finished = ask("4", null, "孩子不爱吃早饭");
		answer(finished, "4", "早点睡");
		// Rating the answered question finishes it.
		Screens.call("POST", "/v1/professor/4/comment", "content=ok&problem_id=" + finished + "&score=5", JSONClient.SESSIONID);
		ask(null, null, "孩子上课走神");
		QuestionHistoryActivity history = fromMenu(R.id.welcome_question_tomainpage);
		ListView list = history(history, 2);
		// Newest first: the open free question, then the finished paid one.
		assertEquals(asList("孩子上课走神", "孩子不爱吃早饭"), texts(list, R.id.adapter_question_history_title));
		assertEquals(asList("免费", "付费"), texts(list, R.id.adapter_question_history_free));
		assertEquals(asList("未回答", "已结束"), texts(list, R.id.adapter_question_history_state));
		// Both rows show the same grade.
		assertEquals(asList("初一", "初一"), texts(list, R.id.adapter_question_history_grade));
		rows(list).get(1).findViewById(R.id.adapter_question_history_layout).performClick();
		// The finished thread loads two bubbles, question and answer.
		QuestionDetailActivity closed = loaded(Screens.next(history), 2);
		assertEquals("问题已结束", text(closed, R.id.top_view_title_txt));
		assertEquals(View.VISIBLE, closed.findViewById(R.id.question_detail_time_end_layout).getVisibility());
		// A finished thread hides the input bar and the time circle, and shows its end mark.
		assertEquals(View.GONE, closed.findViewById(R.id.act_question_detail_bom_layout).getVisibility());
		assertEquals(View.GONE, closed.findViewById(R.id.question_detail_time_layout).getVisibility());
	}

	@Test
	public void anAnswerShowsInTheMessageDrawerWithTheBadgeUntilItsThreadIsRead() throws Exception {
		user(27);
		answer(ask(null, null, "孩子沉迷游戏"), "3", "约定时间");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		View badge = main.findViewById(R.id.top_right_control_msg_num_txt);
		// The badge shows once the unread answer arrives.
		Screens.waitUntil(() -> badge.getVisibility() == View.VISIBLE);
		// The top-right image opens the message drawer.
		main.findViewById(R.id.top_right_control_img).performClick();
		ListView drawer = ((LoadMoreView) main.findViewById(R.id.frag_msg_view_pullview)).getListViewOfMoreView();
		assertEquals(asList("[新回复]孩子沉迷游戏"), texts(drawer, R.id.adapter_msg_export_txt));
		rows(drawer).get(0).findViewById(R.id.adapter_msg_export_layout).performClick();
		QuestionDetailActivity thread = loaded(Screens.next(main), 2);
		assertEquals("约定时间", said(last(thread), R.id.comment_top_content_green));

		// Pausing and resuming the main screen makes it load the messages again, now read.
		controller.pause().resume();
		Screens.waitUntil(() -> badge.getVisibility() == View.GONE);
		assertEquals(asList("[已读]孩子沉迷游戏"), texts(drawer, R.id.adapter_msg_export_txt));
	}

	@Test
	public void customerServiceTakesAFirstMessageAsANewThreadShownAsService() throws Exception {
		user(28);
		SetAndHelpActivity help = fromMenu(R.id.set_view_sethelp_lin_layout);
		help.findViewById(R.id.setandhelp_view_call_layout).performClick();
		QuestionDetailActivity service = Screens.next(help);
		assertEquals("联系客服", text(service, R.id.top_view_title_txt));
		// A service thread has no end-and-rate button.
		assertEquals(View.GONE, service.findViewById(R.id.top_view_right_txt).getVisibility());
		send(service, "充值没有到账");
		// The first message creates the thread on the server; waiting for its id keeps the second
		// message from starting another thread.
		Screens.waitUntil(() -> service.question_id != null);
		send(service, "订单号20150001");
		Screens.waitUntil(() -> rows(bubbles(service)).size() == 2 && mark(last(service)).isEmpty());

		// An empty expert id answers as customer service.
		answer(service.question_id, "", "已为您处理");
		QuestionHistoryActivity history = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get();
		View row = rows(history(history, 1)).get(0);
		assertEquals("客服", said(row, R.id.adapter_question_history_free));
		// A service row shows no grade.
		assertEquals(View.GONE, row.findViewById(R.id.adapter_question_history_grade).getVisibility());
		row.findViewById(R.id.adapter_question_history_layout).performClick();
		// Three bubbles: two messages and the answer.
		assertEquals("已为您处理", said(last(loaded(Screens.next(history), 3)), R.id.comment_top_content_green));
	}

	// ---------------------------------------------------------------- the rules they rest on

	@Test
	public void askingNeedsALogInAProfileAndSomeText() throws Exception {
		// A user who signs up here is not logged in, since only signUp is called.
		String mobile = "13906000031";
		Screens.signUp(mobile, "ask123");
		// ISFIRSTSHOW is set as the screen gets it when opened directly.
		WantQuestionActivity ask = Robolectric.buildActivity(WantQuestionActivity.class,
				new Intent().putExtra("ISFIRSTSHOW", true)).setup().get();
		type(ask, R.id.wantquestion_view_edittxt, "孩子胆小怎么办");
		ask.findViewById(R.id.top_view_right_txt).performClick();
		// Not logged in, so sending only opens the login screen.
		Intent login = shadowOf(ask).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		Screens.logIn(mobile, "ask123");
		// The login screen's OK result makes the asking screen send the same text.
		shadowOf(ask).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals("孩子胆小怎么办", said(last(sent(ask)), R.id.comment_top_content_white));

		// logged in without a child: the profile comes first
		WantQuestionActivity again = freeQuestion();
		// The profile check comes before the text check, since nothing is typed here.
		again.findViewById(R.id.top_view_right_txt).performClick();
		assertEquals(ChooseInfoActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		user(32);
		WantQuestionActivity empty = freeQuestion();
		// Only spaces count as empty.
		type(empty, R.id.wantquestion_view_edittxt, "   ");
		empty.findViewById(R.id.top_view_right_txt).performClick();
		assertEquals("请输入问题内容", toast());
		assertNull(shadowOf(empty).getNextStartedActivity());
	}

	@Test
	public void aTooShortOrSlidAwayVoiceIsNotSent() throws Exception {
		user(33);
		WantQuestionActivity ask = freeQuestion();
		View speech = ask.findViewById(R.id.act_want_question_speech_layout);
		// Released after 300 ms: nothing is sent.
		hold(speech, 300, 0);
		assertEquals("录音时间太短", toast());
		// Held 1300 ms but moved 200 px off the button before release.
		hold(speech, 1300, 200);
		pause(500);
		// The slid-away recording shows no other toast, and the screen stays open.
		assertEquals("录音时间太短", toast());
		assertFalse(ask.isFinishing());
		// The server has no question for this user.
		assertEquals("[]", new JSONObject(Screens.call("GET", "/v1/problem/history?page=1", null, JSONClient.SESSIONID)).getString("item"));
	}

	@Test
	public void aFailedSendIsMarkedAndResentAndARefusedOneShowsWhy() throws Exception {
		user(34);
		String question = ask(null, null, "孩子写字慢");
		QuestionDetailActivity thread = thread(question, "0");
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");             // the phone goes offline
		try {
			send(thread, "多练习可以吗");
			Screens.waitUntil(() -> mark(last(thread)).equals("failed"));
		} finally {
			// Restored in finally, so later tests reach the server even when the wait fails.
			System.setProperty("http.proxyPort", port);
		}
		// The failed send explains itself in a toast.
		assertEquals("网络连接失败，请稍后重试", toast());
		// Tapping a failed bubble sends it again.
		last(thread).findViewById(R.id.message_discuss_white).performClick();
		Screens.waitUntil(() -> mark(last(thread)).isEmpty());
		// Two messages: the question and the resent one, so the resend was not counted twice.
		assertEquals(2, new JSONObject(Screens.call("GET", "/v1/problem/list?problem_id=" + question + "&page=0", null,
				JSONClient.SESSIONID)).getJSONArray("slove").length());

		answer(question, "4", "可以");
		Screens.call("POST", "/v1/professor/4/comment", "content=ok&problem_id=" + question + "&score=5", JSONClient.SESSIONID);
		// The thread on screen is still open, but the server refuses since the question was rated.
		send(thread, "还有一个问题");
		Screens.waitUntil(() -> mark(last(thread)).equals("failed"));
		assertEquals("问题已结束", toast());
	}

	@Test
	public void anImageSentAfterARestartGoesWithTheSessionKeptBeforeIt() throws Exception {
		user(36);
		String question = ask(null, null, "孩子爱看动画片");
		Intent intent = thread(question, "0").getIntent();
		// the process restarts straight into the thread: its first requests go without a session
		Screens.reset();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		QuestionDetailActivity thread = Robolectric.buildActivity(QuestionDetailActivity.class, intent).setup().get();
		// The image follow-up below is sent only after this step.
		Screens.answered();
		thread.findViewById(R.id.act_question_detail_image_layout).performClick();
		sheet("从相册选择");
		File file = File.createTempFile("picked", ".png");
		picture(file);
		shadowOf(thread).receiveResult(shadowOf(thread).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(MediaStoreStandIn.add(file.getPath())));
		// Waits for the send to end either way, then checks it did not fail.
		Screens.waitUntil(() -> !mark(last(thread)).equals("sending"));
		assertEquals("", mark(last(thread)));
	}

	@Test
	public void theTimeCircleSwitchesACancelledVoiceFreesTheMicrophoneAndOtherKeysPass() throws Exception {
		user(37);
		QuestionDetailActivity thread = thread(ask("4", null, "孩子怕黑"), "0");
		ViewGroup circle = (ViewGroup) thread.findViewById(R.id.question_detail_time_layout);
		assertEquals(View.VISIBLE, circle.getVisibility());
		circle.performClick();
		// Tapping the circle hides its first child and shows its second.
		assertEquals(asList(View.GONE, View.VISIBLE), asList(circle.getChildAt(0).getVisibility(), circle.getChildAt(1).getVisibility()));

		// the system takes the gesture away while the finger records
		View speech = thread.findViewById(R.id.act_question_detail_speech_layout);
		long t = SystemClock.uptimeMillis();
		speech.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pause(300);
		// The raw recording file exists while the finger is down.
		assertTrue(new File(ConstantsApi.RAW_AUDIO_FILE).exists());
		speech.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		// A cancelled gesture deletes the raw file, so the microphone's recording is dropped and
		// nothing is sent.
		assertFalse(new File(ConstantsApi.RAW_AUDIO_FILE).exists());

		// The screen does not consume other keys, so returning false leaves the volume key to the
		// system.
		assertFalse(thread.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void pullingDownLoadsOlderPagesUntilTheFirst() throws Exception {
		user(35);
		String question = ask(null, null, "第1条");
		// Eleven more messages, twelve in all, on the same question.
		for (int i = 2; i <= 12; i++)
			Screens.call("POST", "/v1/problem/create", "problem_id=" + question + "&content=第" + i + "条", JSONClient.SESSIONID);
		// The thread opens with its last ten: from the third to the twelfth.
		QuestionDetailActivity thread = loaded(thread(question, "0"), 10);
		PullToRefreshListView pull = (PullToRefreshListView) thread.findViewById(R.id.question_detail_view_list);
		assertEquals("第3条", said(rows(bubbles(thread)).get(0), R.id.comment_top_content_white));
		// More pages exist, so pulling from the top is on.
		assertEquals(Mode.PULL_FROM_START, pull.getMode());
		// the finger scrolls up to the first bubble and pulls down
		bubbles(thread).setSelection(0);
		ShadowLooper.idleMainLooper();
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Eight moves, y = 120, 200, … 680, then the release at 700, far enough down to trigger
		// the refresh.
		for (int y = 120; y <= 700; y += 80)
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 100, y, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 700, 0));
		// Lets a second of time pass so the pull's refresh can run.
		Screens.pass(Duration.ofSeconds(1));
		Screens.waitUntil(() -> rows(bubbles(thread)).size() == 12);
		assertEquals("第1条", said(rows(bubbles(thread)).get(0), R.id.comment_top_content_white));
		// The first page is loaded, so pulling is switched off.
		assertEquals(Mode.DISABLED, pull.getMode());
	}
}
