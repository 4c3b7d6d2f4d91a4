package com.norvivel.mdm.android.client.base.fileio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** encryptFile/decryptFile (CipherAES): a round trip gives the text back, padded with spaces to 16 bytes. */
@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {

    @Test
    public void encryptedFileDecryptsOnlyWithItsKey() throws Exception {
        File dir = Files.createTempDirectory("fs").toFile();
        File plain = new File(dir, "plain.txt"), enc = new File(dir, "sub/enc.bin"), back = new File(dir, "back.txt");
        String text = "a file of 38 bytes, more than 2 blocks";
        Files.write(plain.toPath(), text.getBytes(StandardCharsets.UTF_8));
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

        FileSystem.encryptFile(plain.getPath(), enc.getPath(), key);
        assertEquals(48, enc.length());
        FileSystem.decryptFile(enc.getPath(), back.getPath(), key);
        assertEquals(text + "          ", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));

        FileSystem.decryptFile(enc.getPath(), back.getPath(), "fedcba9876543210".getBytes(StandardCharsets.US_ASCII));
        assertNotEquals(text, new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void createdFoldersKeepTheNamesGiven() throws Exception {
        File folder = new File(Files.createTempDirectory("fs").toFile(), "Backup/Calendar");
        FileSystem.createFolder(folder.getPath(), false);
        assertTrue(folder.isDirectory());
    }
}
