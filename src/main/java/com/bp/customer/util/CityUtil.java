/*
 * Keeps a process-wide city list that starts empty, and starts a new GetCityListTask on each
 * loadCityList call, with task pointing at the latest one.
 */
package com.bp.customer.util;

import android.content.Context;

import com.bp.customer.thred.GetCityListTask;

import net.sf.json.JSONArray;

public class CityUtil {

	public static JSONArray allCity = new JSONArray();

	public static GetCityListTask task;

	public static void loadCityList(Context context, boolean showMask) {
		task = new GetCityListTask(context, showMask);
		task.execute();
	}
}
