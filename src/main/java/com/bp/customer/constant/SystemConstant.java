/*
 * Holds the app's shared constant values, grouped into static nested classes by feature: the HTTP
 * base address and the server endpoint URLs built from it, preference file and key names,
 * user-facing messages, size and timeout limits, activity result codes and two enums. Most string
 * and int values here are compile-time constants, so the Java compiler copies them into each class
 * that reads them. After changing HTTP or any URL, every class that uses it must be recompiled,
 * not just this one. StoreConstant.DB_PATH is an exception: it is computed at runtime when
 * StoreConstant is first loaded.
 */
package com.bp.customer.constant;

import android.os.Environment;

public class SystemConstant {
	public static final String VERSION               = "1.0.2";
	/**
	 * These are two separate preference file names, so a value written under one is not visible
	 * when reading through the other.
	 */
	public static final String SHARED_PREFERENCE_NAME   = "BpaiCustomerPreferences";
	public static final String SHARED_PREFERENCE_STATUS   = "BpaiCustomerPreferencesStatus";
	/**
	 * This base is prefixed to every endpoint below. Each endpoint appends a path that starts with
	 * a slash, so this value must not end in a slash or every URL would get a double slash.
	 */
	public static final String HTTP               = "https://app.customer-service.example/bp-web";
	/**
	 * These are the generic user-facing texts, in Chinese: "operation succeeded" and "operation
	 * timed out, please try again later".
	 */
	public static final String COMMON_SUCCESS_MSG = "操作成功!";
	public static final String COMMON_FAIL_MSG    = "操作超时,请稍候再试!";
	public static final String LOG_TAG            = "BPLog_";
	public static final int    SMS_TIMEOUT        = 60000;//短信验证码超时时间
	/**
	 * This evaluates to 10,485,760, which fits easily in an int, whose maximum is about 2.1
	 * billion.
	 */
	public static final int MAX_FILE_SIZE      = 10 * 1024 * 1024;//10mb
	public static enum RequestType {
		Normal, Refresh, More, Search
	};

	public static enum BroadcastType {
		PHOTO_UPDATE, UPLOAD_PHOTO
	};
	
	public static final class Register {
		public static final String SENDCAPTCHA        	  = HTTP + "/mobile/register/reg_captcha";//注册验证码
		public static final String REGISTER        	  = HTTP + "/mobile/register/cus";//注册
	}
	
	/**
	 * These result codes are static but not final, so they are not compile-time constants and are
	 * read at runtime. SET_ZFBACCOUNT and CHOOSE_CITY hold the same value, 1003.
	 */
	public static final class ResultType {
		public static int SET_ZFBACCOUNT = 1003;
		public static int CHOOSE_CITY = 1003;

		public static int CHOOSE_ATTR = 1000;

		public static int CHOOSE_LOC = 1001;

		public static int CHOOSE_PHOTO = 1002;
	}

	public static final class ExceptionConstant {
		public static final String networkUnavailableMsg = "网络连接不可用";
	}

	public static final class UserConstant {
		/**
		 * USER_NAME, USER_PASSWORD, USER_PHONE and the other values equal to their own names are
		 * plain key strings, not URLs, and carry no HTTP prefix. They sit in the same class as the
		 * endpoint URLs.
		 */
		public static final String USER_NAME    = "USER_NAME";
		public static final String USER_PASSWORD = "USER_PASSWORD";
		public static final String USER_PHONE    = "USER_PHONE";
		public static final String URL_LOGIN     = HTTP+"/mobile/login/cus";
	    public static final String URL_LOGIN_BIND     = HTTP+"/mobile/login/cus/bind";
		public static final String HOME_SUMMARY    = HTTP+"/mobile/user_msg/home_summary";
		public static final String USER_SUMMARY    = HTTP+"/mobile/cus/user_msg/summary";
		public static final String LEAF_IMG_TOKEN    = HTTP+"/mobile/image/bus_leaf/img_token";
		public static final String HEAD_IMG_TOKEN    = HTTP+"/mobile/image/cus_user/img_token";
		public static final String MESSAGE_LIST      = HTTP+"/mobile/cus/user_msg/list";
		public static final String USER_EXTRA    = HTTP+"/mobile/register/cus/supply";
	    public static final String EXTRA_INFO     = HTTP+"/mobile/register/bus/supply";
	    public static final String GUIDANCE_STATUS ="GUIDANCE_STATUS";//首页导航key
		public static final String MESSAGE_READ      = HTTP+"/mobile/cus/user_msg/read";
		public static final String MESSAGE_DEL      = HTTP+"/mobile/cus/user_msg/del";
		public static final String FORTET_PASSWORD = HTTP+"/mobile/user/cus_getPsd"; 
		public static final String EDIT_PASSWORD = HTTP+"/mobile/user/cus_editPsd";
		public static final String EDIT_PASSWORD_SMS = HTTP+"/mobile/user/editPsdSMS";
		public static final String UP_LOACATION = HTTP+"/mobile/register/loc";
		public static final String USER_DEVICE_ID = "USER_DEVICE_ID";
		public static final String YYTX = HTTP+"/mobile/cus/user_msg/pre_carry/save";
		public static final String USER_TOKEN = "USER_TOKEN";// 用户token
		public static final String USER_ACCOUNT = "USER_ACCOUNT";// 用户Account
		public static final String ADD_FRIEND = HTTP+"/mobile/cus/friend/add";// 添加好友
		public static final String AGREE_FRIEND = HTTP+"/mobile/cus/friend/agree";//同意添加好友
		public static final String FRIEND_LIST = HTTP+"/mobile/cus/friend/list";//好友列表
		public static final String FRIEND_ADD_QRCODE = HTTP+"/mobile/cus/friend/qrcode/add";//扫码/通讯录添加好友
		public static final String SEARCH_FRIEND_LIST = HTTP+"/mobile/cus/friend/search";//查找好友列表
		public static final String INV_FRIEND = HTTP+"/mobile/user/inv_friend";//邀请好友
	}

	public static final class CheckConstant {
		/**
		 * This URL already carries the query string type=CUS, so any further query parameter added
		 * to it by hand must start with an ampersand rather than a question mark.
		 */
		public static final String URL_APK_UPDATE = HTTP+"/mobile/check/apk?type=CUS";
	}

	public static final class StoreConstant {
		/**
		 * This path is built at runtime from the external storage root when StoreConstant is first
		 * loaded, so it stays fixed for the life of the process. Its folder name, bangpai_cus,
		 * differs from FILE_FOLDER below.
		 */
		public static final String DB_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/bangpai_cus/database/BPDB.db";
		public static final String FILE_FOLDER = "bangpai_customer";
	}
	
	public static final class MessageConstant {
		/**
		 * This is a different path from UserConstant.MESSAGE_LIST, which points at
		 * /mobile/cus/user_msg/list, so the two are not interchangeable.
		 */
		public static final String MESSAGE_LIST = HTTP+"/mobile/user_msg";
	}

	/**
	 * PAI_LIST, DETAIL and SAVE resolve to one identical URL, so nothing in the address itself
	 * separates those three operations. DM_DETAIL and DM_DETAIL_ORIGION carry the same comment but
	 * point at different paths.
	 */
	public static final class DMConstant {
		//抢单
		public static final String GET_DM = HTTP+"/mobile/pai_leaf/fight";
		//抢单v2
		public static final String GET_DM_NEW = HTTP+"/mobile/pai_leaf/fight/v2";
		//排单列表
		public static final String PAI_LIST = HTTP+"/mobile/bus_leaf";
		//详情
		public static final String DETAIL = HTTP+"/mobile/bus_leaf";
		//保存
		public static final String SAVE = HTTP+"/mobile/bus_leaf";
		//删除
		public static final String DELETE = HTTP+"/mobile/bus_leaf/del";
		//统计 总成功排单人数和总排单次数
		public static final String SUMMARY = HTTP+"/mobile/bus_leaf/stat/pai";
		//排单列表--未发布列表
		public static final String ORDER_NOTPUB = HTTP+"/mobile/bus_leaf/stat/un_pub";
		//排单列表--进行中
		public static final String ORDER_GOING = HTTP+"/mobile/bus_leaf/stat/going";
		//排单列表--已完成
		public static final String ORDER_FINISH = HTTP+"/mobile/bus_leaf/stat/finish";
		//支付
		public static final String PAY_ORDER = HTTP+"/mobile/order/bus_leaf";
		//广告列表
		public static final String AD_LIST = HTTP+"/mobile/look_leaf/list";
		//看一看支付成功，确认余额
		public static final String GET_MONEY = HTTP+"/mobile/look_leaf/look";
		//看一看详情（v2）
		public static final String AD_DETAIL = HTTP+"/mobile/look_leaf/v2/look/detail";
		//收藏
		public static final String DM_COLLECT = HTTP+"/mobile/look_leaf/like";
		//分享
		public static final String DM_SHARE = HTTP+"/mobile/look_leaf/share";
		//抢单详情
		public static final String DM_DETAIL = HTTP+"/mobile/pai_leaf/pai_detail";
		//抢单详情
		public static final String DM_DETAIL_ORIGION = HTTP+"/mobile/pai_leaf/fight_detail";
		//数码使用详情列表
		public static final String USAGE_YHJ = HTTP+"/mobile/look_leaf/card";
		//排单详情
		public static final String HISTORY_DETAIL = HTTP+"/mobile/pai_leaf/his/pai_detail";
		//抢单蓬友列表
		public static final String FIRST_FRIEND_LIST = HTTP+"/mobile/pai_leaf/fight/friend/show";
		//推荐朋友
		public static final String COMMIT_FRIST_FRIEND = HTTP+"/mobile/pai_leaf/fight/friend/commit";
		//短信蓬友列表
		public static final String SEND_FRIEND_LIST = HTTP+"/mobile/pai_leaf/fight/friend/sec/show";
		//推荐朋友
		public static final String COMMIT_SECOND_FRIEND = HTTP+"/mobile/pai_leaf/fight/friend/sec/commit";
		//特权点数列表
		public static final String SPECIAL_POINT = HTTP+"/mobile/pai_leaf/fight/privilege/show";
		//提交特权点数
		public static final String COMMIT_SPECIAL_POINT = HTTP+"/mobile/pai_leaf/fight/privilege/commit";
		//自动完成
		public static final String AUTO_COMFIRM = HTTP+"/mobile/pai_leaf/fight/sys/commit";
		//正在进行列表
		public static final String SEND_LIST = HTTP+"/mobile/pai_leaf/fight/going";
		//已派单列表
		public static final String HISTORY_LIST = HTTP+"/mobile/pai_leaf/fight/his";
		//蓬客相关列表
		public static final String LOOK_LIST = HTTP+"/mobile/pai_leaf/fight_list";
		//收支列表
		public static final String INOUT_LIST = HTTP+"/mobile/cus/user_msg/moneyLog/list";
		//积分列表
		public static final String POINT_LIST = HTTP+"/mobile/cus/user_msg/integralLog/list";
		//首页抛出广告
		public static final String MAIN_AD = HTTP+"/mobile/market/ad_list";
	}

}
