// Stand-in for AgentWeb: puts a WebView (with a progress bar when the default indicator is asked
// for) into the given parent, loads the URL with the given clients, adds JavaScript interfaces,
// goes back in the page history on the back key and passes the activity's lifecycle to the WebView.
package com.just.agentweb;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class AgentWeb {
    private final WebView webView;

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    private AgentWeb(final Builder b) {
        FrameLayout frame = new FrameLayout(b.activity);
        webView = new WebView(b.activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        final ProgressBar indicator = b.indicator
                ? new ProgressBar(b.activity, null, android.R.attr.progressBarStyleHorizontal) : null;
        if (indicator != null) {
            frame.addView(indicator, new FrameLayout.LayoutParams(-1,
                    (int) (3 * b.activity.getResources().getDisplayMetrics().density)));
        }
        webView.setWebViewClient(b.webViewClient);
        // Only progress and title changes reach the builder's WebChromeClient, so its other
        // callbacks (file choosers, JavaScript dialogs and the rest) never run in this stub,
        // unlike AgentWeb, which passes those on to the given client too.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (indicator != null) {
                    indicator.setProgress(newProgress);
                    indicator.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
                b.webChromeClient.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                b.webChromeClient.onReceivedTitle(view, title);
            }
        });
        b.parent.addView(frame, b.layoutParams);
    }

    public AgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        webView.loadUrl(url);
        return this;
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return new JsInterfaceHolder();
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle();
    }

    public class JsInterfaceHolder {
        public JsInterfaceHolder addJavaObject(String name, Object object) {
            webView.addJavascriptInterface(object, name);
            return this;
        }
    }

    public class WebLifeCycle {
        public void onPause() {
            webView.onPause();
        }

        public void onResume() {
            webView.onResume();
        }

        public void onDestroy() {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        }
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private boolean indicator;
        private WebViewClient webViewClient = new WebViewClient();
        private WebChromeClient webChromeClient = new WebChromeClient();

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public Builder useDefaultIndicator() {
            indicator = true;
            return this;
        }

        public Builder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient webChromeClient) {
            this.webChromeClient = webChromeClient;
            return this;
        }

        public AgentWeb createAgentWeb() {
            return new AgentWeb(this);
        }
    }
}
