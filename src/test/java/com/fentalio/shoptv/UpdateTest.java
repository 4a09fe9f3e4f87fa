/*
 * Covers three download paths. The first is the version check on launch, which starts
 * DownloadService. The second is DownloadService and UpdateService each fetching the APK and
 * opening the package installer. The third is DownloadService2 counting finished video downloads
 * in MainApp.advCount. DownloadManager is observed through its shadow. Requests are found by the
 * shadow's id counter, and completion is simulated by broadcasting ACTION_DOWNLOAD_COMPLETE with
 * an id and then idling the main looper.
 */
package com.fentalio.shoptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.fentalio.shoptv.service.DownloadService;
import com.fentalio.shoptv.service.DownloadService2;
import com.fentalio.shoptv.service.UpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateTest extends AppTest {
    /**
     * The APK address the version file names; its last path segment, shoptv-2.apk, becomes the
     * saved file name.
     */
    private static final String APK = "http://dns.update.example:22002/ClientManagement/update/shoptv-2.apk";

    /**
     * Makes a connected Wi-Fi network the active one before the launch tests start the app.
     */
    private void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Builds a start intent carrying the "url" extra, the same extra AppUpdater sets.
     */
    private static Intent withUrl(Class<?> service, String url) {
        return new Intent().setClassName("com.fentalio.shoptv", service.getName()).putExtra("url", url);
    }

    /** The id that the DownloadManager gave the newest request. */
    private static long newestId() {
        // Reads the static counter that the shadow increments on each enqueue. This means
        // newestId() + 1 belongs to no request yet.
        return ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
    }

    /** The URL of the one request in the DownloadManager. */
    private String enqueued() {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Fails unless exactly one request is queued, so a duplicate enqueue would surface here.
        assertEquals(1, shadowOf(dm).getRequestCount());
        return shadowOf(shadowOf(dm).getRequest(newestId())).getUri().toString();
    }

    private void completed(long id) {
        // Idling right after the broadcast lets the services' receivers run before the caller
        // asserts.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionStartsDownload() throws Exception {
        onWifi();
        launch();

        // The update check runs on launch. The app's default versionCode is below the file's
        // number, so DownloadService starts with the APK address.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        assertEquals(APK, intent.getStringExtra("url"));
    }

    @Test
    public void currentVersionStartsNothing() throws Exception {
        onWifi();
        // With versionCode 2 the file's number is not greater, so no service starts.
        app.versionCode = 2;
        launch();

        // Waiting for the queue to drain ensures the version answer was handled before asserting
        // that nothing started.
        awaitRequests();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadServiceInstallsWhenComplete() {
        Robolectric.buildService(DownloadService.class, withUrl(DownloadService.class, APK)).create().startCommand(0, 1);
        assertEquals(APK, enqueued());

        // Another download on the device completes first.
        completed(newestId() + 1);
        // A completion for an id the service did not enqueue must start no installer.
        assertNull(shadowOf(app).getNextStartedActivity());
        completed(newestId());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The matching id opens the APK saved under download/ in external storage, with the
        // package-archive MIME type.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/shoptv-2.apk")), install.getData());
    }

    @Test
    public void updateServiceDownloadsAndInstalls() throws Exception {
        Robolectric.buildService(UpdateService.class, withUrl(UpdateService.class, APK)).create().startCommand(0, 1);

        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        File apk = new File(Environment.getExternalStorageDirectory(), "boka/shoptv-2.apk");
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // UpdateService writes the APK under boka/ itself; its bytes must match a direct GET of
        // the same URL.
        assertEquals(call("GET", APK, null), new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void videoDownloadsCount() {
        String video = "https://api.videoshop.example/video/menu.mp4";
        // advCount is static and outlives a test, so it is reset before counting.
        MainApp.advCount = 0;
        ServiceController<DownloadService2> service = Robolectric.buildService(DownloadService2.class, withUrl(DownloadService2.class, video));
        service.create().startCommand(0, 1);
        assertEquals(video, enqueued());
        long first = newestId();
        // The second start goes to the same service instance and queues a second download.
        service.withIntent(withUrl(DownloadService2.class, "https://api.videoshop.example/video/promo.mp4")).startCommand(0, 2);

        completed(first);
        completed(newestId() + 1);
        // Only the first video and an unknown id have completed, so the count is 1 and the service
        // keeps running.
        assertEquals(1, MainApp.advCount);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        completed(newestId());
        assertEquals(2, MainApp.advCount);
        // The second video's completion brings the count to 2, after which the service stops
        // itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service must leave no receiver registered for download completion.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }
}
