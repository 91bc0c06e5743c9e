/*
 * Builds a voice-recording countdown panel that is inflated once and reused on later calls. Each
 * call to createVoiceSearchView resets the count to 61 and, if none is running, starts a Timer
 * ticking every second. The Timer hands each tick to a main-thread Handler, which lowers the shown
 * number and, at the end, switches the panel to its finished state. showCancelTextOrNormal toggles
 * a cancel state that callers read through getIsCancelSend.
 */
package com.solvolia.twooranges.view.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class VoiceSearchView {
	/**
	 * A message code for the Handler, not a duration; the tick period is the 1000 ms passed to
	 * schedule.
	 */
	private static final int TIMER_TO_CHANGE = 1200;

	private boolean isCancelSend = false;
	public TextView voice_txt;
	private TextView voice_info;

	private RelativeLayout outLayout;

	private Timer timer;
	/**
	 * Starts at 61 because the first tick fires with no delay and shows 60 at once.
	 */
	private int time = 61;
	private View.OnClickListener clickListener;

	public View createVoiceSearchView(Context con) {
		// The views are inflated only on the first call; later calls reuse them, and the rotation
		// animation keeps running.
		if (voice_txt == null) {
			View view = LayoutInflater.from(con).inflate(
					R.layout.dialog_voice_search, null);
			ImageView circleImgView = (ImageView) view
					.findViewById(R.id.dialog_voice_time_img);

			voice_txt = (TextView) view.findViewById(R.id.dialog_voice_time_txt);
			voice_info = (TextView) view
					.findViewById(R.id.dialog_voice_info_txt);
			outLayout = (RelativeLayout) view
					.findViewById(R.id.voice_out_layout);
			Animation anim = AnimationUtils.loadAnimation(con,
					R.anim.rotate_voice_circle);
			LinearInterpolator lir = new LinearInterpolator();
			anim.setInterpolator(lir);
			circleImgView.startAnimation(anim);
		}

		time = 61;
		isCancelSend = false;

		voice_txt.setText("61");
		voice_txt.setVisibility(View.VISIBLE);
		voice_info.setText(R.string.question_voice_info);
		voice_info.setTextAppearance(voice_info.getContext(),
				R.style.text_style_font17_userinfo_black);

		// A second call while a Timer runs only resets the count and text, and starts no extra
		// Timer.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new java.util.TimerTask() {
				@Override
				public void run() {
					// The Timer runs on its own thread, so it posts a message and leaves the view
					// updates to the Handler.
					myHandler.sendEmptyMessage(TIMER_TO_CHANGE);
				}
			}, 0, 1000);
		}
		return outLayout;
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMER_TO_CHANGE:
				onDataReadyForChangeImg();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void onDataReadyForChangeImg() {
		// At time 2 the tick shows 1; at the next tick 0 >= 1 fails, so the end branch runs and 1
		// is the last number shown.
		if (time - 1 >= 1) {
			time -= 1;
			voice_txt.setText(String.valueOf(time));
		} else {
			setTimeToEnd(true);
			// 隐藏录音动画
			outLayout.setVisibility(View.GONE);
			voice_txt.performClick();
		}
	}

	public void setPositiveButton(View.OnClickListener btnOkClickListener) {
		clickListener = btnOkClickListener;
	}

	/**
	 * Cancels and drops the Timer, so a later createVoiceSearchView starts a fresh one; the flag
	 * only chooses which end message is shown.
	 */
	public void setTimeToEnd(boolean isTimeEnd) {
		time = 61;
		voice_txt.setVisibility(View.GONE);
		voice_txt.setOnClickListener(clickListener);
		voice_info.setText(isTimeEnd ? R.string.question_voice_time_send_time_end
				: R.string.question_voice_time_send);
		voice_info.setTextAppearance(voice_info.getContext(),
				R.style.text_style_font20_voice_grey);

		if (timer != null) {
			timer.cancel();
			timer = null;
			voice_txt.setOnClickListener(null);
		}
	}

	/**
	 * Type 0 shows the cancel text and sets the flag, 1 restores the normal prompt, and any other
	 * value does nothing; before the first create it also does nothing.
	 */
	public void showCancelTextOrNormal(int type) {
		if (voice_txt != null) {
			switch (type) {
			case 0:
				isCancelSend = true;
				voice_txt.setVisibility(View.GONE);
				voice_info.setText(R.string.question_voice_send_cancel);
				voice_info.setTextAppearance(voice_info.getContext(),
						R.style.text_style_font20_voice_grey);

				break;
			case 1:
				isCancelSend = false;
				voice_txt.setVisibility(View.VISIBLE);
				voice_info.setText(R.string.question_voice_info);
				voice_info.setTextAppearance(voice_info.getContext(),
						R.style.text_style_font17_userinfo_black);
				break;
			default:
				break;
			}
		}
	}

	public boolean getIsCancelSend() {
		return isCancelSend;
	}
}
