/*
 * Runs an online test one question per page. onCreate reads the test, order and testing ids from
 * the intent extras and asks TestManager to start the test; the reply becomes an Answer whose
 * last_item_no gives the page to resume at. Each page lists the question's options through
 * TestDetailAdapter, and the button sends the chosen answer before the page index advances. After
 * the last question the screen opens a report page when a creation time was passed in, otherwise a
 * confirmation dialog leading to the test history.
 */
package com.solvolia.twooranges.activity.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.adapter.TestDetailAdapter;
import com.solvolia.twooranges.bean.Answer;
import com.solvolia.twooranges.bean.AnswerChoose;
import com.solvolia.twooranges.bean.AnswerContent;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.TestManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.dialog.ProgressDialog;
import com.solvolia.twooranges.view.dialog.SureSimpleDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class TestDetailActivity extends Activity {
	/**
	 * Zero-based index into answer.contentList of the question on screen; it is both the page
	 * shown and the item sent with each answer.
	 */
	private int pageIndex = 0;
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;

	@InjectViewFunction(idValue = R.id.test_detail_view_index_txt)
	private TextView testIndexView;
	@InjectViewFunction(idValue = R.id.test_detail_view_content_txt)
	private TextView testContentView;
	@InjectViewFunction(idValue = R.id.test_detail_view_set_txt)
	private TextView testSetView;

	@InjectViewFunction(idValue = R.id.test_detail_view_list)
	private ListView listView;
	private TestDetailAdapter adapter;

	@InjectViewFunction(idValue = R.id.test_detail_view_next_submit_btn)
	private Button nextOrSubmitBtn;

	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;
	/**
	 * Option keys read from each question's JSON, in display order; an option under any other key
	 * is never shown.
	 */
	private String[] answerStrs = { "a", "b", "c", "d", "e", "f", "g", "h", "i",
			"j", "k" };
	private String testId = null;
	private String order_id=null;
	private String create_time=null;
	private String testing_test_id=null;
	private Answer answer;
	private List<AnswerChoose> answerList = new ArrayList<AnswerChoose>();
	/**
	 * 20001 carries a server message, 20002 marks a failed request, and GET_RESPONSE_DATA_SUCCESS
	 * carries a reply JSON that onDataReadyForProcessData dispatches by its resType.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// error message reported by the server
			case 20001:
				onDataReadyForFailedMessage(msg.obj);
				break;
			// request failed
			case 20002:
				onDataReadyForErrorMessage();
				break;
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForProcessData(msg.obj);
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
		setContentView(R.layout.activity_test_detail);
		MethodUtil.autoInjectAllField(this);
		initInstance();
		initView();
		startTest();
	}

	private void initInstance() {
		Bundle pageData=getIntent().getExtras();
		// Without extras all four ids stay null and are passed to startTesting as null.
		if (pageData!=null) {
			testId=pageData.getString("TESTID");
			testing_test_id=pageData.getString("TESTING_TEST_ID");
			order_id=pageData.getString("ORDER_ID");
			create_time=pageData.getString("CREATE_TIME");
		}
	}

	private void initView() {
		titleView.setText(R.string.test_online_title);
		setViewClickListener();
		setListAndAdapter();
	}

	private void setViewClickListener() {
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TestDetailActivity.this.finish();
			}
		});
		nextOrSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three cases: nothing chosen on a question with options shows a warning; a chosen
				// answer disables the button and sends it; nothing chosen on a question with no
				// options moves to the next page without a request.
				String sureStr = adapter.getChooseAnswer();
				if (MethodUtil.isStringEmpty(sureStr)
						&& answerList.size() != 0)
					MethodUtil.showToast(TestDetailActivity.this,
							getString(R.string.test_detail_next_faild));
				else if (!MethodUtil.isStringEmpty(sureStr)) {
					// Disabling blocks a second send of the same page; it is enabled again when
					// the reply is handled or a request fails.
					nextOrSubmitBtn.setEnabled(false);
					sendTestResult(answer.id,
							answer.contentList.get(pageIndex).no, sureStr);
				} else
					onDataReadyForSendTestResult();
			}
		});
	}

	private void setListAndAdapter() {
		adapter = new TestDetailAdapter(this, answerList);
		listView.setAdapter(adapter);
	}

	private void startTest() {
		ProgressDialog.show(this, false, true);
		new TestManager().startTesting(testId,order_id,testing_test_id, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject jsonObject) {
				// The 0 passed here and the 1 in sendTestResult match resType cases 0 and 1 in
				// onDataReadyForProcessData, which choose between loading the test and moving on.
				MethodUtil.SetMessageToSend(TestDetailActivity.this, "id", "",
						jsonObject, handler, 0,
						GET_RESPONSE_DATA_SUCCESS);
			}

			@Override
			public void handleError(int code) {
				handler.sendEmptyMessage(20002);
			}
		}, this, false);
	}

	private void sendTestResult(String id, String index, String answer) {
		new TestManager().sendTestResult(testId, id, index, answer,
				new IJSONResponseCallback() {
					@Override
					public void handleResponse(JSONObject jsonObject) {
						MethodUtil.SetMessageToSend(TestDetailActivity.this,
								"errmsg", "回答成功", jsonObject, handler,
								1,
								GET_RESPONSE_DATA_SUCCESS);
					}

					@Override
					public void handleError(int code) {
						handler.sendEmptyMessage(20002);
					}
				}, this, false);
	}

	private void onDataReadyForProcessData(final Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				JSONObject jsonObject = (JSONObject) obj;
				int resType = jsonObject.optInt("resType");
				switch (resType) {
				case 0:
					onDataReadyForStartTest(jsonObject);
					break;
				case 1:
					onDataReadyForSendTestResult();
					break;
				}
			}
		});
	}

	private void onDataReadyForStartTest(JSONObject jsonObject) {
		answer = new Answer(jsonObject);
		// Resumes at the item the server reports, used directly as a zero-based index into
		// contentList.
		pageIndex = Integer.parseInt(answer.last_item_no);
		setDataToShowByIndex();
	}
	
	private void onDataReadyForSendTestingReport(){
		ProgressDialog.cancel();
		// A non-empty create_time opens the report page and finishes with RESULT_OK at once;
		// otherwise the dialog's confirm button opens the history screen and then finishes.
		if (!MethodUtil.isStringEmpty(create_time)) {
			String user_id=(((TwoOrangesApplication)getApplication()).getMember()).id;
			String s1="&create_time="+create_time;
			String urlString="http://api.service.example/v1/testing/report?testing_id="+testId+s1+"/html"+"&user_id="+user_id;
			Intent intent = new Intent(TestDetailActivity.this,TestResultActivity.class);
			intent.putExtra("CONTENTURL", urlString);
			startActivity(intent);
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			SureSimpleDialog sureSimpleDialog= new SureSimpleDialog(this, getString(R.string.test_detail_congratulation),
					getString(R.string.test_detail_sure), "");
			sureSimpleDialog.show();
			sureSimpleDialog.setSureButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(TestDetailActivity.this,TestHistoryActivity.class);
					startActivity(intent);
					TestDetailActivity.this.setResult(Activity.RESULT_OK);
					TestDetailActivity.this.finish();
				}
			});
		}
	}
	/**
	 * Rebuilds the option list for the current question. Example: if its JSON has non-empty "a",
	 * "b" and "c" values, three choices are listed in that order; keys that are missing, empty or
	 * the text "null" are skipped.
	 */
	private void setListToShow() {
		adapter.setChooseAnswer();
		answerList.clear();
		int len = answerStrs.length;
		if (answer.contentList.size() > 0) {
			AnswerContent answerContent = answer.contentList.get(pageIndex);
			JSONObject jsonObjcet = answerContent.jsonStr;
			String no = answerContent.no;
			String type = answerContent.type;
			if (jsonObjcet != null) {
				for (int i = 0; i < len; i++) {
					String s1 = jsonObjcet.optString(answerStrs[i]);
					if (!MethodUtil.isStringEmpty(s1) && !s1.equals("null"))
						answerList.add(new AnswerChoose(no, s1, type,
								answerStrs[i]));
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale")
	private void setDataToShowByIndex() {
		setListToShow();
		if (answer.contentList.size() > 0) {
			AnswerContent answerContent = answer.contentList.get(pageIndex);
			int index = pageIndex;
			String currentStr = MethodUtil.matchNumericForTwo(index + 1);
			testContentView.setText(currentStr + "\t\t" + answerContent.title);
			// Reduces to: a non-null type other than "0" shows test_detail_double, while a null
			// type or "0" shows test_detail_simple.
			testSetView
					.setText(answerContent.type != null
							&& (answerContent.type == null || !answerContent.type
									.equals("0")) ? getString(R.string.test_detail_double)
							: getString(R.string.test_detail_simple));
			testIndexView.setText(String.format(
					getString(R.string.test_detail_index), currentStr + "", answer.contentList.size() + ""));
			nextOrSubmitBtn
					.setText(pageIndex == answer.contentList.size() - 1 ? R.string.test_detail_submit
							: R.string.test_detail_next);
			ProgressDialog.cancel();
		}else if(pageIndex>1&&answer.contentList.size()==0){
			onDataReadyForSendTestingReport();
		} else 
			ProgressDialog.cancel();
	}

	private void onDataReadyForSendTestResult() {
		// Example: with 5 questions, answering index 4 makes pageIndex 5, which equals the size,
		// so the report step runs instead of loading a page.
		pageIndex++;
		if (pageIndex == answer.contentList.size()){
			onDataReadyForSendTestingReport();
		}
		else
			setDataToShowByIndex();
		nextOrSubmitBtn.setEnabled(true);
	}

	private void onDataReadyForFailedMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Both error paths dismiss the dialog and re-enable the button so the same page
				// can be sent again.
				ProgressDialog.cancel();
				nextOrSubmitBtn.setEnabled(true);
				MethodUtil.showToast(TestDetailActivity.this, obj.toString());
			}
		});
	}

	private void onDataReadyForErrorMessage() {
		runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialog.cancel();
				nextOrSubmitBtn.setEnabled(true);
				MethodUtil.showToast(TestDetailActivity.this, TestDetailActivity.this
						.getResources().getString(R.string.request_error));
			}
		});
	}
}
