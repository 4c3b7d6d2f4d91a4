// Stand-in for ZBar's Symbol (no served artifact): the symbology id of a QR code, the value the
// app itself compares scan results with (64).
package net.sourceforge.zbar;

public class Symbol {

    public static final int QRCODE = 64;
}
