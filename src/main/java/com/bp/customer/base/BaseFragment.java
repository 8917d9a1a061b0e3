/*
 * Template for fragment screens. onCreateView casts the host to BaseFrameActivity, so the host
 * must be one. It asks the subclass for its root view through makeView, injects annotated fields
 * into that view, then calls viewLoaded, where injected views are ready.
 */
package com.bp.customer.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zcore.zutils.ViewUtils;

public abstract class BaseFragment extends Fragment {
	protected BaseFrameActivity context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		context = (BaseFrameActivity) getActivity();
		View view = makeView(inflater, container, savedInstanceState);
		ViewUtils.inject(this, view);
		viewLoaded();

		return view;
	}
	
	public void viewLoaded() {}
	
	protected abstract View makeView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);

}
