/*
 * One RSSI reading; BlueStone.averageRssi compares time with System.currentTimeMillis, so it is in
 * milliseconds.
 */
package melrara.bluestone_sdk;

/**
 * TimedRssi
 * <p/>
 * One RSSI reading of a beacon and the time it was taken.
 */
class TimedRssi {

    String beacon;
    int rssi;
    long time;

    TimedRssi(String beacon, int rssi, long time) {
        this.beacon = beacon;
        this.rssi = rssi;
        this.time = time;
    }
}//TimedRssi
