/*
 * Holds process-wide state for the app. onCreate stores the instance in a static singleton, opens
 * a private SharedPreferences and installs an uncaught-exception handler. It then sets up the
 * image loader and resets the login flag. Session data (account, phone, password, token, login
 * flag, and the system-config and attribute JSON strings) is kept in those preferences under the
 * key fields at the end, and each setter commits synchronously. An in-memory temp map and a list
 * of live activities, registered by the base activities, let exit() finish them. getInstance
 * returns null until onCreate has run.
 */
package com.bp.customer.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.bp.customer.constant.SystemConstant;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public class BPApplication extends Application {

	public static BPApplication getInstance() {

		return singleton;
	}

	/**
	 * Kept only in memory, so entries vanish when the process ends, unlike the preference-backed
	 * values.
	 */
	Map<String, Object> tempMap = new HashMap<String, Object>();

	private static BPApplication singleton;

	/**
	 * BaseActivity and BaseFrameActivity add themselves in onCreate and remove themselves in
	 * onDestroy.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();

	public void addActivity(Activity a) {
		activityList.add(a);
	}

	public void removeActivity(Activity a) {
		activityList.remove(a);
	}

	/**
	 * Finishes every registered activity, then ends the process with System.exit(0) in finally,
	 * even if finishing throws.
	 */
	public void exit() {
		try {
			for (Activity a : activityList) {
				if (a != null)
					a.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			System.exit(0);
		}
	}


	private SharedPreferences share;

	@Override
	public void onCreate() {
		super.onCreate();
		share = getSharedPreferences(SystemConstant.SHARED_PREFERENCE_NAME, MODE_PRIVATE);
		singleton = this;

		// An uncaught exception on any thread is logged and then runs exit(), closing all
		// activities and ending the process.
		Thread.setDefaultUncaughtExceptionHandler(restartHandler);

		initImageLoader(getApplicationContext());
		
		
		// Each process start begins logged out, so MainActivity.autoLogin sees false and logs in
		// again from the stored phone and password.
		BPApplication.getInstance().setLogined(false);
	}

	private void initImageLoader(Context context) {
		// Loads at priority NORM_PRIORITY - 2 (5 - 2 = 3), names disc-cache files by MD5, serves
		// the newest request first (LIFO) and keeps one size per image in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}

	public Thread.UncaughtExceptionHandler restartHandler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread thread, Throwable ex) {
			Log.e(SystemConstant.LOG_TAG, "uncaught exception in " + thread.getName(), ex);
			exit();
		}
	};



	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	public void setToken(String token) {
		Editor editor = share.edit();
		editor.putString(this.USER_TOKEN, token);
		// commit writes synchronously and blocks the calling thread until the write finishes.
		editor.commit();
	}

	public String getToken() {
		return share.getString(this.USER_TOKEN, "");
	}

	public String getUserAccount() {
		return share.getString(this.USER_ACCOUNT, "");
	}

	public SharedPreferences getShare() {
		return this.share;
	}

	public void setTemp(String key, Object v) {
		tempMap.put(key, v);
	}

	public Object getTemp(String key) {
		return tempMap.get(key);
	}

	public void clearTemp() {
		tempMap.clear();
	}

	public String getPhone() {
		return share.getString(this.USER_PHONE, "");
	}

	public void setPhone(String phone) {
		Editor editor = share.edit();
		editor.putString(USER_PHONE, phone);
		editor.commit();
	}

	/**
	 * Removes every key, including credentials, token and the login flag.
	 */
	public void clear() {
		if (singleton != null) {
			Editor editor = share.edit();
			editor.clear();
			editor.commit();
		}
	}

	public void updatePassword(String password) {
		Editor editor = share.edit();
		editor.putString(this.USER_PASSWORD, password);
		editor.commit();
	}

	public String getPassword() {
		return share.getString(this.USER_PASSWORD, "");
	}

	/**
	 * Stores the account as both USER_ACCOUNT and USER_PHONE, so autoLogin later finds the phone.
	 * The setters after the first commit each write on their own.
	 */
	public void init(String token, String userAccount, String password,
			String sysConf, String attr) {
		Editor editor = share.edit();
		editor.putString(USER_ACCOUNT, userAccount);
		editor.putString(USER_PASSWORD, password);
		editor.putString(USER_TOKEN, token);
		editor.commit();
		setLogined(true);
		setPhone(userAccount);
		setSysConf(sysConf);
		setAttr(attr);
	}

	/**
	 * Finishes every registered activity except nowactivity, without ending the process; the
	 * finished ones leave the list through their own onDestroy.
	 */
	public void exit(Activity nowactivity) {
		try {
			for (Activity a : activityList) {
				if (a != nowactivity) {
					if (a != null)
						a.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isLogined() {
		return share.getBoolean(USER_LOGINED, false);
	}

	public void setLogined(boolean b) {
		Editor editor = share.edit();
		editor.putBoolean(USER_LOGINED, b);
		editor.commit();
	}

	public void setPassword(String password) {
		Editor editor = share.edit();
		editor.putString(USER_PASSWORD, password);
		editor.commit();
	}

	public JSONObject getSysConf() {
		return JSONObject.fromObject(share.getString(SYS_CONF, ""));
	}

	public void setSysConf(String sysConf) {
		Editor editor = share.edit();
		editor.putString(SYS_CONF, sysConf);
		editor.commit();
	}
	
	/**
	 * Returns null when no attribute is stored, otherwise parses the stored JSON text.
	 */
	public JSONObject getAttr() {
		String s = share.getString(USER_ATTR, "");
		if(s.equals("")) {
			return null;
		} else {
			return JSONObject.fromObject(s);
		}
	}

	public void setAttr(String attr) {
		Editor editor = share.edit();
		editor.putString(USER_ATTR, attr);
		editor.commit();
	}

	/**
	 * Instance initializers run during construction, before onCreate, so these keys are set before
	 * any accessor reads them.
	 */
	private String USER_PHONE = "USER_PHONE";
	private String USER_PASSWORD = "USER_PASSWORD";
	private String USER_TOKEN = "USER_TOKEN";
	private String SYS_CONF = "sysConf";
	private String USER_LOGINED = "logined";
	private String USER_ACCOUNT = "USER_ACCOUNT";
	private String USER_ATTR = "user_attr";
}
