/*
 * Sets up a single page in onCreate: the title bar text and the loaded address both come from the
 * starting intent, and the WebView runs scripts and keeps navigation inside itself. Nothing else
 * is kept once the page starts loading.
 */
package com.bp.customer.base;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bp.customer.R;
import com.bp.customer.widgets.CommonHead;
import com.zcore.zutils.view.annotation.ViewInject;

/**
 * 通用网页页面: 标题取 name, 地址取 url
 */
public class CommonWebViewActivity extends BaseActivity {

	@ViewInject(R.id.titlebar)
	private CommonHead titleView;

	@ViewInject(R.id.webview)
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_web_view);

		titleView.setTitle(getIntent().getStringExtra("name"));

		webView.getSettings().setJavaScriptEnabled(true);
		// links open inside this view, not in a browser
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
