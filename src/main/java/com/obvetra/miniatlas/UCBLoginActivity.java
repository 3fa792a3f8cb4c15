/*
 * Loads the sign-in page in a WebView and checks the address of each page that finishes loading.
 * The result is set to RESULT_CANCELED first so that leaving early reports that, and the first
 * finished page with SUCCESS_PAGE in its address switches it to RESULT_OK.
 */
package com.obvetra.miniatlas;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the sign-in page for the "session_key" extra on the host that hands out the session key.
 * It finishes with RESULT_OK once the page reports a successful sign-in, RESULT_CANCELED
 * otherwise.
 */
public class UCBLoginActivity extends Activity {
	static final String LOGIN_URL = "https://login.example/login?session_key=";
	static final String SUCCESS_PAGE = "login_success";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webcontent);
		setResult(RESULT_CANCELED);

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (url.contains(SUCCESS_PAGE)) {
					setResult(RESULT_OK);
					finish();
				} // if
			} // onPageFinished
		});
		// If the extra is missing, the text null is appended.
		webView.loadUrl(LOGIN_URL + getIntent().getStringExtra("session_key"));
	} // onCreate
} // UCBLoginActivity
