package startup;

import android.app.Application;

import com.umeng.analytics.MobclickAgent;

/**
 * Starts the app's analytics session when the application is created.
 */
public class AppInitializer {
    private static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";

    private static final String CHANNEL = "shoptv";

    public static void init(Application app) {
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(app, UMENG_APP_KEY, CHANNEL));
    }
}
