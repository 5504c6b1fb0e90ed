/*
 * Runs the Weex host's calls one after another under Robolectric and prints each answer. First
 * comes the BleOpenDoorModule unlock against an advertised BleDoor, then the same code through the
 * BleOpenDoor screen. Last is a CloudTalkModule call: its started intent becomes a
 * MonitorActivity, which is watched for decoded video. Unlock results and frames are posted to the
 * main looper, so every step idles it before reading them.
 */
package com.welbefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.welbefen.bleopendoor_module.BleOpenDoor;
import com.welbefen.bleopendoor_module.BleOpenDoorModule;
import com.welbefen.call.database.DoorBellDbHelper;
import com.welbefen.cloudtalk_module.CloudTalkModule;
import com.welbefen.cloudtalk_module.MonitorActivity;
import com.welbefen.cloudtalk_module.R;
import com.welbefen.ffmpeg.FfmpegTest;
import com.welbefen.stubs.BleDoor;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Weex host's part under Robolectric. Inputs are system properties: example.url (the video
 * server, set as the SDK's debug URL), example.noIn (the house), example.bleCode, example.validCodes and
 * example.expiredCodes (the door stand-in's codes, comma-separated).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Builds a callback that prints the method's name with whatever payload the module answers, so
     * a run's answers appear in order on standard output.
     */
    private static JSCallback print(String method) {
        return data -> System.out.println(method + " -> " + data);
    }

    /**
     * Runs every task queued on the main looper; posted unlock results and decoded frames stay
     * pending until this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws InterruptedException {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(page);
        String bleCode = System.getProperty("example.bleCode", "1234");

        BleOpenDoorModule door = new BleOpenDoorModule();
        door.mWXSDKInstance = instance;
        door.init(print("BleOpenDoorModule.init"));
        // With the defaults the valid list holds 1234, the same as the default bleCode, so an
        // unconfigured run expects the door to open; passing a code from example.expiredCodes
        // takes the expired path instead.
        new BleDoor("00:11:22:33:44:55", Arrays.asList(System.getProperty("example.validCodes", "1234").split(",")),
                Arrays.asList(System.getProperty("example.expiredCodes", "0000").split(","))).advertise();
        door.onUnlock(new JSONObject().fluentPut("bleCode", bleCode), print("BleOpenDoorModule.onUnlock"));
        // Without idling here the result posted by the unlock has not run yet, so getUnlockResult
        // could not see it.
        idle();
        door.getUnlockResult(print("BleOpenDoorModule.getUnlockResult"));
        door.onDestroy();

        BleOpenDoor screen = Robolectric.buildActivity(BleOpenDoor.class).setup().get();
        // init checks this feature; the tests show that with it off init answers errcode 1 and
        // finishes the screen.
        shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        System.out.println("BleOpenDoor.init -> " + screen.init());
        screen.onUnlock(bleCode);
        idle();
        System.out.println("BleOpenDoor.getUnlockResult -> " + screen.getUnlockResult());

        ContentValues debug = new ContentValues();
        debug.put("Enable_DebugMode", 1);
        debug.put("Enable_DoorBell", 1);
        // Debug mode with this URL makes CommonUtils.getServerUrl return it ahead of any saved
        // domain, so the monitor connects to example.url.
        debug.put("Config_DebugMode_Url", System.getProperty("example.url", "http://127.0.0.1:10003"));
        new DoorBellDbHelper(page).insert("tb_config", debug);
        CloudTalkModule talk = new CloudTalkModule();
        talk.mWXSDKInstance = instance;
        talk.init(print("CloudTalkModule.init"));
        // Drops activities started earlier so the next started intent can only come from
        // gotoCalledPage.
        shadowOf(page).clearNextStartedActivities();
        talk.gotoCalledPage(new JSONObject().fluentPut("noIn", System.getProperty("example.noIn", "01020304050607")),
                print("CloudTalkModule.gotoCalledPage"));
        Intent intent = shadowOf(page).getNextStartedActivity();
        // No intent means the call was refused, as the tests show for a 13-character or missing
        // house number.
        if (intent == null) {
            return;
        }
        MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class, intent).setup().get();
        System.out.println("monitor title: " + ((TextView) monitor.findViewById(R.id.top_title)).getText());
        ImageView video = (ImageView) ((RelativeLayout) monitor.findViewById(R.id.rlyt_video_area)).getChildAt(0);
        // At most 1500 rounds of 20 ms, about 30 seconds, ending early once the door side closes
        // the monitor.
        for (int i = 1; i <= 1500 && !monitor.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
            // Every 50th round, about once a second, after a frame is shown; masking drops alpha,
            // so opaque 0xFFDC1E28 prints as DC1E28.
            if (i % 50 == 0 && video.getDrawable() != null) {
                Bitmap frame = ((BitmapDrawable) video.getDrawable()).getBitmap();
                System.out.printf("monitor shows %dx%d video, %d frames decoded, centre colour #%06X%n", frame.getWidth(),
                        frame.getHeight(), FfmpegTest.frameIndex, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2) & 0xFFFFFF);
            }
        }
        System.out.println(monitor.isFinishing() ? "monitor: closed by the door side" : "monitor: hanging up");
        monitor.findViewById(R.id.btn_hang_off).performClick();
    }
}
