/*
 * Keeps one list of row objects for the whole process behind a lazily created singleton: a fresh
 * load replaces the list, a further page appends to it, and callers read, count or remove rows by
 * index. progressStart builds a spinner dialog for an activity plus a Handler on the calling
 * thread's looper; message what 0 shows the dialog and 1 dismisses it. getHandler returns null
 * until progressStart has run.
 */
package com.bp.customer.rlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;

@SuppressLint("SimpleDateFormat")
public class RListViewItem_Init {
	
	public static int totlaNum ;
	
	private static RListViewItem_Init instance = null ;
	
	private Handler handler;
	
	private ProgressDialog pd;
	
	private RListViewItem_Init(){
		
	}
	/**
	 * Static, so the rows are shared by every caller; addNewInfoItem keeps the caller's list
	 * object itself, so later changes to that list appear here too.
	 */
	private static LinkedList<Object> infoItems = new LinkedList<Object>();
	
	public static RListViewItem_Init getInstance(){
		if(instance == null)
			instance = new RListViewItem_Init();
		return instance;
	}
	
	public void addNewInfoItem(LinkedList<Object> items)
	{
		infoItems = items ;
    }
	
	public void addMoreInfoItem(LinkedList<Object> items)
	{
		infoItems.addAll(items) ;
    }
	
	public Object getInfoItemByIndex(int i){
		return infoItems.get(i)  ;
	}
	
	public int getCount(){
		return infoItems.size();
	}
	public void remove(int index) {
		infoItems.remove(index) ;
	}
	public LinkedList<Object> getList(){
		return infoItems ;
	}
	
	public Handler getHandler(){
		return handler ;
	}
	
	public void progressStart(Activity activity)
	{
		pd = new ProgressDialog(activity , ProgressDialog.THEME_HOLO_LIGHT); 
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("\u59dd\uff45\u6e6a\u7487\u950b\u7730\u93c1\u7248\u5d41\u951b\u5c83\ue1ec\u7ecb\u5d85?...");
		handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()){
				switch(msg.what){
					case 0:pd.show();
						break;
					case 1:pd.dismiss();
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
	}
}
