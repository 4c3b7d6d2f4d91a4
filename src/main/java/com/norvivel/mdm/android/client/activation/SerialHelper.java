/*
 * Returns the serial unchanged, or "" when it is null, under two characters long,
 * "unknown"/"unknown/p" in any case, or a repeated character.
 */
package com.norvivel.mdm.android.client.activation;

class SerialHelper {
    public static String fix(String serial) {
        if (serial == null)
            return "";
        else if (serial.length() <= 1)
            return "";
        else if (serial.equalsIgnoreCase("unknown") || serial.equalsIgnoreCase("unknown/p"))
            return "";
        else {
            // Index 1 is never compared: "0X0000" and any two-character serial give "", while
            // "0X0001" is kept.
            for (int i = 2; i < serial.length(); i++){
                if(serial.charAt(0) != serial.charAt(i)){
                    return serial;
                }
            }

            return "";
        }
    }
}
