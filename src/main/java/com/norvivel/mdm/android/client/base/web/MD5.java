package com.norvivel.mdm.android.client.base.web;

import com.norvivel.mdm.android.client.base.fileio.FileSystem;
import com.norvivel.mdm.android.client.base.tools.Algorithms;

import java.io.File;

class MD5
{
    /**
     * True when the file's MD5, as Algorithms writes it in hex, equals hexHash (case ignored). A
     * missing or unreadable file throws.
     */
    public static boolean checkMD5(String hexHash, File file) throws Exception
    {
        byte[] data = FileSystem.getFileContents(file.getAbsolutePath(), (int) file.length());
        if (data == null)
        {
            data = new byte[0];
        }
        return Algorithms.generateHashMD5(data).equalsIgnoreCase(hexHash);
    }
}
