/*
 * Base class for plain Activity screens. onCreate keeps a context reference, locks portrait
 * through the overridable setOrientation and registers with BPApplication so exit() can finish it,
 * and onDestroy unregisters. setContentView inflates, then injects annotated views and hides an
 * optional status_bar placeholder below API 19. Subclasses must therefore call it before using any
 * injected field.
 */
package com.bp.customer.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.bp.customer.R;
import com.zcore.zutils.ViewUtils;

public class BaseActivity extends Activity {
	public Activity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		setOrientation();
		

		BPApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		BPApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	protected void setOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	protected void setImmerseLayout() {
		// Translucent status bars need API 19, the same threshold setStatusBar uses.
		if(Build.VERSION.SDK_INT>=19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} 
		
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		ViewUtils.inject(this);

		setStatusBar();

	}

	/**
	 * Starts the intent in a fresh task after clearing the current one, so it becomes the only
	 * activity left on that stack.
	 */
	public void startCleanActivity(Intent intent) {
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	
	protected void setStatusBar() {
		View v = findViewById(R.id.status_bar);
		
		if(v!=null) {
			if(Build.VERSION.SDK_INT<19) {
				v.setVisibility(View.GONE);
			}
		}
	}

}
