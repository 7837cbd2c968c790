/*
 * Drives CleanApplication.main end to end against a local HTTP server that records every callback
 * body and, in one test, an SftpTestServer. Each test writes clean.xml and application.properties
 * into a temporary app/config, points user.dir at app/bin so the program's config lookup lands
 * there, runs main with a task id, then checks files on the SFTP root and the JSON the program
 * posted. The HTTP server is started before and stopped after every test, so each test's callback
 * list begins empty.
 */
package com.pelbevia.dcp.clean;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs CleanApplication.main as a user does, with its config/ beside the working directory. */
class CleanApplicationTest {

    @TempDir
    Path dir;

    HttpServer logApi;
    /**
     * Request bodies in arrival order; index 0 is the callback of the first main call in a test.
     */
    final List<String> callbacks = new ArrayList<>();

    @BeforeEach
    void startLogApi() throws Exception {
        // Port 0 lets the system pick a free port, which config reads back through getAddress so
        // application.properties points here.
        logApi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        logApi.createContext("/", exchange -> {
            callbacks.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The declared length 2 must equal the bytes written next, the two characters of {}.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        logApi.start();
    }

    @AfterEach
    void stopLogApi() {
        logApi.stop(0);
    }

    private void config(String entries) throws Exception {
        Path config = Files.createDirectories(dir.resolve("app").resolve("config"));
        Files.writeString(config.resolve("clean.xml"), "<cleans>" + entries + "</cleans>");
        Files.writeString(config.resolve("application.properties"),
                "dcp.log.api.url=http://127.0.0.1:" + logApi.getAddress().getPort() + "/log\n");
        // PropertyUtil cuts user.dir at its last separator, so dir/app/bin becomes dir/app and the
        // properties are read from dir/app/config.
        System.setProperty("user.dir", Files.createDirectories(dir.resolve("app").resolve("bin")).toString());
    }

    /**
     * Builds one entry with daysAgo 7 and no recursion; the escaped angle brackets parse to
     * /logs/<.*\.log>, a regex segment for .log names under /logs.
     */
    private static String entry(String loginType, int port) {
        return "<clean><host>127.0.0.1</host><port>" + port + "</port><loginType>" + loginType + "</loginType>"
                + "<loginUsername>cleaner</loginUsername><loginPassword>czNjcmV0</loginPassword>"
                + "<cleanPath>/logs/&lt;.*\\.log&gt;</cleanPath><daysAgo>7</daysAgo><recursion>false</recursion></clean>";
    }

    @Test
    void cleanRunDeletesOldFilesAndPostsCallback() throws Exception {
        try (SftpTestServer server = new SftpTestServer(dir)) {
            Path old = server.put("logs/old.log", 30);
            Path fresh = server.put("logs/new.log", 0);
            // Folders are aged after the files are written, because creating a file renews its
            // folder's times.
            server.ageFolders(30);
            config(entry("sftp", server.sshd.getPort()));

            CleanApplication.main(new String[] {"-taskId", "7"});

            // Thirty days exceeds daysAgo 7, so old.log goes, while new.log, written now, stays.
            assertFalse(Files.exists(old));
            assertTrue(Files.exists(fresh));
            assertTrue(callbacks.get(0).contains("\"taskId\":\"7\""), callbacks.get(0));
            assertTrue(callbacks.get(0).contains("\"taskExecutionStatus\":true"), callbacks.get(0));
        }
    }

    @Test
    void entryWithEmptyFieldIsDroppedAndCallbackStillPosted() throws Exception {
        // Three entries, each with one field left empty (loginType, port, daysAgo); the callback
        // must still report success.
        config(entry("", 22) + entry("sftp", 22).replace("<port>22</port>", "<port></port>")
                + entry("sftp", 22).replace("<daysAgo>7</daysAgo>", "<daysAgo/>"));

        CleanApplication.main(new String[] {"-taskId", "8"});

        assertTrue(callbacks.get(0).contains("\"taskExecutionStatus\":true"), callbacks.get(0));
    }

    @Test
    void taskIdIsTakenInBothForms() throws Exception {
        config("");

        CleanApplication.main(new String[] {"-taskId", "42"});
        // The id may follow -taskId as a separate argument or be joined to it; both must yield
        // taskId 42.
        CleanApplication.main(new String[] {"-taskId42"});

        assertTrue(callbacks.get(0).contains("\"taskId\":\"42\""), callbacks.get(0));
        assertTrue(callbacks.get(1).contains("\"taskId\":\"42\""), callbacks.get(1));
    }
}
