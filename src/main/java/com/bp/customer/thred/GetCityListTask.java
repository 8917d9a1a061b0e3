/*
 * Loads the city list once per process. In the background it parses the raw city resource as a
 * JSON array into the shared CityUtil.allCity, unless that list already holds entries. Back on the
 * UI thread it calls the registered listener when the list is available, or shows a failure toast
 * otherwise. The loaded field carries the outcome between the two phases, since doInBackground
 * always returns true.
 */
package com.bp.customer.thred;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.util.CityUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.sf.json.JSONArray;

public class GetCityListTask extends AsyncTask<String, Void, Boolean> {
	
	private boolean showMask = true;
	public boolean loaded = false;
	private Context context;
	private OnLoadListener onloadListener;

	public GetCityListTask(Context context , boolean showMask) {
		this.context = context;
		this.showMask = showMask;
	}

	@Override
	protected void onPreExecute() {
	}
	

	@Override
	protected Boolean doInBackground(String... params) {
		// An empty list counts as not loaded, so a resource that parses to an empty array is read
		// again on every run.
		if(CityUtil.allCity.size()==0)
			loadCityList();
		else
			loaded = true;
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(loaded&&onloadListener!=null){
			onloadListener.onLoad();
		}
		if (!loaded) {
			Toast.makeText(context, "获取城市列表失败", Toast.LENGTH_LONG).show();
		}
	}
	
	private void loadCityList(){
		Resources res = context.getResources();
		InputStream in = res.openRawResource(R.raw.city); 
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		StringBuffer sb = new StringBuffer();
		String s = null;
		try {
			while (true) {
				s = br.readLine();
				if (s == null)
						break;
				sb.append(s);
			}
			// Reached only after the whole resource has been read; an IOException skips this line
			// and leaves loaded false, which leads to the toast.
			CityUtil.allCity = JSONArray.fromObject(sb.toString());
			loaded = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public void setOnloadListener(OnLoadListener onloadListener) {
		this.onloadListener = onloadListener;
	}
	
	public interface OnLoadListener{
		public void onLoad();
	}
}
