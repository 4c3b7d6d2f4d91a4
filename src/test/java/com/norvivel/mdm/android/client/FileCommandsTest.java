package com.norvivel.mdm.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import stubs.server.ManagementServerStandIn;

/** File commands the server queues for an enrolled device, run at its first connection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmlParseShadow.class)
public class FileCommandsTest {

    @Test
    public void folderIsMadeAFileCopiedToAndFromTheDeviceAndDeletedAndMistakesAreReported() throws Exception {
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            Path dir = EnrolmentTest.dir;
            Files.writeString(dir.resolve("files/22"), "the manual");
            // M:\ is the device's public folder; ops 1 create folder, 2 copy to, 4 copy from the device, 5 delete.
            Files.writeString(dir.resolve("queue/30-files.xml"), "<fc id=\"21\" op=\"1\" d=\"M:\\Reports\"/>"
                    + "<fc id=\"22\" op=\"2\" d=\"M:\\Reports\\manual.txt\"/>"
                    + "<fc id=\"23\" op=\"4\" d=\"M:\\Reports\\manual.txt\"/>"
                    + "<fc id=\"24\" op=\"5\" d=\"M:\\Reports\\manual.txt\"/>"
                    + "<fc id=\"25\" op=\"4\" d=\"M:\\Reports\\missing.txt\"/>"
                    + "<fc id=\"26\" op=\"99\" d=\"M:\\Reports\"/>");
            AppStartTest.enrolByQr(AppStartTest.start(), "https://127.0.0.1:" + server.port(), EnrolmentTest.CODE);
            EnrolmentTest.runWork("connection-loop");
            File reports = new File(Environment.getExternalStorageDirectory(), "Reports");
            assertTrue(reports.isDirectory());
            assertFalse(new File(reports, "manual.txt").exists());
            try (Stream<Path> uploads = Files.walk(dir.resolve("uploads"))) {
                Path uploaded = uploads.filter(f -> f.toString().endsWith("Reports_manual.txt")).findFirst().orElseThrow();
                assertEquals("the manual", Files.readString(uploaded));
            }
            assertTrue(EnrolmentTest.received().stream().anyMatch(r -> r.contains("engine")
                    && r.contains("fconf=21:0,22:0,23:0,24:0,25:411001,26:411005\n")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFolderHoldingAnEmptyFileIsCopiedFromTheDevice() throws Exception {
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            File notes = new File(Environment.getExternalStorageDirectory(), "Notes");
            assertTrue(notes.mkdirs());
            Files.writeString(new File(notes, "empty.txt").toPath(), "");
            Files.writeString(new File(notes, "note.txt").toPath(), "a note");
            Files.writeString(EnrolmentTest.dir.resolve("queue/30-files.xml"), "<fc id=\"27\" op=\"4\" d=\"M:\\Notes\"/>");
            AppStartTest.enrolByQr(AppStartTest.start(), "https://127.0.0.1:" + server.port(), EnrolmentTest.CODE);
            EnrolmentTest.runWork("connection-loop");
            try (Stream<Path> uploads = Files.walk(EnrolmentTest.dir.resolve("uploads"))) {
                Path uploaded = uploads.filter(f -> f.toString().endsWith("Notes_note.txt")).findFirst().orElseThrow();
                assertEquals("a note", Files.readString(uploaded));
            }
            assertTrue(EnrolmentTest.received().stream().anyMatch(r -> r.contains("engine") && r.contains("fconf=27:0\n")));
        } finally {
            server.stop();
        }
    }
}
