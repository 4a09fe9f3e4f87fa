package com.fentalio.shoptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.fentalio.shoptv.activity.LoginActivity;
import com.fentalio.shoptv.activity.MainActivity;
import com.fentalio.shoptv.activity.VideoActivity;
import com.fentalio.shoptv.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {

    @Test
    public void menuLinksAndBack() throws Exception {
        save("custId", "FT001", "compId", "01", "username", "admin", "shopId", "S001");
        Activity login = launch().get();
        // Reuses the intent that LoginActivity started for the saved account, so the extras arrive
        // as they would on a real launch.
        Activity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        WebView view = activity.findViewById(R.id.showWV);
        ShadowWebView web = shadowOf(view);

        // The query carries custId, compId, shopId and username from preferences, in that order.
        String menu = "https://tv.shop.example/menu?custId=FT001&compId=01&shopId=S001&username=admin";
        assertEquals(menu, web.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // Fetches the menu page itself to confirm it links to both app actions the client handles.
        String page = call("GET", menu, null);
        assertTrue(page.contains("boka://tv/videoShow") && page.contains("boka://tv/changeAccount"));

        // videoShow starts VideoActivity instead of loading a page.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "boka://tv/videoShow");
        assertEquals(VideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        String other = "https://tv.shop.example/other";
        // A URL outside the app scheme is loaded into this WebView, not handed off.
        web.getWebViewClient().shouldOverrideUrlLoading(view, other);
        assertEquals(other, web.getLastLoadedUrl());

        // The shadow keeps no history of its own: the two pages, as a WebView records them.
        web.pushEntryToHistory(menu);
        web.pushEntryToHistory(other);

        // There are two pages in history, so the first back press goes back once and the screen
        // stays open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The count staying at 1 shows there was no second goBack; the activity finishes instead.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeAccountForgetsShop() {
        save("custId", "FT001", "compId", "01", "username", "admin", "shopId", "S001");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = activity.findViewById(R.id.showWV);

        // changeAccount removes only shopId and keeps username, then returns to LoginActivity.
        // Without the shopId, the login screen shows the form instead of skipping to the menu.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "boka://tv/changeAccount");
        assertNull(PrefUtils.getString("shopId", app));
        assertEquals("admin", PrefUtils.getString("username", app));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
