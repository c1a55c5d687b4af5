/*
 * Drives ExampleActivity under Robolectric: it starts the local server, makes the phone
 * BLE-capable with Bluetooth on, creates the activity, hands each advert line of the file to the
 * running scans, then stops activity and server and prints the activity's log and the records the
 * server kept.
 */
package example;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.Beacons;
import stubs.BluestoneServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example, not a test: does the host's part under Robolectric with the stand-ins of stubs/.
 * Plays the adverts of -Dadverts=FILE (default example/adverts.txt), one a line: the RSSI, then the
 * record's bytes in hex. Run it with: mvn -q test -Dtest=ExampleRun [-Dadverts=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Created before the activity, so the proxy properties are set when the manager first
        // reports the phone.
        BluestoneServer server = new BluestoneServer();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "example-phone");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("adverts", "example/adverts.txt")))) {
            // At most two fields: "-70 02 01 06" gives RSSI -70 and hex "020106", three bytes;
            // blank or one-field lines are skipped.
            String[] fields = line.trim().split("\\s+", 2);
            if (fields.length < 2)
                continue;
            String hex = fields[1].replaceAll("\\s", "");
            // The halving drops an odd trailing hex digit; records under 17 bytes fail in
            // Beacons.advertise, which reads bytes 11 to 16.
            byte[] record = new byte[hex.length() / 2];
            for (int i = 0; i < record.length; i++)
                record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            Beacons.advertise(record, Integer.parseInt(fields[0]));
        }
        // Stopping the activity runs onStop, which stops the scan and so logs "scan stopped"
        // before the log is printed.
        controller.stop();
        server.stop();

        System.out.print(controller.get().log.getText());
        System.out.println("server devices: " + server.devices.values());
        System.out.println("server bluestones: " + server.bluestones.values());
    }
}
