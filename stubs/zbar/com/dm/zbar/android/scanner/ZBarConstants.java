// Stand-in for the ZBar scanner's ZBarConstants (no served artifact): the result intent's keys.
package com.dm.zbar.android.scanner;

public interface ZBarConstants {

    String SCAN_RESULT = "SCAN_RESULT";
    String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
}
