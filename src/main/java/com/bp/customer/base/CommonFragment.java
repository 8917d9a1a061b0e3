/*
 * Plain Fragment that hides an optional status_bar placeholder in onStart below API 19; getView
 * must be non-null by then.
 */
package com.bp.customer.base;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bp.customer.R;

public class CommonFragment extends Fragment {
	
	@Override
	public void onStart() {
		super.onStart();
		View v = getView().findViewById(R.id.status_bar);
		
		if(v!=null) {
			if(Build.VERSION.SDK_INT<19) {
				v.setVisibility(View.GONE);
			}
		}
	}

}
