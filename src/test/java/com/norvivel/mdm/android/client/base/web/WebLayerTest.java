package com.norvivel.mdm.android.client.base.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norvivel.mdm.android.client.EnrolmentTest;
import com.norvivel.mdm.android.client.FreshInstall;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.tools.ServiceException;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.helpers.ExceptionHelper;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.server.ManagementServerStandIn;

/** The client's HTTP classes against the server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebLayerTest {

    private ManagementServerStandIn server;
    private String base;

    @Before
    public void setUp() throws Exception {
        FreshInstall.reset();
        server = EnrolmentTest.server(Files.createTempDirectory("server"));
        base = "https://127.0.0.1:" + server.port() + "/mobile/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What the stand-in stored of the requests to one endpoint. */
    private String received(String endpoint) throws IOException {
        StringBuilder s = new StringBuilder();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(server.trustStore().resolveSibling("received"), "*-" + endpoint + ".txt")) {
            for (Path f : files) {
                s.append(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
            }
        }
        return s.toString();
    }

    @Test
    public void parametersReachTheServerEncodedErrorsCarryTheirCodeAndHttpIsRefused() throws Exception {
        HTTPURLParameter post = new HTTPURLParameter(base + "push_report.php");
        post.addParameter("fconf", "35 1&2=3");
        post.addParameter("pwd", null);
        assertEquals("0", new HTTPPostConnection(post, false).connect());
        assertTrue(received("push_report").contains("fconf=35 1&2=3\npwd=\n"));
        assertArrayEquals("0".getBytes(), new HTTPGetConnection(new HTTPURLParameter(base + "push_report.php")).connect());

        HttpErrorException error = assertThrows(HttpErrorException.class,
                () -> new HTTPPostConnection(new HTTPURLParameter(base + "none.json"), false).connect());
        assertEquals(404, error.getResponseCode());
        assertEquals(MDMErrorCodes.ERROR_CODE_UNABLE_TO_FIND_SPECIFIED_OBJECT, ExceptionHelper.appendToLog(error));

        assertThrows(ClassCastException.class, () -> HTTPPostConnection.build(new URL("http://127.0.0.1:" + server.port() + "/")));
    }

    @Test
    public void aPostAnswerKeepsCharactersThatStraddleItsReadBuffer() throws Exception {
        byte[] body = ("a".repeat(1023) + "ü").getBytes(StandardCharsets.UTF_8);
        Files.write(server.trustStore().resolveSibling("appstorage.xml"), body);
        // decoded as a whole with the platform charset, as the client does
        assertEquals(new String(body), new HTTPPostConnection(new HTTPURLParameter(base + "appstorage.php"), false).connect());
    }

    @Test
    public void webServiceAnswersJsonOnlyOnSuccess() throws Throwable {
        JSONObject request = new JSONObject().put("mode", "ü 1&2");
        assertEquals("success", WebServicesHelper.post(base + "service.php", request, "Bearer abc").getString("status"));
        assertTrue(received("service").contains("Authorization: Bearer abc\n"));
        assertTrue(received("service").contains("{\"mode\":\"ü 1&2\"}"));

        assertNull(WebServicesHelper.post(base + "none.json", request, "Bearer abc"));
        ServiceException refused = assertThrows(ServiceException.class,
                () -> WebServicesHelper.postRaw(base + "none.json", request, "Bearer abc"));
        assertEquals(0, refused.getCodeNumber());
    }

    @Test
    public void safeGetReturnsTheErrorBody() throws Exception {
        HttpResonse answer = new HTTPS_SafeGet().connect(base + "async_response.php?t=00");
        assertEquals(409, answer.getResponseCode());
        assertEquals("//MDM//Passed response token not found", new String(answer.getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void uploadJobsAreRemovedWhenAnsweredAndKeptWhenUnsent() throws Exception {
        String table = Constants.Collections.UploadJobs.toString();
        ThreadSafeEncryptedNoSQLStorage storage = ThreadSafeEncryptedNoSQLStorage.getInstance();
        JobUploadManager.push("imei", "pwd", 7, "/doc.txt", new StringBuffer("text"), base + "push_report.php", "7=0=");
        JobUploadManager.push("imei", "pwd", 8, "/doc.txt", new StringBuffer("text"), base + "none.json", "8=0=");
        assertThrows(HttpErrorException.class, JobUploadManager::flush);
        assertTrue(received("push_report").contains("fconf=7=0=\nid=7\nfn=/doc.txt\ncontent=text\n"));
        assertEquals(0, storage.findAll(table).size());

        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        JobUploadManager.push("imei", "pwd", 9, "/doc.txt", new StringBuffer("text"), "https://127.0.0.1:" + closed + "/", "9=0=");
        assertThrows(IOException.class, JobUploadManager::flush);
        assertEquals(1, storage.findAll(table).size());
    }
}
