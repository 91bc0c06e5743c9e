/*
 * Runs the app's main screen: a title bar, a bottom tab row, one content fragment shown at a time
 * in a container, and left and right sliding menus. onCreate sets the layout, places the room
 * fragment, fills the annotated view fields, then wires listeners and menus and starts network
 * location updates. Tab clicks, the ask-expert screen and the back arrow all go through
 * changeFragmentActivity, which hides the fragment held in thisFragment and adds or shows the new
 * one by tag, so thisFragment has to point at the fragment on screen. Location fixes are geocoded
 * off the main thread and saved on the application object, which also holds the login state and
 * whether the message badge is shown.
 */
package com.solvolia.twooranges.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.actFragment.MainInformationFragment;
import com.solvolia.twooranges.actFragment.MainRoomFragment;
import com.solvolia.twooranges.actFragment.MainSlideLeftFragment;
import com.solvolia.twooranges.actFragment.MainSlideRightFragment;
import com.solvolia.twooranges.actFragment.QuestionExpertFragment;
import com.solvolia.twooranges.actFragment.TestOnlineFragment;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.slide.SlidingMenu;

import java.io.IOException;
import java.util.List;

public class MainActivity extends FragmentActivity
{
	@InjectViewFunction(idValue = R.id.main_root_img_room)
	private ImageView roomImgView;

	@InjectViewFunction(idValue = R.id.main_root_img_news)
	public ImageView newsImgView;

	@InjectViewFunction(idValue = R.id.main_root_img_test)
	public ImageView testImgView;

	@InjectViewFunction(idValue = R.id.main_root_img_persion)
	public ImageView persionImgView;

	/** 最上面标题栏控件 **/
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleTxtView;

	@InjectViewFunction(idValue = R.id.top_right_control_img)
	private ImageView topMsgImg;

	@InjectViewFunction(idValue = R.id.top_right_control_msg_num_txt)
	private TextView topCountTxt;

	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView topLeftImg;

	/**
	 * Fragment currently visible in fragment_container; changeFragmentActivity hides it before
	 * showing the next one, so it must be set before the first switch.
	 */
	private Fragment thisFragment;

	private SlidingMenu slideView;

	private MainSlideLeftFragment slideLeftFragment;

	private MainSlideRightFragment slideRightFragment;

	/**
	 * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
	 * the first press always show the toast.
	 */
	private long exitTime = 0;

	/**
	 * Which screen to open at start: -1 none, 0 ask expert, 1 ask scholar, 2 acts as a click on
	 * the person tab, 3 as a click on the test tab.
	 */
	private int isShow = -1;

	private LocationManager locationManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initInstance(savedInstanceState);
		// initView reads the annotated fields, so it has to run after this step;
		// createFragmentToShow, called before it, does not use them.
		MethodUtil.autoInjectAllField(this);// Inject View
		initView();
		getMyLocation();
	}

	private void initInstance(Bundle savedInstanceState)
	{
		Bundle pageData = getIntent().getExtras();
		if(pageData != null)
		{//问专家和问学者是否显示
			// Stays -1 when the extra is missing.
			isShow = pageData.getInt("IS_QUESTION_EXPERT_OR_SCHOLAR",-1);
		}
		// A null saved state means a fresh start, so a new room fragment is added; after
		// recreation the restored one is looked up by its tag instead.
		createFragmentToShow((savedInstanceState == null));//保存实例没有值
	}

	private void createFragmentToShow(boolean isAddMainFragment)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		//创建房间Fragment实例
		if(isAddMainFragment)
	    {
		    MainRoomFragment fragment_show = new MainRoomFragment();
		    thisFragment = fragment_show;
		    // Hands the launching intent's extras on to the room fragment; this may be null when
		    // the intent has no extras.
		    fragment_show.setArguments(getIntent().getExtras());
		    transaction.add(R.id.fragment_container, fragment_show, "room");
	    }else{
		    MainRoomFragment roomFragment = (MainRoomFragment)getSupportFragmentManager().findFragmentByTag("room");
		    if(roomFragment == null){
		    	// If the restored manager holds no "room" fragment, a new one is added instead;
		    	// the return skips committing this empty transaction.
		    	createFragmentToShow(true);
		    	return;
		    }
		    thisFragment = roomFragment;
		    transaction.show(roomFragment);
	    }
		transaction.addToBackStack(null);
		// Unlike commit, this does not throw when called after the state has been saved, though
		// the change may then be lost on restore.
		transaction.commitAllowingStateLoss();
	}

	/** 初始化View */
	private void initView()
	{
		titleTxtView.setText(R.string.main_title);
		topMsgImg.setVisibility(View.VISIBLE);
		topMsgImg.setImageResource(R.drawable.top_msg_icon);
		topLeftImg.setImageResource(R.drawable.top_user_icon);
    	initViewClickListener();
    	//初始化左右侧滑菜单
    	initLeftSlidingMenuView();
    	
    	// Example: isShow 0 opens ask expert and 1 ask scholar; 2 toggles the left menu through
    	// the person tab; 3 opens the test tab, which still needs login.
    	if(isShow != -1)
    	{//问专家，问学者
    		if(isShow < 2)
    		{
    			showQuestionExpertOrScholar( isShow == 0 ? true : false);
    		}else{
    			if(isShow == 2){
    				persionImgView.performClick();
    			}else if(isShow == 3){
    				testImgView.performClick();
    			}
    		}
    		
    	}
	}

	/** 设置点击监听 */
	private void initViewClickListener()
	{
		topLeftImg.setOnClickListener(showOrCloseLeftSlideMenuClickListener);
		topMsgImg.setOnClickListener(showOrCloseRightSlideMenuClickListener);
		roomImgView.setOnClickListener(imgViewClickListener);
		testImgView.setOnClickListener(imgViewClickListener);
		newsImgView.setOnClickListener(imgViewClickListener);
		persionImgView.setOnClickListener(imgViewClickListener);
	}

	/**
	 * Room and news always switch content; test switches only for a logged-in user; the person tab
	 * toggles the left menu instead of changing fragments.
	 */
	private OnClickListener imgViewClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.main_root_img_room://房间
				{
					changeImageByPosition(0);
					// Looking up by tag reuses the fragment added earlier, with its state; a new
					// instance is made only the first time.
					MainRoomFragment mainAllFragment = (MainRoomFragment)getSupportFragmentManager().findFragmentByTag("room");
					if(mainAllFragment == null){
						mainAllFragment = new MainRoomFragment();
					}
					changeFragmentActivity(mainAllFragment, "room");
					break;
				}
				case R.id.main_root_img_test://考试
				{
					// When not logged in, the tab images and title stay as they were and only the
					// toast and login screen appear.
					if (isUserLogin())
					{
						changeImageByPosition(1);
						TestOnlineFragment testOnlineFragment = (TestOnlineFragment)getSupportFragmentManager().findFragmentByTag("test");
						if(testOnlineFragment == null){
							testOnlineFragment = new TestOnlineFragment();
						}
						changeFragmentActivity(testOnlineFragment,"test");
					} else
					{
						showViewAndJumpActivity();
					}
					break;
				}
				case R.id.main_root_img_news://资讯
				{
					changeImageByPosition(2);
					MainInformationFragment informationFragment = (MainInformationFragment)getSupportFragmentManager().findFragmentByTag("news");
					if(informationFragment == null){
						informationFragment = new MainInformationFragment();
					}
					changeFragmentActivity(informationFragment,"news");
					break;
				}
				case R.id.main_root_img_persion://个人中心
				{
					if (slideView != null)
                    {
                        // Opens the left menu only when neither menu is open; otherwise whichever
                        // menu is open is closed.
                        if (!slideView.isMenuShowing() && !slideView.isSecondaryMenuShowing())
                        {
                            slideView.showMenu();
                        } else
                        {
                            slideView.showContent();
                        }
                    }
					break;
				}
			}
		}
	};

    private OnClickListener showOrCloseLeftSlideMenuClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (slideView != null)
            {
                if (!slideView.isMenuShowing() && !slideView.isSecondaryMenuShowing())
                {
                    slideView.showMenu();
                } else
                {
                    slideView.showContent();
                }
            }
        }
    };
    
    /**
     * Same toggle as the left button, but opens the secondary (right) menu.
     */
    private OnClickListener showOrCloseRightSlideMenuClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (slideView != null)
            {
                if (!slideView.isMenuShowing() && !slideView.isSecondaryMenuShowing())
                {
                    slideView.showSecondaryMenu();
                } else
                {
                    slideView.showContent();
                }
            }
        }
    };

	/** 点击登录图标显示View并跳转登录 */
	private void showViewAndJumpActivity()
	{
		MethodUtil.showToast(this, getString(R.string.act_login_no));
		Intent intent = new Intent(MainActivity.this, LoginActivity.class);
		startActivity(intent);
	}

	/** 判断用户是否已经登录 */
	private boolean isUserLogin()
	{
		// The cast needs the app's application class to be TwoOrangesApplication, or it throws
		// ClassCastException.
		TwoOrangesApplication application = (TwoOrangesApplication)this.getApplication();
		return application.getIsLogin();
	}

	/** 显示问专家或者问学者---true是问专家，false是问学者 */
	public void showQuestionExpertOrScholar(boolean isQuestionExpertOrScholar)
	{
		topLeftImg.setImageResource(R.drawable.top_bar_back);
		titleTxtView.setText(isQuestionExpertOrScholar ? R.string.ask_expert_title: R.string.ask_scholar_title);
		// Turns the left button into a back arrow that returns to the room tab and hides the
		// message icon and badge.
		setTopLeftAndRightView(false);
		QuestionExpertFragment questionExpertFragment = (QuestionExpertFragment)getSupportFragmentManager().findFragmentByTag("askexpert");
		if(questionExpertFragment == null){
			questionExpertFragment = new QuestionExpertFragment();
		}
		// The flag is set on a reused instance too, so one fragment under the "askexpert" tag
		// serves both expert and scholar.
		questionExpertFragment.setIsQuestionExpertOrScholar(isQuestionExpertOrScholar);
		changeFragmentActivity(questionExpertFragment,"askexpert");
	}

	// 设置左上角图标
	private void setTopLeftAndRightView(boolean isOriginal)
	{
		topLeftImg.setImageResource(isOriginal ? R.drawable.top_user_icon : R.drawable.top_bar_back);
		// With false, a fresh listener is made each call; its click acts as a room tab click,
		// which resets the bar through changeImageByPosition, and then sets the user icon and menu
		// listener again.
		topLeftImg.setOnClickListener(isOriginal ? showOrCloseLeftSlideMenuClickListener : new OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                roomImgView.performClick();
                topMsgImg.setVisibility(View.VISIBLE);
        		topLeftImg.setImageResource(R.drawable.top_user_icon);
        		topLeftImg.setOnClickListener(showOrCloseLeftSlideMenuClickListener);
        		setMsgCountTxtShowOrDismiss();//用户登录消息显示不？
            }
		});
		topMsgImg.setVisibility(isOriginal ? View.VISIBLE : View.GONE);
		// Runs after the icon's visibility is set, because the badge is hidden whenever the icon
		// is gone.
		setMsgCountTxtShowOrDismiss();
	}

	/**
	 * Order: hide the current fragment, add the new one under its tag or show it if already added,
	 * commit, then record it as current.
	 */
	private void changeFragmentActivity(Fragment fragment,String tagString)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.hide(thisFragment);
		if(!fragment.isAdded()){
			transaction.add(R.id.fragment_container,fragment, tagString);
		}else{
			transaction.show(fragment);
		}
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
		thisFragment = fragment;
	}

	/** 切换底部显示界面图片和标题 */
	private void changeImageByPosition(int position)
	{
		// Every tab change first restores the user icon, menu listener and message icon.
		setTopLeftAndRightView(true);
		int titleResId = -1;
		switch (position)
		{
			case 0://首页标题
			{
				titleResId = R.string.main_title;
				break;
			}
			case 1://考试标题
			{
				titleResId = R.string.test_online_title;
				break;
			}
			case 2://资讯标题
			{
				titleResId = R.string.information_title;
				break;
			}
		}
		// A position outside 0 to 2 keeps the old title, and all three tab images then show their
		// normal state.
		if (titleResId != -1)
		{//修改标题
			titleTxtView.setText(titleResId);
		}//切换按钮的图片
		// Example: position 1 sets the test title, the test image to selected and room and news to
		// normal.
		roomImgView.setImageResource((position == 0) ? R.drawable.main_tab_main_select : R.drawable.main_tab_main_normal);
		testImgView.setImageResource((position == 1) ? R.drawable.main_tab_test_select : R.drawable.main_tab_test_normal);
		newsImgView.setImageResource((position == 2) ? R.drawable.main_tab_news_select : R.drawable.main_tab_news_normal);
	}

	/**
	 * 显示引导页
	 * 
	 * @param top
	 *            距离顶部的距离
	 * @param layoutHeight
	 *            图片高度
	 * @param layoutWidth
	 *            图片宽度
	 * @param left
	 *            距离左边距离
	 */
	public void showGuidePage(int top, int layoutHeight, int layoutWidth, int left)
	{
		CLog.info(this, "showGuidePage top = " + top + " h = " + layoutHeight + "  w = " + layoutWidth + "  left = " + left);
		// Example at a density of 2: dip20 is 40 px; left 100 gives pad_left 50 + 40 = 90, the
		// arrow margin 90 - 80 = 10 px, and the top padding 112 px plus top.
		int dip20 = MethodUtil.dip2px(this, 20);
		int pad_left = left / 2 + dip20;
		final RelativeLayout rel = (RelativeLayout)findViewById(R.id.act_main_view);
		// Inflated without a parent, so its size comes from the match_parent params given when it
		// is added below.
		final View view = LayoutInflater.from(this).inflate(R.layout.start_pop_shadow_view, null);
		view.setPadding(pad_left, MethodUtil.dip2px(this, 56) + top, 0, 0);// 距离左边的padding=差值
		// 箭头向上：添加控件到布局文件
		ImageView topImg = (ImageView)view.findViewById(R.id.pop_top_imgview);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)topImg.getLayoutParams();        layoutParams.height = layoutHeight;//画图的高
        // The arrow image is 33 dp wider than the passed width; its height is the passed height as
        // it stands.
        layoutParams.width = layoutWidth + MethodUtil.dip2px(this, 33);//画图的宽
        layoutParams.setMargins(pad_left - dip20 * 2, 0, 0, 0);
        topImg.setLayoutParams(layoutParams);
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap anywhere on the overlay removes it from the root layout.
				rel.removeView(view);
			}
		});
		rel.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}
	
	private void initLeftSlidingMenuView()
	{
	    // After recreation the manager has already restored both menus, so they are reused rather
	    // than added twice.
	    Fragment restoredLeft = getSupportFragmentManager().findFragmentById(R.id.menu_frame_left);
	    Fragment restoredRight = getSupportFragmentManager().findFragmentById(R.id.menu_frame_right);
	    slideLeftFragment = restoredLeft != null ? (MainSlideLeftFragment) restoredLeft : new MainSlideLeftFragment();
	    slideRightFragment = restoredRight != null ? (MainSlideRightFragment) restoredRight : new MainSlideRightFragment();
	    // The sliding menu is built anew on every create, while only its fragments are reused
	    // after recreation.
	    slideView = new SlidingMenu(this);
        slideView.setMode(2);
        slideView.setTouchModeAbove(1);
        slideView.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slideView.setFadeEnabled(true);
        slideView.setBehindScrollScale(0.0f);
        slideView.setFadeDegree(0.5f);
        slideView.attachToActivity(this, 1);
        slideView.setMenu(R.layout.slide_menu_frame_left);
        slideView.setSecondaryMenu(R.layout.slide_menu_frame_right);
        if (restoredLeft == null)
            this.getSupportFragmentManager().beginTransaction().add(R.id.menu_frame_left, slideLeftFragment).commit();
        if (restoredRight == null)
            this.getSupportFragmentManager().beginTransaction().add(R.id.menu_frame_right, slideRightFragment).commit();
	}
	
	/**
	 * Lets a fragment exclude its ViewPager from the menu's swipe handling; does nothing before
	 * the menu exists.
	 */
	public void setSlideViewIgnor(ViewPager viewPager)
	{
        if (slideView != null)
        {
            slideView.addIgnoredView(viewPager);
        }
	}
	
	private void getMyLocation()
	{// Get a reference to the Location Manager
	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    // Get the current location
	    String locationProvider = LocationManager.NETWORK_PROVIDER;
	    // The last known location is fetched but its result is not stored; only the listener
	    // updates the saved values.
	    locationManager.getLastKnownLocation(locationProvider);
	    // Listen for the current location
	    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
	}
	
	private void updateWithNewLocation(Location location)
	{
	    // lat and lng stay -1 when no location is given, and that -1 keeps anything from being
	    // saved below.
	    String latLongString = "";
	    double lat = -1;
	    double lng = -1;
	    if (location != null)
	    {
	        lat = location.getLatitude();
	        lng = location.getLongitude();
	    }
	    List<Address> addList = null;
	    Geocoder ge = new Geocoder(this);
	    try
	    {
	        // Asks for at most one address; an IOException leaves addList null, so nothing is
	        // saved.
	        addList = ge.getFromLocation(lat, lng, 1);
	    } catch (IOException e)
	    {
	        e.printStackTrace();
	    }
	    if (addList != null && addList.size() > 0)
	    {
	        // Keeps the locality of the last address; with at most one result this is the first.
	        for (int i = 0; i < addList.size(); i++)
	        {
	            Address ad = addList.get(i);
	            latLongString = ad.getLocality();
	        }
	    }
	    // Saves latitude, longitude and city only when a fix exists and the geocoder returned a
	    // non-empty locality; otherwise the earlier values stay.
	    if(lat != -1 && !MethodUtil.isStringEmpty(latLongString))
	    {
	        CLog.info(this, "  latLongString = " + latLongString);
	        TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
	        application.setLat(String.valueOf(lat));
	        application.setLon(String.valueOf(lng));
	        application.setMyCity(latLongString);
	    }
	}
	
	private final LocationListener locationListener = new LocationListener()
	{
	    // The geocoder waits on the network, so the lookups run off the main thread.
	    public void onLocationChanged(final Location location)
	    {
	        AsyncTask.execute(new Runnable()
	        {
	            public void run()
	            {
	                // Runs on the AsyncTask thread pool, so the application setters are called off
	                // the main thread.
	                updateWithNewLocation(location);
	            }
	        });
	    }
	    public void onProviderDisabled(String provider)
	    {
	        // Reuses the update path with null, which changes no saved values since lat stays -1.
	        onLocationChanged((Location) null);
	    }
	    public void onProviderEnabled(String provider)
	    {
	    }
	    public void onStatusChanged(String provider, int status, Bundle extras)
	    {
	    }
	};
	
	/**
	 * Shows the badge when the application says there are messages, but always hides it while the
	 * message icon is gone.
	 */
	public void setMsgCountTxtShowOrDismiss()
	{
	    if(topCountTxt != null)
	    {
	        TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
	        topCountTxt.setVisibility(application.isShowMsg() ? View.VISIBLE : View.GONE);
	    }
	    if(topMsgImg.getVisibility() == View.GONE)
            topCountTxt.setVisibility(View.GONE);
	}
	
	/**
	 * Only when no user is logged in, registers a callback on the left menu fragment that reloads
	 * the right menu's problem list with false; it runs on every resume.
	 */
	private void getDataAndServiceInBackground()
	{
		TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
		if(!application.getIsLogin())
		{
			AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>(){

				@Override
				protected String doInBackground(String... params)
				{
					slideLeftFragment.setLoginToShow(new MainSlideLeftFragment.doLoginToShowMsg()
                    {
                        @Override
                        public void showMsgFunction()
                        {
                            slideRightFragment.getProblemsList(false);
                        }
                    });
					return null;
				}
			};
			// The empty string is the one argument and is not read by doInBackground.
			asyncTask.execute("");
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first closes an open menu; otherwise two presses within 3000 ms finish. Example:
        // presses at t and t + 2000 finish, but a second press at t + 4000 only shows the toast
        // again.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(slideView != null && (slideView.isMenuShowing() || slideView.isSecondaryMenuShowing()))
            {
                slideView.showContent();
            }else if((System.currentTimeMillis()-exitTime) > 3000){
            	Toast.makeText(getApplicationContext(), getString(R.string.exit_txt), Toast.LENGTH_LONG).show();
                exitTime = System.currentTimeMillis();
            }else{
            	finish();
            }
        }
        // Back is always taken here; other keys (volume and the rest) go on to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
	
	@Override
    protected void onResume()
    {
        super.onResume();
        // Refreshes the badge and the login callback each time the activity comes back to the
        // foreground.
        setMsgCountTxtShowOrDismiss();
        getDataAndServiceInBackground();//onResume()进入getdata问题列表数据  
    }
	
	@Override
    public void onDestroy()
    {
        CLog.error(this, "onDestory!!");
        // Stops location callbacks into this activity; locationManager is set in onCreate, so it
        // is not null here.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }
}
