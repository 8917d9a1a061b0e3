/*
 * Adds token, fixed client version and account headers to requests; the values are read once, in
 * the constructor.
 */
package com.bp.customer.http;

import com.bp.customer.base.BPApplication;

import net.tsz.afinal.FinalHttp;

public class EFFinalHttp extends FinalHttp {

	public EFFinalHttp() {
		addHeader("BP_USER_TOKEN", BPApplication.getInstance()
				.getToken());
		addHeader("BP_VERSION", "1.0.2");
		addHeader("BP_ACCOUNT", BPApplication.getInstance().getUserAccount());
	}
}
