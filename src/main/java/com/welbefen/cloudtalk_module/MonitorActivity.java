/*
 * Video monitor screen for one house. It reads the house number and title from the launching
 * Intent, builds a MonitorClient with itself as both the context and the IMonitorView, and starts
 * media for that house. The client draws into the layout returned by getVideoLayout and calls
 * onRemoteCancel when the far end ends. Each exit path (top back button, hang-up button, system
 * back, remote cancel) calls StopVideo, and onStop finishes the activity so it does not stay alive
 * in the background.
 */
package com.welbefen.cloudtalk_module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.call.api.IMonitorView;
import com.welbefen.call.api.MonitorClient;

public class MonitorActivity  extends Activity implements IMonitorView {

    private RelativeLayout rlyt_video_area; // 视频显示

    private String houseNo;

    private TextView title_left_btn_back;

    private TextView handOff; //挂断txtview

    private MonitorClient client;
    static final String TAG = "MonitorActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);

        houseNo = getIntent().getStringExtra("houseNo");
        getIntent().getStringExtra("address");
        TextView tv_title = findViewById(R.id.top_title);
        String title = getIntent().getStringExtra("title");
        tv_title.setText(title);
        title_left_btn_back = findViewById(R.id.top_back_btn);
        rlyt_video_area = findViewById(R.id.rlyt_video_area);

        // The client has to exist before the listeners below and before startMedia, since all of
        // them use it.
        client = new MonitorClient(this, this);

        title_left_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                client.StopVideo();
                finish();
            }
        });

        handOff = findViewById(R.id.btn_hang_off);
        handOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                client.StopVideo();
                finish();
            }
        });

        // houseNo is null if the Intent lacked the extra, and it is passed on unchecked.
        client.startMedia(houseNo);
    }

    /**
     * Makes system bars translucent. From Lollipop on, only the navigation bar is changed; on
     * KitKat both the status and navigation bars are; older versions get nothing.
     */
    @SuppressLint("InlinedApi")
    public void setSystemUiVisibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        // Finishing here ends the screen whenever it stops being visible, so returning to the app
        // never shows a leftover monitor.
        finish();
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This runs on every exit, so a button exit calls StopVideo once in its listener and again
        // here while finishing.
        client.StopVideo();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onBackPressed() {
        client.StopVideo();
        super.onBackPressed();
    }

    //monitorview
    @Override
    public void onRemoteCancel() {
        Log.e(TAG, "remote cancel");
        client.StopVideo();
        finish();
    }

    @Override
    public RelativeLayout getVideoLayout() {
        // Container the client places video into. It is assigned in onCreate, so it is null before
        // then.
        return rlyt_video_area;
    }
}
