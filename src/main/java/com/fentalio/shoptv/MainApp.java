/*
 * Application subclass that runs once per process before any activity starts. It runs the startup
 * initializer and caches version numbers read through DeviceUtils. It turns on developer mode when
 * the build is debuggable and configures the MobclickAgent analytics from that flag. It also hands
 * out one lazily created Volley request queue, shared by every caller that reaches it through the
 * application object.
 */
package com.fentalio.shoptv;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fentalio.shoptv.utils.DeviceUtils;
import com.umeng.analytics.MobclickAgent;

import startup.AppInitializer;

public class MainApp extends Application {
    /**
     * Static so any class can read it without the Application instance; false until onCreate sees
     * the debuggable flag, and the shown code only ever sets it to true.
     */
    public static boolean DEVELOPER_MODE = false;

    // 当前程序版本号
    public int versionCode;
    // 当前版本名称
    public String appVersion;

    public String phoneVersion;

    private RequestQueue requestQueue;

    private String pushAppId = "YOUR_PUSH_APP_ID";

    private String pushAppKey = "YOUR_PUSH_APP_KEY";

    public static int advCount = 0;

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onCreate() {
        super.onCreate();
        AppInitializer.init(this);
        versionCode = DeviceUtils.getVersionCode(this);
        appVersion = DeviceUtils.getVersionName(this);
        phoneVersion = DeviceUtils.getPhoneVersion();

        // The debuggable flag comes from the build, so debug builds get developer mode without a
        // code change; MobclickAgent is configured after this check so it sees the final value.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            MainApp.DEVELOPER_MODE = true;
        }

        MobclickAgent.setDebugMode(DEVELOPER_MODE);
        MobclickAgent.openActivityDurationTrack(DEVELOPER_MODE);

        initPush();
    }

    private void initPush() {


    }


    /**
     * Built on the first call with the application context, so the queue is not tied to any
     * activity; later calls return the same instance.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }
}
