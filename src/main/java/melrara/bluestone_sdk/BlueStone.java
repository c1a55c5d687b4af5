/*
 * Keeps one beacon's scan record and timed RSSI readings; averageRssi prunes readings older than
 * the window while summing, so every call also shrinks rssiList.
 */
package melrara.bluestone_sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * BlueStone
 * <p/>
 * A Bluestone beacon seen by the scan, with its recent RSSI readings.
 */
class BlueStone {

    // Readings older than this no longer count towards the average.
    static final long RSSI_WINDOW = 5000;

    String beacon;
    int counter;
    int ignoreCounter;
    byte[] scanRecord;
    List<TimedRssi> rssiList = new ArrayList<TimedRssi>();

    /**
     * Mean RSSI of the readings of the last RSSI_WINDOW milliseconds; older readings are dropped.
     * With no recent reading it gives -160, so this beacon is never chosen over one just heard.
     */
    int averageRssi() {
        long oldest = System.currentTimeMillis() - RSSI_WINDOW;
        int sum = 0;
        for (Iterator<TimedRssi> it = rssiList.iterator(); it.hasNext(); ) {
            TimedRssi timedRssi = it.next();
            // Strict comparison: a reading exactly RSSI_WINDOW old still counts.
            if (timedRssi.time < oldest)
                it.remove();
            else
                sum += timedRssi.rssi;
        }
        // Integer division truncates toward zero: -40 and -45 sum to -85 and average -42, not -43.
        return rssiList.isEmpty() ? -160 : sum / rssiList.size();
    }//averageRssi
}//BlueStone
