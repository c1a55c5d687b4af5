/*
 * Stand-in for Bluestone beacons: no device can be had here. Hands one advert, a scan record heard
 * at a given RSSI, to every BLE scan running on the phone's adapter, through Robolectric's shadow
 * scanner. The advertising device's address is the beacon id, bytes 11..16 of the record.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import static org.robolectric.Shadows.shadowOf;

public final class Beacons {

    public static void advertise(byte[] record, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        StringBuilder address = new StringBuilder();
        for (int i = 11; i < 17; i++)
            address.append(String.format(i == 11 ? "%02X" : ":%02X", record[i]));
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address.toString()),
                ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        // Every running scan gets the result whatever filters it was started with, unlike Android,
        // which applies a scan's ScanFilters.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
}
