/*
 * Opens a door over BLE, one attempt per unLock call. The scan records every device seen and,
 * separately, those advertising SERVICE_UUID. unLock checks the codes and devices, arms a 5-second
 * timeout and connects to the first such door. The GATT callbacks enable reply notifications and
 * write one code at a time. finish closes the connection and posts one result code to the main
 * thread. init must run before startBleScan and unLock, and a listener must be set before a result
 * is reported.
 */
package com.welbefen.opendoor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 蓝牙开门: 扫描门禁, 连接后把开门码写入门禁的开门码特征, 门禁以一个字节的通知回应 (1 开门, 0 码错误, 2 码过期)
 */
public class UnlockHelper {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CODE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID REPLY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final long SEND_TIMEOUT_MS = 5000;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds every scanned device, door or not, which lets unLock tell result 5 (nothing seen) from
     * 8 (devices seen, none a door).
     */
    private final Map<String, BluetoothDevice> devices = new HashMap<>();
    /**
     * Keeps insertion order, so unLock connects to the door seen first.
     */
    private final Set<String> doors = new LinkedHashSet<>();
    private UnLockCallBack callBack;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private List<String> codes;
    /**
     * True once a code write was accepted; only then does a disconnect count as result 7,
     * otherwise the timeout reports 6.
     */
    private boolean written;
    private final Runnable timeout = () -> finish(6);

    public UnlockHelper(Activity activity) {
        this.activity = activity;
    }

    public void setOnUnlockListener(UnLockCallBack callBack) {
        this.callBack = callBack;
    }

    public void init() {
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
    }

    public void startBleScan() {
        adapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    /**
     * Empty and null codes are dropped first, so {""} reports 3. The old connection is closed and
     * written reset before connecting, and the timeout is armed first, so a door that never
     * answers ends with 6 after 5000 ms.
     */
    public synchronized void unLock(String[] unlockCodes) {
        codes = new ArrayList<>();
        for (String code : unlockCodes) {
            if (code != null && code.length() > 0) {
                codes.add(code);
            }
        }
        if (codes.isEmpty()) {
            finish(3);
        } else if (devices.isEmpty()) {
            finish(5);
        } else if (doors.isEmpty()) {
            finish(8);
        } else {
            closeGatt();
            written = false;
            handler.postDelayed(timeout, SEND_TIMEOUT_MS);
            gatt = devices.get(doors.iterator().next()).connectGatt(activity, false, gattCallback);
        }
    }

    public synchronized void release() {
        handler.removeCallbacks(timeout);
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        closeGatt();
    }

    private synchronized void finish(int result) {
        handler.removeCallbacks(timeout);
        closeGatt();
        // The listener runs later on the main thread, outside this lock; clearing gatt makes late
        // callbacks from the closed connection fail their g != gatt checks.
        handler.post(() -> callBack.onUnlockResult(result));
    }

    private void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    private synchronized void writeCode(BluetoothGatt g) {
        BluetoothGattCharacteristic code = g.getService(SERVICE_UUID).getCharacteristic(CODE_UUID);
        // Removing the code means each is sent at most once; written stays false when the write is
        // refused.
        code.setValue(codes.remove(0).getBytes(StandardCharsets.UTF_8));
        written = g.writeCharacteristic(code);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            synchronized (UnlockHelper.this) {
                String address = result.getDevice().getAddress();
                devices.put(address, result.getDevice());
                ScanRecord record = result.getScanRecord();
                if (record != null && record.getServiceUuids() != null
                        && record.getServiceUuids().contains(new ParcelUuid(SERVICE_UUID))) {
                    doors.add(address);
                }
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Ignores callbacks from a connection already closed or replaced.
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && written) {
                finish(7);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (g == gatt && service != null) {
                g.setCharacteristicNotification(service.getCharacteristic(REPLY_UUID), true);
                writeCode(g);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] answer = characteristic.getValue();
            if (g != gatt || !REPLY_UUID.equals(characteristic.getUuid()) || answer == null || answer.length == 0) {
                return;
            }
            // Example: codes {9999, 1234} with only 1234 valid. The door answers 0 to 9999, 1234
            // is still queued and gets written, the door answers 1, and finish(1) reports success.
            // A 0 with no codes left is reported as 0.
            if (answer[0] == 0 && !codes.isEmpty()) {
                writeCode(g);
            } else {
                finish(answer[0]);
            }
        }
    };
}
