/*
 * Polls the server for question messages once a minute while the service runs, and posts a
 * notification for each new message. onCreate stores the device ANDROID_ID as the cid in the
 * application state and starts checkRunnable, which fetches and then reposts itself through the
 * handler; onDestroy removes it to end the loop. notifiedIds lives only in memory and starts empty
 * with each new service instance.
 */
package com.solvolia.twooranges.util.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.question.QuestionDetailActivity;
import com.solvolia.twooranges.bean.PushMessage;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.AuthManager;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * 推送服务：定时查询问题消息，有新回复时发出通知
 */
@SuppressLint("HandlerLeak")
public class PushService extends Service {
	private static final int GET_RESPONSE_SUCCESS = 10031;
	// MethodUtil.cancelNotification 按此id取消通知
	private static final int NOTIFICATION_ID = 1000;
	private static final long CHECK_TIME = 60 * 1000;

	// 已通知过的消息id
	private Set<String> notifiedIds = new HashSet<String>();

	/**
	 * Created with the service on the main thread, so polling and response handling both run on
	 * that thread's looper.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_RESPONSE_SUCCESS:
				onDataReadyForGetData((JSONObject) msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private final Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			getProblemMessage();
			// Reposting happens whatever the request returns, and handleError ignores failures, so
			// polling continues after errors.
			handler.postDelayed(this, CHECK_TIME);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 没有推送SDK，以设备的ANDROID_ID作为推送的cid
		String cid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		((TwoOrangesApplication) getApplication()).setGeTuiCid(cid);
		handler.post(checkRunnable);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(checkRunnable);
		super.onDestroy();
	}

	/**
	 * 获取问题消息
	 */
	private void getProblemMessage() {
		new AuthManager().get_problem_message(0, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject response) {
				MethodUtil.SetMessageToSend(PushService.this, "read_num", "", response, handler, 0, GET_RESPONSE_SUCCESS);
			}

			@Override
			public void handleError(int code) {
			}
		}, this, false);
	}

	/**
	 * 未读的新回复发出通知
	 */
	private void onDataReadyForGetData(JSONObject jsonObject) {
		// Returning before the loop leaves notifiedIds untouched, so messages that arrive while
		// alerts are off are still notified once alerts are turned back on.
		if (!((TwoOrangesApplication) getApplication()).getIsQuestionAlert()) {
			return;
		}
		JSONArray jsonArray = jsonObject.optJSONArray("list");
		if (jsonArray == null) {
			return;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			PushMessage pushMessage = new PushMessage(jsonArray.optJSONObject(i));
			// Status 1 is checked before the id is added, and add returns false for an id already
			// in the set, so each message is notified at most once per service instance.
			if (pushMessage.status != 1 && notifiedIds.add(pushMessage.id)) {
				showNotification(pushMessage);
			}
		}
	}

	private void showNotification(PushMessage pushMessage) {
		Intent intent = new Intent(this, QuestionDetailActivity.class);
		intent.putExtra("QUESTION_ID", pushMessage.problem_id);
		intent.putExtra("QUESTION_STATE", pushMessage.problem_status);
		intent.putExtra("ISFROMNOTIFACATION", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using the hash of the question id as the request code gives each question its own
		// PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras when it is reused.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, pushMessage.problem_id.hashCode(),
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String content = getString(R.string.main_question_new) + pushMessage.problem_content;
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setTicker(content).setContentTitle(getString(R.string.main_question_title))
				.setContentText(content).setContentIntent(pendingIntent).setAutoCancel(true).build();
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The question id is the tag, so a newer message on the same question replaces that
		// notification instead of adding another.
		manager.notify(pushMessage.problem_id, NOTIFICATION_ID, notification);
	}
}
