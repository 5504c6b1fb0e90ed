/*
 * Checks BleOpenDoorModule, its UnlockHelper and the BleOpenDoor screen under Robolectric against
 * a BleDoor that accepts 1234 and reports 0000 as expired. Every module answer is appended to
 * answers. Each test compares the last errmsg or errcode with the text given for an UnlockHelper
 * result. Results are posted to the main looper and appear only after it is idled.
 */
package com.welbefen.bleopendoor_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.welbefen.stubs.BleDoor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorTest {
    private final List<JSONObject> answers = new ArrayList<>();
    private BleOpenDoorModule module;
    private BleDoor door;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new BleOpenDoorModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        // init's own answer also lands in answers, so checks index from the end.
        module.init(data -> answers.add((JSONObject) data));
        door = new BleDoor("00:11:22:33:44:55", Arrays.asList("1234"), Arrays.asList("0000"));
    }

    private String open(String code) {
        module.onUnlock(new JSONObject().fluentPut("bleCode", code), data -> answers.add((JSONObject) data));
        return result();
    }

    /**
     * Idles first so the posted unlock result runs, then appends getUnlockResult's answer and
     * returns its errmsg.
     */
    private String result() {
        shadowOf(Looper.getMainLooper()).idle();
        module.getUnlockResult(data -> answers.add((JSONObject) data));
        return answers.get(answers.size() - 1).getString("errmsg");
    }

    @Test
    public void opensDoorForValidCodeFromJs() {
        door.advertise();
        assertEquals("开门成功", open("1234"));
        assertEquals(0, answers.get(answers.size() - 1).getIntValue("errcode"));
        // No idle here: the new attempt's result is still queued, and the test expects an answer
        // without errcode rather than the earlier success.
        module.onUnlock(new JSONObject().fluentPut("bleCode", "9999"), data -> answers.add((JSONObject) data));
        module.getUnlockResult(data -> answers.add((JSONObject) data));
        assertNull(answers.get(answers.size() - 1).get("errcode"));
    }

    @Test
    public void reportsWrongAndExpiredCodesAndTriesTheNextAfterAWrongOne() {
        door.advertise();
        assertEquals("蓝牙开门码错误", open("9999"));
        assertEquals("蓝牙开门码过期", open("0000"));
        // Calling the helper directly with a wrong code and then the valid one exercises the retry
        // on a 0 reply.
        module.unlockHelper.unLock(new String[] {"9999", "1234"});
        assertEquals("开门成功", result());
    }

    @Test
    public void reportsMissingCodeAndMissingDoor() {
        // The empty code is dropped, leaving none (result 3). With nothing advertised the result
        // is 5, and a device without the door service gives 8.
        module.unlockHelper.unLock(new String[] {""});
        assertEquals("无蓝牙开门码", result());
        assertEquals("未扫描到门禁蓝牙", open("1234"));
        BleDoor.advertise("66:77:88:99:AA:BB", false);
        assertEquals("未找到指定门禁蓝牙", open("1234"));
    }

    @Test
    public void reportsSilentDoorAfterFiveSecondsAndDroppedLink() {
        door.advertise();
        door.silent = true;
        open("1234");
        // Advancing the clock 5 seconds runs UnlockHelper's timeout, giving result 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("数据发送超时", result());
        door.silent = false;
        door.dropLinkAfterWrite = true;
        assertEquals("数据发送成功，未收到门禁蓝牙回应但蓝牙连接已断开", open("1234"));
    }

    @Test
    public void emptyOrMissingBleCodeGetsTheErrorAnswer() {
        open("");
        // size() - 2 because result() appends getUnlockResult's answer after the onUnlock answer.
        assertEquals("1", answers.get(answers.size() - 2).getString("errcode"));
        assertEquals("蓝牙开门失败，请传入正确的蓝牙开门码", answers.get(answers.size() - 2).getString("errmsg"));
        open(null);
        assertEquals("1", answers.get(answers.size() - 2).getString("errcode"));
    }

    @Test
    public void screenChecksBleSupportAndOpensTheDoor() {
        BleOpenDoor screen = Robolectric.buildActivity(BleOpenDoor.class).setup().get();
        shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(1, screen.init().getIntValue("errcode"));
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(BleOpenDoor.class).setup().get();
        shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(0, screen.init().getIntValue("errcode"));
        door.advertise();
        screen.onUnlock("1234");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", screen.getUnlockResult());
        screen.onUnlock("9999");
        // Without idling, the new attempt has no result yet, so the screen returns an empty
        // string, not the earlier 1.
        assertEquals("", screen.getUnlockResult());
    }

    @Test
    public void aesEncryptCutsToPlainLengthAndDecryptKeysWithEightBytes() throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        // The expected decryption key is the 8-byte text padded with zeros to 16 bytes; plain
        // "AES" gives the provider's default ECB mode with PKCS5 padding.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf("placehol".getBytes(), 16), "AES"));
        assertEquals("open", AesUtils.aesDecrypt(Base64.encodeToString(cipher.doFinal("open".getBytes()), Base64.URL_SAFE)));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("placeholderkey16".getBytes(), "AES"));
        // Encryption uses a 16-byte key and keeps only as many cipher bytes as the plaintext has:
        // "open" yields one 16-byte block, of which the first 4 are URL-safe Base64 encoded.
        assertEquals(Base64.encodeToString(Arrays.copyOf(cipher.doFinal("open".getBytes()), 4), Base64.URL_SAFE), AesUtils.aesEncrypt("open"));
    }
}
