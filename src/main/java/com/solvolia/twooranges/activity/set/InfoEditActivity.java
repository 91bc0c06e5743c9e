/*
 * Lets the signed-in member edit their profile: nickname, identity, the names, grades and sexes of
 * up to two children, and the avatar, with a link to the password reset screen. setDataToShow
 * fills the views from the member held by TwoOrangesApplication. Picks made in the grade, sex and
 * identity dialogs are saved at once through modifyUserInfo, while the finish button compares the
 * edited names with the stored member and saves only if one differs. Server replies and image
 * steps come back as messages on the shared handler, which replaces the application's member with
 * the returned one and, when flagged, sends a second child update or closes the screen. A new
 * avatar goes from camera or album through CropImageActivity, compression and upload, then to a
 * local preview.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.Child;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.AuthManager;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.util.cropimg.CropImageActivity;
import com.solvolia.twooranges.view.dialog.ActionSheetDialog;
import com.solvolia.twooranges.view.dialog.ActionSheetDialog.OnSheetItemClickListener;
import com.solvolia.twooranges.view.dialog.InfoEditGradeDialog;
import com.solvolia.twooranges.view.dialog.InfoEditSexDialog;
import com.solvolia.twooranges.view.dialog.ProgressDialog;
import com.solvolia.twooranges.view.dialog.UserIdentityDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Describe 个人信息编辑界面
 */
@SuppressLint("HandlerLeak")
public class InfoEditActivity extends Activity {

	/**
	 * The handler's message codes and the startActivityForResult request codes share one run of
	 * values, 10011 to 10017, so no message code equals a request code.
	 */
	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;
	private static final int UPLOAD_IMAGE_SUCCESS = 10012;
	private static final int COMPRESS_IMAGE_SUCCESS = 10013;
	// 相机
	private static final int RESULT_TAKE_PIC_CAMERA = 10014;
	// 相册
	private static final int RESULT_TAKE_PIC_ALBUM = 10015;
	private static final int RESULT_MODIFY_PIC = 10016;
	private static final int MODIFY_USERINFO_ERROR = 10017;

	/**
	 * Each annotated field is filled from its layout id by MethodUtil.autoInjectAllField in
	 * onCreate, so these views are null until that call.
	 */
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	@InjectViewFunction(idValue = R.id.top_view_right_txt)
	private TextView rightView;
	@InjectViewFunction(idValue = R.id.infoedit_view_headimg)
	private ImageView userPhoneImg;
	@InjectViewFunction(idValue = R.id.infoedit_view_nickname)
	private EditText nickNameView;
	@InjectViewFunction(idValue = R.id.infoedit_view_identity)
	private TextView identityTxtView;
	@InjectViewFunction(idValue = R.id.infoedit_view_phone)
	private TextView phoneTxtView;
	@InjectViewFunction(idValue = R.id.infoedit_children_name1)
	private EditText c1NameEditView;
	@InjectViewFunction(idValue = R.id.infoedit_children_name2)
	private EditText c2NameEditView;
	@InjectViewFunction(idValue = R.id.infoedit_children_grade1)
	private TextView c1GradeTxtView;
	@InjectViewFunction(idValue = R.id.infoedit_children_grade2)
	private TextView c2GradeTxtView;
	@InjectViewFunction(idValue = R.id.infoedit_children_sex1)
	private TextView c1SexTxtView;
	@InjectViewFunction(idValue = R.id.infoedit_children_sex2)
	private TextView c2SexTxtView;
	@InjectViewFunction(idValue = R.id.infoedit_children_layout1)
	private LinearLayout child1Layout;
	@InjectViewFunction(idValue = R.id.infoedit_children_layout2)
	private LinearLayout child2Layout;
	@InjectViewFunction(idValue = R.id.infoedit_children_add)
	private TextView addChildTxtView;

	@InjectViewFunction(idValue = R.id.infoedit_view_head_layout)
	private RelativeLayout headLayout;
	@InjectViewFunction(idValue = R.id.infoedit_view_pwd_layout)
	private LinearLayout pwdLayout;

	/**
	 * The dialogs are created lazily on first use and then reused; each second click on the same
	 * field dismisses the dialog instead of opening it again.
	 */
	private UserIdentityDialog identityDialog;
	private InfoEditGradeDialog gradeDialog;
	private InfoEditSexDialog sexDialog;

	/**
	 * A value of -1 means the child's grade or sex has not been loaded or picked yet;
	 * modifyUserInfo sends it as the string "-1" in that case.
	 */
	private int childGrade1 = -1;
	private int childGrade2 = -1;
	private int childSex1 = -1;
	private int childSex2 = -1;
	/**
	 * Starts as member.role in setDataToShow and is replaced by the tag of whichever identity
	 * option the user picks; every modifyUserInfo request sends it.
	 */
	private String identity;

	/**
	 * 上传的图片的file
	 */
	private Map<String, String> fileMap = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infoedit);

		// Injection must run before initView, which sets text and listeners on the injected views.
		MethodUtil.autoInjectAllField(this);
		initView();
	}

	private void initView() {
		titleView.setText(R.string.userinfo_edit_title);
		rightView.setText(R.string.userinfo_edit_finish);

		rightView.setVisibility(View.VISIBLE);

		setViewClickListener();
		setDataToShow();
	}

	private void setViewClickListener() {
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rightView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewChangeToDoInterface();
			}
		});

		identityTxtView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrDismissPopWindowForIdentity(true);
			}
		});
		c1GradeTxtView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrDismissPopWindowForGrade(true, 0);
			}
		});
		c2GradeTxtView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrDismissPopWindowForGrade(true, 1);
			}
		});
		c1SexTxtView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrDismissPopWindowForSex(true, 0);
			}
		});
		c2SexTxtView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrDismissPopWindowForSex(true, 1);
			}
		});
		addChildTxtView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reveals the first hidden child slot, child 1 before child 2, and hides the add
				// button once the second slot is visible, so at most two children can be shown.
				LinearLayout layout = child1Layout.getVisibility() == View.GONE ? child1Layout : child2Layout;
				layout.setVisibility(View.VISIBLE);
				if (child2Layout.getVisibility() == View.VISIBLE) {
					v.setVisibility(View.GONE);
				}
			}
		});

		headLayout.setOnClickListener(viewClickListener);
		pwdLayout.setOnClickListener(viewClickListener);
	}

	private OnClickListener viewClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			final int id = v.getId();
			switch (id) {
			// Offers camera or album; both lead through onActivityResult to the crop screen.
			case R.id.infoedit_view_head_layout:
				new ActionSheetDialog(InfoEditActivity.this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
						.addSheetItem(getString(R.string.userinfo_edit_select_by_c), new OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								startCameraForSetting();
							}
						}).addSheetItem(getString(R.string.userinfo_edit_select_by_g), new OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								startAlbumForSetting();
							}
						}).show();
				break;
			case R.id.infoedit_view_pwd_layout:
				intent = new Intent(InfoEditActivity.this, ResetPwdActivity.class);
				break;
			}
			if (intent != null) {
				startActivity(intent);
			}
		}
	};

	/**
	 * 个人信息编辑界面的内容转化为提交的界面
	 */
	private void viewChangeToDoInterface() {
		// The finish button saves only the names that differ from the stored member; grade, sex
		// and identity need no check here because the dialogs already saved them.
		boolean isNickNameNeedChange = false;
		boolean isChild1NameNeedChange = false;
		boolean isChild2NameNeedChange = false;
		TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
		Member member = application.getMember();

		String nick = member.nickname;
		// A stored nickname of the literal text "null" counts as empty, so an empty field matches
		// it and triggers no save.
		nick = nick.equals("null") ? "" : nick;
		if (!nickNameView.getText().toString().equals(nick)) {
			isNickNameNeedChange = true;
		}

		String str = "";
		int childSize = member.childList.size();
		if (childSize > 0) {
			str = member.childList.get(0).nickname;
			str = str.equals("null") ? "" : str;
		}
		String c1Str = c1NameEditView.getText().toString();
		if (!c1Str.equals(str)) {
			isChild1NameNeedChange = true;
		}

		str = "";
		if (childSize > 1) {
			str = member.childList.get(1).nickname;
			str = str.equals("null") ? "" : str;
		}
		String c2Str = c2NameEditView.getText().toString();
		if (!c2Str.equals(str)) {
			isChild2NameNeedChange = true;
		}

		if (isNickNameNeedChange || isChild1NameNeedChange || isChild2NameNeedChange) {
			// Both children changed: child 0 is sent with must true; its reply comes back through
			// onDataReadyForGetData, which sends child 1 and then finishes. Only child 2 changed:
			// childNo is 1. Only the nickname changed: isChild is false and no child fields are
			// sent. In every case needToFinish closes the screen after the reply.
			modifyUserInfo(isChild1NameNeedChange || isChild2NameNeedChange, isChild1NameNeedChange ? 0 : 1, true, (isChild1NameNeedChange && isChild2NameNeedChange), true);
		} else {
			finish();
		}
	}

	private void setDataToShow() {
		TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
		Member member = application.getMember();
		if (member != null) {
			if (!MethodUtil.isStringEmpty(member.avatar)) {
				application.getImageLoader().displayImage(member.avatar, userPhoneImg, MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
			} else {
				userPhoneImg.setImageResource(R.drawable.default_headimg);
			}
			// When the member has no real nickname, the value is shown as a hint so the field
			// stays empty for input.
			if (member.isNullOfNickName) {
				nickNameView.setHint(member.nickname);
			} else {
				nickNameView.setText(member.nickname);
			}

			String str = null;
			// Role strings other than the three matched ones leave str null, so the identity view
			// is set to null text.
			if (MethodUtil.isStringEmpty(member.role)) {
				str = getString(R.string.userinfo_no_identity);
			} else if (member.role.trim().equals("child")) {
				str = getString(R.string.userinfo_child);
			} else if (member.role.trim().equals("father")) {
				str = getString(R.string.userinfo_father);
			} else if (member.role.trim().equals("mather")) {
				str = getString(R.string.userinfo_mother);
			}

			identityTxtView.setText(str);

			String phone = member.mobile;
			// Numbers longer than five characters keep the first three and last two characters; an
			// 11-character number becomes 3 kept, 6 stars, 2 kept. Shorter numbers are shown
			// unchanged.
			if (phone.length() > 5) {
				str = "";
				int size = phone.length() - 5;
				for (int i = 0; i < size; i++) {
					str += "*";
				}
				phone = phone.substring(0, 3) + str + phone.substring(phone.length() - 2, phone.length());
			}
			identity = member.role;

			phoneTxtView.setText(phone);

			int childSize = member.childList.size();
			// Only the first two children are shown or edited, even if the member has more.
			childSize = childSize > 2 ? 2 : childSize;
			if (childSize == 0) {
				child1Layout.setVisibility(View.GONE);
				child2Layout.setVisibility(View.GONE);
				addChildTxtView.setVisibility(View.VISIBLE);
			} else {
				addChildTxtView.setVisibility(childSize < 2 ? View.VISIBLE : View.GONE);
				child1Layout.setVisibility(View.VISIBLE);
				child2Layout.setVisibility(childSize < 2 ? View.GONE : View.VISIBLE);
				Child child1 = member.childList.get(0);
				if (!MethodUtil.isStringEmpty(child1.nickname)) {
					c1NameEditView.setText(child1.nickname);
				}
				c1GradeTxtView.setText(MethodUtil.getGradeStringOfTag(this, child1.grade));
				// A sex value of "0" is shown as male and any other value as female.
				c1SexTxtView.setText(child1.sex.equals("0") ? getString(R.string.userinfo_male) : getString(R.string.userinfo_female));
				// Integer.parseInt needs numeric grade and sex strings here; a non-numeric value
				// throws NumberFormatException.
				childGrade1 = Integer.parseInt(child1.grade);
				childSex1 = Integer.parseInt(child1.sex);

				if (childSize > 1) {
					Child child2 = member.childList.get(1);
					if (!MethodUtil.isStringEmpty(child2.nickname)) {
						c2NameEditView.setText(child2.nickname);
					}
					c2GradeTxtView.setText(MethodUtil.getGradeStringOfTag(this, child2.grade));
					c2SexTxtView.setText(child2.sex.equals("0") ? getString(R.string.userinfo_male) : getString(R.string.userinfo_female));
					childGrade2 = Integer.parseInt(child2.grade);
					childSex2 = Integer.parseInt(child2.sex);
				}
			}
		}
	}

	private void showOrDismissPopWindowForGrade(boolean isShow, int type) {
		if (gradeDialog == null) {
			gradeDialog = new InfoEditGradeDialog(this);
		}

		if (isShow) {
			if (gradeDialog.isShowing()) {
				gradeDialog.dismiss();
			} else {
				// The listener is replaced on every show because one grade dialog serves both
				// children: type 1 writes to child 1 and type 2 to child 2.
				gradeDialog.setViewOnClickListener(new PopupWindowClick(type == 0 ? 1 : 2));
				gradeDialog.show();
			}
		}
	}

	private void showOrDismissPopWindowForSex(boolean isShow, int type) {
		if (sexDialog == null) {
			sexDialog = new InfoEditSexDialog(this);
		}

		if (isShow) {
			if (sexDialog.isShowing()) {
				sexDialog.dismiss();
			} else {
				// Same sharing as the grade dialog, with type 3 for child 1 and 4 for child 2.
				sexDialog.setViewOnClickListener(new PopupWindowClick(type == 0 ? 3 : 4));
				sexDialog.show();
			}
		}
	}

	private void showOrDismissPopWindowForIdentity(boolean isShow) {
		if (identityDialog == null) {
			identityDialog = new UserIdentityDialog(this);
			// Identity has a single target, so its listener is set once when the dialog is
			// created.
			identityDialog.setViewOnClickListener(new PopupWindowClick(0));
		}

		if (isShow) {
			if (identityDialog.isShowing()) {
				identityDialog.dismiss();
			} else {
				identityDialog.show();
			}
		}
	}

	/**
	 * Handles a click on an option in any of the three dialogs; the option's view tag carries the
	 * value and type selects which field it updates: 0 identity, 1 and 2 child grades, 3 and 4
	 * child sexes.
	 */
	class PopupWindowClick implements OnClickListener {
		private int type = -1;

		public PopupWindowClick(int type) {
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			String tag = null;
			try {
				// An option without a tag makes getTag() return null and throw here; the exception
				// is caught and the click is ignored.
				tag = v.getTag().toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (tag != null) {
				TextView txtView = null;
				if (type == 0) {
					txtView = identityTxtView;
					identity = tag;
					// Calling the show method again while the dialog is visible dismisses it.
					showOrDismissPopWindowForIdentity(true);
				} else if (type == 1) {
					txtView = c1GradeTxtView;
					childGrade1 = Integer.parseInt(tag);
					showOrDismissPopWindowForGrade(true, 0);
				} else if (type == 2) {
					txtView = c2GradeTxtView;
					childGrade2 = Integer.parseInt(tag);
					showOrDismissPopWindowForGrade(true, 1);
				} else if (type == 3) {
					txtView = c1SexTxtView;
					childSex1 = Integer.parseInt(tag.toString());
					showOrDismissPopWindowForSex(true, 0);
				} else if (type == 4) {
					txtView = c2SexTxtView;
					childSex2 = Integer.parseInt(tag.toString());
					showOrDismissPopWindowForSex(true, 1);
				}

				// Saves the pick immediately without closing the screen. Types 1 and 3 send child
				// 0; types 2 and 4 send child 1. Type 0 sends no child data, so childNo is unused
				// there.
				modifyUserInfo(type != 0, type != 1 && type != 3 ? 1 : 0, false, false, true);
				TextView textView = ((TextView) v);
				txtView.setText(textView.getText());
			}
		}
	}

	/**
	 * Sends one profile update: nickname and identity always, plus the name, grade, sex and server
	 * id of one child when isChild is set. must asks the reply handler to follow up with child 1,
	 * needToFinish asks it to close the screen, and isShow controls the progress dialog.
	 */
	private void modifyUserInfo(final boolean isChild, final int childNo, final boolean needToFinish, final boolean must, final boolean isShow) {
		CLog.info(InfoEditActivity.this, "modifyUserInfo !!");

		String nickName = nickNameView.getText().toString().trim();
		String cName = null;
		String cGrade = "";
		String cSex = null;
		String cid = null;

		if (isChild) {
			if (childNo == 0) {
				cName = c1NameEditView.getText().toString();
			} else {
				cName = c2NameEditView.getText().toString();
			}
			if (childNo == 0) {
				cGrade = childGrade1 + "";
			} else {
				cGrade = childGrade2 + "";
			}
			if (childNo == 0) {
				cSex = childSex1 + "";
			} else {
				cSex = childSex2 + "";
			}
			Member member = ((TwoOrangesApplication) getApplication()).getMember();
			int childSize = member.childList.size();
			// A child slot that was just added has no server record yet, so cid stays null for it.
			if (childSize > childNo) {
				cid = member.childList.get(childNo).id;
			}
		}

		if (isShow)
			ProgressDialog.show(this, false, true);
		new AuthManager().set_member_info(nickName, identity, cName, cGrade, cSex, cid, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject response) {
				try {
					// Both flags are stored in the reply object so they travel with it through the
					// handler to onDataReadyForGetData.
					response.put("MUSTCHILDCHANGE", must);
					response.put("NEEDTOFINISH", needToFinish);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Passes the reply to MethodUtil.SetMessageToSend with the handler and
				// GET_RESPONSE_DATA_SUCCESS, the code the handler routes to
				// onDataReadyForProcessData.
				MethodUtil.SetMessageToSend(InfoEditActivity.this, "errno", "0", response, handler, 0, GET_RESPONSE_DATA_SUCCESS);
			}

			@Override
			public void handleError(int code) {
				// A failed profile update closes the screen through the handler.
				handler.sendEmptyMessage(MODIFY_USERINFO_ERROR);
			}

		}, this, false);
	}

	/**
	 * 发送图片路径
	 * 
	 * @param maps
	 */
	private void sendProblemByImg(Map<String, String> maps) {
		AuthManager authManager = new AuthManager();
		// Uploads the compressed avatar; its reply is passed on with UPLOAD_IMAGE_SUCCESS, and a
		// failure is sent as 20002, which shows the generic request error.
		authManager.set_head_view(maps, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject response) {
				MethodUtil.SetMessageToSend(InfoEditActivity.this, "errno", 0, response, handler, 0, UPLOAD_IMAGE_SUCCESS);
			}

			@Override
			public void handleError(int code) {
				handler.sendEmptyMessage(20002);
			}

		}, this, false);
	}

	/**
	 * 处理数据返回的界面
	 * 
	 * @param obj
	 */
	private void onDataReadyForProcessData(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = (JSONObject) obj;
				// optInt returns 0 when "resType" is absent, so a reply without that key is also
				// treated as profile data.
				int type = jsonObject.optInt("resType");

				switch (type) {
				case 0:
					onDataReadyForGetData(jsonObject);
					break;
				default:
					break;
				}
			}
		});
	}

	private void onDataReadyForGetData(final JSONObject jsonObject) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The returned "data" object becomes the new application-wide member, so later
				// comparisons in viewChangeToDoInterface use the server's values.
				Member mem = new Member(jsonObject.optJSONObject("data"));

				((TwoOrangesApplication) getApplication()).setMember(mem);

				// The value stored under "pref_is_show_choose_info" is true only when the updated
				// member has no children.
				MethodUtil.getOrSaveDataToSQLLite(InfoEditActivity.this, "pref_is_show_choose_info", mem.childList.size() == 0, "set", true, true);

				boolean must = jsonObject.optBoolean("MUSTCHILDCHANGE", false);
				if (must) {
					// Second step of the two-child save from viewChangeToDoInterface: sends child
					// 1 with needToFinish true and without another progress dialog, because the
					// first one is still open.
					modifyUserInfo(true, 1, true, false, false);
				} else {
					ProgressDialog.cancel();
					if (jsonObject.optBoolean("NEEDTOFINISH", false)) {
						finish();
					}
				}
			}
		});
	}

	/**
	 * 处理图片压缩成功的结果
	 * 
	 * @param obj
	 */
	private void onDataReadyForCompressSuccess(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (obj != null) {
					// The compressed file path arrives as msg.obj; a null result stops the chain,
					// and the progress dialog opened in onActivityResult stays up.
					fileMap.clear();
					fileMap.put("content", obj.toString());
					sendProblemByImg(fileMap);
				}
			}
		});
	}

	/**
	 * 处理上传图片成功结果的界面
	 */
	private void onDataReadyForUploadSuccess() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (fileMap != null) {
					Iterator iOfMap = fileMap.entrySet().iterator();
					while (iOfMap.hasNext()) {
						Map.Entry entry = (Map.Entry) iOfMap.next();
						String key = (String) entry.getKey();
						String inputValue = (String) entry.getValue();
						inputValue = "file://" + inputValue;

						TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
						Member member = application.getMember();
						member.setAvatar(inputValue);
						application.setMember(member);

						if (!MethodUtil.isStringEmpty(inputValue)) {
							// The current drawable is the placeholder, so the old picture stays
							// visible while the new one loads.
							application.getImageLoader().displayImage(inputValue, userPhoneImg, MethodUtil.GetDisplayImageOptions(userPhoneImg.getDrawable()));
						}
					}
				}

				ProgressDialog.cancel();
				MethodUtil.showToast(InfoEditActivity.this, getString(R.string.userinfo_edit_upload_success));
			}
		});
	}

	/**
	 * 显示错误信息
	 * 
	 * @param obj
	 */
	private void onDataReadyForErrorMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.cancel();
				MethodUtil.showToast(InfoEditActivity.this, obj.toString());
			}
		});
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_RESPONSE_DATA_SUCCESS: // 获取界面相关信息成功
				onDataReadyForProcessData(msg.obj);
				break;
			case UPLOAD_IMAGE_SUCCESS: // 上传图片成功数据的返回结果
				onDataReadyForUploadSuccess();
				break;
			case COMPRESS_IMAGE_SUCCESS:// 压缩图片成功
				onDataReadyForCompressSuccess(msg.obj);
				break;
			// 20001 shows msg.obj as a toast, and 20002 shows the generic request_error text.
			case 20001:
				onDataReadyForErrorMessage(msg.obj);
				break;
			case 20002:
				ProgressDialog.cancel();
				MethodUtil.showToast(InfoEditActivity.this, getResources().getString(R.string.request_error));
				break;
			case MODIFY_USERINFO_ERROR:
				ProgressDialog.cancel();
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 打开相机拍摄头像
	 */
	private void startCameraForSetting() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// MethodUtil.uriSaveFromCamera returns the output URI at index 0 and the file name at
		// index 1. Both are kept on the application object, and onActivityResult reads them back
		// from there.
		Object[] objects = MethodUtil.uriSaveFromCamera(InfoEditActivity.this);
		TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
		application.setUriAndFileName(objects[0].toString(), objects[1].toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, (Uri) objects[0]);
		startActivityForResult(intent, RESULT_TAKE_PIC_CAMERA);
	}

	/**
	 * 打开相册选择头像
	 */
	private void startAlbumForSetting() {
		Intent intentImage = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		intentImage.setType("image/*");
		startActivityForResult(intentImage, RESULT_TAKE_PIC_ALBUM);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent = null;

		if (requestCode == RESULT_TAKE_PIC_CAMERA) {
			// 相机返回的请求码
			CLog.info(InfoEditActivity.this, "requestCode == RESULT_TAKE_PIC_CAMERA");
			if (resultCode == RESULT_OK) {
				TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
				String[] strs = application.getUriAndFileName();
				String mUri = strs[0];
				String fName = strs[1];

				if (!MethodUtil.isStringEmpty(mUri)) {
					// The rotation read from the saved file is passed to the crop screen only when
					// it is not zero.
					int rotate = MethodUtil.readPictureDegree(fName);
					intent = new Intent(this, CropImageActivity.class);
					intent.putExtra("imagepath", mUri.toString());
					if (rotate != 0) {
						intent.putExtra("ROTATE", rotate);
					}

					intent = putImageMarginToIntent(intent);
					startActivityForResult(intent, RESULT_MODIFY_PIC);
				}
			} else {
				CLog.info(InfoEditActivity.this, "\t RESULT_TAKE_PIC_CAMERA error");
			}
		} else if (requestCode == RESULT_TAKE_PIC_ALBUM) {
			// 图库返回的请求码
			CLog.info(InfoEditActivity.this, "requestCode == RESULT_TAKE_PIC_ALBUM");
			if (resultCode == RESULT_OK) {
				intent = new Intent(this, CropImageActivity.class);
				String selectedImage = null;
				// Without a returned URI, nothing is cropped and the request only logs an error.
				if (data.getData() != null) {
					selectedImage = data.getData().toString();
					intent.putExtra("imagepath", selectedImage);
				}

				if (selectedImage == null) {
					CLog.error(InfoEditActivity.this, "selectedImage == null !!!!");
				} else {
					intent = putImageMarginToIntent(intent);
					startActivityForResult(intent, RESULT_MODIFY_PIC);
				}
			} else {
				CLog.info(InfoEditActivity.this, "\t RESULT_TAKE_PIC_ALBUM error");
			}
		} else if (requestCode == RESULT_MODIFY_PIC) {
			// 修改图片的请求码
			if (resultCode == RESULT_OK) {
				// The crop screen returns the result as a Bitmap extra; compression reports back
				// on the handler with COMPRESS_IMAGE_SUCCESS, which starts the upload.
				Bitmap bitmap = (Bitmap) data.getParcelableExtra("CROPBITMAP");
				if (bitmap != null) {
					ProgressDialog.show(InfoEditActivity.this, false, true);
					// 对File进行压缩，压缩过后进行传输
					MethodUtil.compressImage(bitmap, handler, COMPRESS_IMAGE_SUCCESS);
				}
			}
		}
	}

	private Intent putImageMarginToIntent(Intent intent) {
		// The same value, 90 dp converted to pixels by MethodUtil.dip2px, is used for the crop
		// aspect and the output size, so the crop is a square of that pixel size.
		int line = MethodUtil.dip2px(InfoEditActivity.this, 90);
		intent.putExtra("aspectX", line);// 收边的大小
		intent.putExtra("aspectY", line);// 收边的大小
		intent.putExtra("outputX", line);// 图像输出大小
		intent.putExtra("outputY", line);// 图像输出大小

		return intent;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the soft keyboard whenever the screen returns to the foreground, for example after
		// the crop or password screens.
		MethodUtil.hideSoftInput(c1NameEditView);
	}
}
