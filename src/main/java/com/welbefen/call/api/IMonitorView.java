package com.welbefen.call.api;

import android.widget.RelativeLayout;

/** 监视界面: 视频显示区域, 及门口机挂断的通知 (主线程) */
public interface IMonitorView {
    void onRemoteCancel();

    RelativeLayout getVideoLayout();
}
