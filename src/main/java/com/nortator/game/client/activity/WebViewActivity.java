/*
 * Shows a web page in an in-app browser with back, forward, refresh, stop and close buttons, plus
 * a title bar fed by the page title. Another button shares a screenshot of the page to Weibo. The
 * start URL and share text come from intent extras under TAG_URL and TAG_WEIBO. The WebViewClient
 * callbacks track the current page URL and switch the controls between loading and idle states.
 * Pages may call downloadApp, which opens an .apk link only when the current page is on the host
 * of WebInterface.HOST.
 */
package com.nortator.game.client.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortator.R;
import com.nortator.core.util.ScreenShot;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.web.WebInterface;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG_URL = "url";
    public static final String TAG_WEIBO = "weibo";

    private Button weibo;
    private Button back;
    private Button forward;
    private Button refresh;
    private Button stop;
    private Button navigationBack;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Share text from the intent; a null value is replaced by an empty string when sharing.
     */
    private String weiboShare;
    /**
     * Written by onPageStarted on the UI thread and read by downloadApp, which the WebView calls
     * on its own bridge thread, hence volatile.
     */
    private volatile String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = null;
        try {
            contentView = this.getLayoutInflater().inflate(R.layout.webview, null);
        } catch (Throwable e) {
            RuntimeData.log(e);
        }
        // If inflating the layout throws, the error is logged, a toast is shown and the activity
        // closes without building the UI.
        if (contentView == null) {
            Toast.makeText(this, R.string.exception_error, Toast.LENGTH_LONG).show();
            this.finish();
        } else {
            setContentView(contentView);
            initUI();
        }
    }

    protected void initUI() {
        String url = "http://www.portal.example";
        Intent intent = getIntent();
        // The built-in default is used only when the intent carries no extras; with extras, the
        // URL is whatever TAG_URL holds.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                url = bundle.getString(TAG_URL);
                weiboShare = bundle.getString(TAG_WEIBO);
            }
        }
        final TextView titleView = (TextView) findViewById(R.id.title);
        // Kept blank until the page reports its title through onReceivedTitle.
        titleView.setText("");

        weibo = (Button) findViewById(R.id.btn_sina_weibo);
        weibo.setOnClickListener(this);

        back = (Button) findViewById(R.id.webview_back);
        back.setOnClickListener(this);
        forward = (Button) findViewById(R.id.webview_forward);
        forward.setOnClickListener(this);
        refresh = (Button) findViewById(R.id.webview_refresh);
        refresh.setOnClickListener(this);
        stop = (Button) findViewById(R.id.webview_stop);
        stop.setOnClickListener(this);
        navigationBack = (Button) findViewById(R.id.navigation_back);
        navigationBack.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.waiting);
        webView = (WebView) findViewById(R.id.web);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setPluginsEnabled(true);
        setting.setUseWideViewPort(false);
        // 增加对WebView页面的缩放功能支持
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);
        setting.setCacheMode(WebSettings.LOAD_NORMAL);
        setting.setAllowFileAccess(true);
        setting.setNeedInitialFocus(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setLoadsImagesAutomatically(true);
        setting.setLightTouchEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL of the page being loaded for the host check in downloadApp.
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Returns the controls to the idle state once the page has finished.
                updateButtonState(false);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                RuntimeData.log("WebView", "onLoadResource:%s", url);
                // Fires for each resource, so the controls stay in the loading state while
                // resources arrive.
                updateButtonState(true);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleView.setText(title);
            }
        });
        webView.loadUrl(url);
        // exposes downloadApp to page scripts; it acts only for the program's own web pages
        webView.addJavascriptInterface(this, "android");
        // Starts in the idle state until the first resource loads.
        updateButtonState(false);
    }

    private void weiboShare(String text) {
        // Saves a screenshot of the WebView to a file; an empty path means nothing is shared.
        String path = ScreenShot.shoot(this, webView);
        if (!TextUtils.isEmpty(path)) {
            GameController.getInstance().showWeiboPreview(this, text, path);
        }
    }

    /**
     * true shows the spinner and stop button and hides refresh, and false does the opposite. Back
     * and forward follow the WebView history on every call.
     */
    private void updateButtonState(boolean reloading) {
        progressBar.setVisibility(reloading ? View.VISIBLE : View.INVISIBLE);
        stop.setVisibility(reloading ? View.VISIBLE : View.INVISIBLE);
        refresh.setVisibility(!reloading ? View.VISIBLE : View.INVISIBLE);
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
        } else if (v == navigationBack) {
            // Loading is stopped before the activity closes.
            webView.stopLoading();
            finish();
        } else if (v == weibo) {
            if (weiboShare == null) {
                weiboShare = "";
            }
            weiboShare(weiboShare);
        }
    }

    @JavascriptInterface
    public void downloadApp(String url) {
        // Rejects empty URLs, URLs not ending in ".apk", calls made before any page has started
        // and pages whose host differs from the host of WebInterface.HOST. E.g. ".../game.apk"
        // requested from a page on that host opens, while the same link from another host only
        // shows the toast.
        if (TextUtils.isEmpty(url) || !url.endsWith(".apk") || pageUrl == null
                || !Uri.parse(WebInterface.HOST).getHost().equals(Uri.parse(pageUrl).getHost())) {
            Toast.makeText(WebViewActivity.this, "无效的链接地址！", Toast.LENGTH_LONG).show();
        } else {
            Uri uri = Uri.parse(url);
            // Hands the APK link to whichever app handles ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

}
