/*
 * Checks averageRssi's window, its pruning and its -160 default.
 */
package melrara.bluestone_sdk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BlueStoneTest {

    @Test
    public void averageRssiCountsOnlyRecentReadings() {
        BlueStone stone = new BlueStone();
        assertEquals(-160, stone.averageRssi());
        long now = System.currentTimeMillis();
        // 6000 ms old, outside the 5000 ms window.
        stone.rssiList.add(new TimedRssi("a", -90, now - BlueStone.RSSI_WINDOW - 1000));
        stone.rssiList.add(new TimedRssi("a", -40, now));
        stone.rssiList.add(new TimedRssi("a", -50, now));
        // Only -40 and -50 count, averaging -45, and the old reading was removed, leaving two.
        assertEquals(-45, stone.averageRssi());
        assertEquals(2, stone.rssiList.size());

        // With both remaining readings aged out, none is recent, so the default returns.
        stone.rssiList.get(0).time = stone.rssiList.get(1).time = now - BlueStone.RSSI_WINDOW - 1000;
        assertEquals(-160, stone.averageRssi());
    }
}
