/*
 * Shows the current user's QR code by loading a remote page into a WebView with JavaScript
 * enabled, passing the user account as a query parameter. A progress dialog stays up from the
 * start of loading until the page finishes. Requests for the page's three script files are
 * answered from bundled raw resources instead of the network.
 */
package com.bp.customer.user;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bp.customer.R;
import com.bp.customer.base.BPApplication;
import com.bp.customer.base.BaseActivity;
import com.zcore.zutils.view.annotation.ViewInject;

import java.io.InputStream;

public class MyQrCodeActivity extends BaseActivity {
	@ViewInject(R.id.webview)
	private WebView webView;
	private ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_qr_code);
		dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		initWebView();
	}
	
	@SuppressLint("JavascriptInterface") 
	private void initWebView(){
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.clearCache(true);
		webView.clearHistory();
		dialog.setMessage("正在获取数据，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		
		webView.setWebViewClient(new WebViewClient() {
			
			// Returning true stops the WebView from following links or redirects, so it stays on
			// the QR page.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (dialog != null) {
					dialog.cancel();
				}
			}
			
			// Serve the page's scripts from bundled raw resources
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				try {
					// The jquery.qrcode.js test must come before the qrcode.js test, because a URL
					// ending in the former also ends in the latter and would get the wrong script.
					if (url.endsWith("jquery.min.js")) {
						InputStream is = getResources().openRawResource(R.raw.jquery_min);
						return new WebResourceResponse("text/javascript",
								"utf-8", is);
					}else if (url.endsWith("jquery.qrcode.js")) {
						InputStream is = getResources().openRawResource(R.raw.jquery_qrcode);
						return new WebResourceResponse("text/javascript",
								"utf-8", is);
					}else if(url.endsWith("qrcode.js")){
						InputStream is = getResources().openRawResource(R.raw.qrcode);
						return new WebResourceResponse("text/javascript",
								"utf-8", is);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Any other URL, or a resource that fails to open, falls back to the default
				// network load.
				return super.shouldInterceptRequest(view, url);
			}
		});
		webView.loadUrl("http://app.service-host.example/bp-web/web/share/qrcode?account=" + BPApplication.getInstance().getUserAccount());
	}
}
