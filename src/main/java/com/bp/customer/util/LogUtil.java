/*
 * Writes debug logs tagged with the shared log tag followed by the class's simple name.
 */
package com.bp.customer.util;

import android.util.Log;

import com.bp.customer.constant.SystemConstant;

public class LogUtil {

	public static void d(Class<?> cls, String msg) {
		Log.d(SystemConstant.LOG_TAG + cls.getSimpleName(), msg);
	}
}
