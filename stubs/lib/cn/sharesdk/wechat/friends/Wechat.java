/* Stand-in for ShareSDK's WeChat (friends) platform: its name for ShareSDK.getPlatform and its share parameters type. */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat {
	public static final String NAME = "Wechat";

	public static class ShareParams extends Platform.ShareParams {
	}
}
