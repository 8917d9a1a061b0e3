/*
 * Stand-in for the ShareSDK share service: no outside service is reached. getPlatform(name) gives
 * a Platform whose share() records the platform name and parameters here (lastShareName,
 * lastShareParams) and reports completion to its listener on the main looper.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	/** The platform name of the last share, or null. */
	public static volatile String lastShareName;
	/** The parameters of the last share, or null. */
	public static volatile Platform.ShareParams lastShareParams;

	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
