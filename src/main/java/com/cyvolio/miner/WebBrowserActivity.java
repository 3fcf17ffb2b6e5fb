/*
 * Opens the URL from the "load_url" extra in an in-app WebView with JavaScript enabled and keeps
 * followed links inside it. It shows the load progress and the page title in its own title bar.
 * The back key steps through the page history before leaving, while the title bar's left icon
 * closes the screen at once.
 */
package com.cyvolio.miner;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.miner.app.BaseActivity;

public class WebBrowserActivity extends BaseActivity {

    private WebView mWebView;
    private TextView mWebViewTitle;
    private ProgressBar mWebViewProgressBar;
    private ImageView mWebViewTitleBarLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web_browser);
        super.onCreate(savedInstanceState);
        // Views and clients are set up before loadUrl, so the first page load already reports
        // progress and title.
        bindingUI();
        bindingEvent();

        // 获取Bundle中的数据，注意类型和key
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String url = bundle.getString("load_url", null);
            mWebView.loadUrl(url);
        }
    }

    private void bindingUI() {
        mWebView = (WebView) findViewById(R.id.wv_web_view);
        mWebViewTitle = (TextView) findViewById(R.id.webview_title);
        mWebViewProgressBar = (ProgressBar) findViewById(R.id.webview_progressBar);
        mWebViewProgressBar.setMax(100);
        mWebViewTitleBarLeft = (ImageView) findViewById(R.id.iv_webview_title_bar_left);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void bindingEvent() {
        // enable javascript
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                // 如果希望点击链接继续在当前browser中响应，
                // 而不是新开Android的系统browser中响应该链接，必须返回true
                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) { // 載入進度改變而觸發
                // The bar is hidden once loading reaches 100 and shown with the current value for
                // any lower progress.
                if (newProgress == 100) {
                    mWebViewProgressBar.setVisibility(View.INVISIBLE);	// 如果讀取完成，進度條隱藏
                } else {
                    mWebViewProgressBar.setVisibility(View.VISIBLE);		// 現實進度條
                    mWebViewProgressBar.setProgress(newProgress);			// 設置進度值
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                mWebViewTitle.setText(title);
            }
        });

        mWebViewTitleBarLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the screen regardless of the page history.
                WebBrowserActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history. Only when there is none left does the
        // key reach the base handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
