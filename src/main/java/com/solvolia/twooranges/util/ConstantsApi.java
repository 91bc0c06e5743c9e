package com.solvolia.twooranges.util;

import android.os.Environment;

/**
 * 常量
 */
public class ConstantsApi {
	/** 录音文件目录 */
	public static final String MEDIA_AUDIO_PATH = Environment.getExternalStorageDirectory() + "/twooranges/audio";
	/** 录音的原始数据文件 */
	public static final String RAW_AUDIO_FILE = MEDIA_AUDIO_PATH + "/audio_raw.raw";
	/** 当前录音的mp3文件，开始录音时赋值 */
	public static String MP3_AUDIO_FILE;
}
