/*
 * Runs the launch screen. It first reads from the intent whether an update is waiting. If so, it
 * shows an install prompt; if not, it asks the server for the latest version and then waits two
 * seconds before moving on. Where it goes next depends on the stored "pref_is_welcome" flag: when
 * the flag is set, it builds a four-page pager (three picture pages, then a page of recommended
 * questions fetched one page at a time); otherwise it opens MainActivity directly. Network
 * callbacks post messages to the shared handler, which closes the progress dialog and dispatches
 * on resType, and layout margins are scaled from the measured screen height against a design
 * height of 1136.
 */
package com.solvolia.twooranges.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.question.QuestionDetailActivity;
import com.solvolia.twooranges.activity.question.WantQuestionActivity;
import com.solvolia.twooranges.adapter.WelQuestionAdapter;
import com.solvolia.twooranges.bean.QuestionWelcome;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.AuthManager;
import com.solvolia.twooranges.service.QuestionManager;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.util.push.PushService;
import com.solvolia.twooranges.util.update.UpdateService;
import com.solvolia.twooranges.view.ControlledViewPager;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartActivity extends Activity {
	
	/**
	 * Set from the launching intent's "UPDATE_SYSTEM" extra; when true, initView shows the install
	 * dialog and skips both the version request and the two-second wait.
	 */
	private boolean is_update = false;			// 是否更新
	/**
	 * A single message code carries both the question-list and the version responses;
	 * onDataReadyForProcessData tells them apart by resType.
	 */
	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;


	// ---------------------
	private int phone_height;					// 手机的高度
	private LinearLayout circleImagesLayout;	// 欢迎页的 小圆圈组件
	/**
	 * The three circle views are looked up once, on the first call to changeCircleByPosition.
	 */
	private ImageView imgCirclePage1;				// 欢迎页中的圆圈1
	private ImageView imgCirclePage2;				// 欢迎页中的圆圈2
	private ImageView imgCirclePage3;				// 欢迎页中的圆圈3
	// ---------------------
	
	private WelQuestionAdapter adapter;			// 【推荐】问题 适配器
	/**
	 * Holds the zero-based index of the last page loaded, or -1 once that page was the last; a
	 * "load more" adds 1, so -1 wraps back to page 0.
	 */
	private int page = 0;						// 获取【推荐】问题 的列表，每加载一次，page就加1
	/**
	 * The same list object is handed to WelQuestionAdapter, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	private List<QuestionWelcome> list = new ArrayList<QuestionWelcome>(); 	// 【推荐】问题 的列表
	
	/**
	 * Computed while page 0 is built, and read, halved, by page 2.
	 */
	private int marginLeftAndRight;				// 欢迎页图片的左右边框的宽度
	/**
	 *  handler 类，获取 非UI线程的 返回值
	 */
	private final Handler handler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg)
		{
			ProgressDialog.cancel();			// 关闭 进度条
			// Only GET_RESPONSE_DATA_SUCCESS is processed; for any other code, such as the one
			// sent from handleError, the dialog is closed and nothing else happens.
			switch (msg.what)
			{
				case GET_RESPONSE_DATA_SUCCESS: // 得到返回的数据
					onDataReadyForProcessData(msg.obj);
					break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		// initInstance must come first because initView branches on the is_update value it sets.
		initInstance();				// 实例化 全局变量
		initView();					// 实例化 View
		// ----------------------------------------
    	// 启动 接收 推送 消息的服务
    	Intent intent = new Intent(StartActivity.this,PushService.class);
    	startService(intent);
    	// ----------------------------------------
	}
	/**
	 *  实例化 全局变量
	 */
	private void initInstance()
	{
		// Extras are null when the activity is started without them; is_update then stays false.
		Bundle b = getIntent().getExtras();		// 是否 需要 升级
		if (b != null)
		{
			is_update = b.getBoolean("UPDATE_SYSTEM",false);
		}
	}
	/**
	 *  实例化 View
	 */
	private void initView()
	{
		setViewPlaceByPhoneState();			// 根据 当前 手机的 高度，设置 top 和 底部的 Margin
		// 如果 不需要 弹窗，直接 起动 欢迎页
		if (is_update)
		{
			// Shows the description stored on the application through setVersionDesc, as
			// onDataReadyForGetVersion does.
			String version_desc = ((TwoOrangesApplication)getApplication()).getVersionDesc();
			// 弹窗
			MethodUtil.showUpdateDialog(StartActivity.this, version_desc, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// 安装
	    			File fileDir = new File(Environment.getExternalStorageDirectory(),"twooranges/download/");
	    			// The installer expects the package at twooranges/download/TwoOranges.apk
	    			// under external storage.
	    			File filePath = new File(fileDir.getPath(),"TwoOranges.apk");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// ACTION_VIEW with the package-archive MIME type hands the file to the system
					// installer; the start screen then finishes so it does not remain behind.
					intent.setDataAndType(Uri.fromFile(filePath), "application/vnd.android.package-archive");
					StartActivity.this.startActivity(intent);
					StartActivity.this.finish();
				}
			}, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// 不安装
					((TwoOrangesApplication)getApplication()).setIsUpdate(true);
					// No two-second wait here, because the dialog already held the screen.
					setViewToShow(false);
				}
			});
		}
		else
		{
			// 获取版本信息
			get_version();
			// 执行缓冲，延迟跳页
			setViewToShow(true);
		}
		
	}
	/**
	 *  设置 显示 进入哪一页
	 *  isWait --> 是否需要延迟
	 */
	private void setViewToShow(boolean isWait)
	{
		// 是否 需要显示 欢迎页
		final boolean isShowWelcomePage = (Boolean)MethodUtil.getOrSaveDataToSQLLite(StartActivity.this, "pref_is_welcome", "", "get", true, true);
		// The flag is cleared only by jumpToMainPage and jumpToQuestionPage, so the welcome pages
		// keep appearing until one of those runs.
		if (isWait)
		{
			// Posts to the main thread with a 2000 ms delay so the logo stays visible; the
			// runnable uses the flag as it was read above.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Nothing opens once the user has left the start screen.
					if (!isFinishing())
						setViewToStart(isShowWelcomePage);
				}
			}, 2000);
		}
		else
		{
			setViewToStart(isShowWelcomePage);
		}
	}
	/**
	 *  跳转到该哪一页，欢迎页，或者 主界面
	 */
	private void setViewToStart(boolean isShowWelcomePage)
	{
		// 如果 需要显示 欢迎页
		if (isShowWelcomePage)
		{
			// 获取 推荐 问题
			getAdvertisementRecommendList(false);
			// 显示 欢迎页
			welcomePageShow();
		}
		else
		{
			// 直接 起动 主页
			jumpToMainPage();
		}
	}
	/**
	 *  根据 当前 手机的 高度，设置 top 和 底部的 Margin
	 */
	private void setViewPlaceByPhoneState()
	{
		// start_logo
		final TextView logoTxtView = (TextView)findViewById(R.id.start_logo_txt);
		// Posting defers the measurement to a later turn of the UI message queue, after the
		// content view has been attached.
		logoTxtView.post(new Runnable()
		{
			@Override
			public void run()
			{
				phone_height = MethodUtil.getLayoutHeight(StartActivity.this);			// 得到当前组件的 高度
				// For example, a height of 1920 gives 225*1920/1136 = 380; if 120 dp converts to
				// 360 px, the gap of 20 is more than 10, so the top margin becomes 380.
				int topOfTxtView = 225 * phone_height / 1136; 							// 文字的marginTop的 预期值 225 是UI给的 logo字距离顶部 值
				int dipOfTop = MethodUtil.dip2px(StartActivity.this, 120);				// 文字的 marginTop 的真实值
				if (Math.abs(topOfTxtView - dipOfTop) > 10)								// 如果小于 一定的差值，则不改变
				{
					// The cast requires the logo text's parent to be a LinearLayout.
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)logoTxtView.getLayoutParams();
					layoutParams.setMargins(0,topOfTxtView,0,0);
					logoTxtView.setLayoutParams(layoutParams);
				}
			}
		});
	}
	/**
	 *  设置欢迎页
	 */
	private void welcomePageShow()
	{
		// 没有欢迎页时的 起动页
		final LinearLayout startLayout = (LinearLayout)findViewById(R.id.start_logo_lin);
		// 欢迎页
		final RelativeLayout welcomeLayout = (RelativeLayout)findViewById(R.id.start_welcome_rel);
		// 圆圈下标
		this.circleImagesLayout = (LinearLayout)findViewById(R.id.welcome_circle_imgs);
		// For example, a height of 1920 gives 190*1920/1136 = 321 with integer division; that
		// value replaces the bottom margin only when it differs from 80 dp by more than 10 px.
		int circleBom = phone_height * 190 / 1136;				// 预期的 圆圈距离底部的值( 190 为 UI给的 圆圈 距离底部的值)
		int setCircleBom = MethodUtil.dip2px(StartActivity.this, 80); 	// 实际的圆圈距离底部的距离
		if (Math.abs(circleBom - setCircleBom) > 10)			// 如果 预期值和真实值的差大于 一定距离，则 重新 设置 底部的距离
		{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)circleImagesLayout.getLayoutParams();
			layoutParams.setMargins(0,0,0,circleBom);
			circleImagesLayout.setLayoutParams(layoutParams);
		}
		// 虚拟处理 ViewPager 滑动
		final ControlledViewPager viewPager = (ControlledViewPager)findViewById(R.id.start_welcome_viewpager); 
		viewPager.setAdapter(new ViewPagerAdapter());
		// While welcomeLayout is visible, selecting a page updates the circles; before that,
		// reaching page 3 swaps the logo layout for the welcome layout.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }

			@Override
			public void onPageScrollStateChanged(int arg0) { }

			@Override
			public void onPageSelected(int position)
			{
				// 如果没有显示过欢迎页，显示欢迎页，遍历到 最后一页时，隐藏全屏view（start_logo_lin）
				if (welcomeLayout.getVisibility() == View.VISIBLE)
				{
					// 改变 小圆圈的图片
					changeCircleByPosition(position,viewPager);
				}
				else 
				{
					// 如果 遍历到最后一页，显示 欢迎页
					if (position == 3)
					{
						// The swap is posted, so it happens after the forced setCurrentItem calls
						// below finish; the final selection of page 0 therefore does not update
						// the circles.
						new Handler().post(new Runnable()
						{
							public void run()
							{
								startLayout.setVisibility(View.GONE);
								welcomeLayout.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}
			
		});
		// 强制 初始化 各个页面 用来修改 Margin
		viewPager.setCurrentItem(2);
		// Selecting pages 2, then 3, then 0 makes the pager build its pages ahead of time so their
		// margins are set; page 3 also triggers the posted swap of the layouts.
		viewPager.setCurrentItem(3);
		viewPager.setCurrentItem(0);
	}
	/**
	 *  如果没有记录，跳转到  主页
	 */
	private void jumpToMainPage()
	{
		// Reads the flag, clears it if it was set, and passes the value read before clearing as
		// ISFIRSTSHOW; finish removes the start screen from the back stack.
		CLog.info(this, "jumpToMainPage!");
		// 是否显示过欢迎页，如果有，在pref中调整为 false
		boolean isShowWelcomePage = (Boolean) MethodUtil.getOrSaveDataToSQLLite(StartActivity.this, "pref_is_welcome", "", "get", true, true);
		if (isShowWelcomePage)
		{
			MethodUtil.getOrSaveDataToSQLLite(StartActivity.this, "pref_is_welcome", false, "set", true, true);
		}
		Intent intent = new Intent(StartActivity.this,MainActivity.class);
		intent.putExtra("ISFIRSTSHOW", isShowWelcomePage);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Follows the same flag-clearing steps as jumpToMainPage, but opens WantQuestionActivity
	 * instead.
	 */
	private void jumpToQuestionPage()
	{
		CLog.info(this, "jumpToQuestionPage!");
		// 是否显示过欢迎页，如果有，在pref中调整为 false
		boolean isShowWelcomePage = (Boolean) MethodUtil.getOrSaveDataToSQLLite(StartActivity.this, "pref_is_welcome", "", "get", true, true);
		if (isShowWelcomePage)
		{
			MethodUtil.getOrSaveDataToSQLLite(StartActivity.this, "pref_is_welcome", false, "set", true, true);
		}
		Intent intent = new Intent(StartActivity.this,WantQuestionActivity.class);
		intent.putExtra("ISFIRSTSHOW", isShowWelcomePage);
		startActivity(intent);
		finish();
	}
	/**
	 *  改变 小圆圈的图片
	 */
	private void changeCircleByPosition(int position,ControlledViewPager viewPager)
	{
		// For pages 0 to 2, the matching circle turns grey and the other two turn white; page 3
		// hides the circles and calls setIsControlled(true) on the pager.
		if (position < 3)
		{
			if (this.imgCirclePage1 == null)
			{
				this.imgCirclePage1 = (ImageView)findViewById(R.id.welcome_page1_circle_img);
				this.imgCirclePage2 = (ImageView)findViewById(R.id.welcome_page2_circle_img);
				this.imgCirclePage3 = (ImageView)findViewById(R.id.welcome_page3_circle_img);
			}
			imgCirclePage1.setImageResource((position == 0) ? R.drawable.start_circle_grey_bg : R.drawable.start_circle_white_bg);
			imgCirclePage2.setImageResource((position == 1) ? R.drawable.start_circle_grey_bg : R.drawable.start_circle_white_bg);
			imgCirclePage3.setImageResource((position == 2) ? R.drawable.start_circle_grey_bg : R.drawable.start_circle_white_bg);
		}
		else
		{
			circleImagesLayout.setVisibility(View.GONE);
			viewPager.setIsControlled(true);
		}
	}
	/**
	 *  最后一页显示问题推荐列表，获得问题列表
	 */
	private void getAdvertisementRecommendList(final boolean loadMore)
	{
		// A "load more" asks for page+1, otherwise page 0; for example, after page 2 of 3 (numpage
		// 3), page is -1, so the next "change" asks for page 0.
		double pa = page;
		if (loadMore)
		{
			pa = pa + 1;
		}
		else
		{
			pa = 0;
		}
		// A final copy, so the callback can put the requested index into the response.
		final int pageIndex = (int)pa;
		QuestionManager qMgr = new QuestionManager();
		qMgr.getAdvertisementRecommendList(pageIndex, new IJSONResponseCallback()
		{
			@Override
			public void handleResponse(JSONObject response)
			{
				try
				{
					// The requested page is added to the response because onDataReadyForGetData
					// reads PAGE back into page; if adding it fails, the error is printed and the
					// message is still sent.
					response.put("PAGE", pageIndex);
					response.put("MORE", loadMore);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// The 0 passed here, like the 1 in get_version, matches the case 0 and case 1
				// branches of onDataReadyForProcessData.
				MethodUtil.SetMessageToSend(StartActivity.this, "list", "", response, handler, 0, GET_RESPONSE_DATA_SUCCESS);
			}

			@Override
			public void handleError(int statusCode) {
				// The handler switch has no case for this code, so it only closes the progress
				// dialog.
				handler.sendEmptyMessage(20002);
			}
		}, this, false);
	}
	/**
	 *  获取版本信息
	 */
	private void get_version()
	{
		AuthManager mgr = new AuthManager();
		// Errors are ignored, so the start flow continues on the two-second timer whether or not
		// version data arrives.
		mgr.get_config_version(new IJSONResponseCallback()
		{
			
			@Override
			public void handleResponse(JSONObject response)
			{
				MethodUtil.SetMessageToSend(StartActivity.this, "id", "", response, handler, 1, GET_RESPONSE_DATA_SUCCESS);
			}
			
			@Override
			public void handleError(int statusCode) { }
		}, this);
	}
	/**
	 *  回调，按 resType 分发返回的数据
	 */
	private void onDataReadyForProcessData(final Object obj)
	{
		// The handler runs on the UI thread, and runOnUiThread called from the UI thread runs the
		// block at once.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				JSONObject jsonObject = (JSONObject)obj;
				// optInt returns 0 when resType is missing, so such a response is handled as a
				// question list.
				int type = jsonObject.optInt("resType");
				switch (type)
				{
					case 0:
						onDataReadyForGetData(jsonObject);
						break;
					case 1:
						onDataReadyForGetVersion(jsonObject);
						break;
				}
			}
		});
	}
	
	/**
	 *  回调，获取问题列表
	 */
	private void onDataReadyForGetData(JSONObject jsonObject)
	{
		// 获取返回的 问题列表
		JSONArray jsonArray = jsonObject.optJSONArray("list");
		// 获取 当前 页数
		page = jsonObject.optInt("PAGE");
		// 清空 当前页面 问题列表
		list.clear();
		if (jsonArray != null)
		{
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject object = jsonArray.optJSONObject(i);
				// Entries that are not JSON objects are skipped.
				if (object != null)
				{
					QuestionWelcome question = new QuestionWelcome(object);
					list.add(question);
				}
			}
		}
		// 如果 当前页数 为 总页数，则设置page=-1
		int num = jsonObject.optInt("numpage");
		// Pages are counted from zero, so the last page is reached when numpage equals page+1; for
		// example, numpage 3 and PAGE 2 set page to -1.
		if (num == page + 1)
		{
			page = -1;
		}
		// 通知 更新列表
		if (adapter != null)
		{
			// The adapter exists only after page 3 has been built; until then the list is filled
			// anyway and appears once the adapter is created.
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 *  回调，获取版本信息
	 */
	private void onDataReadyForGetVersion(JSONObject jsonObject)
	{
		// Holds the installed versionName; it stays null if the package lookup fails, and then no
		// comparison or download happens.
		String versionCode = null; 
		TwoOrangesApplication app = (TwoOrangesApplication)getApplication();
		String version_code = jsonObject.optString("version");
		String update_content = jsonObject.optString("update_content");
		// Stored on the application, where initView later reads the description for the update
		// dialog.
		app.setVersionCode(version_code);						// 服务器版本
		app.setVersionDesc(update_content);						// 更新日志
		// 比较 版本信息，提示升级，或者 直接进入主界面
		try
		{
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			// 当前应用的版本信息
			versionCode = info.versionName;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// 如果 服务器版本大于当前版本，则提示升级
		if (versionCode != null && MethodUtil.compareVersion(version_code, versionCode) > 0)
		{
			// 如果没有 下载过 升级apk
			if ((app).getIsUpdate() == false)
			{
				// 后台 下载 升级包
				Intent intent = new Intent(StartActivity.this,UpdateService.class);
				// The download starts only when the server version is newer than the installed
				// versionName and the application's update flag is false.
				startService(intent);
			}
		}
	}
	/**
	 *  显示 失败信息
	 */
	private void onDataReadyForFailedMessage(final Object obj)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ProgressDialog.cancel();
				// obj must not be null; an empty string shows no toast, but the dialog is still
				// closed.
				String msg = obj.toString();
				if (msg.length() > 0)
				{
					MethodUtil.showToast(StartActivity.this, msg);
				}
			}
		});
	}
	/**
	 *  显示 错误信息
	 */
	private void onDataReadyForErrorMessage()
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ProgressDialog.cancel();
				MethodUtil.showToast(StartActivity.this, getResources().getString(R.string.request_error));
			}
		});
	}
	/**
	 *  Viewpager 适配器
	 */
	class ViewPagerAdapter extends PagerAdapter
	{
		
		@Override
		public int getCount() {
			// Three picture pages followed by the question page, which matches the checks against
			// position 3 elsewhere in this file.
			return 4;
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so identity is enough here.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = null;
			if (position < 3)
			{
				view = LayoutInflater.from(StartActivity.this).inflate(R.layout.welcome_page_imageview, null);
				ImageView imageView = (ImageView)view.findViewById(R.id.welcome_imageview);
				TextView mTextView = (TextView)view.findViewById(R.id.welcome_imageview_m_txt);
				TextView hTextView = (TextView)view.findViewById(R.id.welcome_imageview_h_txt);
				TextView lTextView = (TextView)view.findViewById(R.id.welcome_imageview_l_txt);
				RelativeLayout.LayoutParams layoutParams_img = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
				// Computed in integer arithmetic before widening; a height of 1920 gives a bottom
				// margin of 534 and a top margin of 253.
				double marginBottom = phone_height * 316 / 1136;										// 过渡页 ImageView 下方距离底部的 预期数值，316 是UI给的数字
				int marginTop = phone_height * 150 / 1136;												// 过渡页 ImageView 上方距离顶部的 数值
				int dip10 = MethodUtil.dip2px(StartActivity.this, 10); 									// 过渡页 中的几张图片左右各留白的宽度
				switch (position)
				{
					case 0:																		// 第一张图片
						int phone_width = MethodUtil.getLayoutWidth(StartActivity.this);		// 当前手机的宽
						double img_height = phone_height - marginBottom - marginTop;			// 当前 图片显示的高度
						// For example, a height of 1920 gives an image height of 1920-534-253 =
						// 1133 and a width of 561*1133/712 ≈ 892.7; on a 1080 px wide screen,
						// marginLeftAndRight is then 93.
						double img_width = (561 * img_height )/ 712;							// 561 和 712 是并不是这个image的高度，而是Ui给的值，和预期的marginTop和marginBottom一比例，算出的像素
						int offset_img = MethodUtil.dip2px(StartActivity.this, 8); 						// 图片本身带白色边框的数值
						marginLeftAndRight = (int)((phone_width - img_width) / 2);				// 得到ImageView本身该显示的宽度，然后除以2，得到margin
						// Never below offset_img, so the left margin, marginLeftAndRight -
						// offset_img, cannot go negative.
						marginLeftAndRight = (marginLeftAndRight >= offset_img) ? marginLeftAndRight : offset_img;	// 只能向右偏移，不能向左，向左会有边界
						layoutParams_img.setMargins(marginLeftAndRight - offset_img,			// 设置 ImageView 的 margin
								marginTop, marginLeftAndRight + offset_img, (int)marginBottom);
						imageView.setLayoutParams(layoutParams_img);
						imageView.setImageResource(R.drawable.welcome_page1);
						int txtBottom = (int)marginBottom - MethodUtil.dip2px(StartActivity.this, 20) - dip10; 				// 文本距离地步的距离
						LinearLayout.LayoutParams layoutParams_txt_l = (LinearLayout.LayoutParams) lTextView.getLayoutParams();	// 设置 文本 的 margin
						layoutParams_txt_l.setMargins(0, dip10, 0, txtBottom - dip10);
						lTextView.setLayoutParams(layoutParams_txt_l);
						mTextView.setVisibility(View.GONE);
						break;
					case 1:																		// 第二张图片
						layoutParams_img.setMargins(dip10, marginTop, dip10, 0);				// 设置 ImageView 的 margin
						imageView.setLayoutParams(layoutParams_img);
						imageView.setImageResource(R.drawable.welcome_page2);
						txtBottom = (int)marginBottom - MethodUtil.dip2px(StartActivity.this, 15); 
						LinearLayout.LayoutParams layoutParams_txt_m1 = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
						layoutParams_txt_m1.setMargins(0, 0, 0, txtBottom);
						mTextView.setLayoutParams(layoutParams_txt_m1);
						mTextView.setText(R.string.welcome_page2_title);
						lTextView.setVisibility(View.GONE);
						hTextView.setVisibility(View.GONE);
						break;
					case 2:																		// 第三张图片
						// Reuses half of the margin computed for page 0.
						layoutParams_img.setMargins(marginLeftAndRight / 2, marginTop, marginLeftAndRight / 2, 0);
						imageView.setLayoutParams(layoutParams_img);
						imageView.setImageResource(R.drawable.welcome_page3);
						txtBottom = (int)marginBottom - MethodUtil.dip2px(StartActivity.this, 15); 
						LinearLayout.LayoutParams layoutParams_txt_m2 = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
						layoutParams_txt_m2.setMargins(0, 0, 0, txtBottom);
						mTextView.setLayoutParams(layoutParams_txt_m2);
						mTextView.setText(R.string.welcome_page3_title);
						lTextView.setVisibility(View.GONE);
						hTextView.setVisibility(View.GONE);
						break;
				}
			}
			else
			{
				view = LayoutInflater.from(StartActivity.this).inflate(R.layout.welcome_page_questionview, null);
				ListView listView = (ListView)view.findViewById(R.id.welcome_question_listview);
				// The adapter is created once and reused if this page is built again.
				if (adapter == null)
				{
					adapter = new WelQuestionAdapter(StartActivity.this,list,new View.OnClickListener()
					{

						@Override
						public void onClick(View v) {
							int position = -1;
							try
							{
								// The clicked row's tag holds its list index; a missing or
								// non-numeric tag leaves -1, and the click is ignored.
								position = Integer.parseInt(v.getTag().toString());
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							if (position != -1)
							{
								QuestionWelcome question = list.get(position);
								// 跳转到 问题详情页
								Intent btn_intent= new Intent(StartActivity.this,QuestionDetailActivity.class);
								btn_intent.putExtra("ISFROMSTART", true);
								btn_intent.putExtra("QUESTIONWELCOME", question);
								// The start screen is not finished here, so going back returns to
								// the welcome pages.
								startActivity(btn_intent);
							}
						}
					});
				}
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				TextView changeTxtView = (TextView)view.findViewById(R.id.welcome_question_change_txt);
				changeTxtView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// Requests the next page; after the last page it wraps to page 0 (see
						// page).
						getAdvertisementRecommendList(true);
					}
				});
				// 点击 跳转到 主界面
				Button toMainPageBtn = (Button)view.findViewById(R.id.welcome_question_tomainpage);
				toMainPageBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0) {
						jumpToMainPage();
					}
				});
				// 点击 我要提问
				Button toQuestionPageBtn = (Button)view.findViewById(R.id.welcome_question_toquestionpage);
				toQuestionPageBtn.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View arg0) {
						jumpToQuestionPage();
					}
				});
			}
			try
			{
				((ViewPager)container).addView(view,0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}
}
