/* Stand-in for the afinal HTTP client's callback: FinalHttp calls onSuccess with the response body (a String) or onFailure with the HTTP status (0 when there was no response), on the main thread. Both do nothing unless overridden. */
package net.tsz.afinal.http;

public class AjaxCallBack<T> {

	public AjaxCallBack() {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
