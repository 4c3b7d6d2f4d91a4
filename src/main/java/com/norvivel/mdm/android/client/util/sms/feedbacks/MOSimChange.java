/*
 * Snapshots device identifiers, network codes and cell info through SystemInfo at construction,
 * then joins them with the server value into one comma-separated "MDM SIM," line.
 */
package com.norvivel.mdm.android.client.util.sms.feedbacks;

import com.norvivel.mdm.android.client.main.MDMDeviceInfo;

public class MOSimChange implements IMOMessage {

    private final String imei;
    private final String imsi;
    private final String mcc;
    private final String mnc;
    private final String cellidAndLocation;
    private final String server;
    public MOSimChange(MDMDeviceInfo info, String server) {
        SystemInfo systemInfo = new SystemInfo(info);
        this.imei =  systemInfo.getIMEI();
        this.imsi = systemInfo.getIMSI();
        this.mcc = systemInfo.getMobileCountryCode();
        this.mnc = systemInfo.getMobileNetworkCode();
        this.cellidAndLocation = systemInfo.getCellInfo();
        this.server = server;
    }

    @Override
     public final String getText()
    {
      // Fields follow a fixed order: imei, imsi, mcc, mnc, cell info, server. A null field appears
      // as the text null, and a comma inside the cell info would shift the positions of the fields
      // after it.
      return "MDM SIM,"+this.imei+","+this.imsi+","+mcc+","+mnc+","+cellidAndLocation+","+server;
    }
}
