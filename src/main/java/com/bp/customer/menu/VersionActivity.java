/*
 * Shows the installed version name in a label when the screen opens, and starts an update check
 * through UpdateCheckUtil when the user taps the update button.
 */
package com.bp.customer.menu;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.update.UpdateCheckUtil;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

/**
 * 版本更新
 */
public class VersionActivity extends BaseActivity{

	@ViewInject(R.id.version)
	private TextView versionView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		
		try 
        { 
            //---get the package info--- 
            PackageManager pm = getPackageManager(); 
            // The lookup is by a fixed package name; on NameNotFoundException the stack trace is
            // logged and the label keeps whatever text the layout gave it.
            PackageInfo pi = pm.getPackageInfo("com.bp.customer", 0); 
            String version = pi.versionName;
            versionView.setText("帮派派手端已更新至"+version);
        } 
        catch (PackageManager.NameNotFoundException e) 
        { 
            e.printStackTrace(); 
        } 
		
	}
	
	/**
	 * 检查版本更新
	 * @param view
	 */
	@OnClick(R.id.up)
	public void update(View view){
		// The check is delegated entirely, passing this screen's context and the false flag.
		UpdateCheckUtil.checkUpdate(context,false);
	}
}
