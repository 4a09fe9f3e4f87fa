/*
 * Common base for the app's screens. It locks the screen to landscape and, whenever a layout is
 * set, binds views with ButterKnife and then calls the subclass hooks initView and initData. It
 * reports page start and end to MobclickAgent on resume and pause, and turns a JSON server reply
 * into callback calls. Subclasses must call setContentView(int) so their fields are bound before
 * initView runs.
 */
package com.fentalio.shoptv.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.fentalio.shoptv.bean.ResultTO;
import com.fentalio.shoptv.utils.CommonUtils;
import com.fentalio.shoptv.utils.JsonUtils;
import com.umeng.analytics.MobclickAgent;

import callback.ResultCallback;

import java.lang.reflect.Type;

public abstract class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ButterKnife.bind(this);
        initView();
        initData();
    }

    /**
     * 初始化控件
     */
    public abstract void initView();
    /**
     * 初始化数据
     */
    public abstract void initData();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses response into ResultTO with the given Gson type, which must describe ResultTO<T>, and
     * dispatches on its code. 200 passes result and page to success; every other code calls failed
     * with that code and shows a toast. 403 also opens LoginActivity and finishes this screen. For
     * 500 the toast text falls back from msg to result.toString() to a fixed network-error
     * message.
     */
    public <T> void getResult(String response, Type type, ResultCallback<T> callback) {
        ResultTO<T> result = JsonUtils.getInstance().fromJson(response, type);
        switch (result.code) {
            case 200: callback.success(result.result, result.page); break;
            case 202: callback.failed(202); CommonUtils.showToast(BaseActivity.this, result.msg);break;
            case 403:
                callback.failed(403);
                CommonUtils.startActivity(BaseActivity.this, LoginActivity.class);
                finish();
                break;
            case 400:
                callback.failed(400);
                CommonUtils.showToast(BaseActivity.this, result.msg);
                break;
            case 500:
                callback.failed(500);
                if (result.msg != null) {
                    CommonUtils.showToast(BaseActivity.this, result.msg);
                } else if (result.result != null){
                    CommonUtils.showToast(BaseActivity.this, result.result.toString());
                } else {
                    CommonUtils.showToast(BaseActivity.this, "网络异常,请稍候再试");
                }
                break;
            // A code not listed above, e.g. 401, reports failed(401) and shows a generic
            // unknown-error toast.
            default: callback.failed(result.code); CommonUtils.showToast(BaseActivity.this, "未知异常"); break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 统计页面
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        // 统计页面
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.KEYCODE_POWER:
                onPause();
                break;
            case KeyEvent.KEYCODE_HOME:

                System.runFinalization();
                System.exit(0);
                break;
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                break;
            default: break;
        }

        return super.onKeyDown(keyCode, event);
    }
}
