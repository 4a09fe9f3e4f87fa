/*
 * A WebView for the shop's H5 menu that switches JavaScript on when it is inflated from a layout.
 */
package com.fentalio.shoptv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 显示门店H5菜单的WebView
 */
public class LJWebView extends WebView {

    public LJWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
