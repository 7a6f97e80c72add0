/*
 * Shows one of five help or information pages chosen by the tipsindex extra. Indices 0, 1 and 3
 * load a page into a WebView, 2 shows only an image view and 4 shows only a text view. Each branch
 * sets the title and makes exactly one of the three content views visible. Values outside 0 to 4
 * match no branch, so the title is left unset and the layout's default visibility applies.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.view.TopTitleBar;

public class TipsFunctionActivity extends BaseActivity implements View.OnClickListener {
	private TopTitleBar mTopTitleBar;
	private WebView iv_heaith_app_tips_webview;
	private TextView text_about;
	private View image_about;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.heaith_app_tipsshow);
		mTopTitleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		mTopTitleBar.initLeftBtn(View.VISIBLE, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		iv_heaith_app_tips_webview = (WebView) findViewById(R.id.iv_heaith_app_tips_webview);
		text_about = (TextView) findViewById(R.id.text_about);
		image_about = findViewById(R.id.image_about);
		int tipsindex = 0;
		Bundle bundle = getIntent().getExtras();
		// getInt returns 0 when the key is missing, which selects the first page.
		tipsindex = bundle.getInt("tipsindex");

		// A cached copy is shown even if it is stale.
		iv_heaith_app_tips_webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		WebSettings webSettings = iv_heaith_app_tips_webview.getSettings();
		webSettings.setJavaScriptEnabled(true); // 设置WebView属性，能够执行Javascript脚本

		// Links tapped inside a page load into this same WebView instead of passing the address to
		// another app. Returning true marks the navigation as handled here.
		iv_heaith_app_tips_webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);// 在当前WebView中加载网页
				return true;
			}
		});
		if (tipsindex == 0) {
			mTopTitleBar.initTitle("操作帮助");
			image_about.setVisibility(View.GONE);
			text_about.setVisibility(View.GONE);
			iv_heaith_app_tips_webview.setVisibility(View.VISIBLE);
			iv_heaith_app_tips_webview
					.loadUrl("http://shop.example/help");
		} else if (tipsindex == 1) {
			mTopTitleBar.initTitle("购买");
			image_about.setVisibility(View.GONE);
			text_about.setVisibility(View.GONE);
			iv_heaith_app_tips_webview.setVisibility(View.VISIBLE);
			iv_heaith_app_tips_webview
					.loadUrl("http://shop.example/home");
		} else if (tipsindex == 2) {
			mTopTitleBar.initTitle("官方微信");
			// Index 2 has no web content, so only the image view is shown.
			image_about.setVisibility(View.VISIBLE);
			text_about.setVisibility(View.GONE);
			iv_heaith_app_tips_webview.setVisibility(View.GONE);
		} else if (tipsindex == 3) {
			mTopTitleBar.initTitle("品牌故事");
			image_about.setVisibility(View.GONE);
			text_about.setVisibility(View.GONE);
			iv_heaith_app_tips_webview.setVisibility(View.VISIBLE);
			iv_heaith_app_tips_webview.loadUrl("http://shop.example/story");
		} else if (tipsindex == 4) {
			mTopTitleBar.initTitle("关于");
			image_about.setVisibility(View.GONE);
			// Index 4 shows only the text view, with the image and the WebView both hidden.
			text_about.setVisibility(View.VISIBLE);
			iv_heaith_app_tips_webview.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
}
