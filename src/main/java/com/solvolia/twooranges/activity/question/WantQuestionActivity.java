/*
 * Lets a signed-in user post a question as typed text, a picked or photographed image, or a voice
 * clip recorded while a button is held down, sent either openly or to the expert passed in the
 * extras. onCreate reads the extras, fills the header with the member's or the expert's details,
 * and wires the listeners. The top-right button sends the user through login or the
 * ChooseInfoActivity screen as needed, then sendProblemByType posts the question through
 * QuestionManager. Each network or compression callback posts a Message to the shared handler,
 * which dismisses the progress dialog and either shows a toast or opens QuestionDetailActivity and
 * closes this screen. sendType, fileMap, audioUtil and mShowView carry state between the input
 * listeners and the send methods.
 */
package com.solvolia.twooranges.activity.question;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.LoginActivity;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.set.ChooseInfoActivity;
import com.solvolia.twooranges.activity.set.UserInfoActivity;
import com.solvolia.twooranges.bean.Expert;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.bean.Question;
import com.solvolia.twooranges.net.IJSONResponseCallback;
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
import com.solvolia.twooranges.view.dialog.VoiceSearchView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * 		      我要提问 ---- 基本信息、个人中心功能模块。
 */
@SuppressLint("HandlerLeak")
public class WantQuestionActivity extends Activity {

	/**
	 * Logs through CLog.info with this activity as the tag source.
	 */
	private void CLog(String log) {
		CLog.info(this, log);
	}//for log
	
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	@InjectViewFunction(idValue = R.id.top_view_right_txt)
	private TextView rightView;
	@InjectViewFunction(idValue = R.id.want_question_show_layout)
	private RelativeLayout infoLayout;
	@InjectViewFunction(idValue = R.id.wantquestion_view_edittxt)
	private EditText editText;

	//send
	@InjectViewFunction(idValue = R.id.act_want_question_input_layout)
	private LinearLayout txtLayout;
	@InjectViewFunction(idValue = R.id.act_want_question_speech_layout)
	private LinearLayout mp3ToTxtLayout;
	@InjectViewFunction(idValue = R.id.act_want_question_image_layout)
	private LinearLayout imgLayout;
	
	@InjectViewFunction(idValue = R.id.act_want_question_input_img)
	private ImageView txtImgView;
	@InjectViewFunction(idValue = R.id.act_want_question_speech_img)
	private ImageView mp3ToTxtImgView;
	@InjectViewFunction(idValue = R.id.act_want_question_image_img)
	private ImageView imgSendImgView;
	
	@InjectViewFunction(idValue = R.id.wantquestion_view_input_img)
	private ImageView defaultImgView;
	
	/** 请求回调参数  */
	private static final int JUMP_TO_LOGIN_RESULT_OK = 110011;
	/**
	 * Activity request codes and handler message codes share one numeric range, so each value is
	 * unique across both uses; the handler also takes the literal codes 20001 and 20002.
	 */
	private static final int JUMP_TO_CHOOSE_RESULT_OK = 110012;
	private static final int GET_RESPONSE_DATA_SUCCESS = 110013;
	private static final int RESULT_TAKE_PIC_CAMERA = 110014;
	private static final int RESULT_TAKE_PIC_ALBUM = 110015;
	private static final int COMPRESS_IMAGE_SUCCESS = 110016;
	
	/**
	 * Comes from the ISFIRSTSHOW extra; when true the header stays hidden and back opens
	 * MainActivity before finishing, and the flag is passed on to the detail screen.
	 */
	private boolean isFirstStart = false;
	private Expert professor = null;
	private String question_id = null;
	private String order_id = null;
	private String professor_id = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_want_question);
		// Must run before initView, which dereferences the injected view fields straight away.
		MethodUtil.autoInjectAllField(this);
		
		initInstance();
		initView();
	}
	
	private void initInstance() {
		Intent extIntent = getIntent();
		Bundle extrasBundle = extIntent.getExtras();
		if (extrasBundle != null) {
			isFirstStart = extrasBundle.getBoolean("ISFIRSTSHOW", false);
			professor = extrasBundle.getParcelable("PROFESSOR");
			order_id = extrasBundle.getString("ORDER_ID");
			question_id = extrasBundle.getString("QUESTION_ID");
			professor_id = extrasBundle.getString("PROFESSOR_ID");
		}
	}

	/**
	 * 页面视图设置
	 */
	private void initView() {
		titleView.setText(professor==null ? R.string.want_question_title : R.string.want_question_title_Ta);
		rightView.setVisibility(View.VISIBLE);
		TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
		boolean isLogin = application.getIsLogin();
		// The header is shown only for a signed-in user who did not arrive on a first start.
		infoLayout.setVisibility(isFirstStart||!isLogin ? View.GONE : View.VISIBLE);
		if (isLogin) {
			TextView nameTextView = (TextView) findViewById(R.id.want_question_name);
			TextView moneyTextView = (TextView) findViewById(R.id.want_question_money_orange);
			TextView mobileTextView = (TextView) findViewById(R.id.want_question_phone);
			ImageView headImgView = (ImageView) findViewById(R.id.want_question_img);
			if (professor == null) {
				Member member = application.getMember();
				if (member != null) {
					nameTextView.setText(member.nickname);
					moneyTextView.setText(String.format(getString(R.string.set_orange_money),member.money));
					if (!MethodUtil.isStringEmpty(member.avatar)) {
						application.getImageLoader().displayImage(member.avatar, headImgView, 
								MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));	
					} else {
						headImgView.setImageResource(R.drawable.default_headimg);
					}
					// Masks the middle of numbers longer than six characters: for "13812345678"
					// (11 chars) it keeps "138", adds 11-6 = 5 stars and appends "678", giving
					// "138*****678"; six characters or fewer are shown unchanged.
					String phone = member.mobile.trim();
					if (phone.length() > 6) {
						phone = phone.substring(0, 3);
						for (int i=0; i<member.mobile.trim().length()-6; i++) {
							phone += "*";
						}
						phone += member.mobile.trim().substring(member.mobile.trim().length()-3, member.mobile.trim().length());
					}
					mobileTextView.setText(phone);
				}
			} else {
				nameTextView.setText(professor.name);
				mobileTextView.setText(professor.title);
				application.getImageLoader().displayImage(professor.avatar, headImgView, 
						MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
			}
		}	
		setViewClickListener();
	}
	
	/**
	 * 设置视图监听
	 */
	private void setViewClickListener() {
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isFirstStart) {
					Intent intent = new Intent(WantQuestionActivity.this, MainActivity.class);
					intent.putExtra("ISFIRSTSHOW", isFirstStart);
					WantQuestionActivity.this.startActivity(intent);
				}
				WantQuestionActivity.this.finish();
			}
		});
		infoLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (professor == null) {
					Intent intent = new Intent(WantQuestionActivity.this, UserInfoActivity.class);
					startActivity(intent);
				} else {
					// When asking a particular expert, tapping the header behaves exactly like the
					// back button.
					backView.performClick();
				}
			}
		});
		rightView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				boolean isLogin = ((TwoOrangesApplication)getApplicationContext()).getIsLogin();
				// The stored flag defaults to true, so the ChooseInfoActivity screen appears
				// unless a false value has been saved under that key.
				boolean isShowChooseInfo = (Boolean) MethodUtil.getOrSaveDataToSQLLite(WantQuestionActivity.this, "pref_is_show_choose_info", "", "get", true, true);
				String questionTxt = editText.getText().toString().trim();
				// Login is checked first; after a successful login onActivityResult sends straight
				// away through sendProblemByType without showing the ChooseInfoActivity screen.
				if (!isLogin) {
					Intent intent = new Intent(WantQuestionActivity.this, LoginActivity.class);
					intent.putExtra("ISTOQUESTION", true);
					startActivityForResult(intent, JUMP_TO_LOGIN_RESULT_OK);
				} else if (isShowChooseInfo) {
					Intent intent = new Intent(WantQuestionActivity.this, ChooseInfoActivity.class);
					intent.putExtra("QUESTIONTXT", questionTxt);
					startActivityForResult(intent, JUMP_TO_CHOOSE_RESULT_OK);
				} else {
					sendProblemByType();
				}
			}
		});
		txtLayout.setOnClickListener(layoutClickListener);
		imgLayout.setOnClickListener(layoutClickListener);
		mp3ToTxtLayout.setOnTouchListener(touchListener);
	}
	
	/**
	 * The text and voice modes (values below 2) keep the edit box visible; only image mode shows
	 * the preview image.
	 */
	private int sendType = 0;//0为文字，1为语音，2为图片
	private View voiceView = null;
	private VoiceSearchView mShowView = null;
	private float moveY = 0;
	/**
	 * 输入模式选择事件监听
	 */
	private OnClickListener layoutClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Each mode layout's tag must be a numeric string; a non-numeric tag makes parseInt
			// throw, and any value other than 0 takes the image branch.
			int tag = Integer.parseInt(arg0.getTag().toString());
			sendType = tag;
			editText.setVisibility(tag < 2 ? View.VISIBLE : View.GONE);
			defaultImgView.setVisibility(tag == 2 ? View.VISIBLE : View.GONE);
			if (tag == 0) {
				txtImgView.setImageResource(R.drawable.question_input_select);
				mp3ToTxtImgView.setImageResource(R.drawable.question_voice_bg);
				imgSendImgView.setImageResource(R.drawable.question_img_bg);
				MethodUtil.showSoftInput(editText);
			} else {
				txtImgView.setImageResource(R.drawable.question_input_bg);
				mp3ToTxtImgView.setImageResource(R.drawable.question_voice_bg);
				imgSendImgView.setImageResource(R.drawable.question_img_select);
				// Clears the old preview before a new pick, while fileMap keeps the last
				// compressed path until a new one replaces it.
				defaultImgView.setImageBitmap(null);
				new ActionSheetDialog(WantQuestionActivity.this)
				.builder()
				.setCancelable(true)
				.setCanceledOnTouchOutside(true)
				.addSheetItem(getString(R.string.expert_select_by_c), new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						startCameraForSetting();
					}
				}).addSheetItem(getString(R.string.expert_select_by_g), new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						startAlbumForSetting();
					}
				}).show();
			}
		}
	};
	/**
	 * 语音输入按压事件监听
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Stores where the press began, so ACTION_MOVE can measure how far the finger has
				// travelled vertically.
				moveY = event.getY();
				sendType = 1;
				editText.setVisibility(View.GONE);
				defaultImgView.setVisibility(View.GONE);
				txtImgView.setImageResource(R.drawable.question_input_bg);
				mp3ToTxtImgView.setImageResource(R.drawable.question_voice_select);
				imgSendImgView.setImageResource(R.drawable.question_img_bg);
				showVoiceDialog();
				break;
			case MotionEvent.ACTION_MOVE:
				float disY = event.getY();
				// Staying within 10 px of the start puts the overlay back to its normal state, and
				// moving beyond 14 dp switches it to its other state; distances between the two
				// thresholds keep the current state, which stops it flickering.
				if (Math.abs(disY - moveY)<10 && mShowView.voice_txt.getVisibility()==View.GONE) {
					mShowView.showCancelTextOrNormal(1);
				} else if (Math.abs(disY - moveY)>MethodUtil.dip2px(WantQuestionActivity.this,14) && mShowView.voice_txt.getVisibility()==View.VISIBLE) {
					mShowView.showCancelTextOrNormal(0);
				}
				break;
			case MotionEvent.ACTION_UP:
				// Passing -1 makes takeDataToSendVoice measure the clip length itself from the
				// recorder's start time.
				if (!mShowView.getIsCancelSend()) {
					takeDataToSendVoice(-1);
				} else {
					audioUtil.stopRecording();
				}
			// ACTION_UP falls through to this case, so after a send or a cancel the recording
			// overlay is also hidden and the timer reset, just as for a system cancel, which
			// also stops the recording.
			case MotionEvent.ACTION_CANCEL:
				if (action == MotionEvent.ACTION_CANCEL)
					audioUtil.stopRecording();
				voiceView.setVisibility(View.GONE);
				mShowView.setTimeToEnd(false);
				break;
			default:
				break;
			}
			// Consuming every event is what keeps MOVE and UP arriving here after DOWN, for both
			// the button and the overlay.
			return true;
		}
	};
	/**
	 *  语音输入的视图加载与语音数据获取动画
	 */
	private void showVoiceDialog() {
		// The overlay helper is built once; its positive button sends the clip with a fixed length
		// of 60 seconds instead of a measured one.
		if (mShowView == null) {
			mShowView = new VoiceSearchView();
			mShowView.setPositiveButton(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					takeDataToSendVoice(60);
				}
			});
		}
		//文件目录的获取与创建
		File mediaPath = new File(ConstantsApi.MEDIA_AUDIO_PATH);
		if (!mediaPath.exists()) {
			mediaPath.mkdirs();
		}
		//语音的获取与保存
		if (audioUtil == null) {
			audioUtil = new AudioRecorderUtil(ConstantsApi.RAW_AUDIO_FILE);
		}
		// Every press gets a new timestamped mp3 name, stored in the static ConstantsApi field
		// that takeDataToSendVoice later reads to find the file to upload.
		ConstantsApi.MP3_AUDIO_FILE = ConstantsApi.MEDIA_AUDIO_PATH + "/" + "audio_"+ MethodUtil.getTimeForFileNameByDate(null) + ".mp3";
		audioUtil.startRecording(this, ConstantsApi.MP3_AUDIO_FILE);
		//视图的加载
		if (voiceView == null) {
			voiceView = mShowView.createVoiceSearchView(this);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.want_question_out_layout);
			RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layout.addView(voiceView, layoutParams);
			voiceView.setOnTouchListener(touchListener);
		} else {
			voiceView = mShowView.createVoiceSearchView(this);
		}
		voiceView.setVisibility(View.VISIBLE);
	}
	/**
	 * 生命周期内数据载入结束，录音文件保存，该文件的上传发送
	 */
	private AudioRecorderUtil audioUtil;
	/**
	 * For time -1 the length is whole seconds since recording began: a start at 1000 ms and a
	 * release at 3500 ms gives 2500 / 1000 = 2. Any clip under one second becomes 0, so it is
	 * discarded with a toast instead of being sent.
	 */
	private void takeDataToSendVoice(int time) {
		ProgressDialog.show(this, false, true);
		if (time == -1) {
			long currentTime = System.currentTimeMillis();
			time = (int) ((currentTime-audioUtil.getStartTime()) / 1000);
		}
		final int t = time; 
		if (time > 0) {
			// Converting and sending run inside the AudioTask callback; the progress dialog shown
			// above stays up until the handler receives a reply.
			new AudioTask(new AudioTask.doAudioChanges() {
				@Override
				public void onDoAudio() {
					audioUtil.stopRecordingAndConvertFile();
					if (fileMap == null) {
						fileMap = new HashMap<String, String>();
					}
					// Voice uses the same "content" key as image uploads, so recording replaces
					// any image path held in fileMap.
					fileMap.put("content", ConstantsApi.MP3_AUDIO_FILE);
					sendProblemByVoice(fileMap, ConstantsApi.MP3_AUDIO_FILE, String.valueOf(t));
				}
			}).execute();
		} else {
			audioUtil.stopRecording();
			ProgressDialog.cancel();
			MethodUtil.showToast(WantQuestionActivity.this, getString(R.string.question_voice_send_time_failed));
		}
	}

	/**
	 * 发布请求
	 */
	private void sendProblemByType() {
		// Text mode needs a non-empty trimmed edit box; every other mode sends whatever fileMap
		// holds through the image request and does nothing if no file has been stored yet.
		if (sendType == 0) {
			if (!MethodUtil.getTextIsNullOrLengthIsZero(editText)) {
				sendProblemByTxt(editText.getText().toString().trim());
			} else {
				MethodUtil.showToast(WantQuestionActivity.this, getString(R.string.want_question_failed));
			}
		} else {
			if (fileMap != null) {
				sendProblemByImg(fileMap);
			}
		}
	}
	private Map<String, String> fileMap;
	/**
	 * 发布文字问题
	 */
	private void sendProblemByTxt(String content) {
		ProgressDialog.show(this, false, true);
		
		TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
		// A question without an expert goes out with a null expert id and type "free"; one
		// addressed to an expert goes out as "pay".
		String professor_id = (professor == null) ? null : professor.id;
		new QuestionManager().sendProblemQuestionByTxt(content, application.getMyCity(), null, professor_id, order_id, professor==null ? "free" : "pay",
				new IJSONResponseCallback() {
					@Override
					public void handleResponse(JSONObject jsonObject) {
						// The value 0 here, 1 for images and 2 for voice, matches the resType
						// cases that onDataReadyForProcessData switches on.
						MethodUtil.SetMessageToSend(WantQuestionActivity.this, 
								"id", "", jsonObject, handler, 0, GET_RESPONSE_DATA_SUCCESS);
					}
					@Override
					public void handleError(int code) {
						// Any request error, whatever its code, ends in the same generic toast
						// through message 20002.
						handler.sendEmptyMessage(20002);
					}
				}, this, false);
	}
	/** 
	 * 发布图片问题
	 */
	private void sendProblemByImg(Map<String, String> maps) {
		ProgressDialog.show(this, false, true);
		TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
		final String professor_id = (professor == null) ? null : professor.id;
		new QuestionManager().sendProblemQuestionByImg(maps, application.getMyCity(), null, professor_id, order_id, professor==null ? "free" : "pay",
				new IJSONResponseCallback() {
					@Override
					public void handleResponse(JSONObject jsonObject) {
						MethodUtil.SetMessageToSend(WantQuestionActivity.this, 
								"id", "", jsonObject, handler, 1, GET_RESPONSE_DATA_SUCCESS);
					}
					@Override
					public void handleError(int code) {
						handler.sendEmptyMessage(20002);
					}
				}, this, false);
	}
	/** 
	 * 发布语音问题 
	 */
	private void sendProblemByVoice(Map<String, String> maps, final String urlStr, String time) {
		TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
		// Unlike the text and image requests, the voice request sends the question_id extra and a
		// length in seconds rather than the city; no progress dialog is shown here because
		// takeDataToSendVoice has already shown one.
		new QuestionManager().sendProblemQuestionByVoice(maps, question_id, (professor == null) ? null : professor.id, order_id, time, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject jsonObject) {
				try {
					// Adds the local mp3 path to the reply under VOICE_URL; if the put fails the
					// reply is passed on without it.
					jsonObject.put("VOICE_URL", urlStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				MethodUtil.SetMessageToSend(WantQuestionActivity.this, 
						"id", "", jsonObject, handler, 2, GET_RESPONSE_DATA_SUCCESS);
			}
			@Override
			public void handleError(int code) {
				handler.sendEmptyMessage(20002);
			}
		}, this, false);
	}
	/** 数据获取后的处理   */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			case COMPRESS_IMAGE_SUCCESS:
				onDataReadyForCompressSuccess(msg.obj);
				break;
			case 20002:
				onDataReadyForErrorMessage();
				break;
			// Failure messages carry their text in obj, which is shown as a toast.
			case 20001:
				onDataReadyForFailedMessage(msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/** 数据处理  */
	private void onDataReadyForProcessData(final Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				JSONObject jsonObject = (JSONObject) obj;
				// All three send types end the same way; any other resType value is ignored and
				// the progress dialog stays open.
				int type = jsonObject.optInt("resType");
				switch (type) {
				case 0:// txt
				case 1:// img
				case 2:// voice
					onDataReadyForSendCommentByTxt(jsonObject);
					break;
				default:
					break;
				}
			}
		});
	}

	private void onDataReadyForSendCommentByTxt(JSONObject jsonObject) {
		ProgressDialog.cancel();
		MethodUtil.showToast(WantQuestionActivity.this, getString(R.string.want_question_success));
		Intent intent = new Intent(this, QuestionDetailActivity.class);
		Question ques = new Question(jsonObject);
		intent.putExtra("QUESTION_ID", ques.id);
		intent.putExtra("PROFESSOR_ID", ques.professor_id);
		intent.putExtra("ISFIRSTSHOW", isFirstStart);
		// c stays -1 when there is no expert or the promotion price does not parse. The flag is
		// true without an expert or when the price parses to 0: "0" gives true, while "20" or
		// "abc" gives false.
		int c = -1;
		try {
			c = (professor == null) ? c : Integer.parseInt(professor.promotion_price);
		} catch (Exception e) {
		}
		intent.putExtra("ISFROMEXPERTORSCHOLAR", (professor==null)||(professor!=null&&c==0));//判断跳转到的位置

		startActivity(intent);
		// Finishing here means going back from the detail screen skips this compose screen.
		finish();
	}

	/** 拍照等完成后，会获得压缩后的图片地址 */
	private void onDataReadyForCompressSuccess(final Object obj) {
		CLog("onDataReadyForCompressSuccess !");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null result means no compressed path was produced; the dialog is still
				// dismissed so the screen does not stay blocked.
				if(obj != null) {
					if (fileMap == null) {
						fileMap = new HashMap<String, String>();
					}
					fileMap.put("content", obj.toString());
					defaultImgView.setImageBitmap(BitmapFactory.decodeFile(obj.toString()));
				}
				ProgressDialog.cancel();
			}
		});
	}
	
	/**
	 * 数据错误处理
	 */
	private void onDataReadyForFailedMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialog.cancel();
				MethodUtil.showToast(WantQuestionActivity.this, obj.toString());
			}
		});
	}
	/**
	 * 请求错误处理
	 */
	private void onDataReadyForErrorMessage() {
		runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialog.cancel();
				MethodUtil.showToast(WantQuestionActivity.this, getResources().getString(R.string.request_error));
			}
		});
	}

	private String fName;
	/**
	 * 拍照设定
	 */
	private void startCameraForSetting() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The helper returns the output Uri first and the file name second; the name is kept in
		// fName because the camera result is later looked up through this file.
		Object [] objects = MethodUtil.uriSaveFromCamera(this);
		Uri mUri = (Uri)objects[0];
		fName = String.valueOf(objects[1]);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
		startActivityForResult(intent, RESULT_TAKE_PIC_CAMERA);
	}

	/**
	 * 从图库选择照片设定
	 */
	private void startAlbumForSetting() {
		Intent intentImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		intentImage.setType("image/*");
		startActivityForResult(intentImage, RESULT_TAKE_PIC_ALBUM);
	}
	

	/**
	 * 页面跳转返回的请求判断与处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login and ChooseInfoActivity screens both send only on RESULT_OK; a cancelled screen
		// leaves the draft as it is.
		if (requestCode == JUMP_TO_LOGIN_RESULT_OK) {
			if (resultCode == RESULT_OK) {
				sendProblemByType();
			}
		} else if (requestCode == JUMP_TO_CHOOSE_RESULT_OK) {
			if (resultCode == RESULT_OK) {
				sendProblemByType();
			}
		} else if (requestCode == RESULT_TAKE_PIC_CAMERA) {
			CLog("requestCode == RESULT_TAKE_PIC_CAMERA");
			if (resultCode == RESULT_OK) { //-1
				// fName is set only by startCameraForSetting, so a camera result with no earlier
				// launch is ignored.
				if (fName != null && fName.toString().length() > 0) {
					ProgressDialog.show(this, false, true);
					MethodUtil.getThumbImgUploadPath(this, fName, null, handler, COMPRESS_IMAGE_SUCCESS);
				}
			} else {
				CLog("\t RESULT_TAKE_PIC_CAMERA error");
			}
		} else if (requestCode == RESULT_TAKE_PIC_ALBUM) {
			CLog("requestCode == RESULT_TAKE_PIC_ALBUM");
			if (resultCode == RESULT_OK) { //-1
				// Only the picked content Uri is passed on for compression; the helper posts
				// COMPRESS_IMAGE_SUCCESS with the resulting path.
				if (data.getData() != null) {
					Uri imgUri = data.getData();
					if (imgUri != null) {
						ProgressDialog.show(this, false, true);
						MethodUtil.getThumbImgUploadPath(this, null, imgUri, handler, COMPRESS_IMAGE_SUCCESS);
					}							
				}
			} else {
				CLog("\t RESULT_TAKE_PIC_ALBUM error");
			}
		}
		
	}
	
}
