/*
 * Home-screen fragment that shows a rotating banner of advertisement entries above a row of
 * shortcut tiles. When the list is empty, onResume requests advertisements; the reply goes to
 * MethodUtil.SetMessageToSend with the handler and GET_RESPONSE_SUCCESS, and that branch parses it
 * into topAdvPicList and then calls setViewPagerToShow. Each page change updates the dot
 * indicators and title and schedules TIME_TO_MOVE_PAGE on the same handler, which advances the
 * pager every four seconds unless the user swiped recently. Tile clicks check the login state and
 * either open the login screen or call into MainActivity.
 */
package com.solvolia.twooranges.actFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.LoginActivity;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.information.InformationDetailActivity;
import com.solvolia.twooranges.activity.question.WantQuestionActivity;
import com.solvolia.twooranges.bean.Information;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.InformationManager;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.ControlledViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainRoomFragment extends Fragment{

	private ControlledViewPager viewPager;
	/**
	 * Dot indicators for the three slides; changeCircleByPosition highlights exactly one of them.
	 */
	private ImageView imgCirclePage1, imgCirclePage2, imgCirclePage3;
	private TextView articleTitle;
	private LinearLayout questionLayout, newsLayout, askExpertLayout, askScholarLayout, onlineTestLayout;
	
	/**
	 * Cached views for slides 0, 1 and 2, rebuilt by setImageViewToShow and handed to the adapter
	 * by getImgPicture.
	 */
	private ImageView imgPicture1, imgPicture2, imgPicture3;
			
	/**
	 * Parsed advertisement entries; it stays empty until a response is parsed, and onResume keeps
	 * refetching while it is empty.
	 */
	private List<Information> topAdvPicList = new ArrayList<Information>();
	//获取时间，用于判断主页的轮询是暂停还是继续
	private long pageMoveTime = 0;
	/**
	 * When false, the next pending TIME_TO_MOVE_PAGE skips one advance because the user changed
	 * the page recently.
	 */
	private boolean isMove = true;
	
	/**
	 * Message codes handled by the handler below; they must stay distinct.
	 */
	private final int GET_RESPONSE_SUCCESS = 10011;		//获取数据成功
	private final int TIME_TO_MOVE_PAGE = 10012;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_skyroom, container, false);
	}
	  
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initView();
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		if(topAdvPicList.size()<1){
			getAdvertisement();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The slide rotation ends with the fragment.
		handler.removeMessages(TIME_TO_MOVE_PAGE);
	}

	private void initView(){
		View view = getView();
		
		viewPager = (ControlledViewPager) view.findViewById(R.id.room_view_viewpage);
		
		imgCirclePage1 = (ImageView)view.findViewById(R.id.room_page1_circle_img);
		imgCirclePage2 = (ImageView)view.findViewById(R.id.room_page2_circle_img);
		imgCirclePage3 = (ImageView)view.findViewById(R.id.room_page3_circle_img);
		articleTitle = (TextView) view.findViewById(R.id.room_view_article_title);
		questionLayout = (LinearLayout) view.findViewById(R.id.main_view_free_question_layout);
		newsLayout = (LinearLayout) view.findViewById(R.id.main_view_news_layout);
		askExpertLayout = (LinearLayout) view.findViewById(R.id.main_view_ask_expert_layout);
		askScholarLayout = (LinearLayout) view.findViewById(R.id.main_view_ask_scholar_layout);
		onlineTestLayout = (LinearLayout) view.findViewById(R.id.main_view_online_test_layout);		
	
		setViewLayout();
		setViewClickListener();
	}
	
	private void setViewLayout(){
		// The flag comes from the fragment arguments under ISFIRSTSHOW and is false when no
		// arguments were set.
		boolean firstShow = (getArguments()!=null)?this.getArguments().getBoolean("ISFIRSTSHOW"):false;
		int screen_sizes[] = MethodUtil.getPhoneWindowParameter(false, getActivity(), viewPager);
		
		int screen_width = screen_sizes[0];
		// Keeps the banner at a 557:260 width-to-height ratio; multiplying before dividing avoids
		// integer truncation, so a 1080 px screen gives 280800/557 = 504 px.
		int pageRel_height = 260*screen_width/557;
		
		// Three tiles across with four 12dp gaps; if 12dp is 36 px, a 1080 px screen gives (1080 -
		// 144) / 3 = 312 px per tile.
		int top_width = (screen_width - MethodUtil.dip2px(getActivity(), 12f) * 4) / 3;
		// The question tile takes the rest of the row after three gaps and one tile: 1080 - 108 -
		// 312 = 660 px, which is two tiles plus one gap.
		int top_width_1 = screen_width - MethodUtil.dip2px(getActivity(), 12f) * 3 - top_width;
		
		//设置viewpager的高度
		RelativeLayout viewPageRelLayout = (RelativeLayout) this.getView().findViewById(R.id.room_view_viewpage_rel);
		android.widget.LinearLayout.LayoutParams layoutParams_pageRel = (android.widget.LinearLayout.LayoutParams) viewPageRelLayout.getLayoutParams();
		layoutParams_pageRel.height = pageRel_height;
		viewPageRelLayout.setLayoutParams(layoutParams_pageRel);
		
		//最上面的一个布局宽度
		android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) questionLayout.getLayoutParams();
		layoutParams.width = top_width_1;
		questionLayout.setLayoutParams(layoutParams);
		
		if(firstShow){
			// The posted runnable runs after layout, so getTop, getHeight, getWidth and getLeft
			// return measured values rather than zero.
			questionLayout.post(new Runnable() { //getHeight无法立即获取的问题
				
				@Override
				public void run() {
					Activity activity = getActivity();
					if(activity instanceof MainActivity){
						LinearLayout linearLayout = (LinearLayout) getActivity().findViewById(R.id.main_view_room_top_layout);
						MainActivity mainActivity = (MainActivity) activity;
						
						TextView freeQuestion = (TextView) questionLayout.findViewById(R.id.main_view_free_question_txt);
						mainActivity.showGuidePage(linearLayout.getTop(), questionLayout.getHeight(), freeQuestion.getWidth(), freeQuestion.getLeft());
					}
				}
			});
		}
		
	}
	
	//设置viewPager的转换Page
	private void setViewPagerToShow(){	
		Activity activity = getActivity();
		if(activity instanceof MainActivity){
			MainActivity mainActivity = (MainActivity) activity;
			mainActivity.setSlideViewIgnor(viewPager);
		}
		
		// With an empty list the adapter reports zero pages, so an empty or failed parse leaves
		// the banner blank.
		viewPager.setAdapter(new ViewPagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				changeCircleByPosition(position%3);
				setViewPageToPolling();
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		// 30000 is divisible by 3, so the pager opens on slide 0 with ample room to swipe
		// backwards.
		viewPager.setCurrentItem(30000);
		if(topAdvPicList.size()>0)
			articleTitle.setText(topAdvPicList.get(viewPager.getCurrentItem()%3).title);
	}
	
	/**
	 * Called on every page selection. A timer is posted only if none has fired within four
	 * seconds; otherwise the already pending message is told to skip. Example: auto-advance at 4 s
	 * schedules 8 s; a swipe at 6 s sets isMove false; at 8 s nothing moves and 12 s is scheduled;
	 * at 12 s the pager advances.
	 */
	private void setViewPageToPolling(){
		if(handler != null) {
			long time = System.currentTimeMillis();
			if(pageMoveTime==0 || time-pageMoveTime >= 4*1000){
				handler.sendEmptyMessageDelayed(TIME_TO_MOVE_PAGE, 4*1000); //4s切换页面
			}else {
				isMove = false; //可以通过用户滑动改变时间来判断下一页是否自动滑动
			}
			pageMoveTime = time;
		}
	}
	/*
	 * 定时切换到下一页
	 */
	private void setImgViewToShowByTime(){
		if(handler != null && viewPager != null ){
			// Advancing fires onPageSelected, which reschedules through setViewPageToPolling, so
			// the timer keeps itself going.
			if(isMove){
				int currentImg = viewPager.getCurrentItem();
				viewPager.setCurrentItem(currentImg+1);
			}else {
				isMove = true;
				// A skipped tick must repost itself, because no page change follows that would
				// reschedule it.
				handler.sendEmptyMessageDelayed(TIME_TO_MOVE_PAGE, 4*1000);
			}
		}
	}
	
	/**
	 * The requested slide's view is reused when it exists, while the other two are always replaced
	 * by fresh views. A later request for another slide therefore gets a view not yet attached to
	 * the pager. Indexes other than 0 to 2 return null.
	 */
	private ImageView getImgPicture(int viewPageData){
		switch (viewPageData) {
		case 0:
			if(imgPicture1==null){
				setImageViewToShow(0);
			}
			setImageViewToShow(1);
			setImageViewToShow(2);
			return imgPicture1;
		case 1:
			if(imgPicture2==null){
				setImageViewToShow(1);
			}
			setImageViewToShow(0);
			setImageViewToShow(2);
			return imgPicture2;
		case 2:
			if(imgPicture3==null){
				setImageViewToShow(2);
			}
			setImageViewToShow(0);
			setImageViewToShow(1);
			return imgPicture3;
		}
		return null;
	}
	
	/**
	 * With fewer than three entries the slides repeat them (slide picId shows entry picId % size).
	 * Each call replaces the stored field with a new view and click target.
	 */
	private void setImageViewToShow(int picId){
		switch (picId) {
		case 0:
			// Needs at least one entry; this is only reached through the adapter, which reports no
			// pages when the list is empty.
			final Information information1 = topAdvPicList.get(0);
			
			imgPicture1 = new ImageView(getActivity());
			imgPicture1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Without an image URL the slide stays blank but still opens the entry when tapped.
			if(!MethodUtil.isStringEmpty(information1.image)){
				((TwoOrangesApplication)getActivity().getApplication()).getImageLoader().displayImage(information1.image, imgPicture1, MethodUtil.GetDisplayImageOptions(0));
			}
			imgPicture1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(getActivity(),InformationDetailActivity.class);
					intent.putExtra("INFORMATION", information1);
					// Passes the entry with an ISADV marker so the detail screen can treat it as
					// an advertisement.
					intent.putExtra("ISADV", true);
					startActivity(intent);	
					
				}
			});
			break;
		case 1:
			final Information information2 = topAdvPicList.get(1 % topAdvPicList.size());
			
			imgPicture2 = new ImageView(getActivity());
			imgPicture2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if(!MethodUtil.isStringEmpty(information2.image)){
				((TwoOrangesApplication)getActivity().getApplication()).getImageLoader().displayImage(information2.image, imgPicture2, MethodUtil.GetDisplayImageOptions(0));
			}
			imgPicture2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(getActivity(),InformationDetailActivity.class);
					intent.putExtra("INFORMATION", information2);
					intent.putExtra("ISADV", true);
					startActivity(intent);
					
				}
			});
			break;
		case 2:
			final Information information3 = topAdvPicList.get(2 % topAdvPicList.size());
			
			imgPicture3 = new ImageView(getActivity());
			imgPicture3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if(!MethodUtil.isStringEmpty(information3.image)){
				((TwoOrangesApplication)getActivity().getApplication()).getImageLoader().displayImage(information3.image, imgPicture3, MethodUtil.GetDisplayImageOptions(0));
			}
			imgPicture3.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(getActivity(),InformationDetailActivity.class);
					intent.putExtra("INFORMATION", information3);
					intent.putExtra("ISADV", true);
					startActivity(intent);
				}
			});
			break;
		}
	}
	
	//滑动页面的小圆点的显示
	private void changeCircleByPosition(int position){
		// position must be 0 to 2; any other value leaves all three dots transparent.
		imgCirclePage1.setBackgroundResource((position==0)?R.drawable.room_circle_orange_bg:R.drawable.room_circle_trans_bg);
		imgCirclePage2.setBackgroundResource((position==1)?R.drawable.room_circle_orange_bg:R.drawable.room_circle_trans_bg);
		imgCirclePage3.setBackgroundResource((position==2)?R.drawable.room_circle_orange_bg:R.drawable.room_circle_trans_bg);
		//设置滑动页面的title
		if(topAdvPicList.size()>0)
			articleTitle.setText(topAdvPicList.get(position%3%topAdvPicList.size()).title);
	}
	
	private boolean isUserLogin(){
		TwoOrangesApplication actApplication = (TwoOrangesApplication) getActivity().getApplication();
		return actApplication.getIsLogin();
	}
	
	/**
	 * The flag is forwarded to LoginActivity as ISTOQUESTION; the online-test tile passes false
	 * and the other login-gated tiles pass true.
	 */
	private void showViewAndJumpActivity(boolean isToLogin){
		MethodUtil.showToast(getActivity(), getString(R.string.act_login_no));
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtra("ISTOQUESTION", isToLogin);
		startActivity(intent);
	}
	

	private void setViewClickListener(){
		questionLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isUserLogin()){
					Intent intent = new Intent(getActivity(), WantQuestionActivity.class);
					intent.putExtra("ISTOQUESTION", true);
					startActivity(intent);
				}else{
					showViewAndJumpActivity(true);
				}
			}
		});
		
		// The news tile has no login check; it simulates a tap on MainActivity's news button.
		newsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if(activity instanceof MainActivity){
					MainActivity mainActivity = (MainActivity) activity;
					mainActivity.newsImgView.performClick();
				}
			}
		});
		askExpertLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isUserLogin()){
					Activity activity = getActivity();
					if(activity instanceof MainActivity){
						MainActivity mainActivity = (MainActivity) activity;
						mainActivity.showQuestionExpertOrScholar(true);
					}
				}else{
					showViewAndJumpActivity(true);
				}
			}
		});
		askScholarLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isUserLogin()){
					Activity activity = getActivity();
					if(activity instanceof MainActivity){
						MainActivity mainActivity = (MainActivity) activity;
						mainActivity.showQuestionExpertOrScholar(false);
					}
				}else {
					showViewAndJumpActivity(true);
				}
			}
		});
		// Unlike the other gated tiles, a logged-out user here reaches the login screen with
		// ISTOQUESTION set to false.
		onlineTestLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isUserLogin()){
					Activity activity = getActivity();
					if(activity instanceof MainActivity){
						MainActivity mainActivity = (MainActivity) activity;
						mainActivity.testImgView.performClick();
					}
				}else {
					showViewAndJumpActivity(false);
				}
			}
		});
	}

	private void getAdvertisement(){
		IJSONResponseCallback iCallback = new IJSONResponseCallback() {
			
			@Override
			public void handleResponse(JSONObject response) {
				MethodUtil.SetMessageToSend(getActivity(), "item", "", response, handler, 0, GET_RESPONSE_SUCCESS);
			}
			@Override
			public void handleError(int httpCode) {}
		};
		
		new InformationManager().get_advertisement(iCallback, getActivity(), true);
	}
	
	/*
	 * 在UI线程中解析数据
	 */
	private void onDataReadyForResponseSuccess(final Object data){
		// The parsing and the UI updates below both run inside runOnUiThread, so the list and the
		// pager are changed on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				JSONArray jsonArray = null;
				try {
					JSONObject jsonObject = (JSONObject) data;
					
					// optString yields the text form whether "item" holds a string or an array,
					// and a missing key gives null, which skips parsing.
					String jsonArrayStr = jsonObject.optString("item", null);
					if(jsonArrayStr!=null && jsonArrayStr.length()>0){
						jsonArray = new JSONArray(jsonArrayStr);
					}
				} catch (Exception e) {
					// A malformed array leaves jsonArray null, and the code falls through to an
					// empty list.
					e.printStackTrace();
				}
				
				// Cleared before refilling, so a new response replaces the old entries rather than
				// appending to them.
				topAdvPicList.clear();
				
				if(jsonArray != null && jsonArray.length()>0 ){
					
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.optJSONObject(i);
						if(object!=null){
							// Null array elements are skipped, so the list can be shorter than the
							// JSON array.
							Information information = new Information(object);
							topAdvPicList.add(information);
						}
					}
					
					setViewPagerToShow();//显示滑动页面的内容
				}else {
					// Both branches install the pager; on this path the list is empty, so it shows
					// zero pages.
					setViewPagerToShow();
				}
				
			}
		});
	}
	
	private void onDataReadyForErrorMessage(final Object data){
		// Shows the text of data as a toast, posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MethodUtil.showToast(getActivity(), data.toString());
			}
		});
	}
	
	
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after the fragment has left its activity is dropped.
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case GET_RESPONSE_SUCCESS:
				onDataReadyForResponseSuccess(msg.obj);
				break;
			case TIME_TO_MOVE_PAGE:
				setImgViewToShowByTime();
				break;
			}
			// Passes the message on to the base Handler after the codes above have been handled.
			super.handleMessage(msg);
		}
	};
	
	class ViewPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			// The count is effectively endless so paging can run forward indefinitely; every
			// position maps onto one of three slides through position % 3. No entries, no slides.
			return topAdvPicList.size()>0 ? Integer.MAX_VALUE : 0;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Many positions share one slide through position % 3, so a slide's view is looked up
			// by its index rather than its position.
			ImageView imageview = getImgPicture(position%3);
			try {
				((ViewPager)container).addView(imageview,0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageview;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaches the view so that getImgPicture can hand the slide out again for another
			// position.
			container.removeView((View)object);
		}
		
	}
	
}
