/*
 * Shows the SDK in use: the Activity fills its screen with a TextView, creates a BluestoneManager,
 * sets its range and scan timeout, then becomes its listener and appends one line for each beacon
 * report and each scan start or stop.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import melrara.bluestone_sdk.BluestoneManager;

/**
 * Example: an Activity that uses the SDK and shows each of its callbacks as a line of text.
 */
public class ExampleActivity extends Activity implements BluestoneManager.BlueStoneListener {

    TextView log;
    private BluestoneManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = new TextView(this);
        setContentView(log);
        manager = new BluestoneManager(this);
        manager.updateRange(-70);
        manager.updateScanTimeout(60000);
        // With Bluetooth on, setListener starts the scan at once, so range and timeout are set
        // before it to apply to that first scan.
        manager.setListener(this);
    }

    @Override
    protected void onStop() {
        manager.stopScan();
        super.onStop();
    }

    @Override
    public void onBlueStoneCallBack(String mac, boolean inRange, byte[] scanRecord, int rssi, String batt, String firmware, String days, String hours) {
        // Reported strings end in a space, as in "87 ", hence the trims.
        show(mac + (inRange ? " in range" : " out of range") + ", rssi " + rssi + ", battery " + batt.trim()
                + ", firmware " + firmware.trim() + ", alive " + days.trim() + "d " + hours.trim() + "h");
    }

    @Override
    public void onScanStop() {
        show("scan stopped");
    }

    @Override
    public void onScanStart() {
        show("scan started");
    }

    private void show(String line) {
        log.append(line + "\n");
    }
}
