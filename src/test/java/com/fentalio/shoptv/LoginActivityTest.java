/*
 * Drives the launcher LoginActivity through each way in: a saved account, the form, a QR code
 * bound by a phone, and the failures between them. Each test launches through the manifest, fills
 * the four EditTexts, and clicks login. It then runs the main looper until the expected intent or
 * toast appears. A success is judged by the extras passed to MainActivity, the values written to
 * preferences, and the screen finishing.
 */
package com.fentalio.shoptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;

import com.fentalio.shoptv.activity.LoginActivity;
import com.fentalio.shoptv.activity.MainActivity;
import com.fentalio.shoptv.utils.PrefUtils;
import com.fentalio.shoptv.utils.VolleyRequests;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class LoginActivityTest extends AppTest {

    private Activity activity;

    /**
     * Sets all four form fields at once; an empty string leaves that field blank for the
     * validation check.
     */
    private void fill(String custId, String compId, String username, String password) {
        ((EditText) activity.findViewById(R.id.et_login_custId)).setText(custId);
        ((EditText) activity.findViewById(R.id.et_login_compId)).setText(compId);
        ((EditText) activity.findViewById(R.id.et_login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
    }

    /**
     * Checks the extras MainActivity opens with. shopId is never typed into the form, so it must
     * come from the server's answer.
     */
    private void assertMainActivityFor(Intent intent, String custId, String compId, String username, String shopId) {
        assertEquals(custId, intent.getStringExtra("custId"));
        assertEquals(compId, intent.getStringExtra("compId"));
        assertEquals(username, intent.getStringExtra("username"));
        assertEquals(shopId, intent.getStringExtra("shopId"));
    }

    @Test
    public void launcherShowsSavedValuesAndQrCode() throws Exception {
        save("custId", "FT001", "compId", "01", "username", "admin", "password", "123456");
        activity = launch().get();

        assertTrue(activity instanceof LoginActivity);
        assertEquals("FT001", ((EditText) activity.findViewById(R.id.et_login_custId)).getText().toString());
        assertEquals("01", ((EditText) activity.findViewById(R.id.et_login_compId)).getText().toString());
        assertEquals("admin", ((EditText) activity.findViewById(R.id.et_login_username)).getText().toString());
        assertEquals("123456", ((EditText) activity.findViewById(R.id.et_login_password)).getText().toString());
        // The QR image is decoded from its pixels. Only its "TV/" prefix is fixed, because
        // clicking the image produces a new code.
        assertTrue(qrText((ImageView) activity.findViewById(R.id.iv_qrcode)).startsWith("TV/"));
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        activity = launch().get();
        fill("FT001", "01", "", "123456");
        activity.findViewById(R.id.b_login).performClick();
        // Sleeping and then idling the looper gives any request the click sent time to be
        // answered. None may have been sent, so there is no toast and no new screen.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the blank field gets an error; the filled customer field stays clear.
        assertTrue(((EditText) activity.findViewById(R.id.et_login_username)).getError() != null);
        assertNull(((EditText) activity.findViewById(R.id.et_login_custId)).getError());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formLoginSavesValuesAndOpensMenu() throws Exception {
        // A session that the server no longer knows: it answers with a new one.
        ReflectionHelpers.setStaticField(VolleyRequests.class, "cookie", "SESSION=expired");
        activity = launch().get();
        // The customer code is typed in lower case, yet the extras and preferences expect "FT001",
        // so it is upper-cased on the way.
        fill("ft001", "01", "admin", "123456");
        activity.findViewById(R.id.b_login).performClick();

        Intent intent = awaitStarted(activity, MainActivity.class);
        assertMainActivityFor(intent, "FT001", "01", "admin", "S001");
        assertEquals("FT001", PrefUtils.getString("custId", app));
        assertEquals("123456", PrefUtils.getString("password", app));
        assertEquals("S001", PrefUtils.getString("shopId", app));
        assertTrue(activity.isFinishing());
        // The stale cookie must be replaced by the session the server returned with its answer.
        assertNotEquals("SESSION=expired", ReflectionHelpers.getStaticField(VolleyRequests.class, "cookie"));

        // The finished screen polls for its QR code no more.
        awaitRequests();
        // After the queue empties, two more seconds of looper time pass. A QR poll still scheduled
        // by the finished screen would show up here as a new pending request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(pendingRequests().isEmpty());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        activity = launch().get();
        fill("FT001", "01", "admin", "wrong");
        activity.findViewById(R.id.b_login).performClick();

        // The toast text is the server's own msg for a wrong password, and nothing is saved.
        await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(PrefUtils.getString("custId", app));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noNetworkOpensWifiSettings() throws Exception {
        activity = launch().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network check runs inside the click. The toast and the Wi-Fi settings intent are
        // asserted without running the looper.
        shadowOf(cm).setActiveNetworkInfo(null);
        fill("FT001", "01", "admin", "123456");
        activity.findViewById(R.id.b_login).performClick();

        assertEquals("网络异常，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void qrCodeBoundByPhoneLogsIn() throws Exception {
        activity = launch().get();
        ImageView qr = activity.findViewById(R.id.iv_qrcode);
        String first = qrText(qr);
        qr.performClick();
        // The part after "TV/" in the refreshed code is the key a phone posts the account under.
        String code = qrText(qr).substring("TV/".length());
        assertNotEquals(first, "TV/" + code);
        call("POST", "https://api.shop.example/s3connect/manager/user/" + code,
                "{\"custId\":\"FT002\",\"compId\":\"02\",\"userName\":\"staff\",\"password\":\"654321\"}");

        // Advancing 1.5 seconds lets the screen's polling find the bound account. S002 then comes
        // from the server's login answer, not from the posted fields.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent intent = awaitStarted(activity, MainActivity.class);
        assertMainActivityFor(intent, "FT002", "02", "staff", "S002");
        assertEquals("S002", PrefUtils.getString("shopId", app));
    }

    @Test
    public void savedAccountGoesStraightToMenu() throws Exception {
        save("custId", "FT001", "compId", "01", "username", "admin", "shopId", "S001");
        activity = launch().get();

        // With a shopId saved, launch opens MainActivity without a click, using the saved values
        // as extras; no password is needed here.
        assertMainActivityFor(shadowOf(activity).getNextStartedActivity(), "FT001", "01", "admin", "S001");
        assertTrue(activity.isFinishing());
    }
}
