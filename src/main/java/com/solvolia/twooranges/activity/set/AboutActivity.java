/*
 * Shows the installed version name, opens the web page, a mail draft and the AboutOrangeActivity
 * screen, and runs the update check. The check is wired to the version row only when the
 * application's update flag is set as the screen opens. It asks AuthManager for the latest
 * version, whose reply reaches onDataReadyForGetVersion through the handler. A newer version
 * either installs an already downloaded package that passes isSignedByThisApp or starts
 * UpdateService to fetch one. Otherwise the flag is cleared and its marker icon hidden.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.AuthManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.util.update.UpdateService;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * @ClassName AboutActivity 
 * @Description 关于界面
 * 
 */
@SuppressLint("HandlerLeak")
public class AboutActivity extends Activity {

	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;

	@InjectViewFunction(idValue = R.id.about_view_version_txt)
	private TextView versionTxt;

	@InjectViewFunction(idValue = R.id.about_view_version_layout)
	private RelativeLayout updateLayout;
	
	@InjectViewFunction(idValue = R.id.about_view_version_circle_icon)
	private ImageView iconImgView;

	@InjectViewFunction(idValue = R.id.about_view_page_txt)
	private TextView pageTxt;
	
	@InjectViewFunction(idValue = R.id.about_view_join_us_txt)
	private TextView joinUsTxt;
	
	@InjectViewFunction(idValue = R.id.about_view_orange_layout)
	private RelativeLayout aboutOrangeLayout;
	
	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;

	private static final int GET_RESPONSE_DATA_ERROR = 10012;

	/**
	 * Each reply, success or failure, first closes the progress dialog that get_version opened.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ProgressDialog.cancel();
			switch (msg.what) {
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForGetVersion(msg.obj);
				break;
			case GET_RESPONSE_DATA_ERROR:
				onDataReadyForErrorMessage();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		MethodUtil.autoInjectAllField(this);
		initView();
	}

	/**
	 * @Title: initView
	 * @Description: 初始化界面信息
	 * @param 
	 * @return void
	 * @throws
	 */
	private void initView() {
		TwoOrangesApplication application = (TwoOrangesApplication)getApplication();
		titleView.setText(R.string.about_title);
		versionTxt.setText(getVersion());
		// The marker icon follows the update flag as read now; on this screen it is hidden later
		// only by an up-to-date reply.
		iconImgView.setVisibility(application.getIsUpdate() ? View.VISIBLE : View.GONE);
		setViewClickListener();
	}

	/**
	 * @Title: setViewClickListener 
	 * @Description: 设置按键监听
	 * @param 
	 * @return void
	 * @throws
	 */
	private void setViewClickListener(){
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
		pageTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.company.example/");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		joinUsTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// EXTRA_EMAIL takes an array of recipients, here a single address, for the mail
				// app the system picks.
				Intent data = new Intent(Intent.ACTION_SEND);
				data.setType("plain/text");
				data.putExtra(Intent.EXTRA_EMAIL, new String[] { "join@company.example" });
				startActivity(data);
			}
		});
		aboutOrangeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, AboutOrangeActivity.class);
				startActivity(intent);
			}
		});
		TwoOrangesApplication application = (TwoOrangesApplication)getApplication();
		// The listener is chosen once here: with the flag off the row gets no listener and
		// clicking it does nothing, even if the flag changes later.
		updateLayout.setOnClickListener(application.getIsUpdate() ? new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				get_version();
			}
		} : null);
	}

	/**
	 * @Title: getVersion 
	 * @Description: 获取当前版本号
	 * @param @return
	 * @return String
	 * @throws
	 */
	public String getVersion() {
		// Returns null when the package lookup throws.
		String version = null;
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * @Title: get_version 
	 * @Description: 获取版本更新信息
	 * @param 
	 * @return void
	 * @throws
	 */
	private void get_version() {
		// The dialog stays up until the handler receives a reply message.
		ProgressDialog.show(this, true, true);
		new AuthManager().get_config_version(new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject response) {
				// The handler here reads only the what code, and onDataReadyForGetVersion reads
				// version and update_content, not any resType value.
				MethodUtil.SetMessageToSend(AboutActivity.this, "id", "",
						response, handler, 0, GET_RESPONSE_DATA_SUCCESS);
			}

			@Override
			public void handleError(int statusCode) {
				handler.sendEmptyMessage(GET_RESPONSE_DATA_ERROR);
			}
		}, this);
	}

	private void onDataReadyForGetVersion(final Object obj) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				JSONObject jsonObject = (JSONObject) obj;
				String versionName = null;
				TwoOrangesApplication application = (TwoOrangesApplication)getApplication();
				// optString gives an empty string when a key is missing. An empty version is
				// never newer than the installed name, so that case falls through to "up to
				// date". Both values are stored on the application before the comparison.
				String version = jsonObject.optString("version");
				String versionDesc = jsonObject.optString("update_content");
				application.setVersionCode(version);
				application.setVersionDesc(versionDesc);
				try {
					PackageManager manager = getPackageManager();
					PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
					versionName = info.versionName;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// An update is taken only when the server version is newer than the installed
				// versionName, compared part by part as numbers.
				if (versionName != null && MethodUtil.compareVersion(version, versionName) > 0) { //	是否需要更新
					File dir = new File(Environment.getExternalStorageDirectory(), "twooranges/download/");	//	安装包存放路径
					File f = new File(dir.getPath(), "TwoOranges.apk");			//	安装包文件
					// A leftover package that cannot be read or whose signatures do not match the
					// installed app is deleted. The check below then falls through to fetching a
					// fresh copy with UpdateService.
					if (f.exists() && !isSignedByThisApp(f)) {
						f.delete();
					}
					if (f.exists()) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 添加程序标签，即程序在task列表中是独立的。
						i.setDataAndType(Uri.fromFile(f),"application/vnd.android.package-archive");
						startActivity(i);
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);		// 启动安装后关闭应用程序
					}else {
						Intent updateIntent = new Intent(AboutActivity.this, UpdateService.class);
						startService(updateIntent);
					}
				}else {
					MethodUtil.showToast(AboutActivity.this, getString(R.string.about_version_success));
					// The flag stays cleared on the application, so the next time this screen
					// opens the icon is hidden and the version row gets no listener.
					application.setIsUpdate(false);
					iconImgView.setVisibility(View.GONE);
				}
				// Closes the dialog again here, after any branch that does not end the process.
				ProgressDialog.cancel();
			}
		});
	}

	/**
	 * Returns true only when the archive parses, has at least one signature, carries this app's
	 * package name and has the same set of signatures as the installed app. Comparing HashSets
	 * ignores order and duplicates. Any exception, such as a failed lookup, gives false.
	 */
	private boolean isSignedByThisApp(File apk) {
		try {
			PackageManager manager = getPackageManager();
			PackageInfo archive = manager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void onDataReadyForErrorMessage() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Serves the failure path of get_version, where no reply text is available, so a
				// fixed string is shown.
				ProgressDialog.cancel();
				MethodUtil.showToast(AboutActivity.this,
						getResources().getString(R.string.request_error));
			}
		});
	}
}
