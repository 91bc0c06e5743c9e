/*
 * Runs the callback's onDoAudio on an AsyncTask background thread, which keeps slow work such as
 * stopRecordingAndConvertFile off the UI thread.
 */
package com.solvolia.twooranges.util.audio;

import android.os.AsyncTask;

/**
 * 在子线程中处理录音文件（停止、转换、上传）
 */
public class AudioTask extends AsyncTask<Void, Void, Void> {

	private doAudioChanges changes;

	public AudioTask(doAudioChanges changes) {
		this.changes = changes;
	}

	@Override
	protected Void doInBackground(Void... params) {
		changes.onDoAudio();
		return null;
	}

	public interface doAudioChanges {
		public void onDoAudio();
	}
}
