/*
 * Tests BluestoneManager under Robolectric: setUp starts the local server before anything sends,
 * then makes the phone BLE-capable with Bluetooth on; tests drive managers through setListener,
 * scan calls, adverts from Beacons, state broadcasts and looper time, then check the recorded
 * listener calls, running scans, toasts and the server's records.
 */
package melrara.bluestone_sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.Beacons;
import stubs.BluestoneServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluestoneManagerTest {

    /**
     * Beacon ids; the listener's mac is expected in this same lowercase, colon-free form.
     */
    private static final String A = "0af00b1c2d3e";
    private static final String B = "b100000000b2";

    private final List<String> calls = new ArrayList<>();
    /**
     * Records each callback as one string, reports as mac|in or out|rssi|batt|firmware|days|hours,
     * so tests compare whole call sequences.
     */
    private final BluestoneManager.BlueStoneListener listener = new BluestoneManager.BlueStoneListener() {
        @Override
        public void onBlueStoneCallBack(String mac, boolean inRange, byte[] scanRecord, int rssi,
                                        String batt, String firmware, String days, String hours) {
            calls.add(String.join("|", mac, inRange ? "in" : "out", "" + rssi, batt, firmware, days, hours));
        }

        @Override
        public void onScanStop() {
            calls.add("stop");
        }

        @Override
        public void onScanStart() {
            calls.add("start");
        }
    };
    private BluestoneServer server;
    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws IOException {
        server = new BluestoneServer();
        // AsyncTask background work then runs at once on the calling thread, so tests read the
        // server's maps right after an advert without idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.setupActivity(Activity.class);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Expected as the device's uuid, the key of server.devices.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An advert of beacon id (12 hex characters) as a Bluestone beacon sends it. */
    private static byte[] advert(String id, int firmware, int battery, int days, int hours) {
        byte[] record = new byte[31];
        byte[] head = {2, 1, 6, 0x1B, (byte) 0xFF, 0x59, 0, 0, 'S', 'M', 'O'};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 6; i++)
            record[11 + i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
        record[17] = (byte) firmware;
        record[18] = (byte) battery;
        record[19] = (byte) days;
        record[20] = (byte) hours;
        return record;
    }

    /**
     * One callback per running scan, so the size counts running scans.
     */
    private Set<?> scans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    /**
     * With Bluetooth on, the manager is already scanning here; calls is cleared so its "start"
     * stays out of the test's expected list.
     */
    private BluestoneManager scanning() {
        BluestoneManager manager = new BluestoneManager(activity);
        manager.setListener(listener);
        calls.clear();
        return manager;
    }

    @Test
    public void creationFollowsBluetoothStateAndToastsWhatThePhoneLacks() {
        // Without Bluetooth support the string resource is toasted and no device reaches the
        // server.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        new BluestoneManager(activity);
        assertEquals(activity.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(server.devices.isEmpty());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // With no BLE the toast is a literal text, yet the manager still registers for state
        // changes.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BluestoneManager manager = new BluestoneManager(activity);
        assertEquals("BLE Not Supported", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.getApplication())
                .getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).contains(manager));
    }

    @Test
    public void creationReportsThePhone() {
        new BluestoneManager(activity);
        shadowOf(getMainLooper()).idle();
        assertEquals(Map.of("uuid", "phone-1", "type", "Android", "model", Build.MODEL, "version", Build.VERSION.RELEASE),
                server.devices.get("phone-1"));
        // No toast at all: a "success" reply is expected to show nothing.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedReportIsToasted() {
        // The stopped server's port refuses connections, so RequestHandlerSQL returns its "Request
        // failed: " text, which the test expects as the toast.
        server.stop();
        new BluestoneManager(activity);
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Request failed"));
    }

    @Test
    public void setListenerAsksForBluetoothWhenOffElseScansUntilTheTimeout() {
        // With Bluetooth off, setListener asks to enable it with request code 1 and neither scans
        // nor calls the listener.
        shadowOf(adapter).setEnabled(false);
        BluestoneManager manager = new BluestoneManager(activity);
        manager.setListener(listener);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);
        assertTrue(calls.isEmpty() && scans().isEmpty());

        shadowOf(adapter).setEnabled(true);
        manager.setListener(listener);
        assertEquals(List.of("start"), calls);
        assertEquals(1, scans().size());
        // The default timeout is 600000 ms: the scan still runs at 599999 ms and ends, with
        // "stop", one millisecond later.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(599999));
        assertEquals(1, scans().size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("start", "stop"), calls);
        assertTrue(scans().isEmpty());
    }

    @Test
    public void scanTimeoutIsSetInMillisecondsWithinBounds() {
        BluestoneManager manager = new BluestoneManager(activity);
        // 20000 ms is kept: the scan is gone after exactly that.
        manager.updateScanTimeout(20000);
        manager.setListener(listener);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20000));
        assertTrue(scans().isEmpty());

        // After 9999 the scan lasts 600000 ms, so neither 9999 nor the earlier 20000 is in force.
        manager.updateScanTimeout(9999);
        manager.startScan();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(599999));
        assertEquals(1, scans().size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(scans().isEmpty());
    }

    @Test
    public void stopScanEndsTheScanAndItsTimeout() {
        BluestoneManager manager = scanning();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        manager.stopScan();
        assertEquals(List.of("stop"), calls);
        assertTrue(scans().isEmpty());
        manager.startScan();
        // The first scan's timeout, due at 600000 ms, falls in this wait; the scan still running
        // at 600999 shows stopScan cancelled it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(599999));
        assertEquals(1, scans().size());

        shadowOf(adapter).setEnabled(false);
        // A manager that never scanned, Bluetooth being off, still reports "stop".
        BluestoneManager neverScanned = new BluestoneManager(activity);
        neverScanned.setListener(listener);
        neverScanned.stopScan();
        assertEquals(List.of("stop", "start", "stop"), calls);
    }

    @Test
    public void detectionReportsTheStrongestAverageOncePer3Seconds() {
        scanning();
        byte[] other = advert(A, 3, 87, 1, 7);
        // Byte 10 ends the "SMO" header; once changed, the record is not a match and even -40
        // gives no call.
        other[10] = 'X';
        Beacons.advertise(other, -40);
        assertTrue(calls.isEmpty());

        Beacons.advertise(advert(B, 2, 50, 0, 1), -70);
        Beacons.advertise(advert(B, 2, 50, 0, 1), -80);
        Beacons.advertise(advert("c00000000000", 9, 9, 9, 9), -90);
        Beacons.advertise(advert(A, -3, 87, 1, 7), -40);
        Beacons.advertise(advert(A, -3, 87, 1, 7), -40);
        Beacons.advertise(advert(B, 2, 50, 0, 1), -70);
        // Six matching adverts give four reports: B's -70 and -80 average -75, c at -90 never
        // shows, A at -40 is in range, and each string value ends in a space, with firmware byte
        // -3 reading as signed.
        assertEquals(List.of(B + "|out|-70|50 |2 |0 |1 ", B + "|out|-75|50 |2 |0 |1 ",
                B + "|out|-75|50 |2 |0 |1 ", A + "|in|-40|87 |-3 |1 |7 "), calls);
    }

    @Test
    public void anInRangeBeaconIsReportedToTheServer() {
        scanning();
        Beacons.advertise(advert(B, 2, 50, 0, 1), -70);
        // B at -70 is out of the default range and is not posted; A at -40 is posted, and
        // time_alive joins days and hours as "1d 7h".
        assertTrue(server.bluestones.isEmpty());
        Beacons.advertise(advert(A, 3, 87, 1, 7), -40);
        assertEquals(Map.of("mac", A, "firmware", "3 ", "battery", "87 ", "time_alive", "1d 7h"), server.bluestones.get(A));
    }

    @Test
    public void rangeIsTheRssiBelowWhichBeaconsAreOut() {
        BluestoneManager manager = scanning();
        manager.updateRange(-75);
        Beacons.advertise(advert(B, 2, 50, 0, 1), -70);
        // -75 put B at -70 in range; now A at -60 is out, so neither -111 nor -75 is in force.
        manager.updateRange(-111);
        Beacons.advertise(advert(A, 3, 87, 1, 7), -60);
        assertEquals(List.of(B + "|in|-70|50 |2 |0 |1 ", A + "|out|-60|87 |3 |1 |7 "), calls);
    }

    @Test
    public void scanningFollowsBluetoothOnceAListenerIsSet() {
        Intent turningOff = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF);
        // This manager has no listener; the single scan after STATE_ON shows it starts none on
        // broadcasts.
        new BluestoneManager(activity);
        activity.sendBroadcast(turningOff);
        shadowOf(getMainLooper()).idle();

        scanning();
        // Turning off ends the scan with "stop"; STATE_ON then restarts exactly one.
        activity.sendBroadcast(turningOff);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("stop"), calls);
        assertTrue(scans().isEmpty());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("stop", "start"), calls);
        assertEquals(1, scans().size());
    }
}
