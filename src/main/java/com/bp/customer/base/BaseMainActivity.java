/*
 * Needs two back presses within 2000 ms to finish. A press after a longer gap shows a toast asking
 * for a second press and records the time.
 */
package com.bp.customer.base;

import android.view.KeyEvent;
import android.widget.Toast;

public class BaseMainActivity extends BaseFrameActivity {

	private long mExitTime;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
            // mExitTime starts at 0, so the first press always shows the toast.
            if(System.currentTimeMillis()-mExitTime > 2000){
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Back is consumed in both branches, so the default handling never runs.
            return true;
        }

        return super.onKeyDown(keyCode, event);
	}
}
