package cn.pelletia.nanive.crossplatform;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortator.game.client.mah.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewPortraitActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private Button back, forward, refresh, stop, navigationBack;
	private WebView webView;
	private ProgressBar progressBar;

	/**
	 * ACTIVITY_COME and TAG_URL are read from the launching intent, while TAG_URL, TYPE, TITLE and
	 * CONTENT also label extras on the outgoing broadcasts.
	 */
	public static final String ACTIVITY_COME = "activity";
	public static final String TAG_URL = "url";
	public static final String TYPE = "type";
	public static final String TITLE = "title";
	public static final String CONTENT = "content";
	/** 购买道具 */
	public static final String ACTION_INTENT_GO_PAYMENT = "com.jalnezo.lib.goPayment";
	/** 分享 */
	public static final String ACTION_INTENT_GO_SHARE = "com.jalnezo.lib.goShare";
	/** 下载 */
	public static final String ACTION_INTENT_GO_DOWNLOAD = "com.jalnezo.lib.goDownload";
	private boolean activityCome;
	private String session_invalid_url;

	/**
	 * Resume and pause add nothing beyond the superclass.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = null;
		try {
			// Inflation errors of any kind are caught, leaving view null so the branch below
			// closes the activity before initUI runs.
			view = getLayoutInflater().inflate(R.layout.webview, null);
		} catch (Throwable e) {
			LogUtil.log(e);
		}
		if (view == null) {
			Toast.makeText(this, R.string.error_exception, Toast.LENGTH_LONG)
					.show();
			finish();
		} else {
			setContentView(view);
			initUI();
		}
	}

	/**
	 * Left empty, so these overridden hooks do nothing here; page history moves only through the
	 * toolbar in onClick.
	 */
	@Override
	protected void goForward() {
		return;
	}

	@Override
	protected void goBack() {
		return;
	}

	protected void initUI() {
		String url = "";
		activityCome = false;
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				url = extras.getString(TAG_URL);
				// getBoolean returns false when the key is absent.
				activityCome = extras.getBoolean(ACTIVITY_COME);
			}
		}

		// Final because the chrome client below writes each received page title into it.
		final TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText("");
		back = (Button) findViewById(R.id.webview_back);
		back.setOnClickListener(this);
		forward = (Button) findViewById(R.id.webview_forward);
		forward.setOnClickListener(this);
		refresh = (Button) findViewById(R.id.webview_refresh);
		refresh.setOnClickListener(this);
		stop = (Button) findViewById(R.id.webview_stop);
		stop.setOnClickListener(this);

		// 返回按钮
		navigationBack = (Button) findViewById(R.id.navigation_back);
		navigationBack.setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.waiting);
		webView = (WebView) findViewById(R.id.web);
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setUseWideViewPort(false);
		setting.setSupportZoom(true);
		setting.setBuiltInZoomControls(true);
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);
		setting.setAllowFileAccess(true);
		setting.setNeedInitialFocus(true);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setLoadsImagesAutomatically(true);
		setting.setLightTouchEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				updateButtonState(false);
			}

			// Favicon requests are ignored; any other resource shows the busy state, and a timer
			// on the progress bar's handler resets it to idle 2000 ms later.
			public void onLoadResource(WebView view, String url) {
				LogUtil.log("WebView", "onLoadResource:%s", url);
				if (url.contains("favicon.ico")) {
					return;
				}
				updateButtonState(true);
				progressBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateButtonState(false);
					}
				}, 2000);
			}

			/** 处理特殊命令 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = false;
				if (url.startsWith("lccmd://")) {
					String actionName;
					String actUrl = null;

					int preLen = "lccmd://".length();
					int p = url.indexOf("/", preLen);
					if (p < 0) {
						p = url.indexOf("?", preLen);
					}
					if (p < 0) {
						p = url.length();
					}
					actionName = url.substring(preLen, p);
					// Everything after the first url= anywhere in the URL becomes actUrl.
					int gourl = url.indexOf("url=");

					if (gourl != -1) {
						actUrl = url.substring(gourl + 4);
					}
					if ("GO_PAYMENT".equals(actionName)) {
						try {
							if (actUrl != null) {
								session_invalid_url = URLDecoder.decode(actUrl,
										"UTF-8");
							}
						} catch (UnsupportedEncodingException e) {
							LogUtil.log(e);
						}
						Intent intent = new Intent(ACTION_INTENT_GO_PAYMENT);
						// Limits delivery to receivers inside this app's package.
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
						finish();
					}
					if ("SHARE_PAGE".equals(actionName)) {
						// lccmd://SHARE_PAGE/type=im/title=mytest/content=xx
						String arg = null;

						try {
							arg = url.substring(p + 1, url.length());
							arg = URLDecoder.decode(arg, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						String[] splits = arg.split("\\/");
						String type = null;
						String title = null;
						String content = null;
						for (int i = 0; i < splits.length; i++) {
							// type=im
							String[] split = splits[i].split("\\=");
							if (split.length < 2) {
								continue;
							}
							if ("type".equals(split[0])) {
								type = split[1];
							} else if ("title".equals(split[0])) {
								title = split[1];
							} else if ("content".equals(split[0])) {
								content = split[1];
							}
						}
						Intent intent = new Intent(ACTION_INTENT_GO_SHARE);
						intent.putExtra(TYPE, type);
						intent.putExtra(TITLE, title);
						intent.putExtra(CONTENT, content);
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
						finish();
					}
					// Every lccmd URL counts as handled, including unknown actions, so the WebView
					// never loads it.
					ret = true;
					// 自行处理命令

				} else {
					// Other URLs get the default WebViewClient decision.
					ret = super.shouldOverrideUrlLoading(view, url);
				}
				return ret;
			}

		});
		webView.setWebChromeClient(new WebChromeClient() {
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleView.setText(title);
			}

		});

		// 下载
		webView.setDownloadListener(new DownloadListener() {
			// The download's URL is broadcast within this package instead of being fetched here,
			// then the page closes.
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				Intent intent = new Intent(ACTION_INTENT_GO_DOWNLOAD);
				intent.putExtra(TAG_URL, url);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
				finish();
			}
		});
		// The call after loadUrl hides stop and sets back and forward from the fresh history
		// before any callback fires.
		webView.loadUrl(url);
		updateButtonState(false);
	}

	/**
	 * 界面工具UI按钮状态更新。
	 * 
	 * @param side
	 *            是否加载中
	 */
	private void updateButtonState(boolean side) {
		// side true means loading: stop replaces refresh, and the progress bar shows unless
		// activityCome is set.
		progressBar.setVisibility(side ? View.VISIBLE : View.INVISIBLE);
		if (activityCome) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		stop.setVisibility(side ? View.VISIBLE : View.INVISIBLE);
		refresh.setVisibility(side ? View.INVISIBLE : View.VISIBLE);

		// Refreshed on every call so the buttons follow the WebView's history.
		back.setEnabled(webView.canGoBack());
		forward.setEnabled(webView.canGoForward());
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			webView.goBack();
		} else if (v == forward) {
			webView.goForward();
		} else if (v == refresh) {
			webView.reload();
		} else if (v == stop) {
			webView.stopLoading();
		}
		// Checked apart from the chain above; close stops any load before finishing.
		if (v == navigationBack) {
			webView.stopLoading();
			finish();
		}
	}
}
