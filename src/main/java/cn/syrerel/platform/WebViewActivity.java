package cn.syrerel.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.syrerel.platform.listener.LoginProcessListener;
import cn.pelletia.nanive.crossplatform.LogUtil;
import cn.syrerel.platform.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;

public class WebViewActivity extends Activity implements View.OnClickListener,
		LoginProcessListener {
	public static final String TAG_URL = "url";
	private TextView title;
	private WebView webView;
	private Button actionRefresh;
	private Button actionStop;
	private Button navigationBack;
	private ProgressBar progressBar;
	/**
	 * Shown while a login started from a page runs; closed in onPlatformLoginResult.
	 */
	private ProgressDialog dialog;
	/**
	 * Decoded "url=" value from the last session-invalid link; reloaded after login.
	 */
	private String returnUrl;
	/**
	 * Address first loaded; its host limits where a session id may be sent.
	 */
	private String startUrl;
	/**
	 * Once this is "success", later PAY_RESULT links leave both pay fields unchanged.
	 */
	private String payResult;
	private String payMessage;

	/**
	 * If the layout cannot be inflated, a toast is shown and the activity finishes. finish still
	 * reports the pay result, with null values.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View content = null;
		try {
			content = getLayoutInflater()
					.inflate(R.layout._98_webview, null);
		} catch (Throwable e) {
			LogUtil.log(e);
		}
		if (content == null) {
			Toast.makeText(this, R.string._98_error_exception,
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			setContentView(content);
			initUI();
		}
	}

	/**
	 * Every way out goes through here, including the back button and a failed layout, so the
	 * platform always hears a pay result. It is null if no PAY_RESULT link was seen.
	 */
	@Override
	public void finish() {
		Platform.getInstance().webviewPayFinish(payResult, payMessage);
		super.finish();
	}

	/**
	 * url stays "" when there are no extras; Bundle.getString returns null if the extras lack the
	 * key.
	 */
	protected void initUI() {
		String url = "";
		Intent intent = super.getIntent();
		if (intent != null) {
			
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				url = bundle.getString(TAG_URL);
			}
		}
		startUrl = url;

		title = (TextView) super.findViewById(R.id.title);
		title.setText("");
		// Forward and back page navigation is never offered.
		super.findViewById(R.id.webview_forward).setVisibility(View.INVISIBLE);
		super.findViewById(R.id.webview_back).setVisibility(View.INVISIBLE);
		actionRefresh = (Button) super.findViewById(R.id.webview_refresh);
		actionRefresh.setOnClickListener(this);
		actionStop = (Button) super.findViewById(R.id.webview_stop);
		actionStop.setOnClickListener(this);
		navigationBack = (Button) super.findViewById(R.id.navigation_back);
		navigationBack.setOnClickListener(this);
		progressBar = (ProgressBar) super.findViewById(R.id.waiting);
		webView = (WebView) super.findViewById(R.id.web);
		WebSettings setting = webView.getSettings();
		setting.setAllowFileAccess(true);
		setting.setBuiltInZoomControls(true);
		setting.setCacheMode(WebSettings.LOAD_NORMAL);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setJavaScriptEnabled(true);
		setting.setLightTouchEnabled(true);
		setting.setLoadsImagesAutomatically(true);
		setting.setNeedInitialFocus(true);
		setting.setPluginsEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setSupportZoom(true);
		setting.setUseWideViewPort(false);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				updateButtonState(false);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				LogUtil.log("WebView", "onLoadResource:%s", url);
				// Each resource other than a favicon shows the loading state. A delayed task
				// clears it 2000 ms later, even if the page is still loading; onPageFinished also
				// clears it.
				if (!url.contains("favicon.ico")) {
					updateButtonState(true);
					progressBar.postDelayed(new Runnable() {

						@Override
						public void run() {
							updateButtonState(false);
						}
					}, 2000L);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.log("WebView", "shouldOverrideUrlLoading:%s", url);
				boolean rc = handlerJsProtocol(url);
				return rc ? rc : super.shouldOverrideUrlLoading(view, url);
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				WebViewActivity.this.title.setText(title);
			}

			// Replaces the script alert with a native dialog that cannot be cancelled, titled with
			// the current page title. result.confirm lets the script go on, and returning true
			// marks the alert as handled.
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {

				AlertDialog.Builder builer = new AlertDialog.Builder(
						view.getContext());
				builer.setIcon(android.R.drawable.ic_dialog_info);
				builer.setTitle(title.getText());
				builer.setMessage(message);
				builer.setCancelable(false);
				builer.setPositiveButton(R.string._98_btn_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						});
				builer.show();
				return true;
			}

		});

		webView.loadUrl(url);
		updateButtonState(false);
	}

	/**
	 * Loading shows the spinner and the stop button and hides refresh; not loading does the
	 * reverse.
	 */
	private void updateButtonState(boolean loading) {
		progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		actionStop.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		actionRefresh.setVisibility(!loading ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v == navigationBack) {
			finish();
		} else if (v == actionRefresh) {
			webView.reload();
		} else if (v == actionStop) {
			webView.stopLoading();
		}
	}

	/**
	 * Exceptions from dismissing the dialog are ignored so the result is still handled. Result 1
	 * reloads the return address, result 3 posts a network-error toast to the UI thread, and any
	 * other result shows the error text if it is not empty.
	 */
	@Override
	public void onPlatformLoginResult(int result, final int times,
			final String error) {
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
		switch (result) {
			case 1:
				// The session id is only appended for a return address on the same host as the
				// start page.
				if (!TextUtils.isEmpty(returnUrl) && isStartHost(returnUrl)) {
					String sid = Platform.getInstance().getSessionID();
					StringBuilder builder = new StringBuilder(returnUrl);
					if (returnUrl.indexOf('?') < 0) {
						builder.append("?");
					} else if (!returnUrl.endsWith("?")
							&& !returnUrl.endsWith("&")) {
						builder.append("&");
					}
					builder.append("sessionid=").append(sid);
					webView.loadUrl(builder.toString());
				}
				break;
			case 3:
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(WebViewActivity.this,
								R.string._98_toast_network_error,
								Toast.LENGTH_SHORT).show();
					}
				});

				break;
			default:
				if (!TextUtils.isEmpty(error)) {
					Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
				}
				break;
		}

	}

	private boolean isStartHost(String target) {
		if (TextUtils.isEmpty(startUrl) || TextUtils.isEmpty(target)) {
			return false;
		}
		try {
			String expected = new URI(startUrl).getHost();
			String actual = new URI(target).getHost();
			return expected != null && expected.equalsIgnoreCase(actual);
		} catch (URISyntaxException e) {
			LogUtil.log(e);
			return false;
		}
	}

	private static final String PROTOCOL = "sccmd://";

	private boolean handlerJsProtocol(String url) {
		boolean rc = false;
		if (url != null && url.startsWith(PROTOCOL)) {
			rc = true;
			int start = PROTOCOL.length();
			int end = url.indexOf("/", start);
			if (end < 0) {
				end = url.indexOf("?", start);
			}
			if (end < 0) {
				end = url.length();
			}
			String cmd = url.substring(start, end);
			if ("ACCOUNT_SESSION_INVALID".equals(cmd)) {
				// Everything after the first "url=" up to the end is decoded as UTF-8 to form the
				// return address.
				start = url.indexOf(TAG_URL + "=");
				String param = url.substring(start + TAG_URL.length() + 1);
				try {
					returnUrl = URLDecoder.decode(param, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					returnUrl = null;
					LogUtil.log(e);
				}
				dialog = ProgressDialog.show(this, "提示", "登录中，请稍候。。。", false,
						false);
				dialog.setCanceledOnTouchOutside(false);
				// The result comes back through onPlatformLoginResult, which closes the dialog.
				Platform.getInstance().loginWebview(this);
			} else if ("PAY_RESULT".equals(cmd)) {
				if ("success".equals(payResult)) {
					return rc;
				}
				// The query after the first "?" is split by StringUtil.parseHttpQuery, and its
				// "type" and "msg" values are kept.
				start = url.indexOf("?");
				String query = url.substring(start + 1);
				HashMap<String, String> param = StringUtil.parseHttpQuery(query);
				payResult = param.get("type");
				payMessage = param.get("msg");
			}
		}
		return rc;
	}

}
