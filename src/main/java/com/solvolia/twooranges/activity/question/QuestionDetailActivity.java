/*
 * Shows one question's conversation as a pull-to-refresh list and lets the user add text, recorded
 * voice or photo messages to it, or only read it when the question is closed or opened from a
 * welcome or comments screen. Network callbacks from QuestionManager and AuthManager never touch
 * views directly: they post Messages to the handler, which routes them by what code, and list and
 * send results further by the response's resType, to the onDataReadyFor methods. Every outgoing
 * message first gets a local placeholder row keyed by a timestamp tag from prepareForSend; the
 * later reply or error finds that row by the same tag and replaces or flags it. questionList is
 * shared with QuestionDetailAdapter, so each change to it is followed by notifyDataSetChanged.
 */
package com.solvolia.twooranges.activity.question;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.expert.ExpertDetailActivity;
import com.solvolia.twooranges.adapter.QuestionDetailAdapter;
import com.solvolia.twooranges.bean.Expert;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.bean.Question;
import com.solvolia.twooranges.bean.QuestionWelcome;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.AuthManager;
import com.solvolia.twooranges.service.QuestionManager;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.ConstantsApi;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.util.audio.AudioRecorderUtil;
import com.solvolia.twooranges.util.audio.AudioTask;
import com.solvolia.twooranges.view.dialog.ActionSheetDialog;
import com.solvolia.twooranges.view.dialog.ActionSheetDialog.OnSheetItemClickListener;
import com.solvolia.twooranges.view.dialog.ProgressDialog;
import com.solvolia.twooranges.view.dialog.QuestionTimeEndDialog;
import com.solvolia.twooranges.view.dialog.VoiceSearchView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HandlerLeak is suppressed because the handler is an anonymous inner class holding this activity,
 * so queued messages keep the activity alive until they are handled.
 */
@SuppressLint("HandlerLeak")
public class QuestionDetailActivity extends Activity {
	/**
	 * Built in setListAndAdapter over questionList itself, so edits to that list are exactly what
	 * the adapter renders.
	 */
	private QuestionDetailAdapter adapter;
	/**
	 * Fields marked with InjectViewFunction are filled in by MethodUtil.autoInjectAllField in
	 * onCreate and are null before that call.
	 */
	@InjectViewFunction(idValue = R.id.question_detail_view_list)
	private PullToRefreshListView pullDownView;
	@InjectViewFunction(idValue = R.id.question_detail_bom_edittext)
	private EditText editText;
	@InjectViewFunction(idValue = R.id.question_detail_bom_send_txt)
	private TextView sendTxtView;
	@InjectViewFunction(idValue = R.id.question_detail_time_layout)
	private LinearLayout circleTimeLayout;
	@InjectViewFunction(idValue = R.id.question_detail_time_txt)
	private TextView questionTimeView;

	@InjectViewFunction(idValue = R.id.act_question_detail_bom_layout)
	private LinearLayout messageLayout;
	@InjectViewFunction(idValue = R.id.act_question_detail_input_layout)
	private LinearLayout txtLayout;
	@InjectViewFunction(idValue = R.id.act_question_detail_image_layout)
	private LinearLayout imgLayout;
	@InjectViewFunction(idValue = R.id.act_question_detail_speech_layout)
	private LinearLayout mp3ToTxtLayout;
	@InjectViewFunction(idValue = R.id.act_question_detail_input_img)
	private ImageView txtImgView;
	@InjectViewFunction(idValue = R.id.act_question_detail_image_img)
	private ImageView imgSendImgView;
	@InjectViewFunction(idValue = R.id.act_question_detail_speech_img)
	private ImageView mp3ToTxtImgView;

	@InjectViewFunction(idValue = R.id.top_view_right_txt)
	private TextView topRightView;
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;

	@InjectViewFunction(idValue = R.id.question_detail_time_end_layout)
	private LinearLayout timeEndLayout;

	/**
	 * Kept oldest first: older pages are prepended and new sends appended. Rows are either server
	 * replies or local placeholders identified by tagOfTime.
	 */
	private List<Question> questionList = new ArrayList<Question>();

	/**
	 * Input mode chosen in the bottom bar, 0 text, 1 voice, 2 image, as noted in
	 * sendProblemByType; only mode 0 is acted on by the send button.
	 */
	private int sendType = 0;
	public String question_id;

	private AudioRecorderUtil audioUtil;

	private View voiceView = null;
	private VoiceSearchView mShowView = null;
	private float moveY = 0;

	/**
	 * Zero-based index of the last page loaded; loading more asks for searchPage + 1 and the
	 * reply's PAGE value overwrites this.
	 */
	private int searchPage = 0;
	private final static int GET_RESPONSE_DATA_SUCCESS = 10011;
	/**
	 * Kept as a string from the intent; any value above 0 shows the closed view, and "2" also
	 * changes the list filter and the close-button logic.
	 */
	private String question_state = "0";
	private boolean isCallService = false;
	private boolean isFromStart = false;
	private boolean isFirstShow = false;
	private boolean isFromExpertOrScholar = false;
	private boolean isFromComments = false;
	private boolean isFromNotifacation = false;
	/**
	 * One upload map reused by every voice and image send; only its "content" key is written, and
	 * each send overwrites it.
	 */
	private Map<String, String> fileMap;
	/**
	 * Filled from professorInfo on the first list response that has it; until then the top-right
	 * button only shows a failure toast.
	 */
	private Expert expert;
	private String professor_id;
	private String user_id;

	private static final int RESULT_TAKE_PIC_CAMERA = 110012;
	private static final int RESULT_TAKE_PIC_ALBUM = 110013;
	private static final int COMPRESS_IMAGE_SUCCESS = 110014;
	private static final int RESPONSE_ERROR = 110015;

	/**
	 * Camera output file name from uriSaveFromCamera, held in a field so onActivityResult can use
	 * it when the camera returns.
	 */
	private String fName;

	/**
	 * Every callback result arrives here; the unnamed codes 20001, 20002 and 100023 are routed the
	 * same way as the named constants, each to one onDataReadyFor method.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			case RESPONSE_ERROR:
				onDataReadyForSendError(msg.obj);
				break;
			case COMPRESS_IMAGE_SUCCESS:
				onDataReadyForCompressSuccess(msg.obj);
				break;
			case 20001:
				onDataReadyForFailedMessage(msg.obj);
				break;
			case 20002:
				onDataReadyForErrorMessage();
				break;
			case 100023:
				onDataReadyForTimeAlready();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before autoInjectAllField so the annotated view ids can be found, and
		// initInstance runs before initView because initView reads the flags and ids taken from
		// the intent.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_detail);
		MethodUtil.autoInjectAllField(this);
		initInstance();
		initView();
		MethodUtil.cancelNotification(this);
	}

	private void initInstance() {
		// All flags default to false and missing strings stay null, except question_state, which
		// falls back to "0" when empty. With no extras at all every field keeps its initial value.
		Bundle pageData = getIntent().getExtras();
		if (pageData != null) {
			isFromStart = pageData.getBoolean("ISFROMSTART", false);
			isCallService = pageData.getBoolean("CALLSERVICE", false);
			isFirstShow = pageData.getBoolean("ISFIRSTSHOW", false);
			isFromExpertOrScholar = pageData.getBoolean(
					"ISFROMEXPERTORSCHOLAR", false);
			isFromComments = pageData.getBoolean("ISFROMCOMMENTS", false);
			isFromNotifacation = pageData.getBoolean("ISFROMNOTIFACATION",
					false);
			question_state = pageData.getString("QUESTION_STATE");
			question_id = pageData.getString("QUESTION_ID");
			professor_id = pageData.getString("PROFESSOR_ID");
			user_id = pageData.getString("USER_ID");
			if (MethodUtil.isStringEmpty(question_state)) {
				question_state = "0";
			}
		}

	}

	private void initView() {
		titleView
				.setText(isCallService ? R.string.set_call_title
						: R.string.question_title);
		// The countdown text is formatted with a fixed 24-hour span.
		questionTimeView.setText(String.format(
				getString(R.string.question_close_time), "24小时"));
		topRightView.setText(R.string.question_close);

		setViewClickListener();
		setListAndAdapter();

		// question_state is parsed as an integer: "1" or "2" closes the input area, "0" leaves it
		// open, and a non-numeric value is only logged.
		try {
			int position = Integer.parseInt(question_state);
			if (position > 0) {
				closeQuestionView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Service calls, comment views and the welcome screen have no countdown or close button;
		// comment and welcome entries also hide the whole input bar.
		if (isCallService || isFromComments || isFromStart) {
			circleTimeLayout.setVisibility(View.GONE);
			topRightView.setVisibility(View.GONE);
			if (isFromComments || isFromStart) {
				timeEndLayout.setVisibility(View.GONE);
				messageLayout.setVisibility(View.GONE);
			}

			if (isCallService) {
				editText.setHint(R.string.question_callservice_hint);
			}
		}

		// The welcome path builds two local rows from the QuestionWelcome parcelable, title then
		// content, and never contacts the server, so pulling for more is disabled.
		if (isFromStart) {
			QuestionWelcome questionWelcome = (QuestionWelcome) getIntent()
					.getExtras().getParcelable("QUESTIONWELCOME");
			questionList.add(new Question(questionWelcome.id, questionWelcome.title,
					"11welcome", ""));
			questionList.add(new Question("3", questionWelcome.content,
					"11welcome", ""));
			adapter.notifyDataSetChanged();
			pullDownView.setMode(Mode.DISABLED);
		} else {
			// Without a session, login() signs in with stored credentials and onDataReadyForLogin
			// then makes this same first getProblemsList call.
			if (((TwoOrangesApplication) getApplication()).getIsLogin()) {
				getProblemsList(question_id, false, false, true);
			} else {
				login();
			}
		}

	}

	private void setViewClickListener() {
		// For entries from the first-show flow or a notification, MainActivity is brought back
		// with CLEAR_TOP, passing ISFIRSTSHOW on, before this screen finishes; any other entry
		// simply finishes.
		backView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isFirstShow || isFromNotifacation) {
					Intent intent = new Intent(QuestionDetailActivity.this,
							MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if (isFirstShow) {
						intent.putExtra("ISFIRSTSHOW", isFirstShow);
					}
					startActivity(intent);
				}
				finish();

			}
		});
		// Moves to the comments screen with the loaded expert and reports RESULT_OK to the caller
		// before finishing; with no expert yet it stays and shows a toast.
		topRightView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (expert != null) {
					Intent intent = new Intent(QuestionDetailActivity.this,
							QuestionCommentsActivity.class);
					intent.putExtra("QUESTION_ID", question_id);
					intent.putExtra("EXPERT", expert);
					intent.putExtra("ISFIRSTSHOW", isFirstShow);
					startActivity(intent);
					setResult(RESULT_OK);
					finish();
				} else {
					MethodUtil
							.showToast(
									QuestionDetailActivity.this,
									getString(R.string.question_to_comment_failed));
				}

			}
		});
		sendTxtView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MethodUtil.hideSoftInput(editText);
				sendProblemByType();
			}
		});
		// The timer layout's first two children are toggled as a pair, so after any tap exactly
		// one of them is visible.
		circleTimeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isShow = circleTimeLayout.getChildAt(0).getVisibility() == View.VISIBLE;
				circleTimeLayout.getChildAt(0).setVisibility(
						isShow ? View.GONE : View.VISIBLE);
				circleTimeLayout.getChildAt(1).setVisibility(
						isShow ? View.VISIBLE : View.GONE);
			}
		});
		// The keyboard's send action reuses the send button's click path; returning false lets the
		// editor continue its default handling.
		editText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendTxtView.performClick();
				}
				return false;
			}
		});

		// A gap of more than 100 px between the window root and this layout is treated as the soft
		// keyboard being open, and the list is scrolled to its last row. The listener runs on
		// every layout pass, so it re-scrolls whenever the gap stays above that size.
		final View activityRootView = findViewById(R.id.act_question_detail_out_layout);  
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(  
		     new OnGlobalLayoutListener() {  
		        @Override  
		        public void onGlobalLayout() {  
		        	boolean keyboardShow = activityRootView.getRootView().getHeight() - activityRootView.getHeight() > 100; 
		            if(keyboardShow){
		            	pullDownView.getRefreshableView().setSelection(questionList.size());
		            }
		         }  
		     }  
		);
		
		txtLayout.setOnClickListener(layoutClickListener);
		imgLayout.setOnClickListener(layoutClickListener);
		mp3ToTxtLayout.setOnTouchListener(touchListener);
	}

	/**
	 * Shared by the text and image buttons; their view tags hold the mode number and must parse as
	 * an integer. Any audio playing in the list is stopped first.
	 */
	private OnClickListener layoutClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int tag = Integer.parseInt(String.valueOf(v.getTag()));
			sendType = tag;
			adapter.setMediaToPlayOrPause(false, 0);
			RelativeLayout rel = (RelativeLayout) findViewById(R.id.act_question_detail_bom_edit_layout);
			// Modes below 2 show the edit box and reserve 106 dp under the list; image mode hides
			// it and reserves only 46 dp. For example tag 2 gives a bottom margin of dip2px(46).
			rel.setVisibility(tag < 2 ? View.VISIBLE : View.GONE);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pullDownView
					.getLayoutParams();
			layoutParams.setMargins(
					0,
					0,
					0,
					tag < 2 ? MethodUtil.dip2px(QuestionDetailActivity.this,
							106) : MethodUtil.dip2px(
							QuestionDetailActivity.this, 46));
			pullDownView.setLayoutParams(layoutParams);

			// Tag 0 highlights the text icon and opens the keyboard; any other tag highlights the
			// image icon and offers camera or album, whose results come back through
			// onActivityResult.
			if (tag == 0) {
				txtImgView.setImageResource(R.drawable.question_input_select);
				mp3ToTxtImgView
						.setImageResource(R.drawable.question_voice_bg);
				imgSendImgView.setImageResource(R.drawable.question_img_bg);
				MethodUtil.showSoftInput(editText);
			} else {
				txtImgView.setImageResource(R.drawable.question_input_bg);
				mp3ToTxtImgView
						.setImageResource(R.drawable.question_voice_bg);
				imgSendImgView
						.setImageResource(R.drawable.question_img_select);

				new ActionSheetDialog(QuestionDetailActivity.this).builder()
						.setCancelable(true).setCanceledOnTouchOutside(true)
						.addSheetItem(getString(R.string.expert_select_by_c),
								new OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										startCameraForSetting();
									}
								})
						.addSheetItem(getString(R.string.expert_select_by_g),
								new OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										startAlbumForSetting();
									}
								}).show();
			}

		}
	};

	/**
	 * Drives press-and-hold voice recording on the voice button and on the overlay it shows.
	 * Returning true for every event keeps the view receiving the move, up and cancel events of
	 * the gesture.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// Pressing switches to voice mode, hides the edit box, records the start Y used for
			// the cancel gesture and starts recording through showVoiceDialog.
			case MotionEvent.ACTION_DOWN:
				adapter.setMediaToPlayOrPause(false, 0);
				sendType = 1;

				moveY = event.getY();
				RelativeLayout rel = (RelativeLayout) findViewById(R.id.act_question_detail_bom_edit_layout);
				rel.setVisibility(View.GONE);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pullDownView
						.getLayoutParams();
				layoutParams.setMargins(0, 0, 0,
						MethodUtil.dip2px(QuestionDetailActivity.this, 46));
				pullDownView.setLayoutParams(layoutParams);

				txtImgView.setImageResource(R.drawable.question_input_bg);
				mp3ToTxtImgView
						.setImageResource(R.drawable.question_voice_select);
				imgSendImgView.setImageResource(R.drawable.question_img_bg);

				showVoiceDialog();
				break;
			// On release the recording is sent unless the overlay reports its cancel state, in
			// which case recording is only stopped.
			case MotionEvent.ACTION_UP:
				if (!mShowView.getIsCancelSend()) {
					takeDataToSendVoice(-1);
				} else {
					audioUtil.stopRecording();
				}
				voiceView.setVisibility(View.GONE);
				mShowView.setTimeToEnd(false);

				break;
			case MotionEvent.ACTION_CANCEL:
				audioUtil.stopRecording();
				voiceView.setVisibility(View.GONE);
				mShowView.setTimeToEnd(false);
				break;
			// Two thresholds give hysteresis: state 1 is set only when the finger is back within
			// 10 px of the press point and voice_txt is hidden, state 0 only after moving more
			// than 14 dp with voice_txt shown, so movement between the two changes nothing.
			case MotionEvent.ACTION_MOVE:
				float eY = event.getY();
				if (Math.abs(eY - moveY) < 10
						&& mShowView.voice_txt.getVisibility() == View.GONE) {
					mShowView.showCancelTextOrNormal(1);

				} else if (Math.abs(eY - moveY) > MethodUtil.dip2px(
						QuestionDetailActivity.this, 14)
						&& mShowView.voice_txt.getVisibility() == View.VISIBLE) {
					mShowView.showCancelTextOrNormal(0);

				}
				break;

			}
			return true;
		}
	};

	/**
	 * Set by onScroll when the last row is visible; onScrollStateChanged consumes it to clear the
	 * adapter's bottom flag.
	 */
	private boolean isEnd = false;

	/**
	 * The overlay view and recorder are created once and reused, but each recording gets a new MP3
	 * path. ConstantsApi.MP3_AUDIO_FILE is static and overwritten here, and takeDataToSendVoice
	 * reads it back, so the file sent is the one from the latest recording started.
	 */
	private void showVoiceDialog() {
		if (mShowView == null) {
			mShowView = new VoiceSearchView();
			// The overlay's positive button sends with a fixed duration of 60 seconds instead of
			// the measured one.
			mShowView.setPositiveButton(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					takeDataToSendVoice(60);
				}
			});
		}
		// Makes sure the audio directory exists before the recorder writes into it.
		File mediaPath = new File(ConstantsApi.MEDIA_AUDIO_PATH);
		if (!mediaPath.exists()) {
			mediaPath.mkdirs();
		}

		if (audioUtil == null) {
			audioUtil = new AudioRecorderUtil(ConstantsApi.RAW_AUDIO_FILE);
		}
		ConstantsApi.MP3_AUDIO_FILE = ConstantsApi.MEDIA_AUDIO_PATH + "/audio_"
				+ MethodUtil.getTimeForFileNameByDate(null) + ".mp3";
		audioUtil.startRecording(QuestionDetailActivity.this,
				ConstantsApi.MP3_AUDIO_FILE);

		// Only the first call adds the overlay to the root layout at full size and attaches the
		// recording touch listener to it.
		if (voiceView == null) {
			voiceView = mShowView.createVoiceSearchView(this);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.act_question_detail_out_layout);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layout.addView(voiceView, layoutParams);
			voiceView.setOnTouchListener(touchListener);
		} else {
			voiceView = mShowView.createVoiceSearchView(this);
		}
		voiceView.setVisibility(View.VISIBLE);
	}

	/**
	 * A time of -1 means measure: whole seconds since the recorder started, truncated. For example
	 * a start at 1,000 ms and a release at 3,900 ms gives 2. A result of 0, any press shorter than
	 * one second, stops recording without sending and shows a toast.
	 */
	private void takeDataToSendVoice(int time) {
		if (time == -1) {
			long currentTime = System.currentTimeMillis();
			time = (int) ((currentTime - audioUtil.getStartTime()) / 1000);
		}
		final int t = time;
		if (time > 0) {
			// Stopping, converting and sending all happen inside AudioTask in that order, so the
			// upload is given the converted file.
			new AudioTask(new AudioTask.doAudioChanges() {
				@Override
				public void onDoAudio() {
					audioUtil.stopRecordingAndConvertFile();
					if (fileMap == null) {
						fileMap = new HashMap<String, String>();
					}
					fileMap.put("content", ConstantsApi.MP3_AUDIO_FILE);
					sendProblemByVoice(fileMap, ConstantsApi.MP3_AUDIO_FILE,
							String.valueOf(t), false);
				}
			}).execute();
		} else {
			audioUtil.stopRecording();
			MethodUtil.showToast(QuestionDetailActivity.this,
					getString(R.string.question_voice_send_time_failed));
		}

	}

	/**
	 * Only text mode sends from the button. The button is disabled here and re-enabled in
	 * prepareForSend, which blocks double sends; blank input only shows a toast.
	 */
	private void sendProblemByType() {
		// 0:文字，1：语音，2：图片
		if (sendType == 0) {
			if (!MethodUtil.getTextIsNullOrLengthIsZero(editText)) {
				sendTxtView.setEnabled(false);
				sendProblemByTxt(editText.getText().toString().trim(), false);
			} else {
				MethodUtil
						.showToast(this, getString(R.string.want_question_failed));
			}

		}
	}

	/**
	 * The adapter gets the shared list, the three row click listeners and a callback it can use to
	 * scroll to the last row.
	 */
	private void setListAndAdapter() {
		pullDownView.setOnRefreshListener(new ListenerForPuller());
		adapter = new QuestionDetailAdapter(this, questionList,
				showImgClickListener, expertDetailClickListener,
				reSendClickListener, new NotifyDataForAdapter() {

					@Override
					public void notifyData() {
						pullDownView.getRefreshableView()
								.setSelection(questionList.size());
					}
				});
		pullDownView.setAdapter(adapter);
		pullDownView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (isEnd && adapter.isToListViewBottom()) {
					isEnd = false;
					adapter.setToListViewBottom(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The last row is visible when the first visible index plus the visible count
				// equals the total; for example 20 rows, 5 visible and the first at 15.
				if (((totalItemCount - visibleItemCount) == firstVisibleItem)
						&& (totalItemCount > 0) && (firstVisibleItem >= 0)) {
					isEnd = true;
				}

			}
		});
	}

	/**
	 * Row views carry their list position as tag; an unparsable tag leaves -1 and nothing happens.
	 * The row's img_url is trimmed and opened in the image viewer.
	 */
	private OnClickListener showImgClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = -1;
			try {
				position = Integer.parseInt(String.valueOf(v.getTag()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (position > -1) {
				Question question = questionList.get(position);
				String url = question.img_url.trim();
				Intent intent = new Intent(QuestionDetailActivity.this,
						QuestionShowImgActivity.class);
				intent.putExtra("IMG_URL", url);
				startActivity(intent);
			}

		}
	};

	/**
	 * Opens the expert profile with the expert taken from the list response; NO_HISTORY keeps that
	 * screen out of the back stack once it is left.
	 */
	private OnClickListener expertDetailClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(QuestionDetailActivity.this,
					ExpertDetailActivity.class);
			intent.putExtra("FROMCOMMENT", true);
			intent.putExtra("ISEXPERTORSCHOLAR", isFromExpertOrScholar);
			intent.putExtra("EXPERT", expert);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	};

	/**
	 * Resends a failed row found by its tag position, choosing the path by what the row kept: a
	 * local image path first, then a voice file, otherwise its text. The image path calls
	 * prepareForSend here because sendProblemByImg does not; the voice and text senders call it
	 * themselves with isResend true, which resets the existing row instead of adding one.
	 */
	private OnClickListener reSendClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = -1;
			try {
				position = Integer.parseInt(String.valueOf(v.getTag()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (position > -1) {
				Question question = questionList.get(position);

				if (question.default_img_url != null) {
					if (fileMap == null) {
						fileMap = new HashMap<String, String>();
					}
					fileMap.put("content", question.default_img_url);
					String t = prepareForSend(2, null, question.default_img_url,
							null, null, true);
					sendProblemByImg(fileMap, question.default_img_url, t);
				} else if (question.default_voice_url != null) {
					if (fileMap == null) {
						fileMap = new HashMap<String, String>();
					}
					fileMap.put("content", question.default_voice_url);
					sendProblemByVoice(fileMap, question.default_voice_url,
							question.video_times, true);

				} else {
					String content = question.content;
					sendProblemByTxt(content, true);
				}

			}

		}
	};

	/**
	 * Swaps the input bar for the end panel and leaves 64 dp under the list for it. The two
	 * end-panel buttons lead back to MainActivity, each passing its view tag as an integer.
	 */
	private void closeQuestionView() {
		timeEndLayout.setVisibility(View.VISIBLE);
		messageLayout.setVisibility(View.GONE);
		circleTimeLayout.setVisibility(View.GONE);
		titleView.setText(R.string.question_title_end);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pullDownView
				.getLayoutParams();
		layoutParams
				.setMargins(0, 0, 0, MethodUtil.dip2px(this, 64));
		pullDownView.setLayoutParams(layoutParams);

		LinearLayout questionExpert = (LinearLayout) findViewById(R.id.question_detail_time_end_left_lin);
		LinearLayout questionScholar = (LinearLayout) findViewById(R.id.question_detail_time_end_right_lin);
		questionExpert.setOnClickListener(toQuestionViewListener);
		questionScholar.setOnClickListener(toQuestionViewListener);
	}

	private OnClickListener toQuestionViewListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(QuestionDetailActivity.this,
					MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("IS_QUESTION_EXPERT_OR_SCHOLAR",
					Integer.parseInt(String.valueOf(v.getTag())));
			startActivity(intent);

		}
	};

	/**
	 * Pulling from the top loads the next older page.
	 */
	private class ListenerForPuller implements OnRefreshListener {

		@SuppressWarnings("rawtypes")
		@Override
		public void onRefresh(PullToRefreshBase refreshView) {
			getProblemsList(question_id, true, false, false);
		}

	}

	/**
	 * 显示提问时间已到的界面
	 */
	private void showViewWhenTimeIsAlready() {
		// The dialog's first button listener is empty; the second finishes this screen.
		closeQuestionView();
		QuestionTimeEndDialog questionTimeEndDialog = new QuestionTimeEndDialog(
				this, null, null, null, new OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				}, new OnClickListener() {

					@Override
					public void onClick(View v) {
						QuestionDetailActivity.this.finish();
					}
				});
		questionTimeEndDialog.show();
	}

	/**
	 * 获取问题回复列表
	 */
	public void getProblemsList(String question_id, final boolean loadMore,
			boolean isShow, final boolean isCache) {
		// A null id makes the call do nothing, so a new question without an id loads no list.
		if (question_id != null) {
			this.question_id = question_id;
			// Loading more asks for the page after searchPage; a fresh load restarts at page 0 and
			// can show a progress dialog.
			int page = searchPage;
			if (loadMore) {
				page = page + 1;
			} else {
				if (isShow) {
					ProgressDialog.show(QuestionDetailActivity.this, false,
							true);
				}
				page = 0;
			}
			final int p = page;

			QuestionManager questionManager = new QuestionManager();
			// The last argument turns the cache off for load-more requests whatever isCache says.
			questionManager.getProblemsList(question_id, page,
					"2".equals(question_state) ? null : "1", user_id,
					new IJSONResponseCallback() {

						@Override
						public void handleResponse(JSONObject response) {
							try {
								// ISMORE and PAGE travel inside the response so
								// onDataReadyForGetData knows whether to prepend and which page is
								// now loaded.
								response.put("ISMORE", loadMore);
								response.put("PAGE", p);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// A fresh load also hands SetMessageToSend a RefreshView that repeats
							// this call with the same arguments, posted on the handler; load-more
							// replies get no such hook. Both pass 0 as the type, which
							// onDataReadyForProcessData treats as a list page.
							if (!loadMore) {
								MethodUtil.SetMessageToSend(
										QuestionDetailActivity.this, "pageNum",
										"", response, handler, 0,
										GET_RESPONSE_DATA_SUCCESS,
										question_id, loadMore, isShow, isCache,
										new RefreshView() {

											@Override
											public void refresh(
													final String question_id,
													final boolean loadMore,
													final boolean isShow,
													final boolean isCache) {
												handler.post(new Runnable() {

													@Override
													public void run() {
														getProblemsList(
																question_id,
																loadMore,
																isShow, isCache);
													}
												});
											}
										});
							} else {
								MethodUtil.SetMessageToSend(
										QuestionDetailActivity.this, "pageNum",
										"", response, handler, 0,
										GET_RESPONSE_DATA_SUCCESS);
							}

						}

						@Override
						public void handleError(int code) {
							// Errors on a cache-enabled request are not shown; otherwise message
							// 20002 brings the network error toast.
							if (!isCache) {
								handler.sendEmptyMessage(20002);
							}
						}
					}, this, loadMore ? false : isCache);
		}

	}

	/**
	 * 发送文字请求
	 */
	private void sendProblemByTxt(final String content, boolean isResend) {
		// prepareForSend adds or resets the placeholder row and returns its tag, which is copied
		// into the response as TAGOFTIME so the reply can find that row. The request is marked pay
		// when the screen was opened from an expert or scholar, free otherwise.
		String t = prepareForSend(1, content, null, null, null, isResend);
		String city = ((TwoOrangesApplication) getApplication()).getMyCity();
		final String t2 = t;
		new QuestionManager().sendProblemQuestionByTxt(content, city,
				question_id, professor_id, null, isFromExpertOrScholar ? "pay"
						: "free", new IJSONResponseCallback() {
					@Override
					public void handleResponse(JSONObject response) {
						try {
							response.put("TAGOFTIME", t2);
						} catch (Exception e) {

						}
						sendMessageSuccessOrNot(response, t2, 1);
					}

					@Override
					public void handleError(int code) {
						// A failure posts only the tag, with no comma, so onDataReadyForSendError
						// falls back to the generic request error text.
						Message msg = new Message();
						msg.obj = t2;
						msg.what = RESPONSE_ERROR;
						handler.sendMessage(msg);
					}
				}, this, false);

	}

	/**
	 * 发送图片请求
	 */
	private void sendProblemByImg(Map<String, String> maps, final String urlStr,
			final String t2) {
		// Unlike the text and voice senders this does not call prepareForSend; callers must
		// already have created or reset the row and pass its tag. IMG_URL is added to the reply so
		// the confirmed row keeps the local path.
		String city = ((TwoOrangesApplication) getApplication()).getMyCity();
		new QuestionManager().sendProblemQuestionByImg(maps, city,
				question_id, professor_id, null, isFromExpertOrScholar ? "pay"
						: "free", new IJSONResponseCallback() {
					@Override
					public void handleResponse(JSONObject response) {
						try {
							response.put("TAGOFTIME", t2);
							response.put("IMG_URL", urlStr);
						} catch (Exception e) {
							e.printStackTrace();
						}
						sendMessageSuccessOrNot(response, t2, 2);

					}

					@Override
					public void handleError(int code) {
						Message msg = new Message();
						msg.obj = t2;
						msg.what = RESPONSE_ERROR;
						handler.sendMessage(msg);
					}
				}, this, false);
	}

	/**
	 * 发送语音请求
	 */
	private void sendProblemByVoice(Map<String, String> maps,
			final String urlStr, final String time, boolean isResend) {
		// VOICE_URL and VOICE_TIME are added to the reply so the row that replaces the placeholder
		// keeps the local file and its duration.
		String t = prepareForSend(3, null, null, urlStr, time, isResend);
		final String t2 = t;
		new QuestionManager().sendProblemQuestionByVoice(maps, question_id,
				professor_id, null, time, new IJSONResponseCallback() {
					@Override
					public void handleResponse(JSONObject response) {

						try {
							response.put("TAGOFTIME", t2);
							response.put("VOICE_URL", urlStr);
							response.put("VOICE_TIME", time);
						} catch (Exception e) {
							e.printStackTrace();
						}
						sendMessageSuccessOrNot(response, t2, 3);
					}

					@Override
					public void handleError(int code) {
						Message msg = new Message();
						msg.obj = t2;
						msg.what = RESPONSE_ERROR;
						handler.sendMessage(msg);
					}
				}, this, false);

	}

	/*---------------------------------- 自动登录 --------------------------------------------------*/
	private void login() {
		// Reads the saved name and password, signs in, and adds them to the response so
		// onDataReadyForLogin can store them again; the reply is delivered with type 4.
		ProgressDialog.show(QuestionDetailActivity.this, false, true);
		final String name = MethodUtil
				.getOrSaveDataToSQLLite(QuestionDetailActivity.this,
						"pref_is_login_name", null, "get", "", "")
				.toString();
		final String pwd = MethodUtil
				.getOrSaveDataToSQLLite(QuestionDetailActivity.this,
						"pref_is_login_pwd", null, "get", "", "")
				.toString();
		new AuthManager().login(name, pwd, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject response) {
				try {
					response.put("LOGIN_NAME", name);
					response.put("LOGIN_PWD", pwd);
					MethodUtil.SetMessageToSend(QuestionDetailActivity.this,
							"id", "", response, handler, 4,
							GET_RESPONSE_DATA_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void handleError(int code) {
				handler.sendEmptyMessage(20002);
			}
		}, this, false);
	}

	/*---------------------------------- handler方法 --------------------------------------------------*/

	/**
	 * 处理返回数据 0：获取回复列表 1/2/3： 发送问题 4：自动登录
	 */
	private void onDataReadyForProcessData(final Object obj) {
		// Dispatches on resType: 0 a list page, 1 to 3 a text, image or voice send, 4 a login.
		// IMG_URL, VOICE_URL and VOICE_TIME come back as empty strings for replies that lack them.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				JSONObject jsonObject = (JSONObject) obj;
				int type = jsonObject.optInt("resType");
				String imgUrl = jsonObject.optString("IMG_URL");
				String voiceRrl = jsonObject.optString("VOICE_URL");
				String voiceTime = jsonObject.optString("VOICE_TIME");
				switch (type) {
				case 0:
					onDataReadyForGetData(jsonObject);
					break;
				case 1:
				case 2:
				case 3:
					onDataReadyForGetDataForSend(jsonObject, type, imgUrl,
							voiceRrl, voiceTime);
					break;
				case 4:
					onDataReadyForLogin(jsonObject);
				}

			}
		});

	}

	/**
	 * 处理自动登录的返回
	 */
	private void onDataReadyForLogin(final Object obj) {
		// Marks the session as logged in, stores the member and the credentials with auto-login
		// on, then loads the list preferring the cache, just as initView does for an existing
		// session.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((TwoOrangesApplication) getApplication()).setIsLogin(true);
				JSONObject json = (JSONObject) obj;
				String name = json.optString("LOGIN_NAME");
				String pwd = json.optString("LOGIN_PWD");
				Member mem = new Member(json);
				((TwoOrangesApplication) getApplication()).setMember(mem);
				MethodUtil.getOrSaveDataToSQLLite(
						QuestionDetailActivity.this,
						"pref_is_login_name", name, "set", "", "");
				MethodUtil.getOrSaveDataToSQLLite(
						QuestionDetailActivity.this,
						"pref_is_login_pwd", pwd, "set", "", "");
				MethodUtil.getOrSaveDataToSQLLite(
						QuestionDetailActivity.this,
						"pref_is_autologin", true, "set", true, true);
				getProblemsList(question_id, false, false, true);

			}
		});

	}

	/**
	 * 处理发送文字、语音、图片的错误情况
	 */
	private void onDataReadyForSendError(final Object obj) {
		// obj is either a bare tag or "tag,message" from sendMessageSuccessOrNot and is split at
		// the first comma. For example "T9,busy" gives tag T9 and the toast busy, while "T9" alone
		// shows request_error. Every row with that tag is flagged failed and no longer uploading.
		String t = obj.toString();
		String msg = getResources().getString(R.string.request_error);
		int index = t.indexOf(",");
		if (index != -1) {
			msg = t.substring(index + 1, t.length());
			t = t.substring(0, index);
		}
		MethodUtil.showToast(this, msg);
		int size = questionList.size();
		for (int i = 0; i < size; i++) {
			Question question = questionList.get(i);
			if (question.tagOfTime != null && question.tagOfTime.equals(t)) {
				question.setIsError(true);
				question.setIsUpload(false);
				questionList.set(i, question);
			}
		}

		adapter.setToListViewBottom(true);
		adapter.notifyDataSetChanged();
		// Scrolling to the end is skipped when the list holds two rows or fewer.
		if (questionList.size() > 2) {
			pullDownView.getRefreshableView().setSelection(questionList.size());
		}
	}

	/**
	 * 处理图片压缩完成后发送
	 */
	private void onDataReadyForCompressSuccess(final Object obj) {
		// obj is expected to read "tag+path" and is split at the first plus sign. The path is
		// stored on the matching row as default_img_url, which reSendClickListener later reuses,
		// and is then uploaded. Without a plus sign nothing is sent, but the progress dialog is
		// still cancelled.
		CLog.info(QuestionDetailActivity.this,
				"onDataReadyForCompressSuccess !");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (obj != null && obj.toString().indexOf("+") != -1) {
					if (fileMap == null) {
						fileMap = new HashMap<String, String>();
					}
					String o = obj.toString().trim();
					int index = o.indexOf("+");
					String t = o.substring(0, index);
					String content = o.substring(index + 1, o.length());
					fileMap.put("content", content);

					int size = questionList.size();
					for (int i = 0; i < size; i++) {
						Question question = questionList.get(i);
						if (question.tagOfTime != null
								&& question.tagOfTime.equals(t)) {
							question.setDefault_img_url(content);
							questionList.set(i, question);
						}
					}

					sendProblemByImg(fileMap, content, t);
				}
				ProgressDialog.cancel();

			}
		});

	}

	/**
	 * 获取回复列表之后的处理逻辑
	 */
	private void onDataReadyForGetData(JSONObject jsonObject) {
		// Ends the pull animation first, whatever the reply holds.
		if (pullDownView != null) {
			pullDownView.onRefreshComplete();
		}
		boolean isMore = false;
		if (jsonObject != null) {
			isMore = jsonObject.optBoolean("ISMORE", false);
		}
		int size = questionList.size();
		boolean isHasImages = false;
		boolean isShowCircleTime = true;
		JSONArray jsonArray = null;
		try {
			// The reply's PAGE becomes the current page, and the expert is taken from
			// professorInfo only the first time it appears.
			searchPage = jsonObject.optInt("PAGE");
			jsonArray = jsonObject.optJSONArray("slove");
			if (expert == null
					&& jsonObject.optJSONObject("professorInfo") != null) {
				expert = new Expert(jsonObject.optJSONObject("professorInfo"));
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A fresh load replaces the whole list. is_slove 0 while the close button shows hides it
		// and changes the hint; any other is_slove, -1 when absent, shows it unless this is a
		// service call, comment view, welcome screen or state "2".
		if (!isMore) {
			questionList.clear();
			int is_slove = jsonObject.optInt("is_slove", -1);
			if (topRightView.getVisibility() == View.VISIBLE && is_slove == 0) {
				editText.setHint(R.string.question_close_info);
				topRightView.setVisibility(View.GONE);
			} else if (is_slove != 0 && !isCallService && !isFromComments && !isFromStart && !question_state.equals("2")) {
				editText.setHint(R.string.question_close_comment_hint);
				topRightView.setVisibility(View.VISIBLE);
			}
		}
		if (jsonArray != null) {
			int arraySizes = jsonArray.length();

			List<Question> quesList = new ArrayList<Question>();
			for (int i = 0; i < arraySizes; i++) {
				Question question = null;
				try {
					question = new Question((JSONObject) jsonArray.get(i));
					// Any row of type free hides the countdown further down.
					if (question.type.equals("free")) {
						isShowCircleTime = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!MethodUtil.isStringEmpty(question.img_url)) {
					isHasImages = true;
				}
				quesList.add(question);
			}

			// Prepends the page in its own order by inserting from its last row backwards: with
			// list [C, D] and page [A, B], B goes in first giving [B, C, D], then A gives [A, B,
			// C, D].
			for (int i = quesList.size() - 1; i > -1; i--) {
				questionList.add(0, quesList.get(i));
			}
		}

		int pageCount = jsonObject.optInt("pageNum");
		// After older rows are added the list selects the first previously shown row, whose index
		// equals the number of rows added, 100 px from the top, so the rows being read stay in
		// place.
		if (isMore) {
			adapter.setToListViewBottom(false);
			adapter.notifyDataSetChanged();
			if (questionList.size() > size) {
				int c = questionList.size() - size;
				pullDownView.getRefreshableView().setSelectionFromTop(c, 100);
			}

		} else {
			// A fresh load with more than two rows scrolls to the end; the adapter's bottom flag
			// is set only when some row has an image.
			if (questionList.size() > 2) {
				adapter.setToListViewBottom(isHasImages);
				adapter.notifyDataSetChanged();
				pullDownView.getRefreshableView().setSelection(
						questionList.size());
				ProgressDialog.cancel();
			} else {
				adapter.notifyDataSetChanged();
				ProgressDialog.cancel();
			}
		}
		if (!isShowCircleTime) {
			circleTimeLayout.setVisibility(View.GONE);
		}
		// Pulling is disabled on the last page, for example pageNum 3 with searchPage 2; otherwise
		// pull from start stays on for the next older page.
		pullDownView.setMode((pageCount == (searchPage + 1)) ? Mode.DISABLED
				: Mode.PULL_FROM_START);

	}

	/**
	 * 处理提问时间已到
	 */
	private void onDataReadyForTimeAlready() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showViewWhenTimeIsAlready();
			}
		});

	}

	/**
	 * 处理发送文字、语音、图片之后的返回值
	 */
	private void onDataReadyForGetDataForSend(JSONObject obj, int position,
			String imgUrl, String voiceUrl, String time) {

		// Builds the confirmed row from the reply, restores its local image or voice path and
		// duration plus the current member id, and replaces every placeholder carrying the same
		// tag.
		int size = questionList.size();
		String t = obj.optString("TAGOFTIME");
		Question question1 = new Question(obj);
		question1.setDefault_url(position, imgUrl, voiceUrl, time);
		question1.setUser_id(((TwoOrangesApplication) getApplication())
				.getMember().id);

		for (int i = 0; i < size; i++) {
			Question question = questionList.get(i);
			if (question.tagOfTime != null && question.tagOfTime.equals(t)) {
				questionList.set(i, question1);
			}
		}
		// The first message of a new question has no question id yet; the reply supplies it and
		// the professor id, so later sends and loads attach to that question.
		if (question_id == null) {
			question_id = question1.id;
			professor_id = question1.professor_id;
		}

		adapter.setToListViewBottom(true);
		adapter.notifyDataSetChanged();
		if (questionList.size() > 2) {
			pullDownView.getRefreshableView().setSelection(questionList.size());
		}
	}

	/**
	 * 发出请求前准备数据
	 */
	private String prepareForSend(final int position, final String content,
			final String imgUrl, final String voiceUrl, final String time,
			final boolean isResend) {
		// The tag is a timestamp from getTimeForFileNameByDate and is returned at once.
		// runOnUiThread runs the row work immediately when called on the UI thread but only posts
		// it from any other thread, so there the tag can be returned before the row exists.
		final String t = MethodUtil.getTimeForFileNameByDate(null);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Re-enables the send button disabled in sendProblemByType and clears the input,
				// for every send type.
				sendTxtView.setEnabled(true);
				editText.setText("");
				// A new send appends a placeholder marked uploading, holding the local content,
				// the current member id, a minute-precision date and the tag.
				if (!isResend) {
					Question question = new Question();
					question.setIsUpload(true);
					question.setContent(content);
					question.setAll_url(position, imgUrl, voiceUrl, time);

					question.setUser_id(((TwoOrangesApplication) getApplication())
							.getMember().id);

					question.setCreate_date(MethodUtil
							.getTimeForFileNameByDate("yyyy-MM-dd HH:mm"));
					question.setTagOfTime(t);

					questionList.add(question);
				} else {
					// A resend finds rows by their text, local image path or local voice path,
					// gives each match the new tag and resets it to uploading without error; every
					// matching row is updated.
					int size = questionList.size();
					for (int i = 0; i < size; i++) {
						Question question = questionList.get(i);
						if ((!MethodUtil.isStringEmpty(content) && content
								.equals(question.content))) {
							question.setTagOfTime(t);
							question.setIsUpload(true);
							question.setIsError(false);
							questionList.set(i, question);
						} else if (!MethodUtil.isStringEmpty(imgUrl)
								&& imgUrl.equals(question.default_img_url)) {
							question.setTagOfTime(t);
							question.setIsUpload(true);
							question.setIsError(false);
							questionList.set(i, question);
						} else if (!MethodUtil.isStringEmpty(voiceUrl)
								&& voiceUrl.equals(question.default_voice_url)) {
							question.setTagOfTime(t);
							question.setIsUpload(true);
							question.setIsError(false);
							questionList.set(i, question);
						}

					}
				}
				adapter.setToListViewBottom(true);
				adapter.notifyDataSetChanged();
				if (questionList.size() > 2) {
					pullDownView.getRefreshableView()
							.setSelection(questionList.size());
				}
			}
		});
		return t;
	}

	/**
	 * 处理请求出错的情况 如果是发送信息--提示失败原因
	 */
	private void onDataReadyForFailedMessage(final Object obj) {
		// The message is shown as given unless it contains the list failure text; then, when the
		// list view has exactly two children, it becomes a return or load failure message by
		// whether the list is empty and pulling is disabled, and otherwise nothing is shown.
		ProgressDialog.cancel();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (pullDownView != null) {
					pullDownView.onRefreshComplete();
				}
				sendTxtView.setEnabled(true);
				String s = obj.toString();
				String returnStr = getString(R.string.infor_list_return_failed);
				if (s != null && s.length() > 0 && s.indexOf(returnStr) != -1) {
					if (pullDownView.getChildCount() == 2) {
						if (questionList.size() == 0) {
							s = getString(R.string.infor_list_return_failed);
						} else {
							s = getString(R.string.infor_list_load_failed);
						}
						pullDownView.setMode(Mode.DISABLED);
					} else {
						s = "";
					}
				}
				if (s.length() > 0) {
					MethodUtil.showToast(QuestionDetailActivity.this, s);
				}

			}
		});

	}

	/**
	 * 提示网络错误
	 */
	private void onDataReadyForErrorMessage() {
		// Re-enables sending and ends any pull animation so the screen is usable after a network
		// error.
		ProgressDialog.cancel();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				sendTxtView.setEnabled(true);
				if (pullDownView != null) {
					pullDownView.onRefreshComplete();
				}
				MethodUtil.showToast(QuestionDetailActivity.this, getResources()
						.getString(R.string.request_error));
			}
		});

	}

	/*---------------------------------- 拍照方法 --------------------------------------------------*/

	private void startCameraForSetting() {
		// uriSaveFromCamera returns the output Uri and a file name; the name is kept in fName
		// because the result is handled later in onActivityResult.
		Intent intent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		Object[] objects = MethodUtil
				.uriSaveFromCamera(QuestionDetailActivity.this);
		Uri mUri = (Uri) objects[0];
		fName = String.valueOf(objects[1]);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
		startActivityForResult(intent, RESULT_TAKE_PIC_CAMERA);
	}

	/**
	 * Picks from the internal media images, limited to image types; the choice returns under
	 * RESULT_TAKE_PIC_ALBUM.
	 */
	private void startAlbumForSetting() {
		Intent intentImage = new Intent(
				Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		intentImage.setType("image/*");
		startActivityForResult(intentImage, RESULT_TAKE_PIC_ALBUM);
	}

	/**
	 * A non-empty errmsg turns a received reply into a send failure carrying "tag,errmsg";
	 * otherwise the reply is delivered with id as its type, 1 text, 2 image, 3 voice.
	 */
	private void sendMessageSuccessOrNot(JSONObject response, String t, int id) {
		String msg = response.optString("errmsg", "");
		if (!MethodUtil.isStringEmpty(msg)) {
			Message message = new Message();
			message.obj = t + "," + msg;
			message.what = RESPONSE_ERROR;
			handler.sendMessage(message);
		} else {
			MethodUtil.SetMessageToSend(QuestionDetailActivity.this, "id", "",
					response, handler, id, GET_RESPONSE_DATA_SUCCESS);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For both sources a placeholder appears at once, then the picture is compressed and
		// COMPRESS_IMAGE_SUCCESS, carrying the tag, returns to the handler to start the upload.
		if (requestCode == RESULT_TAKE_PIC_CAMERA) {
			CLog.info(QuestionDetailActivity.this,
					"requestCode == RESULT_TAKE_PIC_CAMERA");
			if (resultCode == Activity.RESULT_OK) {
				if (fName != null && fName.toString().length() > 0) {
					String t = prepareForSend(2, null, fName, null, null, false);
					Message msg = new Message();
					msg.obj = t;
					msg.what = COMPRESS_IMAGE_SUCCESS;
					MethodUtil.getThumbImgUploadPath(QuestionDetailActivity.this,
							fName, null, handler, msg);
				}
			} else {
				CLog.info(QuestionDetailActivity.this,
						"\t RESULT_TAKE_PIC_CAMERA error");
			}
		} else if (requestCode == RESULT_TAKE_PIC_ALBUM) {
			CLog.info(QuestionDetailActivity.this,
					"requestCode == RESULT_TAKE_PIC_ALBUM");
			if (resultCode == Activity.RESULT_OK) {
				if (data.getData() != null) {
					Uri imgUri = data.getData();
					if (imgUri != null) {
						// The album row shows the content Uri string while compression works from
						// the real file path; this local fName shadows the camera field.
						String t = prepareForSend(2, null,
								imgUri.toString(), null, null, false);
						String fName = MethodUtil.getRealFilePath(
								QuestionDetailActivity.this, imgUri);
						Message msg = new Message();
						msg.obj = t;
						msg.what = COMPRESS_IMAGE_SUCCESS;
						MethodUtil.getThumbImgUploadPath(
								QuestionDetailActivity.this, fName, null,
								handler, msg);
					}
				}
			} else {
				CLog.info(QuestionDetailActivity.this,
						"\t RESULT_TAKE_PIC_ALBUM error");
			}
		} 
	}

	/*---------------------------------- 供adapter使用 --------------------------------------------------*/

	public interface NotifyDataForAdapter {
		/**
		 * Called by the adapter; the implementation in setListAndAdapter scrolls to the last row.
		 */
		public void notifyData();
	}

	public interface RefreshView {
		/**
		 * Lets SetMessageToSend repeat a list load with the original arguments; the implementation
		 * in getProblemsList posts the call on the handler.
		 */
		public void refresh(String question_id, boolean loadMore,
				boolean isShow, boolean isCache);
	}

	/*---------------------------------- 手机按键 --------------------------------------------------*/

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the back button's click so notification and first-show entries return
		// to MainActivity the same way; the back key is always reported handled and other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && backView != null) {
			backView.performClick();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses any audio the adapter is playing when the screen leaves the foreground.
		if (adapter != null) {
			adapter.setMediaToPlayOrPause(false, 0);
		}
	}

}
