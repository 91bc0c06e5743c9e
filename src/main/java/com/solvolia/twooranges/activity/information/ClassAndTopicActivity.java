/*
 * Shows one topic or class: a header with a back button and a banner image above a list of
 * information items, fetched by the id passed in the starting intent. onCreate injects views,
 * reads the "INFORID" and "IMGURL" extras, builds the header and list, then requests the topic
 * list. The network callback hands the response to the handler, which closes the progress dialog
 * and dispatches on the message code. A success parses the "item" array into the list shared with
 * the adapter, and tapping a row opens InformationDetailActivity for the tapped item.
 */
package com.solvolia.twooranges.activity.information;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.adapter.InformationHotAdapter;
import com.solvolia.twooranges.bean.Information;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.InformationManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 分类和专题
 */
public class ClassAndTopicActivity extends Activity {
	/**
	 * Owned by this activity and handed to the adapter once; it is refilled in place, so
	 * notifyDataSetChanged alone refreshes the rows.
	 */
	private List<Information> informationLists = new ArrayList<Information>();
	@InjectViewFunction(idValue = R.id.information_tab_view_list)
	private ListView listView;
	private ImageView topImgView;

	private InformationHotAdapter adapter;

	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;
	private String id;
	private String img_url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_view);
		// Views must be injected before initView, which uses listView, and initInstance must run
		// before initView and getTopicList because they read img_url and id.
		MethodUtil.autoInjectAllField(this);
		initInstance();
		initView();
		getTopicList();
	}

	private void initInstance() {
		Bundle pageData = getIntent().getExtras();
		// Without extras, id and img_url stay null, so no banner image is loaded and the request
		// is made with a null id.
		if (pageData != null) {
			id = pageData.getString("INFORID");
			img_url = pageData.getString("IMGURL");
		}
	}

	private void initView() {
		View view = initTopView();
		initListView(view);
	}

	/**
	 * The header is inflated with a null parent, so its root layout params are not applied; only
	 * the inner image's params are resized below.
	 */
	private View initTopView() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.classandtopic_topview, null);
		ImageView backImg = (ImageView) view
				.findViewById(R.id.information_class_topic_back_img);
		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		topImgView = (ImageView) view
				.findViewById(R.id.information_class_topic_img);
		// The first returned value is used as the screen width to keep the banner at a 557:350
		// width-to-height ratio.
		int[] screen_size = MethodUtil.getPhoneWindowParameter(false, this,
				topImgView);
		int screen_width = screen_size[0];
		// Integer arithmetic truncates, so a width of 1080 gives 1080 * 350 / 557 = 378000 / 557 =
		// 678 pixels.
		int pageRel_height = screen_width * 350 / 557;
		RelativeLayout.LayoutParams layoutParams_pageRel = (RelativeLayout.LayoutParams) topImgView
				.getLayoutParams();
		layoutParams_pageRel.height = pageRel_height;
		topImgView.setLayoutParams(layoutParams_pageRel);
		if (!MethodUtil.isStringEmpty(img_url)) {
			((TwoOrangesApplication) getApplication()).getImageLoader()
					.displayImage(img_url, topImgView,
							MethodUtil.GetDisplayImageOptions(0));
		}
		return view;
	}

	private void initListView(View view) {

		// The header is added before setAdapter, which older Android ListView versions require.
		listView.addHeaderView(view);
		adapter = new InformationHotAdapter(this, 10, informationLists,
				detailClickListener);
		listView.setAdapter(adapter);
	}

	private void getTopicList() {
		InformationManager informationManager = new InformationManager();
		// The anonymous callback keeps a reference to this activity until the request completes.
		informationManager.getTopicList(id, new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject response) {
				MethodUtil.SetMessageToSend(ClassAndTopicActivity.this,
						"item", "", response,
						handler, 0, GET_RESPONSE_DATA_SUCCESS);

			}

			@Override
			public void handleError(int errorCode) {
				handler.sendEmptyMessage(20002);
			}
		}, this, false);
	}

	private final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// The progress dialog is closed for every message code, so failures also clear it.
			ProgressDialog.cancel();
			switch (msg.what) {
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			// Code 20001 carries a message object whose text is shown as a toast.
			case 20001:
				onDataReadyForFailedMessage(msg.obj);
				break;
			case 20002:
				onDataReadyForErrorMessage();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void onDataReadyForProcessData(final Object obj) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The cast assumes the success message always carries a JSONObject, and only a
				// "resType" of 0, which is also the value when the key is missing, fills the list.
				JSONObject jsonObject = (JSONObject) obj;
				int type = jsonObject.optInt("resType");
				switch (type) {
				case 0:
					onDataReadyForGetCommentList(jsonObject);
					break;
				default:
					break;
				}
			}
		});
	}

	private void onDataReadyForGetCommentList(JSONObject jsonObject) {
		JSONArray itemArray = jsonObject
				.optJSONArray("item");
		// The list is cleared only when the new array has entries, so a missing or empty "item"
		// keeps the previous rows on screen.
		if (itemArray != null && itemArray.length() > 0) {
			informationLists.clear();
			for (int i = 0; i < itemArray.length(); i++) {

				JSONObject itemObj = itemArray.optJSONObject(i);

				// Entries that are not JSON objects are skipped rather than stopping the loop.
				if (itemObj != null) {
					Information listModel = new com.solvolia.twooranges.bean.Information(
							itemObj);
					informationLists.add(listModel);
				}
			}
			adapter.notifyDataSetChanged();
		}

	}

	private void onDataReadyForFailedMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MethodUtil.showToast(ClassAndTopicActivity.this,
						obj.toString());
			}
		});
	}

	private void onDataReadyForErrorMessage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MethodUtil.showToast(ClassAndTopicActivity.this, getResources()
						.getString(R.string.request_error));
			}
		});
	}

	private android.view.View.OnClickListener detailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row's tag holds its position as text; a missing or non-numeric tag leaves -1 and
			// the click is ignored.
			int position = -1;
			try {
				position = Integer.parseInt(v.getTag().toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (position != -1) {
				// The position indexes informationLists directly, and out-of-range values are
				// dropped, so a stale tag after a refill cannot throw.
				if (position < informationLists.size()) {
					Information information = informationLists.get(position);
					// 信息详情页
					Intent intent = new Intent(ClassAndTopicActivity.this,
							InformationDetailActivity.class);
					intent.putExtra("INFORMATION",
							information);
					startActivity(intent);
				}
			}
		}
	};

}
