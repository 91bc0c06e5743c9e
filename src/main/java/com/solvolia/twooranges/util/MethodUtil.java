/*
 * Static helpers shared across screens: toasts sent to the main thread, checking server JSON and
 * forwarding it to a Handler, view injection by reflection, settings storage, image-loader
 * options, shrinking and saving images on background threads, time and number formatting, version
 * comparison and clearing notifications. The JSON check sits at the centre of request handling:
 * callers pass the key and value that mean success, and the helper posts either the tagged
 * response or an error code to their Handler. Image methods report back through Handler messages
 * rather than return values.
 */
package com.solvolia.twooranges.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.question.QuestionDetailActivity.RefreshView;
import com.solvolia.twooranges.view.dialog.SystemUpdateDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共方法
 */
public final class MethodUtil {

	private MethodUtil() {}

	/** 提示信息，可在任意线程调用 */
	public static void showToast(final Context con, final String msg) {
		// Posting to the main Looper lets request threads call this. The toast appears on a later
		// main-thread pass, even when the call already comes from the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(con, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static boolean isStringEmpty(String str) {
		// Only null and "" count as empty; a string of spaces does not.
		return str == null || str.length() == 0;
	}

	/**
	 * 判断返回数据并发送给handler
	 * expected为""时有key即成功，否则key的值（按字符串）等于expected才成功；
	 * 成功：resType放入数据，发送what；失败：发送20001，obj为服务器的errmsg
	 */
	public static void SetMessageToSend(Context con, String key, Object expected, JSONObject resp, Handler handler,
			int resType, int what) {
		// expected is compared as text, so Integer 0 and "0" behave the same. For example, with
		// key "errno" and expected "0", {"errno":0} gives optString "0" and succeeds, while
		// {"errno":5} posts 20001 with the response's errmsg.
		String exp = String.valueOf(expected);
		boolean success = exp.length() == 0 ? resp.has(key) : exp.equals(resp.optString(key));
		if (!success) {
			handler.obtainMessage(20001, resp.optString("errmsg")).sendToTarget();
			return;
		}
		try {
			// resType is written into the response itself, so the receiver reads which step it was
			// from the JSON rather than from the message.
			resp.put("resType", resType);
			handler.obtainMessage(what, resp).sendToTarget();
		} catch (JSONException e) {
			handler.sendEmptyMessage(20002);
		}
	}

	/**
	 * 获取问题回复列表用：errno 100023（提问时间已到）发送100023，其余同上
	 * refreshView 是重新获取列表的回调，此处不调用：时间已到时重新请求只会得到同样的回复
	 */
	public static void SetMessageToSend(Context con, String key, Object expected, JSONObject resp, Handler handler,
			int resType, int what, String question_id, boolean loadMore, boolean isShow, boolean isCache,
			RefreshView refreshView) {
		// Checked before the normal success test, so errno 100023 posts 100023 and never becomes a
		// 20001 error.
		if ("100023".equals(resp.optString("errno"))) {
			handler.sendEmptyMessage(100023);
		} else {
			SetMessageToSend(con, key, expected, resp, handler, resType, what);
		}
	}

	public static int dip2px(Context con, float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 3dp at density
		// 1.5 gives 4.5 + 0.5 = 5, where plain truncation would give 4.
		return (int) (dp * con.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 给带@InjectViewFunction的字段赋值，在setContentView之后调用 */
	public static void autoInjectAllField(Activity act) {
		// getDeclaredFields covers only the Activity's own class, so annotated fields in a
		// superclass are not filled. An id not found in the layout sets the field to null without
		// any error.
		for (Field field : act.getClass().getDeclaredFields()) {
			InjectViewFunction inject = field.getAnnotation(InjectViewFunction.class);
			if (inject != null) {
				field.setAccessible(true);
				try {
					field.set(act, act.findViewById(inject.idValue()));
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 读取或保存设置
	 * @param value 要保存的值（"set"）
	 * @param mode "get" 或 "set"
	 * @param type 决定类型：Boolean 或 String
	 * @param defValue 读取时的默认值
	 */
	public static Object getOrSaveDataToSQLLite(Context con, String key, Object value, String mode, Object type,
			Object defValue) {
		SharedPreferences pref = con.getSharedPreferences("pref_setting_name", Context.MODE_PRIVATE);
		// type only chooses the kind: any Boolean means boolean storage, anything else means
		// string. value and defValue must match that kind, or the cast throws ClassCastException.
		boolean isBoolean = type instanceof Boolean;
		if ("set".equals(mode)) {
			SharedPreferences.Editor editor = pref.edit();
			if (isBoolean) {
				editor.putBoolean(key, (Boolean) value);
			} else {
				editor.putString(key, (String) value);
			}
			// commit writes synchronously, and value is returned whatever commit reports; any mode
			// other than "set" reads instead.
			editor.commit();
			return value;
		}
		// Reads use the same kind switch: getBoolean with defValue cast to Boolean, otherwise
		// getString with a String default.
		return isBoolean ? pref.getBoolean(key, (Boolean) defValue) : pref.getString(key, (String) defValue);
	}

	/** 图片显示设置，resId为0时不显示占位图 */
	public static DisplayImageOptions GetDisplayImageOptions(int resId) {
		// The same placeholder is used for loading, empty URI and failure, with memory and disk
		// caching both on.
		return new DisplayImageOptions.Builder().showImageOnLoading(resId).showImageForEmptyUri(resId)
				.showImageOnFail(resId).cacheInMemory(true).cacheOnDisk(true).build();
	}

	/** 图片显示设置，占位图可为null */
	public static DisplayImageOptions GetDisplayImageOptions(Drawable drawable) {
		return new DisplayImageOptions.Builder().showImageOnLoading(drawable).showImageForEmptyUri(drawable)
				.showImageOnFail(drawable).cacheInMemory(true).cacheOnDisk(true).build();
	}

	public static boolean getTextIsNullOrLengthIsZero(EditText editText) {
		// Input made only of whitespace counts as empty.
		return editText.getText() == null || editText.getText().toString().trim().length() == 0;
	}

	public static void hideSoftInput(Activity act) {
		View view = act.getCurrentFocus();
		if (view != null) {
			((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void hideSoftInput(EditText editText) {
		((InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void showSoftInput(EditText editText) {
		// Focus is requested first because the soft keyboard attaches to the focused view.
		editText.requestFocus();
		((InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(editText, 0);
	}

	/** 屏幕宽度 px */
	public static int getLayoutWidth(Activity act) {
		return act.getResources().getDisplayMetrics().widthPixels;
	}

	/** 屏幕高度 px */
	public static int getLayoutHeight(Activity act) {
		return act.getResources().getDisplayMetrics().heightPixels;
	}

	/** isView为true时返回控件的宽高，否则返回屏幕的宽高 */
	public static int[] getPhoneWindowParameter(boolean isView, Activity act, View view) {
		if (isView) {
			// A view reports 0 width and height until it has been laid out.
			return new int[] { view.getWidth(), view.getHeight() };
		}
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/** 保留两位小数（四舍五入） */
	public static double getTwoBigDecimal(double d) {
		// BigDecimal.valueOf works from the double's shortest decimal text, so 2.675 rounds half
		// up to 2.68.
		return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/** 年级编号转文字：0未填写，1-6一至六年级，7-9初一至初三，10-12高一至高三 */
	public static String getGradeStringOfTag(Context con, String grade) {
		String[] grades = con.getResources().getStringArray(R.array.grade_tags);
		try {
			// A grade that is not a number, is null or is outside the array falls back to entry 0;
			// for example, "abc" and "99" both give the first entry.
			return grades[Integer.parseInt(grade)];
		} catch (Exception e) {
			return grades[0];
		}
	}

	/**
	 * 压缩图片（从filePath或uri），在子线程中完成后发送msg，obj为 原obj + "+" + 压缩后的路径
	 */
	public static void getThumbImgUploadPath(final Context con, final String filePath, final Uri uri,
			final Handler handler, final Message msg) {
		new Thread() {
			@Override
			public void run() {
				// Runs off the main thread. msg must be a Message that has not been sent yet. For
				// example, obj "3" becomes "3+" followed by the saved path on success and stays
				// "3" on failure.
				String path = saveThumb(con, filePath, uri);
				if (path != null) {
					msg.obj = msg.obj + "+" + path;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 压缩图片（从filePath或uri），在子线程中完成后发送what，obj为压缩后的路径（失败为null）
	 */
	public static void getThumbImgUploadPath(final Context con, final String filePath, final Uri uri,
			final Handler handler, final int what) {
		new Thread() {
			@Override
			public void run() {
				// The receiver gets null as obj when shrinking or saving fails.
				handler.obtainMessage(what, saveThumb(con, filePath, uri)).sendToTarget();
			}
		}.start();
	}

	/** 缩小（最长边1024）并按照片方向旋转后保存，返回路径，失败返回null */
	private static String saveThumb(Context con, String filePath, Uri uri) {
		try {
			Bitmap bmp;
			if (filePath != null) {
				// filePath takes priority; uri is read only when filePath is null.
				bmp = BitmapFactory.decodeFile(filePath);
			} else {
				InputStream in = con.getContentResolver().openInputStream(uri);
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			}
			// The scale never goes above 1, so small images are not enlarged. For example, a
			// 4096x3072 image gives 1024/4096 = 0.25 and a 1024x768 result.
			float scale = Math.min(1f, 1024f / Math.max(bmp.getWidth(), bmp.getHeight()));
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			if (filePath != null) {
				// EXIF rotation is applied only for file paths; images read from a uri keep their
				// stored orientation.
				matrix.postRotate(readPictureDegree(filePath));
			}
			// Any failure here, including an image that cannot be decoded so bmp is null, is
			// caught below and returns null.
			return saveBitmap(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 保存为jpg临时文件，返回路径 */
	private static String saveBitmap(Bitmap bmp) throws IOException {
		// createTempFile picks a unique name in the system temp directory; the image is stored as
		// JPEG at quality 80.
		File file = File.createTempFile("img_", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		return file.getPath();
	}

	/** 保存压缩后的图片，发送what，obj为文件路径 */
	public static void compressImage(Bitmap bitmap, Handler handler, int what) {
		// path stays null if saving fails, and the message is sent either way.
		String path = null;
		try {
			path = saveBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		handler.obtainMessage(what, path).sendToTarget();
	}

	/** 当前时间，pattern为null时为文件名用的时间串（不含 , 和 +） */
	public static String getTimeForFileNameByDate(String pattern) {
		// The default pattern gives 17 digits down to milliseconds, used for camera file names.
		return new SimpleDateFormat(pattern == null ? "yyyyMMddHHmmssSSS" : pattern, Locale.CHINA).format(new Date());
	}

	/** 秒数时间戳转为：刚刚、N分钟前、N小时前、N天前、日期 */
	public static String getTimeChineseByBack(String time) {
		// time is in seconds since the epoch; a non-numeric string throws NumberFormatException.
		// For example, a difference of 7200 gives "2小时前", and 59 or any future time gives "刚刚". A
		// difference of 30 days or more prints the date instead.
		long second = Long.parseLong(time);
		long diff = System.currentTimeMillis() / 1000 - second;
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			return diff / 60 + "分钟前";
		} else if (diff < 86400) {
			return diff / 3600 + "小时前";
		} else if (diff < 86400 * 30) {
			return diff / 86400 + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(second * 1000));
	}

	/** 拍照保存的文件，返回 {Uri, 文件路径} */
	public static Object[] uriSaveFromCamera(Activity act) {
		// Only builds the path in the app's external pictures directory; no file is created here.
		File file = new File(act.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"IMG_" + getTimeForFileNameByDate(null) + ".jpg");
		return new Object[] { Uri.fromFile(file), file.getPath() };
	}

	/** Uri转文件路径 */
	public static String getRealFilePath(Context con, Uri uri) {
		if (!"content".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = con.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/** 照片的旋转角度 */
	public static int readPictureDegree(String path) {
		try {
			// Any other orientation, including mirrored ones, and any unreadable file give 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** 去掉所有空白 */
	public static String filterAccoutWithoutSpace(String str) {
		return str.replaceAll("\\s", "");
	}

	public static boolean isNumeric(String str) {
		return str.matches("[0-9]+");
	}

	/** 逐段比较版本号，数字段按数值（1.10 比 1.9 新），其余按文字；a 较新时返回正数 */
	public static int compareVersion(String a, String b) {
		// Missing segments count as "0", so 1.0 equals 1. For example, 1.10 against 1.9 compares
		// 10 with 9 as numbers and returns a positive value.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < x.length || i < y.length; i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// A pair with any non-digit segment is compared as text, so "2a" against "10" compares
			// '2' with '1' and "2a" counts as newer.
			int d = isNumeric(p) && isNumeric(q) ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (d != 0)
				return d;
		}
		return 0;
	}

	/** 两位数字，如 01 */
	public static String matchNumericForTwo(int num) {
		// Numbers with two or more digits stay as they are; for example, 5 gives "05" and 123
		// stays "123".
		return String.format(Locale.CHINA, "%02d", num);
	}

	/** 显示版本更新对话框 */
	public static void showUpdateDialog(Activity act, String desc, View.OnClickListener sureListener,
			View.OnClickListener cancelListener) {
		SystemUpdateDialog dialog = new SystemUpdateDialog(act, desc, sureListener, cancelListener);
		dialog.show();
		dialog.setViewToLayout(act);
	}

	/** 清除PushService发出的通知（id为1000） */
	public static void cancelNotification(Context con) {
		NotificationManager manager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
		// getActiveNotifications lists only this app's own notifications and needs API level 23.
		// Each match is cancelled with its own tag, because a tagged notification is cancelled
		// only by its tag and id together.
		for (StatusBarNotification notification : manager.getActiveNotifications()) {
			if (notification.getId() == 1000) {
				manager.cancel(notification.getTag(), 1000);
			}
		}
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG ignores the quality value. The bitmap is recycled only after compressing, and must
		// not be used again when needRecycle is true.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
