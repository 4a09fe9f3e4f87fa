/*
 * Plays a looping list of shop videos from app storage and downloads missing ones one at a time.
 * Once login data is present, loadAdvInfo fetches the video list into vList and getVideoSize asks
 * each source for its byte size. After every request has answered, chkLocalAV moves entries whose
 * local .mp4 already matches into canLs and deletes stale .mp4 files. playV cycles through canLs
 * and reports each play; each normal start also calls downMinAV, which downloads the smallest
 * remaining entry on a worker thread and, on success, hands it to canLs on the main thread. The
 * two buttons step backward and forward through canLs.
 */
package com.fentalio.shoptv.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import butterknife.Bind;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fentalio.shoptv.MainApp;
import com.fentalio.shoptv.R;
import com.fentalio.shoptv.bean.Page;
import com.fentalio.shoptv.bean.ResultTO;
import com.fentalio.shoptv.bean.VedioAdv;
import com.fentalio.shoptv.bean.VedioInfo;
import com.fentalio.shoptv.utils.StringUtil;
import com.fentalio.shoptv.utils.VolleyRequests;
import com.fentalio.shoptv.utils.JsonUtils;
import com.fentalio.shoptv.utils.PrefUtils;
import com.fentalio.shoptv.utils.CommonUtils;
import com.google.gson.reflect.TypeToken;

import callback.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class VideoActivity extends BaseActivity {

    @Bind(R.id.video)
    VideoView videoView;
    @Bind(R.id.btn_1)
    Button btn_1;
    @Bind(R.id.btn_2)
    Button btn_2;
    /**
     * Entries that still need a local file. loadAdvInfo fills it, and it shrinks on failed info
     * requests, on chkLocalAV matches and on each finished or failed download.
     */
    private List<VedioAdv> vList;
    /**
     * Entries whose file in savePath has the expected size; playV reads it by index. It is null
     * until chkLocalAV runs.
     */
    private List<VedioAdv> canLs;
    private String custId;
    private String compId;
    /**
     * App files directory; every download and local check uses it, and each entry's pathName is
     * built from it.
     */
    private String savePath = "";
    private ProgressDialog progressDialog;
    private AlertDialog dialog;
    private Handler handler = new Handler();
    /**
     * True while a download is running. downMinAV returns at once while it is set, so only one
     * download runs at a time. It is cleared on the main thread after a download thread ends.
     */
    private boolean downing = false;
    /**
     * Count of info responses and errors from getVideoSize; chkLocalAV runs when it reaches the
     * number of requests sent.
     */
    int answered = 0;
    /**
     * Set once any video has started. While it is false, a failed download tries the next entry
     * and a finished download starts playback itself.
     */
    boolean hasPlayed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Without the files directory nothing can be saved or played, so setup stops here.
        try {
            savePath = getFilesDir().getAbsolutePath();
        } catch (Exception e) {
            CommonUtils.showToast(this, "无法获取本地存储空间");
            return;
        }
        // custId and compId must already be filled in by initData. If either is empty, the saved
        // shopId is removed and the user is sent back to login.
        if (!StringUtil.isEmpty(custId) && !StringUtil.isEmpty(compId)) {
            loadAdvInfo();
        } else {
            CommonUtils.showToast(this, "获取连锁代码等失败，请重新登录！");
            PrefUtils.remove("shopId", this);
            CommonUtils.startActivity(this, LoginActivity.class);
            finish();
        }
    }

    @Override
    public void initView() {
        // Built once here and reused by download whenever free space is below the next video's
        // size.
        dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("空间不足");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (VideoActivity.this.dialog != null && VideoActivity.this.dialog.isShowing()) {
                    VideoActivity.this.dialog.dismiss();
                }
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("视频缓冲中……");
        progressDialog.show();
        // The controller is attached but hidden, so the video shows without on-screen controls.
        MediaController mediaController = new MediaController(this);
        mediaController.setVisibility(View.INVISIBLE);
        videoView.setMediaController(mediaController);
        // When a video ends, the next one plays with from 0, which also starts the next download.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playV(0);
            }
        });

        btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // curr is already one past the playing video, so subtracting 2 steps back by one.
                // If index 3 is playing, curr is 4, which becomes 2; a value below 0 wraps to the
                // last entry in playV.
                curr = curr - 2;
                playV(1);
            }
        });
        btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // curr already points to the next video, so this skips forward.
                playV(1);
            }
        });
        btn_2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus on btn_2 moves focus straight back to btn_1 and skips forward, so
                // moving focus onto it acts as a skip.
                if (hasFocus) {
                    btn_1.requestFocus();
                    playV(1);
                }
            }
        });
    }

    @Override
    public void initData() {
        custId = PrefUtils.getString("custId", this);
        compId = PrefUtils.getString("compId", this);
    }

    private void loadAdvInfo() {
        // Resets the list and play position before each fetch.
        MainApp.advCount = 0;
        vList = new ArrayList<>();
        curr = 0;
        String listUrl = String.format("https://api.videoshop.example/shop/shopVideo/chain/%1$s/comp/%2$s/getVideoSourceByShop", custId, compId);
        VolleyRequests.sendGet(this, listUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                getResult(response, new TypeToken<ResultTO<List<VedioAdv>>>() {
                }.getType(), new ResultCallback<List<VedioAdv>>() {
                    // A failed result is ignored: nothing further happens and no toast is shown.
                    @Override
                    public void failed(int code) {

                    }

                    @Override
                    public void success(List<VedioAdv> list, Page page) {
                        if (list != null && list.size() > 0) {
                            for (VedioAdv v : list) {
                                String url = v.getSourceUrl();
                                // Entries with an empty URL or a space in it are left out. The
                                // name is the last path segment, so a URL ending in /ads/clip.mp4
                                // gives fileName clip.mp4 and pathName savePath/clip.mp4.
                                if (!StringUtil.isEmpty(url) && !url.contains(" ")) {
                                    String[] parts = url.split("/");
                                    String name = parts[parts.length - 1];
                                    v.setFileName(name);
                                    v.setPathName(savePath + "/" + name);
                                    vList.add(v);
                                }
                            }
                            if (vList != null && vList.size() > 0) {
                                int count = vList.size();
                                // One info request per entry. The list is only checked against
                                // local files after all of them have answered.
                                for (int i = count - 1; i >= 0; i--) {
                                    getVideoSize(i, count);
                                }
                            } else {
                                CommonUtils.showToast(VideoActivity.this, "没有获取到视频列表");
                            }
                        } else {
                            CommonUtils.showToast(VideoActivity.this, "没有获取到视频列表");
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CommonUtils.showToast(VideoActivity.this, "没有获取到视频列表");
            }
        }, null, null, "video");
    }

    private void getVideoSize(final int idx, final int count) {
        // Answers come in any order, so each one changes its own entry and not an index.
        final VedioAdv av = vList.get(idx);
        // The size comes from the source URL with ?avinfo appended, parsed as VedioInfo. The
        // format size is stored as vsize, which chkLocalAV and download both compare against file
        // lengths.
        VolleyRequests.sendGet(this, av.getSourceUrl() + "?avinfo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                answered += 1;
                // An empty body drops the entry from vList, so it is not checked or downloaded in
                // this run. A body that parses without a format keeps the entry with its vsize
                // unchanged.
                if (StringUtil.isEmpty(response)) {
                    vList.remove(av);
                    CommonUtils.showToast(VideoActivity.this, "获取视频信息失败，本次不再获取该视频！");
                } else {
                    VedioInfo vedioInfo = JsonUtils.getInstance().fromJson(response, VedioInfo.class);
                    if (vedioInfo != null && vedioInfo.getFormat() != null)
                        av.setVsize(vedioInfo.getFormat().getSize());
                }
                // The success and error paths both count the answer, so the check starts after the
                // last of the count requests, whichever way it ended.
                if (answered == count) {
                    chkLocalAV();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                answered += 1;
                vList.remove(av);
                CommonUtils.showToast(VideoActivity.this, "获取视频信息失败，本次不再获取该视频！");
                if (answered == count) {
                    chkLocalAV();
                }
            }
        }, null, null, "vedio");
    }

    private int curr;

    /**
     * from 0 marks a normal start (after the list check, a finished video, a first download or a
     * retry) and also starts the next download. from 1 marks a button press and only switches the
     * video.
     */
    public void playV(int from) {
        try {
            // curr wraps in both directions: below 0 it goes to the last entry, and at or past the
            // end it goes back to 0.
            if (curr < 0) {
                curr = canLs.size() - 1;
            }
            if (curr >= canLs.size()) {
                curr = 0;
            }
            VedioAdv nowV = canLs.get(curr);
            if (nowV != null) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                if (from == 0) downMinAV();
                CommonUtils.showToast(this, "播放中---" + nowV.getFileName());
                Log.d("ffffffff--", "循环播放---" + nowV.getFileName());
                hasPlayed = true;
                curr += 1;
                Uri uri = Uri.parse(nowV.getPathName());
                videoView.setVideoURI(uri);
                videoView.start();
                // Each start reports the entry's sourceId to the server.
                sendLog(nowV.getSourceId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (canLs != null && canLs.size() > 0) {
                canLs.remove(curr - 1);
                playV(0);
            }
        }
    }

    /**
     * Fire-and-forget play-count report: the response and any error are ignored, and an exception
     * while sending is swallowed so playback goes on.
     */
    private void sendLog(String sourceId) {
        try {
            VolleyRequests.sendGet(this,
                    String.format("https://api.videoshop.example/shop/shopVideo/chain/%1$s/comp/%2$s/updateVideoPlayCount?sourceId=%3$s", custId, compId, sourceId),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }, null, null,"vedio"
            );
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the main thread up to the space check, then copies the source URL to pathName on a
     * new thread. now is an index into vList at the time of the call.
     */
    private void download(final int now) {
        downing = true;
        final VedioAdv av = vList.get(now);
        StatFs statFs = new StatFs(savePath);
        long available = statFs.getAvailableBytes();
        // Free bytes in savePath are compared with the expected size. The message shows both in
        // whole megabytes by integer division, so 52428800 bytes reads as 50MB.
        if (available < av.getVsize()) {
            Log.d("ffffffff--", "空间不足---" + available);
            String msg = "剩余空间不足，还剩:" + available / 1024 / 1024 + "MB，本视频大小:" + av.getVsize() / 1024 / 1024 + "MB，本次不再提醒，继续为您播放本地已缓存的视频。";
            dialog.setMessage(msg);
            dialog.show();
        } else {
            Log.d("ffffffff--", "下载中---" + av.getFileName());
            CommonUtils.showToast(VideoActivity.this, "下载中--" + av.getFileName());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File videoFile = new File(av.getPathName());
                    InputStream is = null;
                    FileOutputStream os = null;
                    boolean done = false;
                    try {
                        URL url = new URL(av.getSourceUrl());
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        if (videoFile.exists()) {//存在相同名字的文件即删除文件
                            videoFile.delete();
                        }
                        videoFile.createNewFile();
                        //outSteam中参数true是续传的模式，false是重新下载的模式，默认false。
                        os = new FileOutputStream(videoFile, true);
                        is = conn.getInputStream();
                        // Copies in 4 KB chunks until read returns -1. done is set only if the
                        // whole stream was written without an exception.
                        byte[] bytes = new byte[1024 * 4];
                        int length;
                        while ((length = is.read(bytes)) != -1) {
                            os.write(bytes, 0, length);
                        }
                        done = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Before anything has played, a failed download is shown to the user;
                        // after that it fails quietly.
                        if (!hasPlayed)
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CommonUtils.showToast(VideoActivity.this, "获取视频信息失败，本次不再获取该视频！");
                                }
                            }, 100);
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                        // Only a finished download of exactly the expected size moves from vList to
                        // canLs; any other leaves vList. The lists change on the main thread, where
                        // they are read, and downing is cleared there so the next completion can
                        // start another download. If nothing has played yet, playback starts here,
                        // or else the next download does.
                        final boolean complete = done && videoFile.length() == av.getVsize();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downing = false;
                                vList.remove(av);
                                if (complete) canLs.add(av);
                                else if (!hasPlayed) downMinAV();
                            }
                        });
                        // The toast and first playback are posted 100 ms later, after the list
                        // update posted above, so canLs already holds the new entry when playV
                        // runs.
                        if (complete) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CommonUtils.showToast(VideoActivity.this, "下载完成--" + av.getFileName());
                                }
                            }, 100);
                            if (!hasPlayed) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        playV(0);
                                    }
                                }, 100);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    boolean checking = false;

    /**
     * Matches files in savePath against vList by name, ignoring case, and by exact length. For
     * example, clip.mp4 of 1000 bytes matches an entry named CLIP.mp4 with vsize 1000, and that
     * entry moves to canLs.
     */
    private void chkLocalAV() {
        if (checking) return;
        if (vList == null || vList.size() == 0) {
            CommonUtils.showToast(this, "没有获取到视频列表！");
            return;
        }
        canLs = new ArrayList<>();
        checking = true;
        File saveDir = new File(savePath);
        File[] files = saveDir.listFiles();
        boolean contains = false;
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Only .mp4 files are considered. One that matches no entry is deleted, so stale
                // or partial videos do not pile up.
                if (file.getName().endsWith(".mp4")) {
                    contains = false;
                    // Walks backward so that removing index i does not skip the next entry.
                    for (int i = vList.size() - 1; i >= 0; i--) {
                        VedioAdv av = vList.get(i);
                        String fileName = av.getFileName();
                        if (file.getName().equalsIgnoreCase(fileName) && av.getVsize() == file.length()) {
                            canLs.add(av);
                            vList.remove(i);
                            contains = true;
                        }
                    }
                    if (!contains)
                        file.delete();
                }
            }
        }
        // Plays at once if any local file matched. Otherwise the first download starts, and its
        // completion starts playback.
        if (canLs.size() > 0) {
            playV(0);
        } else {
            downMinAV();
        }
    }

    /**
     * Picks the smallest vsize left in vList and downloads it, so short videos become playable
     * first. Ties keep the earlier entry, so sizes [5, 3, 3] pick index 1. Does nothing while a
     * download runs or when vList is null or empty.
     */
    private void downMinAV() {
        if (downing) return;
        if (vList != null && vList.size() > 0) {
            int min = 0;
            for (int i = 0; i < vList.size(); i++) {
                if (vList.get(min).getVsize() > vList.get(i).getVsize())
                    min = i;
            }
            download(min);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
