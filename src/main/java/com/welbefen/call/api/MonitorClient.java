/*
 * Shows a door's video. startMedia adds a full-size ImageView to the video area, installs a
 * main-thread handler in FfmpegTest and starts a VideoTcpClient to the server from
 * CommonUtils.getServerUrl. A what 1 message carries one encoded frame to decode and show, and
 * what 2 ends the call through onRemoteCancel.
 */
package com.welbefen.call.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.ffmpeg.FfmpegTest;
import com.welbefen.ffmpeg.tcp.VideoTcpClient;

/** 监视: 连接视频服务器, 把收到的 H.264 帧解码显示在视频区域 */
public class MonitorClient {
    static final String TAG = "MonitorClient";

    private final Context context;
    private final IMonitorView view;
    private ImageView imageView;
    private VideoTcpClient tcpClient;

    public MonitorClient(Context context, IMonitorView view) {
        this.context = context;
        this.view = view;
    }

    public void startMedia(String houseNo) {
        Log.i(TAG, "monitor " + houseNo);
        imageView = new ImageView(context);
        view.getVideoLayout().addView(imageView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The handler lives in a static field, so a later startMedia replaces this one.
        FfmpegTest.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Bitmap frame = FfmpegTest.decodeFrame((byte[]) msg.obj);
                    // A frame that could not be decoded leaves the last picture on screen.
                    if (frame != null) {
                        imageView.setImageBitmap(frame);
                    }
                } else if (msg.what == 2) {
                    view.onRemoteCancel();
                }
            }
        };
        // Host and port come from the stored URL; a URL without a port gives Uri.getPort() -1.
        Uri server = Uri.parse(CommonUtils.getServerUrl(context));
        tcpClient = new VideoTcpClient(server.getHost(), server.getPort(), context);
        tcpClient.start();
    }

    public void StopVideo() {
        // A second call finds the client null and does nothing.
        if (tcpClient != null) {
            tcpClient.disconnect();
            tcpClient = null;
        }
    }
}
