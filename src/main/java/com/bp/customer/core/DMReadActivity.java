/*
 * Shows a flyer's image pages in a swipeable pager and lets the user claim a reading reward, use a
 * coupon by flinging a slider, bookmark the flyer and share it to WeChat. onCreate reads the flyer
 * JSON from the intent, installs the share menu and pager listeners, then requests the details.
 * showInfo fills the shared state that the pager, buttons and gesture handlers read later:
 * imgList, money, canGetMoney, canYHJ and isCollected. The claim button only acts once its tag is
 * "true", which happens either right away for a single-image flyer or when the last page is
 * selected. After a completed swipe, a 15-second countdown reports the coupon use and then closes
 * the activity.
 */
package com.bp.customer.core;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.bp.customer.R;
import com.bp.customer.base.BPApplication;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.util.PopWindowUtil;
import com.bp.customer.widgets.CommonHead;
import com.mob.tools.utils.UIHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import uk.co.senab.photoview.PhotoView;

/**
 * Implements Handler.Callback so share results posted through UIHandler are handled in
 * handleMessage rather than inside the ShareSDK listener.
 */
public class DMReadActivity extends BaseActivity implements Handler.Callback {

	@ViewInject(R.id.titlebar)
	private CommonHead titleView;
	@ViewInject(R.id.hd_box)
	private View hdBoxView;
	@ViewInject(R.id.money_box)
	private View moneyBoxView;
	@ViewInject(R.id.get_money)
	private Button getMoneyView;
	@ViewInject(R.id.img)
	private ImageView imgView;
	@ViewInject(R.id.collect)
	private View collectView;
	@ViewInject(R.id.slid_img)
	private View slidView;
	@ViewInject(R.id.text)
	private TextView textView;
	@ViewInject(R.id.bg_gray)
	private TextView grayView;
	@ViewInject(R.id.phote_view)
	private ViewPager viewPager;
	/**
	 * The adapter reads imgList directly, so every replacement of imgList must be followed by
	 * notifyDataSetChanged.
	 */
	private ExtPagerAdapter adapter;
	private JSONObject item;
	private String id, leafId,name;
	private DisplayImageOptions options;
	private GestureDetector gestureDetector;
	private TimeCount time;
	private String msg = "帮派一站式互联网精确派单解决方案！";
	/**
	 * Base of the shared link; shareWx and shareWxFriend append leafId and the URL-encoded
	 * nickname as query parameters.
	 */
	private String url = "http://app.service.example/bp-web/web/share/cus?";
	private String title = "帮派派手端";
	/**
	 * Starts empty so the pager shows no pages until the detail response replaces it.
	 */
	private JSONArray imgList = new JSONArray();
	/**
	 * Every share callback uses this same what value; handleMessage tells the outcomes apart by
	 * arg1.
	 */
	private static final int MSG_ACTION_CCALLBACK = 2;
	/**
	 * These defaults hold until showInfo overwrites them from the detail response, so canGetMoney
	 * is true while the request is still pending.
	 */
	private boolean isCollected = false, canGetMoney = true, canYHJ = false,
			share = false;
	private double money = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dmread);
		// Images are cached only in memory and decoded as RGB_565, which uses 2 bytes per pixel
		// instead of 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		// The extra must be a JSON object string carrying id, leafId and leafName; id and leafId
		// are sent by every request this activity makes.
		String data = getIntent().getStringExtra("data");
		item = JSONObject.fromObject(data);
		gestureDetector = new GestureDetector(this, onGestureListener);
		id = item.getString("id");
		leafId = item.getString("leafId");
		name = item.getString("leafName");
		titleView.setTitle(name);
		// The title and pager listeners are installed before getDetail, so its asynchronous
		// response can update views that are already wired.
		setTitle();
		initViewPager();
		getDetail();
		ShareSDK.initSDK(this);
		// Every touch on the slider goes to the gesture detector, but only onFling moves the
		// slider. A lift after a completed fling has hidden the slider removes the gray overlay,
		// starts the 15 s countdown and reports the coupon use.
		slidView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				if(event.getAction()==MotionEvent.ACTION_UP && slidView.getVisibility()==View.GONE){
					grayView.setVisibility(View.GONE);
					time = new TimeCount(15000, 1000);
					time.start();
					usageYHJ();
				}
				// Returning true consumes the touch so the detector keeps receiving the rest of
				// the gesture.
				return true;
			}
		});
	}

	/**
	 * Posts id and leafId to record the coupon use. On success it hides the claim button, and it
	 * shows the coupon box only when the detail response allowed the benefit.
	 */
	protected void usageYHJ() {
		AjaxParams parmas = new AjaxParams();
		parmas.put("id", id);
		parmas.put("leafId", leafId);
		FinalHttp http = new EFFinalHttp();
		http.post(SystemConstant.DMConstant.USAGE_YHJ, parmas,
				new EFAjaxCallBack<Object>(context){
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						JSONObject result = JSONObject.fromObject(t.toString());
						if (!result.getBoolean("success")) {
							Toast.makeText(context, result.getString("msg"),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "使用优惠劵成功",
									Toast.LENGTH_SHORT).show();
							getMoneyView.setVisibility(View.GONE);
							if(canYHJ)
								hdBoxView.setVisibility(View.VISIBLE);
						}

					}
				});
	}

	/**
	 * Applies the detail payload. With 3 images the button shows the read-all-pages prompt and
	 * gets no tag, so tapping it does nothing until onPageSelected reaches index 2. With 1 image
	 * it shows the reward at once, for example "(2.5元)", and is tagged "true".
	 */
	private void showInfo(JSONObject data) {
		imgList = data.getJSONArray("imgList");
		adapter.notifyDataSetChanged();
		money = data.getDouble("lookMoney");
		canGetMoney = data.getBoolean("canLook");
		if (canGetMoney){
			getMoneyView.setVisibility(View.VISIBLE);
		}else{
			getMoneyView.setVisibility(View.GONE);
		}
		if (imgList.size() > 1) {
			getMoneyView.setText("请阅读完传单");
			getMoneyView.setBackgroundResource(R.drawable.need_read_button);
		} else {
			getMoneyView.setText("奖金领取" + "(" + money + "元)");
			getMoneyView.setTag("true");
		}
		// This flag only adds the share icon; the click listener that setTitle installs is present
		// either way.
		share = data.getBoolean("share");
		if (share) {
			titleView.setRightImg(R.drawable.share);
		}
		isCollected = data.getBoolean("likeFlag");
		if (!isCollected) {
			collectView.setBackgroundResource(R.drawable.not_collect);
		} else {
			collectView.setBackgroundResource(R.drawable.collected);
		}
		// The coupon box appears here only when the reward cannot be claimed; otherwise it appears
		// after a successful claim or coupon use.
		canYHJ = data.getBoolean("benefit");
		if (!canGetMoney) {
			if (canYHJ){
				hdBoxView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.arg1) {
		case 1: { // 成功
			Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
		}
			break;
		case 2: { // 失败
			Toast.makeText(this, "分享失败,请稍后再试!", Toast.LENGTH_LONG).show();
		}
			break;
		case 3: { // 取消
			Toast.makeText(this, "分享取消", Toast.LENGTH_LONG).show();
		}
			break;
		}
		return false;
	}

	/**
	 * Each callback packs its outcome code into arg1, the action into arg2 and the platform or
	 * error into obj. It then hands the message to UIHandler with this activity as the callback,
	 * so the Toast is shown from handleMessage.
	 */
	private PlatformActionListener paListener = new PlatformActionListener() {

		@Override
		public void onError(Platform platform, int action, Throwable t) {
			t.printStackTrace();
			Message msg = new Message();
			msg.what = MSG_ACTION_CCALLBACK;
			msg.arg1 = 2;
			msg.arg2 = action;
			msg.obj = t;
			UIHandler.sendMessage(msg, DMReadActivity.this);
		}

		@Override
		public void onComplete(Platform plat, int action,
				HashMap<String, Object> res) {
			Message msg = new Message();
			msg.what = MSG_ACTION_CCALLBACK;
			msg.arg1 = 1;
			msg.arg2 = action;
			msg.obj = plat;
			UIHandler.sendMessage(msg, DMReadActivity.this);
		}

		@Override
		public void onCancel(Platform platform, int action) {
			Message msg = new Message();
			msg.what = MSG_ACTION_CCALLBACK;
			msg.arg1 = 3;
			msg.arg2 = action;
			msg.obj = platform;
			UIHandler.sendMessage(msg, DMReadActivity.this);
		}
	};

	/**
	 * Only rightward flings act, where x is the horizontal distance of the fling. A fling is
	 * complete once x + 15 reaches the track length, which is the text width minus the slider
	 * width. For example, with a width of 600 and a slider of 100, x = 490 gives 505 >= 500, so x
	 * becomes 600, the slider is hidden and the overlay width drops to 0. With x = 300 the overlay
	 * is left 300 wide.
	 */
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float x = e2.getX() - e1.getX();
			int width = textView.getWidth();
			if (x > 0) {
				if (x + 15 >= width - slidView.getWidth()) {
					x =width;
					textView.setText("优惠劵使用成功(15)");
					slidView.setVisibility(View.GONE);
				}
				ViewGroup.LayoutParams lp = grayView.getLayoutParams();
				lp.width = (int) (width - x);
				grayView.setLayoutParams(lp);
				View sv = (View)slidView.getParent();
				// Scrolls the slider's parent by the full width to the left, which moves its
				// contents right.
				sv.scrollBy(width*-1, 0);
			}
			return true;
		}
	};

	/**
	 * Shares the page link to a WeChat chat. A failure to encode the nickname propagates to the
	 * caller in setTitle, which catches it before share() runs.
	 */
	private void shareWx() throws UnsupportedEncodingException {
		Platform.ShareParams sp = new Wechat.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(title);
		sp.setText(msg);
		JSONObject attr = BPApplication.getInstance().getAttr();
		String u = this.url + "leafId=" + leafId + "&name="
				+ URLEncoder.encode(attr.getString("nickName"), "UTF-8");
		sp.setUrl(u);
		sp.setImageUrl("http://img.service.example/108c.png");
		Platform plat = ShareSDK.getPlatform(Wechat.NAME);
		plat.setPlatformActionListener(paListener);
		plat.share(sp);
	}

	/**
	 * Same payload as shareWx but sent to WeChat Moments. If encoding fails the name parameter is
	 * left empty and the share still proceeds.
	 */
	private void shareWxFriend() {
		Platform.ShareParams sp = new Wechat.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(title);
		sp.setText(msg);
		JSONObject attr = BPApplication.getInstance().getAttr();
		String name = "";
		try {
			name = URLEncoder.encode(attr.getString("nickName"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String u = this.url + "leafId=" + leafId + "&name=" + name;
		sp.setUrl(u);
		sp.setImageUrl("http://img.service.example/108c.png");
		Platform plat = ShareSDK.getPlatform(WechatMoments.NAME);
		plat.setPlatformActionListener(paListener);
		plat.share(sp);
	}

	/**
	 * The title's right button opens the share popup. Each choice dismisses the popup, starts the
	 * ShareSDK share, then calls share() to report it to the server straight away, without waiting
	 * for the share result.
	 */
	private void setTitle() {
		titleView.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View outerView = LayoutInflater.from(context).inflate(
						R.layout.share_menu, null);
				TextView friendQView = (TextView) outerView
						.findViewById(R.id.friend_Q);
				TextView friendView = (TextView) outerView
						.findViewById(R.id.friend);
				View cancelView = outerView.findViewById(R.id.cancel);
				final PopupWindow win = new PopWindowUtil(context, outerView)
						.show();
				cancelView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						win.dismiss();
					}
				});
				friendQView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						win.dismiss();
						shareWxFriend();
						share();
					}
				});
				friendView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						win.dismiss();
						try {
							shareWx();
							share();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * Selecting the last page arms the claim button with the "true" tag, the reward text and the
	 * active background, but only while the reward is claimable. For example, with 4 images this
	 * happens at index 3.
	 */
	private void initViewPager() {
		adapter = new ExtPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				if (canGetMoney) {
					if (index == imgList.size() - 1) {
						getMoneyView.setTag("true");
						getMoneyView.setText("奖金领取" + "(" + money + "元)");
						getMoneyView.setBackgroundResource(R.drawable.get_money_button);
					}
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Shows an indeterminate dialog and sends a GET with leafId and id. The dialog is cancelled on
	 * both success and failure; success passes the data object to showInfo, and a false success
	 * flag shows the server's msg instead.
	 */
	private void getDetail() {
		AjaxParams parmas = new AjaxParams();
		parmas.put("leafId", leafId);
		parmas.put("id", id);
		FinalHttp http = new EFFinalHttp();
		final ProgressDialog dialog = new ProgressDialog(context,
				ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在获取数据，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		http.get(SystemConstant.DMConstant.AD_DETAIL, parmas, new EFAjaxCallBack<Object>(
				context) {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				dialog.cancel();
				JSONObject result = JSONObject.fromObject(t.toString());
				if(result.getBoolean("success"))
					showInfo(result.getJSONObject("data"));
				else			
					Toast.makeText(context, result.getString("msg"),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.cancel();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * The icon and flag are flipped locally before the request; a server failure only shows its
	 * msg and leaves the local state flipped.
	 */
	@OnClick(R.id.collect)
	public void collect(View view) {
		if (isCollected) {
			view.setBackgroundResource(R.drawable.not_collect);
		} else {
			view.setBackgroundResource(R.drawable.collected);
		}
		isCollected = !isCollected;
		setLike();
	}

	private void setLike() {
		AjaxParams parmas = new AjaxParams();
		parmas.put("leafId", leafId);
		parmas.put("id", id);
		// The new state is sent as the string "true" or "false".
		parmas.put("likeFlag", isCollected + "");
		FinalHttp http = new EFFinalHttp();
		http.post(SystemConstant.DMConstant.DM_COLLECT, parmas,
				new EFAjaxCallBack<Object>(context) {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						JSONObject result = JSONObject.fromObject(t.toString());
						if (!result.getBoolean("success"))
							Toast.makeText(context, result.getString("msg"),
									Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Acts only when the button's tag parses to true, as set by showInfo or onPageSelected. The
	 * claim request sends only the flyer id.
	 */
	@OnClick(R.id.get_money)
	public void getMoney(View view) {
		boolean tag = Boolean.parseBoolean(view.getTag().toString());
		if (tag) {
			AjaxParams parmas = new AjaxParams();
			parmas.put("id", id);
			FinalHttp http = new EFFinalHttp();
			http.post(SystemConstant.DMConstant.GET_MONEY, parmas,
					new EFAjaxCallBack<Object>(context){
						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);
							JSONObject result = JSONObject.fromObject(t.toString());
							if (!result.getBoolean("success")){
								Toast.makeText(context, result.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(context, "领取成功",
										Toast.LENGTH_SHORT).show();
								getMoneyView.setVisibility(View.GONE);
								if(canYHJ)
									hdBoxView.setVisibility(View.VISIBLE);
							}
							
						}
					});
		}
	}

	/**
	 * Records a share with the server using id and leafId; only a failure is shown to the user.
	 */
	private void share() {
		AjaxParams parmas = new AjaxParams();
		parmas.put("id", id);
		parmas.put("leafId", leafId);
		FinalHttp http = new EFFinalHttp();
		http.post(SystemConstant.DMConstant.DM_SHARE, parmas,
				new EFAjaxCallBack<Object>(context) {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						JSONObject result = JSONObject.fromObject(t.toString());
						if (!result.getBoolean("success")) {
							Toast.makeText(context, result.getString("msg"),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * There is one page per URL in imgList. Each page inflates a zoomable PhotoView and loads its
	 * image through ImageLoader with the shared options.
	 */
	private class ExtPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imgList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = getLayoutInflater().inflate(
					R.layout.ad_detail_photo, null);
			PhotoView photoView = (PhotoView) view
					.findViewById(R.id.img_photo);
			String filepath = imgList.getString(position);
			ImageLoader.getInstance().displayImage(filepath, photoView, options);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged discard and rebuild every page,
			// so a newly assigned imgList shows up.
			return POSITION_NONE;
		}
	}

	/**
	 * Each tick shows the remaining whole seconds using integer division, for example 14999 ms
	 * shows 14, and finishing closes the activity.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			textView.setText("优惠劵使用成功("+millisUntilFinished/1000+")");
		}
	}
}
