/*
 * Shows a WebView under a title bar, taking the title and start address from the "link" bundle of
 * the starting intent. Loading progress drives a progress bar that hides once it reaches 100.
 * Back, from the key or through onBack, steps back through the page history before the screen
 * closes.
 */
package com.garnoria.android.browser;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;

/**
 *@ClassName: ZuoErWebAction
 *@Package: com.garnoria.android.browser
 *
 * In-app browser for a link message: the Bundle extra "link" holds "title" and "url". Links
 * open in the same view; back goes back in its history, then closes the screen.
 */
public class ZuoErWebAction extends StatActivity {

	private WebView webView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before content is set, since requestWindowFeature
		// fails once setContentView has run.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_web);
		// The starting intent must carry this bundle; both the title and the url are read from it.
		Bundle link = getIntent().getBundleExtra("link");
		((TextView) findViewById(R.id.center_title)).setText(link.getString("title"));
		findViewById(R.id.top_right_btn).setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.zuoer_web_progressbar);
		webView = (WebView) findViewById(R.id.zuoer_web_browser);
		webView.getSettings().setJavaScriptEnabled(true);
		// Loading the url here and returning true keeps every followed link inside this view
		// instead of handing it to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// At 100 the page is loaded and the bar hides; any lower value, from a new page,
				// shows it again.
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		webView.loadUrl(link.getString("url"));
	}

	/**
	 * Public with a View parameter, which is the signature an android:onClick handler in a layout
	 * needs.
	 */
	public void onBack(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
}
