/*
 * Shows the server's EULA page in a WebView and turns navigation away from it into an activity
 * result. Before loading the stored server address plus "/eula", it sets a Bearer cookie built
 * from the stored user token. Both URL-loading callbacks apply the same rule to decide between
 * RESULT_OK and RESULT_CANCELED. A progress dialog covers each page load.
 */
package com.privitia.lecturecapturelib.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

public class EulaWebViewActivity extends BaseActivity {
    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vc);

        webView = findViewById(R.id.webview);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            // One dialog at a time. It is created when a page starts and cleared when the page
            // finishes, so the next load gets a new one.
            ProgressDialog progressDialog;
            // String overload, which the WebView uses on API levels before the WebResourceRequest
            // overload below. The two apply the same checks.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Leaving the EULA page: "ilc" counts as accepted, "login" as declined.
                if (!url.contains("eula") && url.contains("ilc")){
                    setResult(RESULT_OK);
                    finish();
                }
                else if(!url.contains("eula") && url.contains("login"))
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The null check keeps a second page start, such as a redirect before the first
                // page finishes, from opening another dialog.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(EulaWebViewActivity.this);
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!url.contains("eula") && url.contains("ilc")){
                    setResult(RESULT_OK);
                    finish();
                }
                else if(!url.contains("eula") && url.contains("login"))
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                // Returns false, so on API levels that use this callback the WebView loads the
                // new URL itself after it is checked.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                EulaWebViewActivity.this.setTitle("Loading...");
                // Window progress uses a 0–10000 scale. Multiplying the WebView's 0–100 value by
                // 100 maps onto it, so 50 becomes 5000.
                EulaWebViewActivity.this.setProgress(progress * 100);
                if(progress == 100)
                    EulaWebViewActivity.this.setTitle(R.string.app_name);
            }
        });

        String url         = SharedPrefsUtils.getIP(this);
        // Builds "Bearer=<token>; path=/" so the cookie applies to every path on the stored
        // address.
        String cookieValue = "Bearer="+ SharedPrefsUtils.getUserToken(AppController.getInstance())+"; path=/";
        // Set before loadUrl so the first EULA request already carries the cookie.
        CookieManager.getInstance().setCookie(url, cookieValue);
        webView.loadUrl(url + "/eula");
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed and the reference cleared before the superclass teardown.
        webView.destroy();
        webView = null;
        super.onDestroy();
    }
}
