/*
 * Hosts the web menu in an LJWebView and keeps all navigation inside that view. It builds the page
 * address from the customer, company, shop and user values saved by LoginActivity. Links that are
 * not http(s) are handled as app commands, which either return to login after forgetting the shop
 * or open the video screen. Back steps through web history before closing the activity.
 */
package com.fentalio.shoptv.activity;

import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.Bind;

import com.fentalio.shoptv.R;
import com.fentalio.shoptv.utils.CommonUtils;
import com.fentalio.shoptv.utils.PrefUtils;
import com.fentalio.shoptv.widget.LJWebView;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends BaseActivity {

    @Bind(R.id.showWV)
    LJWebView showWV;
    private static final String TAG = MainActivity.class.getSimpleName();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_h5);
        MobclickAgent.onEvent(this, TAG);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public void initView() {

        showWV.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http"))
                    showWV.loadUrl(url);
                else
                    checkJump(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.startsWith("http")) {
                    super.onPageFinished(view, url);
                }
            }
        });

        String custId = PrefUtils.getString("custId", MainActivity.this);
        String compId = PrefUtils.getString("compId", MainActivity.this);
        String username = PrefUtils.getString("username", MainActivity.this);
        String shopId = PrefUtils.getString("shopId", MainActivity.this);

        // Each value is URI-encoded, so a '&' or a space in a saved value cannot break the query
        // string.
        String url = String.format("https://tv.shop.example/menu?custId=%1$s&compId=%2$s&shopId=%3$s&username=%4$s",
                Uri.encode(custId), Uri.encode(compId), Uri.encode(shopId), Uri.encode(username));
        showWV.loadUrl(url);
    }

    @Override
    public void initData() {

    }

    private void checkJump(String url) {
        if (url.contains("boka://tv/changeAccount")) {
            // Removing shopId stops LoginActivity.onResume from auto-logging in again, so the
            // login screen is shown; the other saved values remain and pre-fill the form.
            PrefUtils.remove("shopId", this);
            CommonUtils.startActivity(this, LoginActivity.class);
            finish();
        } else if (url.contains("boka://tv/videoShow")) {
            CommonUtils.startActivity(this, VideoActivity.class);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both branches, so BaseActivity's key handling never receives it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (showWV.canGoBack()) {
                showWV.goBack();
            } else {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
