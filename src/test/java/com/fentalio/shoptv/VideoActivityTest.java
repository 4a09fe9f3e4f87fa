/*
 * Runs VideoActivity against the server's video lists for several accounts. It checks which files
 * land in app storage, the order they play in, and how the screen handles low space or missing
 * data. Free space is set through ShadowStatFs. Playback is observed through the VideoView
 * shadow's current URI, which is an absolute path in the files directory.
 */
package com.fentalio.shoptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.VideoView;

import com.fentalio.shoptv.activity.LoginActivity;
import com.fentalio.shoptv.activity.VideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

public class VideoActivityTest extends AppTest {
    /**
     * Play-count address; the account codes FT001 and 01 are fixed in its path, and the sourceId
     * is appended.
     */
    private static final String COUNT = "https://api.videoshop.example/shop/shopVideo/chain/FT001/comp/01/updateVideoPlayCount?sourceId=";

    private Activity activity;
    private ShadowVideoView video;

    private void start() {
        activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        video = shadowOf((VideoView) activity.findViewById(R.id.video));
    }

    private void awaitPlaying(String file) throws InterruptedException {
        String path = new File(app.getFilesDir(), file).getAbsolutePath();
        await(() -> path.equals(video.getVideoURIString()));
    }

    private static int playCount(String sourceId) throws Exception {
        String answer = call("GET", COUNT + sourceId, null);
        // Pulls the digits after "result": out of the JSON with a regex, so it relies on that
        // field being a plain number.
        return Integer.parseInt(answer.replaceAll(".*\"result\":(\\d+).*", "$1"));
    }

    @Test
    public void downloadsSmallestFirstAndPlaysInOrder() throws Exception {
        save("custId", "FT001", "compId", "01");
        // Registers free blocks for the files directory. Without this, as shortOfSpaceShowsDialog
        // shows, free space reads as 0MB.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
        int played = playCount("V2");
        start();

        awaitPlaying("menu.mp4");
        assertEquals(3072, new File(app.getFilesDir(), "menu.mp4").length());
        awaitRequests();
        // The server's count for V2 rose by two while playback started.
        assertEquals(played + 2, playCount("V2"));

        await(() -> "下载完成--promo.mp4".equals(ShadowToast.getTextOfLatestToast()));
        // Ending the current video moves on to promo.mp4, which has finished downloading by now.
        video.getOnCompletionListener().onCompletion(null);
        awaitPlaying("promo.mp4");

        await(() -> "下载完成--welcome.mp4".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.btn_2).performClick();
        awaitPlaying("welcome.mp4");
        // btn_2 steps forward and btn_1 steps back through menu, promo and welcome, wrapping at
        // the ends: from promo, two btn_2 presses reach welcome and then menu.
        activity.findViewById(R.id.btn_1).performClick();
        awaitPlaying("promo.mp4");
        activity.findViewById(R.id.btn_2).performClick();
        activity.findViewById(R.id.btn_2).performClick();
        awaitPlaying("menu.mp4");
        // Giving btn_2 focus also advances, here from menu to promo, and focus then ends on btn_1.
        activity.findViewById(R.id.btn_2).requestFocus();
        awaitPlaying("promo.mp4");
        assertTrue(activity.findViewById(R.id.btn_1).hasFocus());
    }

    @Test
    public void unreachableVideoIsLeftOut() throws Exception {
        save("custId", "FT003", "compId", "03");
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
        start();

        // FT003's list includes a video that cannot be fetched. It is left out, and menu.mp4 still
        // downloads and plays.
        awaitPlaying("menu.mp4");
        assertEquals(3072, new File(app.getFilesDir(), "menu.mp4").length());
    }

    @Test
    public void keepsMatchingCacheAndDeletesOthers() throws Exception {
        save("custId", "FT001", "compId", "01");
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
        // A cached welcome.mp4 of the listed size is kept byte for byte. The wrongly sized
        // promo.mp4 and the unlisted old.mp4 are removed.
        byte[] cached = new byte[6144];
        File welcome = new File(app.getFilesDir(), "welcome.mp4");
        Files.write(welcome.toPath(), cached);
        File promo = new File(app.getFilesDir(), "promo.mp4");
        Files.write(promo.toPath(), new byte[100]);
        File stray = new File(app.getFilesDir(), "old.mp4");
        Files.write(stray.toPath(), new byte[10]);
        start();

        // welcome.mp4 plays first because it is already on disk before any download finishes.
        awaitPlaying("welcome.mp4");
        assertFalse(stray.exists());
        assertArrayEquals(cached, Files.readAllBytes(welcome.toPath()));
        await(() -> "下载完成--menu.mp4".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(promo.exists());
    }

    @Test
    public void shortOfSpaceShowsDialog() throws Exception {
        save("custId", "FT001", "compId", "01");
        start();

        // With no stats registered, both sizes show as 0MB. The dialog appears and menu.mp4 is
        // never written.
        String space = "剩余空间不足，还剩:0MB，本视频大小:0MB，本次不再提醒，继续为您播放本地已缓存的视频。";
        await(() -> space.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(new File(app.getFilesDir(), "menu.mp4").exists());
    }

    @Test
    public void withoutCodesOrVideos() throws Exception {
        start();
        // With no saved custId or compId, the screen toasts, opens LoginActivity and finishes.
        assertEquals("获取连锁代码等失败，请重新登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        save("custId", "FT002", "compId", "02");
        start();
        // FT002 has codes but the server lists no videos for it, so only a toast appears and the
        // screen stays open.
        await(() -> "没有获取到视频列表".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
