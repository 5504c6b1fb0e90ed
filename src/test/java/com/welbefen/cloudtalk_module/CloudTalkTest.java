/*
 * Checks CloudTalkModule's call path: a bad house number is refused, and a valid one stores the
 * house and opens MonitorActivity. The monitor shows video from a loopback socket until hang-off
 * or until the door side ends the call. A VideoServer answers one connection on its own thread
 * while the test thread pumps the main looper, so MonitorClient's handler decodes the frames. The
 * last test checks DoorBellDbHelper's tables and its insert, bulkInsert and update counts.
 */
package com.welbefen.cloudtalk_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.welbefen.call.database.DoorBellDbHelper;
import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.ffmpeg.FfmpegTest;
import com.welbefen.stubs.VideoServer;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudTalkTest {
    /**
     * Fourteen characters; the tests show this is accepted and a 13-character number refused.
     */
    static final String HOUSE = "01020304050607";
    private final List<JSONObject> answers = new ArrayList<>();
    private Activity activity;
    private CloudTalkModule module;
    private DoorBellDbHelper db;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new CloudTalkModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        db = new DoorBellDbHelper(activity);
    }

    /**
     * The debug row goes in before init so getServerUrl, and thus the started monitor, use
     * debugUrl; the returned intent is null when nothing was started.
     */
    private Intent initAndCall(String debugUrl) {
        ContentValues debug = new ContentValues();
        debug.put("Enable_DebugMode", 1);
        debug.put("Enable_DoorBell", 0);
        debug.put("Config_DebugMode_Url", debugUrl);
        db.insert("tb_config", debug);
        module.init(data -> answers.add((JSONObject) data));
        module.gotoCalledPage(new JSONObject().fluentPut("noIn", HOUSE), data -> answers.add((JSONObject) data));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shortHouseNumberAnswersErrorAndOpensNothing() {
        module.gotoCalledPage(new JSONObject().fluentPut("noIn", "0102030405060"), data -> answers.add((JSONObject) data));
        module.gotoCalledPage(new JSONObject(), data -> answers.add((JSONObject) data));
        assertEquals("1", answers.get(0).getString("errcode"));
        assertEquals("1", answers.get(1).getString("errcode"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void initThenCallOpensTheMonitorForTheHouseOnTheDebugServer() {
        Intent intent = initAndCall("http://127.0.0.1:10003");
        assertEquals("0", answers.get(0).getString("errcode"));
        assertEquals(MonitorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(HOUSE, intent.getStringExtra("houseNo"));
        assertEquals(HOUSE, CommonUtils.getHouseNo(activity));
        assertEquals(1, CommonUtils.getSeqNo(activity));
        assertEquals("http://127.0.0.1:10003", CommonUtils.getServerUrl(activity));

        ContentValues off = new ContentValues();
        off.put("Enable_DebugMode", 0);
        db.update("tb_config", off, null, null);
        // With debug mode off the URL falls back to Domain_Ip, which the test expects init to have
        // stored.
        assertEquals("http://203.0.113.10:10003", CommonUtils.getServerUrl(activity));
    }

    private VideoServer server;
    private Thread line;
    private MonitorActivity monitor;

    private void watch(int frames, int gap) throws Exception {
        // One solid colour, 0xDC1E28, so any pixel of a decoded frame can be compared with it.
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 48; i++) {
            picture.setRGB(i % 64, i / 64, 0xDC1E28);
        }
        server = new VideoServer(picture, frames);
        server.gap = gap;
        // Port 0 lets the system pick a free loopback port, with a backlog of 1. The thread
        // accepts exactly one connection, the monitor's, and try-with-resources closes the
        // listener after.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        line = new Thread(() -> {
            try (ServerSocket l = listener) {
                server.call(l.accept());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        line.start();
        // The intent the call started carries the listener's port through the debug URL.
        monitor = Robolectric.buildActivity(MonitorActivity.class, initAndCall("http://127.0.0.1:" + listener.getLocalPort())).setup().get();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 60 seconds, idling every 20 ms so frames and the end-of-call message get
        // handled; on timeout it simply returns and the assertions that follow fail.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void monitorShowsTheDoorVideoAndHangUpEndsTheCall() throws Exception {
        watch(100, 100);
        waitFor(() -> FfmpegTest.frameIndex > 0);
        assertEquals(HOUSE, server.houseNo);
        // The server received the stored House_Seq 1 as the character '1'.
        assertEquals('1', server.seq);
        assertEquals(HOUSE, ((TextView) monitor.findViewById(R.id.top_title)).getText().toString());
        ImageView video = (ImageView) ((RelativeLayout) monitor.findViewById(R.id.rlyt_video_area)).getChildAt(0);
        int pixel = ((BitmapDrawable) video.getDrawable()).getBitmap().getPixel(32, 24);
        // H.264 is lossy and the colour passes through YUV, so the check allows a summed channel
        // difference below 12 rather than exact equality.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 0xDC) + Math.abs(Color.green(pixel) - 0x1E)
                + Math.abs(Color.blue(pixel) - 0x28) < 12);

        monitor.findViewById(R.id.btn_hang_off).performClick();
        assertTrue(monitor.isFinishing());
        // Hang-off ends the connection, so the server thread should finish within 5 seconds.
        line.join(5000);
        assertFalse(line.isAlive());
    }

    @Test
    public void callFromTheDoorSideClosesTheMonitorAfterAThousandFastFrames() throws Exception {
        // Sends 1001 frames back to back; the monitor is expected to finish with no hang-off
        // click.
        watch(1001, 0);
        waitFor(() -> monitor.isFinishing());
        assertTrue(monitor.isFinishing());
        line.join(5000);
        assertFalse(line.isAlive());
    }

    @Test
    public void dbHelperHasTheSchemaAndRoundTrips() {
        Cursor tables = db.query("SELECT count(*) FROM sqlite_master WHERE name LIKE 'tb_%'");
        tables.moveToFirst();
        assertEquals(7, tables.getInt(0));
        tables.close();
        ContentValues call = new ContentValues();
        call.put("Is_Call_In", 1);
        assertEquals(1, db.insert("tb_call", call));
        assertEquals(2, db.bulkInsert("tb_call", new ContentValues[] {call, call}));
        call.put("Call_Comment", "missed");
        // Call_Id 2 is one of the three rows inserted, so exactly one row gets the comment and the
        // query below finds one.
        assertEquals(1, db.update("tb_call", call, "Call_Id = ?", new String[] {"2"}));
        Cursor calls = db.query("SELECT Call_Comment FROM tb_call WHERE Call_Comment IS NOT NULL");
        assertEquals(1, calls.getCount());
        calls.moveToFirst();
        assertEquals("missed", calls.getString(0));
        calls.close();
    }
}
