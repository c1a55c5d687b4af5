/*
 * Scans for Bluetooth LE advertisements and turns matching records into in-range or out-of-range
 * reports for one BlueStoneListener. Scanning uses the ScanCallback API on Lollipop and later and
 * the older LeScanCallback below it. Records are kept only when bytes 8 to 10 carry a fixed
 * marker, and they are grouped by a hex id taken from bytes 11 to 16. Each report goes to the
 * beacon with the strongest average RSSI. Device details and in-range beacon details are posted
 * over HTTP on AsyncTasks. Call setListener after construction, because scanning starts there and
 * every scan path calls the listener.
 */
package melrara.bluestone_sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * BluestoneManager
 * <p/>
 * BLE scanner for Bluestone beacons.
 * <p/>
 * Requirements:
 * You need to implement the BlueStoneListener interface in any activity you
 * want to use the beacons.
 */
public class BluestoneManager extends BroadcastReceiver {

    private static final String TAG = BluetoothManager.class.getClass().getSimpleName();

    /**
     * Request code passed to startActivityForResult when asking the user to turn Bluetooth on.
     */
    private int REQUEST_ENABLE_BT = 1;
    private boolean mScanning;
    private Handler mHandler;
    private Context context;

    private ScanCallback mScanCallback;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private BluetoothLeScanner mLEScanner;
    private BluetoothAdapter mBluetoothAdapter;

    private String bindTargetId;
    /**
     * Scan timeout in milliseconds: 600000 is ten minutes, and updateScanTimeout keeps it within
     * 10000..60000000.
     */
    private long SCAN_PERIOD = 600000;
    /**
     * Stored as a positive magnitude and compared as -rssiIgnore, so the default 55 marks averages
     * below -55 dBm as out of range.
     */
    private int rssiIgnore = 55;
    private int precision = 25;
    /**
     * Time of the last in-range report, used with currentBlueStone to limit repeats of the same
     * beacon to one every 3000 ms.
     */
    private long lastProductUpdate;
    private BlueStone currentBlueStone;
    /**
     * Keyed by the 12-character hex id; entries are added on first sight and no shown code removes
     * them.
     */
    private HashMap<String, BlueStone> products = new HashMap<String, BlueStone>();

    public BluestoneManager(Context context) {
        this.context = context;
        // Starting from the field's initial 25, precision becomes 125.
        this.precision = precision * 5;
        mHandler = new Handler();
        // Registration comes before the adapter check, so state broadcasts arrive even when the
        // constructor returns early.
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Only a toast is shown; construction still goes on.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "BLE Not Supported", Toast.LENGTH_SHORT).show();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Returning here leaves both scan callbacks null and skips the device post.
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        initScanCallback();
        updateDevice();
    }

    @Override
    public void onReceive(Context con, Intent intent) {
        String action = intent.getAction();

        // Only turning-off and on cause action, and only once a listener is set, because stopScan
        // and startScan call it.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    if (mBlueStoneListener != null)
                        stopScan();
                    break;
                case BluetoothAdapter.STATE_ON:
                    if (mBlueStoneListener != null)
                        startScan();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
            }
        }
    }

    private void initScanCallback() {
        // Only the callback for the running API level is created; the other field stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results arrive on a binder thread and are parsed there directly, unlike the
                    // legacy path below.
                    parseScanRecord(result.getScanRecord().getBytes(), result.getRssi(), result.getDevice());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            };
        } else {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseScanRecord(scanRecord, rssi, device);
                        }
                    });
                }
            };
        }
    }

    private void parseScanRecord(byte[] scanRecord, int rssi, BluetoothDevice device) {
        // Each marker byte becomes signed decimal text with a trailing space, and the result must
        // match the literal exactly.
        String startSequence = ByteArrayToString(Arrays.copyOfRange(scanRecord, 8, 11));
        if (!startSequence.equals("83 77 79 "))
            return;

        // On the legacy API, each matching record makes the scan stop and start again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        // Six bytes become twelve lowercase hex characters that identify the beacon.
        bindTargetId = bytesToHex(Arrays.copyOfRange(scanRecord, 11, 17));
        if (!products.containsKey(bindTargetId)) {
            BlueStone newStone = new BlueStone();
            newStone.beacon = bindTargetId;
            products.put(newStone.beacon, newStone);
        }

        BlueStone blueStone = products.get(bindTargetId);
        // Byte 17 is the counter, and the same byte is read below as firmware.
        blueStone.counter = scanRecord[17];
        blueStone.scanRecord = scanRecord;
        blueStone.rssiList.add(new TimedRssi(bindTargetId, rssi, System.currentTimeMillis()));

        //Get strongest RSSI
        int maxRSSI = -160;
        // The search starts at -160. Averages of -70 and -50 select the -50 beacon. If no average
        // exceeds -160, the just-updated beacon stays selected with rssi -160.
        for (BlueStone stone : products.values()) {
            int tempRSSI = stone.averageRssi();
            if (tempRSSI > maxRSSI) {
                maxRSSI = tempRSSI;
                blueStone = stone;
            }
        }
        // From here rssi is the strongest average, and bindTargetId and the firmware, battery and
        // uptime fields come from the selected beacon's last record.
        rssi = maxRSSI;
        bindTargetId = blueStone.beacon;
        scanRecord = blueStone.scanRecord;

        Log.e(TAG, "TEST: " + rssi);

        if (blueStone.ignoreCounter == blueStone.counter) {
        }

        // The same beacon within 3 seconds of its last in-range report is dropped with no
        // callback.
        if (currentBlueStone == blueStone && System.currentTimeMillis() - lastProductUpdate < 3000)
            return;

        // Single bytes become signed decimal strings with a trailing space, so 0x0A gives "10 ".
        String firmware = ByteArrayToString(Arrays.copyOfRange(scanRecord, 17, 18));
        String batt = ByteArrayToString(Arrays.copyOfRange(scanRecord, 18, 19));
        String days = ByteArrayToString(Arrays.copyOfRange(scanRecord, 19, 20));
        String hours = ByteArrayToString(Arrays.copyOfRange(scanRecord, 20, 21));

        // Range select according to tmp rssi average
        if (rssi < -rssiIgnore) {
            // Out-of-range reports neither change currentBlueStone nor post to the server. For
            // example, with rssiIgnore 55 an average of -60 ends here.
            mBlueStoneListener.onBlueStoneCallBack(bindTargetId, false, scanRecord, rssi, batt, firmware, days, hours);
            return;
        }

        // Before switching, the previous beacon's ignoreCounter is set to its latest counter.
        if (currentBlueStone != null)
            currentBlueStone.ignoreCounter = currentBlueStone.counter;

        currentBlueStone = blueStone;
        blueStone.ignoreCounter = blueStone.counter;
        lastProductUpdate = System.currentTimeMillis();

        // The server post comes before the in-range callback.
        updateBlueStone(bindTargetId, batt, firmware, days, hours);
        mBlueStoneListener.onBlueStoneCallBack(bindTargetId, true, scanRecord, rssi, batt, firmware, days, hours);
    }//parseScanRecord

    /**
     * Writes each byte as signed decimal followed by a space, so {-1, 5} gives "-1 5 ". The
     * capacity is only a hint.
     */
    private String ByteArrayToString(byte[] bytes) {
        final StringBuilder hex = new StringBuilder(2 * bytes.length);
        for (final byte b : bytes) {
            hex.append(b + " ");
        }
        return hex.toString();
    }

    final protected static char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Masks each byte to 0..255 and writes the high nibble, then the low one, so {0x0A,
     * (byte)0xFF} gives "0aff".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * onScanStart and onScanStop bracket each scan. The callback's inRange flag comes from
     * comparing the strongest average RSSI with the range set by updateRange.
     */
    public interface BlueStoneListener {
        public void onBlueStoneCallBack(String mac, boolean inRange, byte[] scanRecord, int rssi, String batt, String firmware, String days, String hours);

        public void onScanStop();

        public void onScanStart();
    }

    private BlueStoneListener mBlueStoneListener;

    /**
     * Scanning starts at once, so the listener must be ready before this call.
     */
    public void setListener(BlueStoneListener mBlueStoneListener) {
        this.mBlueStoneListener = mBlueStoneListener;
        startScan();
    }//setListener

    /**
     * Stop the BLE Scan.
     * Please note you need to call this method on your activity onStop() manually.
     * If you don't, the scan keeps running until the scan timeout elapses.
     */
    public void stopScan() {
        // Clearing all handler messages also cancels the pending timeout. The listener is told
        // about the stop before the scan ends and must not be null.
        mHandler.removeCallbacksAndMessages(null);
        mBlueStoneListener.onScanStop();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        else if (mLEScanner != null)
            mLEScanner.stopScan(mScanCallback);
    }//stopScan

    /**
     * Start BLE scan process.
     * This method is called on the setListener so be sure you've implemented the
     * listener before you make the call: manager.setListener(this)
     */
    public void startScan() {

        // The context must be an Activity. After the user turns Bluetooth on, the STATE_ON
        // broadcast restarts scanning through onReceive.
        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // mLEScanner is only assigned here; until then stopScan on API 21+ has no scan to stop.
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // Low-latency mode and an empty filter list mean every advertisement is delivered, and
            // parseScanRecord does the filtering.
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            filters = new ArrayList<ScanFilter>();
        }

        // Stops scanning after SCAN_PERIOD.
        // A new scan, like stopScan, first cancels the timeout of the earlier one.
        mHandler.removeCallbacksAndMessages(null);
        // Any earlier timeout is removed first, so only the latest scan's timeout fires, after
        // SCAN_PERIOD.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBlueStoneListener.onScanStop();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                else
                    mLEScanner.stopScan(mScanCallback);
            }
        }, SCAN_PERIOD);

        mBlueStoneListener.onScanStart();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        else
            mLEScanner.startScan(filters, settings, mScanCallback);
    }//startScan

    /**
     * RSSI to be ignored during scan range tests.
     * Values outside -110..-10 fall back to -55.
     *
     * @param rssi beacons will be reported out of range if the signal strength is lower than the given RSSI.
     */
    public void updateRange(int rssi) {
        // Inputs outside -110..-10 fall back to -55. For example, -70 stores 70 and -5 stores 55.
        if (rssi > -10 || rssi < -110) {
            rssi = -55;
        }

        this.rssiIgnore = -rssi;
    }//updateRange

    /**
     * How long the device will look for beacons.
     * After this timeout is trigger the scan will stop and the OnScanStop() will be called.
     *
     * @param time Time in milliseconds.
     */
    public void updateScanTimeout(long time) {
        // For example, 5000 is below 10000 and becomes 600000.
        if (time < 10000 || time > 60000000) {
            time = 600000;
        }//sets 10 minutes scan if timeout is set to high or very low values.

        this.SCAN_PERIOD = time;
    }//updateScanTimeout

    /**
     * Runs once per construction. The background thread sends model, release, ANDROID_ID and the
     * fixed type, and onPostExecute shows a toast on the UI thread for any reply other than
     * "success".
     */
    private void updateDevice() {
        class UpdateDevice extends AsyncTask<Void, Void, String> {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (!s.equals("success")) {
                    Toast.makeText(context, s, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(Void... v) {

                String model = android.os.Build.MODEL;
                String version = Build.VERSION.RELEASE;
                String uuid = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String type = "Android";

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("uuid", uuid);
                params.put("type", type);
                params.put("model", model);
                params.put("version", version);
                RequestHandlerSQL rh = new RequestHandlerSQL();
                String res = rh.sendPostRequest("http://bluestone.example/merlin/updateDevice.php", params);
                return res;
            }
        }

        UpdateDevice task = new UpdateDevice();
        task.execute();
    }//updateDevice

    /**
     * The local class captures the method's parameters. Trimmed days "3 " and hours "12 " give a
     * time_alive of "3d 12h", and any reply other than "success" is shown as a toast.
     */
    private void updateBlueStone(String mac, String batt, String firmware, String days, String hours) {
        class UpdateBlueStone extends AsyncTask<Void, Void, String> {


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (!s.equals("success")) {
                    Toast.makeText(context, s, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(Void... v) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("mac", mac);
                params.put("firmware", firmware);
                params.put("battery", batt);
                params.put("time_alive", days.trim() + "d " + hours.trim() + "h");


                RequestHandlerSQL rh = new RequestHandlerSQL();
                String res = rh.sendPostRequest("http://bluestone.example/merlin/updateBluestone.php", params);
                return res;
            }
        }
        UpdateBlueStone task = new UpdateBlueStone();
        task.execute();
    }//updateBlueStone
}//BluestoneManager
