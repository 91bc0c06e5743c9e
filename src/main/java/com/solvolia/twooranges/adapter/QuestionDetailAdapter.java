/*
 * Renders a question's message thread in a ListView as chat bubbles: each Question row appears on
 * the white side when its user_id is not "0" and on the green side otherwise, with text, an image
 * thumbnail or a voice clip. Rows whose user_id is "11welcome" skip this and alternate sides by
 * position. Images and avatars load through the application's shared ImageLoader, with each
 * ImageView's tag holding the URL it last requested. Voice playback keeps at most one MediaPlayer
 * in videoView; setMediaToPlayOrPause rewrites every row's isMediaPlay flag and calls
 * notifyDataSetChanged, so getView redraws the playing and idle icons. "Sending" and "send failed"
 * markers are added as an extra child of the bubble layout.
 */
package com.solvolia.twooranges.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.question.QuestionDetailActivity.NotifyDataForAdapter;
import com.solvolia.twooranges.bean.Question;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solvolia.twooranges.view.RoundImageView;

import java.util.Calendar;
import java.util.List;

public class QuestionDetailAdapter extends BaseAdapter {
	private List<Question> list;// adapter的数据源
	/**
	 * Avatar URLs for the white and green sides; each is taken from the first row rendered with a
	 * non-empty avatar on that side, then reused for every later row of that side.
	 */
	private String user_url, profess_url;
	private LayoutInflater layoutInflater;
	private AudioManager mAudioManager;// 设置音量
	private MediaPlayer videoView;// 播放语音变量
	private ImageLoader imageLoader;// Universal Image Loader核心类 载入和显示图片
	private int year = -1;// 当前年 -1表示没赋值
	/**
	 * When true, each finished image load calls notifyData on the interface, letting the owner
	 * re-scroll once the row heights change.
	 */
	private boolean toListViewBottom = false;// 是否通知listview滚动到最后一个
	private OnClickListener showImgClickListener, expertDetailClickListener,
			reSendClickListener;
	private NotifyDataForAdapter notifyDataForInterface;// adapter中更新数据源的接口

	// 获得adapter的数据
	public QuestionDetailAdapter(Activity cuntext, List<Question> messagesList,
			OnClickListener showImgClickListener,
			OnClickListener expertDetailClickListener,
			OnClickListener reSendClickListener,
			NotifyDataForAdapter notifyDataForInterface) {
		// The image loader, audio manager and inflater all come from the passed Activity; the list
		// is kept as given, so later changes to it appear on the next notifyDataSetChanged.
		imageLoader = ((TwoOrangesApplication) cuntext.getApplication())
				.getImageLoader();// 获得已经初始化了的ImageLoader
		mAudioManager = (AudioManager) cuntext
				.getSystemService(Context.AUDIO_SERVICE);
		layoutInflater = cuntext.getLayoutInflater();
		this.list = messagesList;
		this.showImgClickListener = showImgClickListener;
		this.expertDetailClickListener = expertDetailClickListener;
		this.reSendClickListener = reSendClickListener;
		this.notifyDataForInterface = notifyDataForInterface;
		// Captured once; a thread left open across New Year keeps comparing message years against
		// the old year.
		year = Calendar.getInstance().get(Calendar.YEAR);
	}

	public boolean isToListViewBottom() {
		return toListViewBottom;
	}

	public void setToListViewBottom(boolean toListViewBottom) {
		this.toListViewBottom = toListViewBottom;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are not reached through getItem or getItemId; click handlers get the row index from
		// view tags set in getView.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// 获得布局，然后找到相应的控件，放入Viewholder
		if (convertView == null) {
			// 加载Adapter的布局文件
			convertView = layoutInflater.inflate(
					R.layout.adapter_question_detail, null);
			holder = new ViewHolder();
			// 加载Adapter的控件
			holder.timeTextView = (TextView) convertView
					.findViewById(R.id.message_comment_time);// 发送时间文本
			holder.whiteContentTextView = (TextView) convertView
					.findViewById(R.id.comment_top_content_white);// 白色背景发送内容文本
			holder.greenContentTextView = (TextView) convertView
					.findViewById(R.id.comment_top_content_green);// 绿色背景发送内容文本
			holder.headImgViewWhite = (RoundImageView) convertView
					.findViewById(R.id.comment_top_headimg_white);// 自己的头像
			holder.headImgViewGreen = (RoundImageView) convertView
					.findViewById(R.id.comment_top_headimg_green);// 对方的头像
			holder.showImgViewWhite = (ImageView) convertView
					.findViewById(R.id.comment_top_content_img_white);// 白色背景发送图片或者视频的缩略图
			holder.showImgViewGreen = (ImageView) convertView
					.findViewById(R.id.comment_top_content_img_green);// 绿色背景发送图片或者视频的缩略图
			holder.whiteVoiceTxtView = (TextView) convertView
					.findViewById(R.id.comment_voice_white_txt);// 白色背景发送语音时"*s"文本
			holder.greenVoiceTxtView = (TextView) convertView
					.findViewById(R.id.comment_voice_green_txt);// 绿色背景发送语音时"*s"文本
			holder.whiteVoicePBar = (ProgressBar) convertView
					.findViewById(R.id.comment_voice_white_pbar);// 白色背景发送语音时的“正在播放语音”动画
			holder.greenVoicePBar = (ProgressBar) convertView
					.findViewById(R.id.comment_voice_green_pbar);// 绿色背景发送语音时的“正在播放语音”动画
			holder.whitePIcon = (ImageView) convertView
					.findViewById(R.id.comment_voice_white_p_icon);// 白色背景发送语音时的“非正在播放语音”静态图片
			holder.greenPIcon = (ImageView) convertView
					.findViewById(R.id.comment_voice_green_p_icon);// 绿色背景发送语音时的“非正在播放语音”静态图片
			holder.whiteVoiceLayout = (LinearLayout) convertView
					.findViewById(R.id.comment_voice_white_layout);// 白色背景发送语音的父View
			holder.greenVoiceLayout = (LinearLayout) convertView
					.findViewById(R.id.comment_voice_green_layout);// 绿色背景发送语音的父View
			holder.whiteRelativeLayout = (RelativeLayout) convertView
					.findViewById(R.id.message_discuss_white);// 白色背景发送内容的父View，包含"内容文本","内容图片","内容语音"
			holder.greenRelativeLayout = (RelativeLayout) convertView
					.findViewById(R.id.message_discuss_green);// 绿色背景发送内容的父View，包含"内容文本","内容图片","内容语音"
			// The holder rides on the row view, so a recycled convertView skips every findViewById
			// lookup below.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A position outside the list returns the recycled view unchanged rather than throwing.
		if (list == null || position >= list.size()) {
			return convertView;
		}

		Question message = null;
		// 获得ListView当前位置的数据
		message = list.get(position);

		// Welcome rows use only position parity: index 0 and other even rows go white with the
		// default head image, odd rows go green with the orange image.
		if (message.user_id != null && message.user_id.equals("11welcome")) {
			holder.whiteContentTextView.setVisibility(position % 2 == 0 ? View.VISIBLE
					: View.GONE);
			holder.whiteRelativeLayout
					.setVisibility(position % 2 == 0 ? View.VISIBLE
							: View.GONE);
			holder.greenRelativeLayout
					.setVisibility(position % 2 == 0 ? View.GONE
							: View.VISIBLE);

			TextView vContent = position % 2 == 0 ? holder.whiteContentTextView
					: holder.greenContentTextView;
			RoundImageView imgView = position % 2 == 0 ? holder.headImgViewWhite
					: holder.headImgViewGreen;
			vContent.setText(message.content);
			imgView.setImageResource(position % 2 == 0 ? R.drawable.default_headimg
					: R.drawable.orange_img);
			// Clearing the tag makes a later non-welcome row that reuses this view reload its
			// avatar instead of matching a stale URL.
			imgView.setTag(null);
		} else {
			// Any user_id other than "0" puts the row on the white side; "0" puts it on the green
			// side.
			boolean isYourself = !message.user_id.equals("0") ? true : false;

			// 根据内容类型切换文本、图片、语音控件的显示
			if (!MethodUtil.isStringEmpty(message.img_url)) {// 如果发送或者收到的信息有图片，那就显示图片
				// An image takes priority over a voice clip, and a voice clip over text; only one
				// kind of content shows per row.
				holder.whiteContentTextView.setVisibility(View.GONE);
				holder.greenContentTextView.setVisibility(View.GONE);
				holder.whiteVoiceLayout.setVisibility(View.GONE);
				holder.greenVoiceLayout.setVisibility(View.GONE);
				holder.showImgViewWhite
						.setVisibility(isYourself ? View.VISIBLE : View.GONE);
				holder.showImgViewGreen
						.setVisibility(!isYourself ? View.VISIBLE : View.GONE);
			} else if (!MethodUtil.isStringEmpty(message.video_url)) {
				holder.whiteContentTextView.setVisibility(View.GONE);
				holder.greenContentTextView.setVisibility(View.GONE);
				holder.whiteVoiceLayout
						.setVisibility(isYourself ? View.VISIBLE : View.GONE);
				holder.greenVoiceLayout
						.setVisibility(!isYourself ? View.VISIBLE : View.GONE);
				holder.showImgViewWhite.setVisibility(View.GONE);
				holder.showImgViewGreen.setVisibility(View.GONE);
			} else {
				holder.whiteContentTextView
						.setVisibility(isYourself ? View.VISIBLE : View.GONE);
				holder.greenContentTextView
						.setVisibility(!isYourself ? View.VISIBLE : View.GONE);
				holder.showImgViewWhite.setVisibility(View.GONE);
				holder.showImgViewGreen.setVisibility(View.GONE);
				holder.whiteVoiceLayout.setVisibility(View.GONE);
				holder.greenVoiceLayout.setVisibility(View.GONE);
			}
			String img_url = message.img_url;
			if (!MethodUtil.isStringEmpty(img_url)) {
				ImageView showImgView = isYourself ? holder.showImgViewWhite
						: holder.showImgViewGreen;// 哪边图片的控件变量
				String default_url = message.default_img_url;// 本地生成的默认图片路径
				// The tag is the URL last requested into this view; when it already matches, the
				// load is skipped, so a recycled row showing the same picture does not flash or
				// fetch again.
				Object tag = showImgView.getTag();// 判断图片控件找的图片是否一样
				if (tag == null
						|| (tag != null && !tag.toString().equals(img_url))) {// 图片url不一样
					// Clearing the old bitmap first keeps a recycled view from briefly showing
					// another message's picture.
					showImgView.setImageBitmap(null);
					// A locally stored copy, when default_img_url is set, becomes the placeholder
					// shown until the remote image arrives.
					Drawable imgDrawable = MethodUtil
							.isStringEmpty(default_url) ? null : Drawable
							.createFromPath(default_url);
					imageLoader.displayImage(
							img_url,
							showImgView,
							MethodUtil
									.GetDisplayImageOptions(imgDrawable != null ? imgDrawable
											: null),
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									// Images change row height after loading, so this lets the
									// owner keep the list pinned to the bottom.
									if (toListViewBottom) {
										QuestionDetailAdapter.this.notifyDataForInterface
												.notifyData();
									}
								}

							});
				}
				// Set after the request so the next getView for this view sees the URL and skips a
				// duplicate load.
				showImgView.setTag(img_url);
			}

			String video_url = message.video_url;
			if (!MethodUtil.isStringEmpty(video_url)) {
				TextView voiceTxtView = isYourself ? holder.whiteVoiceTxtView
						: holder.greenVoiceTxtView;
				// The clip length is shown as video_times followed by "'s", e.g. a value of 5
				// shows "5's".
				voiceTxtView.setText(message.video_times + "'s");
				ProgressBar pBar = isYourself ? holder.whiteVoicePBar
						: holder.greenVoicePBar;
				ImageView pIcon = isYourself ? holder.whitePIcon
						: holder.greenPIcon;
				// The animated bar and the static icon are mutually exclusive, driven by the row's
				// isMediaPlay flag.
				pBar.setVisibility(message.isMediaPlay ? View.VISIBLE
						: View.GONE);
				pIcon.setVisibility(message.isMediaPlay ? View.GONE
						: View.VISIBLE);
				final LinearLayout voiceLayout = isYourself ? holder.whiteVoiceLayout
						: holder.greenVoiceLayout;// 点击了属于谁的布局
				// The tag carries the row index for whichever listener is attached, including
				// reSendClickListener for failed rows.
				voiceLayout.setTag(position);
				// 内容的点击事件
				voiceLayout
						.setOnClickListener(message.isError ? reSendClickListener
								: new OnClickListener() {

									@Override
									public void onClick(View v) {
										// A tap counts as "stop" only when a player exists and the
										// tapped row itself is flagged as playing; tapping any
										// other voice row starts that row instead.
										boolean isTakeView = true;
										if (videoView != null) {
											int size = list.size();
											for (int i = 0; i < size; i++) {
												Question questionGet = list
														.get(i);
												if (questionGet.isMediaPlay
														&& i == position) {// 如果发现正在播放的索引等于当前的索引就暂停播放
													isTakeView = false;
												}
											}
										}
										final int playPosition = position;
										if (isTakeView) {
											// 播放可读语音
											Question questionGet = list
													.get(position);
											String default_url = questionGet.default_voice_url;
											String video_url = questionGet.video_url;
											// Music volume is forced to two thirds of its maximum
											// using integer arithmetic: a maximum of 15 gives 10,
											// a maximum of 7 gives 14 / 3 = 4.
											int maxSoundValue = mAudioManager
													.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 3;
											if (mAudioManager
													.getStreamVolume(AudioManager.STREAM_MUSIC) != maxSoundValue) {// 音量不等于最大音量的2/3就设为该值
												mAudioManager
														.setStreamVolume(
																AudioManager.STREAM_MUSIC,
																maxSoundValue,
																0);
											}
											MediaPlayer mediaPlayer = new MediaPlayer();
											mediaPlayer
													.setOnPreparedListener(new OnPreparedListener() {

														@Override
														public void onPrepared(
																MediaPlayer mp) {
															// Playback starts only once asynchronous preparation
															// finishes, so the UI thread is not blocked while
															// the clip loads.
															mp.start();
														}
													});
											mediaPlayer
													.setOnCompletionListener(new OnCompletionListener() {

														@Override
														public void onCompletion(
																MediaPlayer mp) {
															// When the clip ends, every row's flag is cleared
															// and the finished player is released through
															// setMediaToPlayOrPause.
															setMediaToPlayOrPause(
																	false,
																	position);
														}
													});
											try {
												// The old player is released before the new row is
												// flagged.
												setVideoRelease();
												setMediaToPlayOrPause(true,
														playPosition);
												// Assigned only after setMediaToPlayOrPause, because
												// that method releases whatever is in videoView;
												// assigning earlier would release the new player
												// before it plays.
												videoView = mediaPlayer;
												if (mediaPlayer != null) {
													// A local recording path, when present, is preferred
													// over the remote URL.
													mediaPlayer
															.setDataSource(default_url != null ? default_url
																	: video_url);
													mediaPlayer.prepareAsync();
												}
											} catch (Exception e) {
												e.printStackTrace();
												// The player that could not take its source is
												// released here, since stop() is not allowed in its
												// idle state, and the row stops showing as playing.
												videoView = null;
												mediaPlayer.release();
												setMediaToPlayOrPause(false, playPosition);
											}
										} else {// 暂停播放
											// Stopping releases the player and clears all flags;
											// the position argument is ignored when isPlay is
											// false.
											setMediaToPlayOrPause(false, 0);
										}

									}
								});
			}

			// The hidden side's text view is emptied so a recycled view shows no leftover content.
			holder.whiteContentTextView.setText(isYourself ? message.content
					: "");
			holder.greenContentTextView.setText(!isYourself ? message.content
					: "");
			String s_Url = isYourself ? user_url : profess_url;// 头像url
			RoundImageView imageView = isYourself ? holder.headImgViewWhite
					: holder.headImgViewGreen;// 哪方头像imageview

			// 头像处理
			if (MethodUtil.isStringEmpty(s_Url)) {
				// Caching into the field means the first avatar seen fixes that side's head image
				// for the rest of the adapter's life.
				if (isYourself) {
					user_url = message.avatar;
					s_Url = message.avatar;
				} else {
					profess_url = message.avatar;
					s_Url = message.avatar;
				}
			}

			// As with the content image, a matching tag skips reloading; a different or missing
			// tag starts a new load with the default head image as placeholder.
			if (!MethodUtil.isStringEmpty(s_Url)) {
				if (imageView.getTag() != null) {
					String tag = imageView.getTag().toString();
					if (!tag.equals(s_Url)) {// 如果项目复用，图片还没下载完给的url不一样就放进队列重新下载
						imageLoader.displayImage(s_Url, imageView,
								MethodUtil.GetDisplayImageOptions(
										R.drawable.default_headimg));
					}
				} else {// 没tag就放进队列重新下载
					imageLoader.displayImage(s_Url, imageView, MethodUtil
							.GetDisplayImageOptions(
									R.drawable.default_headimg));
				}
				imageView.setTag(s_Url);
			} else {
				// 默认头像
				imageView.setImageResource(R.drawable.default_headimg);
				// A null tag forces a real load the next time this view gets a URL.
				imageView.setTag(null);
			}

			// 动态添加或删除“正在发送”与“发送失败”的提示控件
			if (message.isUpload()) {
				// Rows still uploading get a spinner beside the bubble; the bubble layout is the
				// side the row is drawn on.
				initOrDeleteUploadProgressBar(convertView.getContext(),
						isYourself,
						isYourself ? holder.whiteRelativeLayout
								: holder.greenRelativeLayout,
						message.isUpload() ? 0 : 1);
			} else {
				// Other rows get the red "!" marker when isError is true (type 0); otherwise type
				// 1 strips any extra child left by a recycled row.
				initOrDeleteErrorTxtView(convertView.getContext(), isYourself,
						isYourself ? holder.whiteRelativeLayout
								: holder.greenRelativeLayout,
						message.isError() ? 0 : 1);
			}
			// 布置时间控件
			String time = message.create_date;
			// Dates longer than 15 characters are read as "yyyy-MM-dd HH:mm...": the first 16
			// characters are kept, the first two dashes become the year and month labels, and the
			// first space becomes the day label. Shorter strings are shown as they are.
			if (time.length() > 15) {
				time = time.substring(0, 16);// xxxx-xx-xx xx:xx
				time = time.replaceFirst("-",
						convertView.getResources().getString(R.string.question_detail_year));// xxxx年xx-xx xx:xx
				time = time.replaceFirst("-",
						convertView.getResources().getString(R.string.question_detail_month));// xxxx年xx月xx xx:xx
				time = time.replaceFirst(" ",
						convertView.getResources().getString(R.string.question_detail_day));
				// For the current year the first five characters, the year digits plus the
				// character that replaced the first dash, are dropped, leaving month, day and
				// time.
				if (year == Integer.parseInt(time.substring(0, 4))) {
					time = time.substring(5, time.length());// 当年的时间去掉年份
				}
			}
			holder.timeTextView.setText(time);
			// The first row always shows its time; later rows hide it when the first 13 characters
			// ("yyyy-MM-dd HH") match the previous row, so one header shows per hour.
			if (position == 0) {
				holder.timeTextView.setVisibility(View.VISIBLE);
			} else {
				// The length checks guard substring(0, 13) against dates shorter than 13
				// characters; such rows always show their time.
				String oldTime = list.get(position - 1).create_date;
				holder.timeTextView
						.setVisibility(oldTime.length() > 0
								&& message.create_date.length() > 0
								&& oldTime.length() > 12
								&& message.create_date.length() > 12
								&& oldTime.substring(0, 13).equals(
										message.create_date.substring(0, 13)) ? View.GONE
								: View.VISIBLE);
			}

			holder.whiteRelativeLayout.setVisibility(isYourself ? View.VISIBLE
					: View.GONE);
			holder.greenRelativeLayout.setVisibility(!isYourself ? View.VISIBLE
					: View.GONE);

			// Plain text rows get no bubble click; failed rows go to reSendClickListener and image
			// rows to showImgClickListener, each with the row index as tag and only on the visible
			// side.
			if (!message.isError() && MethodUtil.isStringEmpty(img_url)) {
				holder.whiteRelativeLayout.setOnClickListener(null);
				holder.greenRelativeLayout.setOnClickListener(null);
			} else {
				if (message.isError()) {
					if (isYourself) {
						holder.whiteRelativeLayout.setTag(position);
						holder.whiteRelativeLayout
								.setOnClickListener(isYourself ? reSendClickListener
										: null);
					} else {
						holder.greenRelativeLayout.setTag(position);
						holder.greenRelativeLayout
								.setOnClickListener(isYourself ? null
										: reSendClickListener);
					}

				} else {
					if (isYourself) {
						holder.whiteRelativeLayout.setTag(position);
						holder.whiteRelativeLayout
								.setOnClickListener(isYourself ? showImgClickListener
										: null);
					} else {
						holder.greenRelativeLayout.setTag(position);
						holder.greenRelativeLayout
								.setOnClickListener(isYourself ? null
										: showImgClickListener);
					}

				}
			}
			// Only the green side's head image opens the expert detail; white-side rows clear this
			// listener.
			holder.headImgViewGreen.setOnClickListener(isYourself ? null
					: expertDetailClickListener);
		}
		return convertView;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are ignored instead of reaching the base class, whose observable rejects
		// null with an IllegalArgumentException.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * ListView内容控件holder
	 */
	private static class ViewHolder {
		/**
		 * The white/green pairs let each row switch sides by visibility alone, without inflating a
		 * different layout.
		 */
		private TextView timeTextView, whiteContentTextView,
				greenContentTextView;
		private RoundImageView headImgViewWhite, headImgViewGreen;
		private ImageView showImgViewWhite, showImgViewGreen;
		private TextView whiteVoiceTxtView, greenVoiceTxtView;
		private ProgressBar whiteVoicePBar, greenVoicePBar;
		private ImageView whitePIcon, greenPIcon;
		private LinearLayout whiteVoiceLayout, greenVoiceLayout;
		private RelativeLayout whiteRelativeLayout, greenRelativeLayout;
	}

	// 释放播放语音的player
	private void setVideoRelease() {
		// Clears the field so later checks of videoView treat playback as stopped.
		if (videoView != null) {
			videoView.stop();
			videoView.reset();
			videoView.release();
			videoView = null;
		}
	}

	// 更改每个listView索引的播放状态
	public void setMediaToPlayOrPause(boolean isPlay, int position) {
		// Playing any row first releases the current player, so at most one clip plays.
		setVideoRelease();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Question questionGet = list.get(i);
			// Every flag is reset and at most the requested row is set, so at most one row shows
			// as playing.
			questionGet.setIsMediaPlay(false);
			if (isPlay && i == position) {
				questionGet.setIsMediaPlay(true);
			}
			list.set(i, questionGet);
		}
		// Triggers getView for visible rows, which swaps their progress bars and icons to match
		// the new flags.
		notifyDataSetChanged();
	}

	/**
	 * 初始化或者删除普通布局上显示“正在发送”的控件
	 * 
	 * @param context
	 * @param isYourself
	 * @param relativeLayout
	 * @param type
	 *            0：初始化，1：删除
	 */
	private void initOrDeleteUploadProgressBar(Context context,
			boolean isYourself, RelativeLayout relativeLayout, int type) {
		// The bubble layout is expected to hold two children from the inflated layout; a third
		// child is the status marker added here.
		int viewCount = relativeLayout.getChildCount();
		if (type == 0) {// 初始化
			// Adding is skipped when exactly three children exist and the third is already a
			// ProgressBar, so a recycled row keeps its spinner instead of stacking another.
			if (viewCount != 3
					|| !(relativeLayout.getChildAt(2) instanceof ProgressBar)) {
				// 删除前两个子View以外的View
				if (viewCount > 2) {
					for (int i = 0; i < viewCount; i++) {
						if (i > 1) {
							View view = relativeLayout.getChildAt(i);
							relativeLayout.removeView(view);
						}
					}
				}
				// A 13dp square spinner, aligned to the left edge of the white inner layout or the
				// right edge of the green one, and vertically centered.
				int width = MethodUtil.dip2px(context, 13);
				ProgressBar pBar = new ProgressBar(context);
				pBar.setIndeterminateDrawable(context.getResources().getDrawable(
						R.drawable.progress_s_titlebar));
				pBar.setIndeterminate(false);
				RelativeLayout.LayoutParams pParams = new RelativeLayout.LayoutParams(
						width, width);
				pParams.addRule(
						isYourself ? RelativeLayout.ALIGN_LEFT
								: RelativeLayout.ALIGN_RIGHT,
						isYourself ? R.id.message_discuss_white_layout
								: R.id.message_discuss_green_layout);
				pParams.addRule(RelativeLayout.CENTER_VERTICAL);
				relativeLayout.addView(pBar, pParams);
			}
		} else if (type == 1) {// 删除
			// Deletion only acts when the layout has more than its two base children.
			if (viewCount > 2) {
				for (int i = 0; i < viewCount; i++) {
					if (i > 1) {
						View view = relativeLayout.getChildAt(i);
						relativeLayout.removeView(view);
					}
				}
			}
		}
	}

	/**
	 * 初始化或者删除普通布局上显示“发送失败”的控件
	 * 
	 * @param context
	 * @param isYourself
	 * @param relativeLayout
	 * @param type
	 *            0：初始化，1：删除
	 */
	private void initOrDeleteErrorTxtView(Context context, boolean isYourself,
			RelativeLayout relativeLayout, int type) {
		// Mirrors the spinner method but uses a TextView as the third child, so switching a row
		// between uploading and failed replaces one marker with the other.
		int viewCount = relativeLayout.getChildCount();
		if (type == 0) {// 初始化
			// A recycled row that already has a TextView as its third and last child keeps it; a
			// ProgressBar there is replaced.
			if (viewCount != 3
					|| !(relativeLayout.getChildAt(2) instanceof TextView)) {
				// 删除前两个子View以外的View
				if (viewCount > 2) {
					for (int i = 0; i < viewCount; i++) {
						if (i > 1) {
							View view = relativeLayout.getChildAt(i);
							relativeLayout.removeView(view);
						}
					}
				}
				// The marker is a 14dp square; the 1dp bottom padding is its text offset.
				int width = MethodUtil.dip2px(context, 14);// 宽
				int ylength = MethodUtil.dip2px(context, 1);// 文本偏移量
				TextView pBar = new TextView(context);
				pBar.setTextAppearance(context, R.style.text_style_font12_white);
				// Dropping font padding with the 1dp bottom padding keeps the "!" centered inside
				// the small red background.
				pBar.setIncludeFontPadding(false);
				pBar.setPadding(0, 0, 0, ylength);
				pBar.setText("!");
				pBar.setGravity(Gravity.CENTER);
				pBar.setBackgroundResource(R.drawable.question_red_no_send_bg);
				RelativeLayout.LayoutParams pParams = new RelativeLayout.LayoutParams(
						width, width);
				pParams.addRule(
						isYourself ? RelativeLayout.ALIGN_LEFT
								: RelativeLayout.ALIGN_RIGHT,
						isYourself ? R.id.message_discuss_white_layout
								: R.id.message_discuss_green_layout);
				pParams.addRule(RelativeLayout.CENTER_VERTICAL);
				relativeLayout.addView(pBar, pParams);
			}
		} else if (type == 1) {// 删除
			if (viewCount > 2) {
				for (int i = 0; i < viewCount; i++) {
					if (i > 1) {
						View view = relativeLayout.getChildAt(i);
						relativeLayout.removeView(view);
					}
				}
			}
		}
	}
}
