/*
 * Records microphone audio as 16 kHz mono 16-bit PCM on a background thread that streams it into a
 * raw file, and on request encodes that file to MP3 and then deletes it. startRecording opens the
 * recorder and starts the writer thread. One of the two stop methods must follow, and both go
 * through stop(), which ends the writer loop by clearing the volatile isRecording flag and waits
 * for the thread before releasing the recorder.
 */
package com.solvolia.twooranges.util.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音工具：AudioRecord 录制 PCM 到临时文件，结束后转成 MP3
 */
public class AudioRecorderUtil {
	private static final int SAMPLE_RATE = 16000;
	private static final int BIT_RATE = 32;

	private String rawFilePath;
	private String mp3FilePath;
	private AudioRecord audioRecord;
	private int bufferSize;
	private volatile boolean isRecording = false;
	private Thread recordThread;
	private long startTime;

	public AudioRecorderUtil(String rawFilePath) {
		this.rawFilePath = rawFilePath;
	}

	/**
	 * 开始录音
	 * @param context
	 * @param mp3FilePath 转换后的MP3路径
	 */
	public void startRecording(Context context, String mp3FilePath) {
		this.mp3FilePath = mp3FilePath;
		// Uses the smallest buffer the device accepts for this format, and the writer thread reads
		// in chunks of this same size.
		bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		audioRecord.startRecording();
		startTime = System.currentTimeMillis();
		isRecording = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				writeRawFile();
			}
		});
		recordThread.start();
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * 停止录音，不保存
	 */
	public void stopRecording() {
		stop();
		new File(rawFilePath).delete();
	}

	/**
	 * 停止录音并转换为MP3（耗时，需在子线程中调用）
	 */
	public void stopRecordingAndConvertFile() {
		// stop() runs first, so the writer thread has closed the raw file and nothing is still
		// appending to it while it is encoded.
		stop();
		convertToMp3();
		new File(rawFilePath).delete();
	}

	private void stop() {
		isRecording = false;
		if (recordThread != null) {
			try {
				// Waiting here before stopping the recorder keeps the writer's last read from
				// reaching a released AudioRecord.
				recordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			recordThread = null;
		}
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void writeRawFile() {
		byte[] buffer = new byte[bufferSize];
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(rawFilePath);
			while (isRecording) {
				int read = audioRecord.read(buffer, 0, bufferSize);
				if (read > 0) {
					out.write(buffer, 0, read);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void convertToMp3() {
		// The input format must match what startRecording captured: 16000 Hz, 16 bits, one
		// channel, signed, little-endian.
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
				BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] pcm = new byte[encoder.getPCMBufferSize()];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(rawFilePath);
			out = new FileOutputStream(mp3FilePath);
			int read;
			// Each chunk of PCM is encoded as it is read, and encodeFinish then writes out any
			// frames the encoder still holds.
			while ((read = in.read(pcm)) > 0) {
				out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
			}
			out.write(mp3, 0, encoder.encodeFinish(mp3));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			encoder.close();
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
