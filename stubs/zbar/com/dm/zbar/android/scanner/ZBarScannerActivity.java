// Stand-in for the ZBar scanner activity (no served artifact, and no camera on the host). It
// "scans" what it is handed: the text in its starting intent's SCAN_RESULT extra (for instance a
// QR payload put there by a person or a test), of the symbology in SCAN_RESULT_TYPE (QR code when
// absent). It returns them as the scan result, or cancels when nothing was handed in or the
// symbology is not among the requested SCAN_MODES. Must be declared in the manifest.
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.sourceforge.zbar.Symbol;

public class ZBarScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent given = getIntent();
        String text = given.getStringExtra(ZBarConstants.SCAN_RESULT);
        int type = given.getIntExtra(ZBarConstants.SCAN_RESULT_TYPE, Symbol.QRCODE);
        if (text == null || !requested(given.getIntArrayExtra("SCAN_MODES"), type)) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra(ZBarConstants.SCAN_RESULT, text)
                    .putExtra(ZBarConstants.SCAN_RESULT_TYPE, type));
        }
        finish();
    }

    /** No SCAN_MODES means every symbology is looked for. */
    private static boolean requested(int[] modes, int type) {
        if (modes == null) {
            return true;
        }
        for (int mode : modes) {
            if (mode == type) {
                return true;
            }
        }
        return false;
    }
}
