/*
 * Shows the about screen: on creation it looks up the installed package's version name and writes
 * it, wrapped in fixed text, into the version label. Two click handlers open the shared web-view
 * screen, each passing a page title as the "name" extra and an address as the "url" extra: a
 * remote contact page or a bundled introduction page.
 */
package com.bp.customer.menu;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.base.CommonWebViewActivity;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

/**
 * 关于
 */

public class AboutActivity extends BaseActivity {
	
	/**
	 * Bound from the layout by the ViewInject annotation; onCreate writes to it right after
	 * setContentView, so the layout needs a view with this id.
	 */
	@ViewInject(R.id.version)
	private TextView versionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		try 
           { 
               //---get the package info--- 
               PackageManager pm = getPackageManager(); 
               // Flag 0 requests no extra package details, since only versionName is read; if the
               // name is not found, the catch logs it and the label keeps its layout text.
               PackageInfo pi = pm.getPackageInfo("com.bp.customer", 0); 
               String version = pi.versionName;
               versionView.setText("帮派"+version+"版本");
           } 
           catch (PackageManager.NameNotFoundException e) 
           { 
               e.printStackTrace(); 
           } 
	}
	
	/**
	 * 联系我们
	 * @param view
	 */
	@OnClick(R.id.about_contact)
	public void contact(View view){
		Intent intent = new Intent(context,CommonWebViewActivity.class);
		intent.putExtra("name", "联系我们");
		String url = "http://www.company.example/bp-web/web/inv/contact";
		intent.putExtra("url", url);
		startActivity(intent);
	}

	/**
	 * 简介
	 * @param view
	 */
	@OnClick(R.id.about_introduction)
	public void introduction(View view){
		Intent intent = new Intent(context,CommonWebViewActivity.class);
		intent.putExtra("name", "简介");
		
		String url = "file:///android_asset/html/BPIntrodunction.html";
		
		intent.putExtra("url", url);
		startActivity(intent);
	}
}
