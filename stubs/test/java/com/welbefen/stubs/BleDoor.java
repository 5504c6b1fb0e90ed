// Stand-in for the BLE door, a device that can't be had here, on Robolectric's Bluetooth shadows.
// It advertises the door service to the phone's scans, takes the GATT connection, offers the service,
// checks each code written to it against its own lists and answers 1 (valid), 2 (expired) or 0 by a
// change of its reply characteristic. It can be set to stay silent or to drop the link after a write.
package com.welbefen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.welbefen.opendoor.UnlockHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class BleDoor {
    public boolean silent;
    public boolean dropLinkAfterWrite;

    private final String address;
    private final Collection<String> validCodes;
    private final Collection<String> expiredCodes;
    private final Handler radio = new Handler(Looper.getMainLooper());

    public BleDoor(String address, Collection<String> validCodes, Collection<String> expiredCodes) {
        this.address = address;
        this.validCodes = validCodes;
        this.expiredCodes = expiredCodes;
        shadowOf(adapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::accept);
    }

    /** Advertises the door service to running and later scans. */
    public void advertise() {
        advertise(address, true);
    }

    /** Advertises a device at the address, with the door service or with none. */
    public static void advertise(String address, boolean door) {
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) (door ? 0x07 : 0xFF)); // complete list of 128-bit service UUIDs
        record.putLong(UnlockHelper.SERVICE_UUID.getLeastSignificantBits()).putLong(UnlockHelper.SERVICE_UUID.getMostSignificantBits());
        BluetoothDevice device = adapter().getRemoteDevice(address);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback scan : scanner.getScanCallbacks()) {
            scan.onScanResult(1, result);
        }
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private byte answer(String code) {
        return (byte) (validCodes.contains(code) ? 1 : expiredCodes.contains(code) ? 2 : 0);
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UnlockHelper.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(UnlockHelper.REPLY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(new BluetoothGattCharacteristic(UnlockHelper.CODE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(reply);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(reply);
        BluetoothGattCallback phone = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                // With silent set, the phone's onCharacteristicWrite is withheld as well as the
                // reply, whereas a real Android GATT stack reports the completion of each
                // acknowledged write.
                if (silent) {
                    return;
                }
                phone.onCharacteristicWrite(g, written, status);
                byte result = answer(new String(written.getValue(), StandardCharsets.UTF_8));
                radio.post(() -> {
                    if (dropLinkAfterWrite) {
                        link.notifyDisconnection(address);
                    } else if (!link.isClosed()) {
                        reply.setValue(new byte[] {result});
                        // The change goes straight to the phone's callback, so it arrives whether
                        // or not the phone has enabled notifications on the reply characteristic;
                        // on Android, onCharacteristicChanged comes only after the client has
                        // enabled them.
                        phone.onCharacteristicChanged(g, reply, reply.getValue());
                    }
                });
            }
        });
        radio.post(() -> link.notifyConnection(address));
    }
}
