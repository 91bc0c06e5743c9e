/*
 * Downloads an update package on a background thread and shows its progress in one status-bar
 * notification with id 0. The result goes back to the main thread through updateHandler.
 * onStartCommand clears the download folder, sets the target file and the notification fields,
 * then reStartUpdate posts the first notification and starts updateRunnable. The runnable calls
 * downloadUpdateFile, then isSignedByInstalledApp, and sends one Message whose what is
 * DOWNLOAD_COMPLETE or DOWNLOAD_FAIL; the handler then rewrites the notification and stops the
 * service. The fields are shared by the main thread and the download thread, so onStartCommand
 * must fill them before the thread starts.
 */
package com.solvolia.twooranges.util.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.StartActivity;
import com.solvolia.twooranges.activity.UpdateActivity;
import com.solvolia.twooranges.util.TwoOrangesApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * 升级服务
 */
@SuppressLint("HandlerLeak")
public class UpdateService extends Service {
	/**
	 * Codes read by updateHandler's switch; any other what value only stops the service.
	 */
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;
	/* 下载包安装路径 */

	private File updateDir = null;
	/**
	 * updateDir and updateFile are set only when external storage is mounted; otherwise they stay
	 * null, updateDir.exists() throws in the download thread, and its catch turns that into
	 * DOWNLOAD_FAIL.
	 */
	private File updateFile = null;
	private String app_name = "";

	// Notification
	private NotificationManager updateNotificationManager = null;
	/**
	 * Rebuilt from a Notification.Builder on every update; each build reads tickerText and
	 * defaults back from the previous instance, so those values carry over between rebuilds.
	 */
	private Notification updateNotification = null;
	// Intent
	private Intent updateIntent = null;
	/**
	 * Content intent of the notification: MainActivity while downloading, an empty Intent after
	 * completion, UpdateActivity after failure.
	 */
	private PendingIntent updatePendingIntent = null;

	/**
	 * Started-only service; returning null means clients cannot bind to it.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * 下载安装
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Old files under twooranges/download are removed, and the target paths are set, only when
		// storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// 删除旧的安装文件
			delAllFile(Environment.getExternalStorageDirectory() + "/twooranges/download/");

			updateDir = new File(Environment.getExternalStorageDirectory(), "twooranges/download/");
			updateFile = new File(updateDir.getPath(), "TwoOranges.apk");
		}

		app_name = getResources().getString(R.string.app_name);

		// 通知
		updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		updateNotification = new Notification();

		// 点击更新图标,反应
		updateIntent = new Intent(this, MainActivity.class);
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);

		reStartUpdate();

		// START_NOT_STICKY: if the process is killed, the system does not restart the service, so
		// an interrupted download does not resume on its own.
		return START_NOT_STICKY;
	}

	/**
	 * Puts tickerText on the bare Notification first so setTicker can copy it. It then builds the
	 * real notification with "0%" and defaults still 0, posts it under id 0, and starts the
	 * download thread; each call starts one more thread.
	 */
	private void reStartUpdate() {
		// 设置通知栏显示内容
		updateNotification.icon = R.drawable.ic_launcher;
		updateNotification.tickerText = "开始下载";
		updateNotification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker(updateNotification.tickerText)
						.setDefaults(updateNotification.defaults).setContentTitle(app_name).setContentText("0%").setContentIntent(updatePendingIntent).build();
		// 发出通知
		updateNotificationManager.notify(0, updateNotification);
		// 开启一个新的线程下载
		new Thread(new updateRunnable()).start();// 这个是下载的重点，是下载的过程
	}

	/**
	 * Created on the main thread that constructs the service, so handleMessage runs there, and the
	 * notification and stopSelf calls for the download thread's result happen on that thread.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 下载完成
			case DOWNLOAD_COMPLETE:
				// On completion the notification is rebuilt with sound and posted, then cancelled
				// right away, so id 0 disappears from the status bar.
				updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, new Intent(), 0);

				updateNotification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒
				updateNotification = new Notification.Builder(UpdateService.this).setSmallIcon(R.drawable.ic_launcher).setTicker(updateNotification.tickerText)
						.setDefaults(updateNotification.defaults).setContentTitle(app_name).setContentText("下载完成,点击安装。").setContentIntent(updatePendingIntent).build();
				updateNotificationManager.notify(0, updateNotification);

				// 取消通知
				updateNotificationManager.cancel(0);
				// 停止服务
				stopSelf();
				break;
			// On failure the notification stays, a tap on it opens UpdateActivity, and the
			// application's update flag is cleared before the service stops.
			case DOWNLOAD_FAIL:
				// 下载失败
				Intent tempintent = new Intent(UpdateService.this, UpdateActivity.class);
				updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, tempintent, 0);
				updateNotification = new Notification.Builder(UpdateService.this).setSmallIcon(R.drawable.ic_launcher).setTicker(updateNotification.tickerText)
						.setDefaults(updateNotification.defaults).setContentTitle(app_name).setContentText("下载失败，请检查网络后重新下载。").setContentIntent(updatePendingIntent).build();
				updateNotificationManager.notify(0, updateNotification);
				((TwoOrangesApplication) getApplication()).setIsUpdate(false);

				// 停止更新服务
				stopSelf();
				break;
			default:
				// 停止更新服务
				stopSelf();
				break;
			}
		}
	};
	/**
	 * Each download obtains a new Message, as a handled one is recycled, and its what field is
	 * overwritten just before the send.
	 */
	private Message message = updateHandler.obtainMessage();

	class updateRunnable implements Runnable {

		

		@Override
		public void run() {
			message = updateHandler.obtainMessage(DOWNLOAD_COMPLETE);
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				String tempurl = "http://download.example/TwoOranges.apk";
				long downLoadSize = 0;
				downLoadSize = downloadUpdateFile(tempurl, updateFile);
				// Success needs a positive byte count and an archive whose package name and
				// signatures match the installed app; an empty body or a mismatch both lead to
				// DOWNLOAD_FAIL.
				if (downLoadSize > 0 && isSignedByInstalledApp(updateFile)) {
					// 下载成功
					updateHandler.sendMessage(message);
					// Runs on the download thread right after the completion message is queued; it
					// starts StartActivity and calls stopSelf.
					notifyInstallAPK();
				} else {
					message.what = DOWNLOAD_FAIL;
					updateHandler.sendMessage(message);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				// Every exception, including the one thrown on a 404 and the one from a null
				// updateDir, ends here in a single DOWNLOAD_FAIL send.
				message.what = DOWNLOAD_FAIL;
				updateHandler.sendMessage(message);
			}
		}
	}
	
	
	/**
	 * 校验下载的APK与当前应用包名及签名一致
	 */
	private boolean isSignedByInstalledApp(File apkFile) {
		// Returns false when the archive cannot be parsed, has no signatures, or declares another
		// package name, and also on any exception such as an unknown installed package.
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| !getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element in order, so
			// count, content and order must all match.
			return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 安装APK
	 */
	private void notifyInstallAPK() {
			// FLAG_ACTIVITY_NEW_TASK is needed because a Service, not an Activity, starts it;
			// CLEAR_TOP removes activities above an existing StartActivity. The UPDATE_SYSTEM
			// extra is set to true.
			Intent intents = new Intent(this, StartActivity.class);
			intents.putExtra("UPDATE_SYSTEM", true);
			intents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intents);
			stopSelf();
	}

	/**
	 * 删除文件夹以及目录下的文件
	 * 
	 *            被删除的目录所在的路径
	 */
	private void delFolder(String folderPath) {
		// Empties the folder through delAllFile, then deletes the now-empty directory itself; any
		// exception is printed and swallowed.
		try {
			delAllFile(folderPath); // 删除完里面所有内容
			File myFilePath = new File(folderPath);
			if (myFilePath.exists()) {
				myFilePath.delete(); // 删除空文件夹
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除指定文件夹下所有文件
	 * 
	 * @param path
	 *            文件夹完整绝对路径
	 */
	private void delAllFile(String path) {
		// Does nothing when the path is missing or is a plain file. Files directly inside are
		// deleted; each subdirectory is emptied recursively, then removed through delFolder. The
		// listing step handles a path with or without a trailing separator, e.g. ".../download/"
		// plus "a.apk" gives ".../download/a.apk".
		File file = new File(path);

		if (file.exists() && file.isDirectory()) {
			String[] tempList = file.list();
			// 新建文件对象
			File temp = null;
			for (int i = 0; i < tempList.length; i++) {
				// 如果path以路径分隔符结尾
				if (path.endsWith(File.separator)) {
					temp = new File(path + tempList[i]);
				} else {
					temp = new File(path + File.separator + tempList[i]);
				}
				// 如果是文件
				if (temp.isFile()) {
					// 删除文件
					temp.delete();
				}
				// 如果是文件路径
				if (temp.isDirectory()) {
					// 递归删除文件
					delAllFile(path + "/" + tempList[i]);
					// 最后删除空路径
					delFolder(path + "/" + tempList[i]);
				}
			}
		}
	}

	/**
	 * Give the Url to download APK File
	 * 
	 * @param downloadUrl
	 *            APK Download Url
	 * @param saveFile
	 *            Save APK File Object
	 * @return downloaded byte count
	 */
	public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
		// Streams the URL body into saveFile, overwriting it, and returns the bytes written, 0 for
		// an empty body. currentSize stays 0, so no RANGE header is sent and each call starts from
		// the first byte.
		int downloadCount = 0;
		int updateTotalSize = 0;
		int currentSize = 0;
		long totalSize = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
			}
			// 10 s to connect, 20 s between reads; a timeout throws out to the caller's catch.
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			updateTotalSize = httpConnection.getContentLength();
			// Only 404 is tested here; other error statuses make getInputStream throw an
			// IOException.
			if (httpConnection.getResponseCode() == 404) {
				// The failure is sent once, by the download thread's catch.
				message.what = DOWNLOAD_FAIL;
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			fos = new FileOutputStream(saveFile, false);
			byte buffer[] = new byte[4096];
			int readsize = 0;
			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// 百分比增长10才通知一次
				if ((downloadCount == 0) || (int) (totalSize * 100 / updateTotalSize) - 10 > downloadCount) {
					downloadCount += 10;
					updateNotification = new Notification.Builder(UpdateService.this).setSmallIcon(R.drawable.ic_launcher).setTicker(updateNotification.tickerText)
						.setDefaults(updateNotification.defaults).setContentTitle("正在下载").setContentText((int) (totalSize
							* 100 / updateTotalSize) + "%").setContentIntent(updatePendingIntent).build();
					updateNotificationManager.notify(0, updateNotification);
				}
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (httpConnection != null) {
				try {
					httpConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return totalSize;
	}
}
