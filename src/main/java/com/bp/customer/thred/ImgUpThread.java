/*
 * Uploads images to Qiniu storage from a background thread, in one of two modes fixed by the
 * constructor: a single head image, or a batch of images linked to a related id. Each mode first
 * asks the app server for upload credentials through EFFinalHttp, then hands each existing file
 * with its key and token to a Qiniu UploadManager. After a successful head upload, the returned
 * small-image address is written into the headImg field of the application's attribute JSON.
 */
package com.bp.customer.thred;

import android.content.Context;
import android.content.Intent;

import com.bp.customer.base.BPApplication;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFFinalHttp;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class ImgUpThread extends Thread {

	private Context context;
	private ArrayList<String> files;
	private String relateId;
	private boolean isHeadUpload=false;
	private String headFile;
	
	public ImgUpThread(Context context,String file) {
		this.context=context;
		headFile=file;
		isHeadUpload=true;
	}
	
	
	public ImgUpThread(Context context,ArrayList<String> files,String  relateId) {
		this.context=context;
		this.files=files;
		isHeadUpload=false;
		this.relateId = relateId;
		
	}
	
	@Override
	public void run() {
		// A missing head file ends the thread with no request; in batch mode, existence is checked
		// per file after the tokens arrive.
		if (isHeadUpload) {
			File f=new File(headFile);
			if (f.exists()) {
				headUpload(f);
			}
		}else{
			leafUpload();
		}
	}
	
	private void headUpload(final File f){
		final EFFinalHttp http = new EFFinalHttp();
		AjaxParams params = new AjaxParams();
		http.get(SystemConstant.UserConstant.HEAD_IMG_TOKEN, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// The reply must carry success, the upload token in data and the storage key in
				// other; when success is false, nothing is uploaded.
				JSONObject result = JSONObject.fromObject(t.toString().trim());
				if(result.getBoolean("success")){
					String qnToken=result.getString("data");
					String key=result.getString("other");
					qnUpload(f,key,qnToken);
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
			private void qnUpload(File f,String key,String qnToken) {
				UploadManager uploadManager = new UploadManager();
				uploadManager.put(f, key, qnToken,new UpCompletionHandler() 
				{
			  		@Override
			  		public void complete(String key, ResponseInfo info, org.json.JSONObject res) 
					{
				        try {
				        	System.out.println(res);
				        	if (info.isOK() && res.getBoolean("success")) {
				        		String small=res.getString("small");
				        		BPApplication instance=BPApplication.getInstance();
				        		JSONObject attr=instance.getAttr();
				        		// Reads the attribute JSON, sets headImg to the small-image
				        		// address from the storage reply and saves it back as a string.
				        		attr.put("headImg", small);
				        		instance.setAttr(attr.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
			  		}
				}, null);
			}
		});
	}
	
	
	private void leafUpload(){
		final EFFinalHttp http = new EFFinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("relatId",relateId);
		// num asks for one token entry per path, counting paths whose file may later turn out to
		// be missing.
		params.put("num", files.size()+"");
		http.get(SystemConstant.UserConstant.LEAF_IMG_TOKEN, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				JSONObject result = JSONObject.fromObject(t.toString().trim());
				if(result.getBoolean("success")){
					JSONArray data = result.getJSONArray("data");
					// Entry i of data pairs with path i, so the server must return at least
					// files.size() entries in the same order, and a skipped file does not shift
					// the pairing: with paths A, B and C where B is missing, A uses entry 0 and C
					// uses entry 2.
					for (int i=0;i<files.size();i++) {
						String path=files.get(i);
						File f=new File(path);
						if (f.exists()) {
							JSONObject item = data.getJSONObject(i);
							String qnToken=item.getString("qnToken");
							String key=item.getString("qnkey") ;
							qnUpload(f,key,qnToken);
						}
					}
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
			private void qnUpload(File f,String key,String qnToken) {
				UploadManager uploadManager = new UploadManager();
				uploadManager.put(f, key, qnToken,new UpCompletionHandler() 
				{
			  		@Override
			  		public void complete(String key, ResponseInfo info, org.json.JSONObject res) 
					{
				        try {
				        	System.out.println(res);
				        	if (info.isOK() && res.getBoolean("success")) {
				        		System.out.println("ssss");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
			  		}
				}, null);
			}
		});
	}
	
	private void sendBroadcast(JSONObject item){
		Intent intent=new Intent(SystemConstant.BroadcastType.UPLOAD_PHOTO.toString());
		intent.putExtra("data", item.toString());
		context.sendBroadcast(intent);
	}
	
}
