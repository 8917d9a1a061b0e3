/*
 * Lets the user share an invitation web page to a WeChat chat or to WeChat Moments through
 * ShareSDK. Each click handler builds share parameters with a fixed title, text and image plus a
 * link carrying the current user's account and URL-encoded nickname, then asks the chosen platform
 * to share. The shared paListener turns ShareSDK's completion, error and cancel callbacks into
 * Messages with arg1 set to 1, 2 or 3 and posts them through UIHandler to this activity.
 * handleMessage then shows the matching toast. ShareSDK is initialised in onCreate, before either
 * share button can be pressed.
 */
package com.bp.customer.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.bp.customer.R;
import com.bp.customer.base.BPApplication;
import com.bp.customer.base.BaseActivity;
import com.mob.tools.utils.UIHandler;
import com.zcore.zutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import net.sf.json.JSONObject;

public class InvitationActivity extends BaseActivity implements Handler.Callback{

	
	private String msg = "帮派一站式互联网精确派单解决方案！";
	/**
	 * Ends with "?" so makeShareUrl can append its query parameters directly.
	 */
	private String url = "http://app.dispatch.example/bp-web/web/inv/join?";
	private String title = "帮派派手端";
	/**
	 * Put in every message's what field; handleMessage switches on arg1 alone.
	 */
	private static final int MSG_ACTION_CCALLBACK = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitation);
		 //在使用Mob SDK之前调用初始化方法
		ShareSDK.initSDK(this);
	}
	//微信朋友圈
	@OnClick(R.id.wx_moment)
	public void wxMoment(View v) {
		try {
			// Any exception from building the link or starting the share is caught here and
			// reported with a failure toast.
			shareWxFriend();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "分享失败,请稍后再试!", Toast.LENGTH_LONG).show();
		}
	}
	//微信
	@OnClick(R.id.wx)
	public void wx(View v) {
		 try {
			shareWx();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "分享失败,请稍后再试!", Toast.LENGTH_LONG).show();
		}
	}
	
	/** 微信朋友圈 */
	private void shareWxFriend() throws UnsupportedEncodingException {
		Platform.ShareParams sp = new Wechat.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(title);
		sp.setText(msg);
		String u = makeShareUrl();
		sp.setUrl(u);
		// 设置一个网络图片
		sp.setImageUrl("http://img.dispatch.example/108c.png");
		// Apart from this platform lookup the parameters match shareWx, so both buttons send the
		// same title, text, link and image.
		Platform plat = ShareSDK.getPlatform(WechatMoments.NAME);
		plat.setPlatformActionListener(paListener);
		plat.share(sp);
	}
	
	private String makeShareUrl() throws UnsupportedEncodingException{
		JSONObject attr = BPApplication.getInstance().getAttr();
		// Only the nickname is URL-encoded; the account is appended as is. E.g. account "u1" and
		// nickname "a b" give url + "account=u1&name=a+b".
		String p = "account="+BPApplication.getInstance().getUserAccount() +"&name="+URLEncoder.encode(attr.getString("nickName"),"UTF-8");
		String u = url+p;
		return u;
	}
	
	/** 微信 */
	private void shareWx() throws UnsupportedEncodingException {
		Platform.ShareParams sp = new Wechat.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(title);
		sp.setText(msg);
		String u = makeShareUrl();
		sp.setUrl(u);
		// 设置一个网络图片
		sp.setImageUrl("http://img.dispatch.example/108c.png");
		Platform plat = ShareSDK.getPlatform(Wechat.NAME);
		plat.setPlatformActionListener(paListener);
		plat.share(sp);
	}
	
	private PlatformActionListener paListener = new PlatformActionListener() {
		public void onError(Platform platform, int action, Throwable t) {
			t.printStackTrace();
			// Error callbacks use arg1 2 and carry the Throwable in obj; arg2 holds the ShareSDK
			// action in every case.
			Message msg = new Message();
			msg.what = MSG_ACTION_CCALLBACK;
			msg.arg1 = 2;
			msg.arg2 = action;
			msg.obj = t;
			// Routes the result through UIHandler to handleMessage below, so the toast is shown
			// there rather than inside the ShareSDK callback.
			UIHandler.sendMessage(msg, InvitationActivity.this);
		}

		public void onComplete(Platform platform, int action, HashMap<String, Object> arg2) {
			Message msg = new Message();
			msg.what = MSG_ACTION_CCALLBACK;
			msg.arg1 = 1;
			msg.arg2 = action;
			msg.obj = platform;
			UIHandler.sendMessage(msg, InvitationActivity.this);
		}

		public void onCancel(Platform platform, int action) {
			Message msg = new Message();
			msg.what = MSG_ACTION_CCALLBACK;
			msg.arg1 = 3;
			msg.arg2 = action;
			msg.obj = platform;
			UIHandler.sendMessage(msg, InvitationActivity.this);
		}
	};

	/**
	 * arg1 values other than 1, 2 or 3 show nothing; false is returned in every case.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.arg1) {
			case 1: {
				// 成功
				Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
			}
			break;
			case 2: {
				// 失败
				Toast.makeText(this, "分享失败,请稍后再试!", Toast.LENGTH_LONG).show();
			}
			break;
			case 3: {
				// 取消
				Toast.makeText(this, "分享取消", Toast.LENGTH_LONG).show();
			}
			break;
		}
		return false;
	}

}
