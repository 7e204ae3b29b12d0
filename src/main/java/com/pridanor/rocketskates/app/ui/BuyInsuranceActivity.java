/*
 * Shows the insurance purchase page in an embedded AgentWeb browser under a custom toolbar, and
 * reports a completed purchase. The page title is copied into the toolbar as pages load. Half a
 * second after each page finishes, injected JavaScript passes the page's HTML to the Java object
 * registered as "java_obj". showSource parses it with Jsoup, and when the title and h2 text match
 * the payment-result and purchase-success phrases, it calls UploadUtil.uploadInsuranceResult on
 * the UI thread.
 */
package com.pridanor.rocketskates.app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.utils.UploadUtil;
import com.just.agentweb.AgentWeb;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class BuyInsuranceActivity extends BasePortraitActivity {


    private AgentWeb mAgentWeb;
    private LinearLayout parent;
    private Toolbar toolbar;
    private TextView toolbar_title;
    private static final String INSURANCE_BUY_URL = "https://api.jr.mi.com/insurance/frame.html?source=p0&from=local#/detail/400134474837917696?_k=3cr022";
    private static final String INSURANCE_BUY_URL_RESULT = "https://api.jr.mi.com/insurance/insurance.html?tintColor=15ADAE&orderId=400962496110788608#/result";
    /**
     * Static and shared by all instances; onDestroy sets it to null, which onPageFinished checks
     * before scheduling.
     */
    private static Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_insurance);
        parent = findViewById(R.id.web_parent);
        toolbar = findViewById(R.id.main_toolbar);
        toolbar_title = findViewById(R.id.toolbar_title);
        //设置AppBar
        setSupportActionBar(toolbar);
        // The default action-bar title is blanked because page titles go into toolbar_title
        // instead.
        getSupportActionBar().setTitle("");
        handler = new Handler();

        //添加返回键
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAgentWeb = AgentWeb.with(this)//传入Activity or Fragment
                .setAgentWebParent(parent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb的父控件
                .useDefaultIndicator()// 使用默认进度条
                .setWebViewClient(mWebViewClient)
                .setWebChromeClient(webChromeClient)
                .createAgentWeb()
                .ready()
                .go(INSURANCE_BUY_URL);

        // The name "java_obj" must match the window.java_obj call injected in onPageFinished, or
        // showSource is never reached.
        mAgentWeb.getJsInterfaceHolder().addJavaObject("java_obj", new InJavaScriptLocalObj());
    }


    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (!TextUtils.isEmpty(title)) {
                toolbar_title.setText(title);
            }
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!TextUtils.isEmpty(view.getTitle())) {
                toolbar_title.setText(view.getTitle());
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {

            // Nothing is scheduled once the activity is finishing or destroyed or the handler has
            // been cleared; the HTML read runs 500 ms after the page reports finished.
            if (!isFinishing() && !isDestroyed() && handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // innerHTML of the html element holds head and body but not the html tag
                        // itself; Jsoup.parse still yields a document with head() and body().
                        view.loadUrl("javascript:window.java_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);");
                    }
                }, 500);

            }
        }
    };

    public final class InJavaScriptLocalObj {

        @JavascriptInterface
        public void showSource(String html) {
            if (!isFinishing() && !isDestroyed()) {
                Document document = Jsoup.parse(html);
                String title = document.head().getElementsByTag("title").text();
                // text() joins the text of every h2 with spaces, so the check passes if any h2
                // contains the phrase.
                String text = document.body().getElementsByTag("h2").text();
                if (title.contains("支付结果") && text.contains("购买成功")) {
                    // WebView calls JavascriptInterface methods on its own background thread, so
                    // the upload is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UploadUtil.uploadInsuranceResult();
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void showDescription(String str) {

        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // AgentWeb gets the key first; only when it returns false does the default activity
        // handling run.
        return mAgentWeb.handleKeyEvent(keyCode, event) || super.onKeyDown(keyCode, event);

    }


    @Override
    protected void onPause() {
        // The web view is paused before the activity, resumed before it, and destroyed before
        // super.onDestroy.
        mAgentWeb.getWebLifeCycle().onPause();
        super.onPause();

    }

    @Override
    protected void onResume() {
        mAgentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mAgentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
        if (handler != null) {
            // Removing all pending callbacks stops a queued loadUrl from running against the
            // destroyed web view.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

}
