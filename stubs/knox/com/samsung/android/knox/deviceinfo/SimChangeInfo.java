// Stand-in for the Knox SDK class com.samsung.android.knox.deviceinfo.SimChangeInfo (the real one exists only on
// Samsung devices): the last SIM change, with the SIM before and after it.
package com.samsung.android.knox.deviceinfo;

public class SimChangeInfo {
    public long changeTime;
    public SimInfo previousSimInfo;
    public SimInfo currentSimInfo;

    public static class SimInfo {
        public String countryIso;
        public String operator;
        public String operatorName;
        public String phoneNumber;
        public String serialNumber;
    }
}
