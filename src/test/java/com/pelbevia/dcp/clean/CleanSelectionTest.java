/*
 * Checks which remote paths CleanServer.execute asks to remove for a given cleanPath and recursion
 * flag, over a real SFTP FileUtil wrapped in a recording proxy. The tree holds 30-day-old files at
 * three depths plus one fresh file, with every folder aged afterward, and tasks use daysAgo 7. The
 * expectations fix the matching rules: angle-bracket segments are regexes, recursion only walks
 * down from the matched folder, and no expectation lists a folder.
 */
package com.pelbevia.dcp.clean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelbevia.dcp.clean.service.CleanServer;
import com.pelbevia.dcp.clean.utils.FileUtil;
import com.pelbevia.dcp.clean.utils.FileUtilFactory;
import com.pelbevia.dcp.clean.entity.CleanTaskVo;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which files a clean run removes, over SFTPFileUtilImpl and CleanFileUtils; folders are old. */
class CleanSelectionTest {

    @TempDir
    Path dir;

    SftpTestServer server;

    @BeforeEach
    void tree() throws Exception {
        server = new SftpTestServer(dir);
        server.put("data/top.log", 30);
        server.put("data/other/old.log", 30);
        server.put("data/logs/a.log", 30);
        server.put("data/logs/new.log", 0);
        server.put("data/logs/sub/b.log", 30);
        server.ageFolders(30);
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    /** Runs CleanServer.execute and returns the paths it asked to remove, in order. */
    private List<String> removed(String cleanPath, boolean recursion) {
        CleanTaskVo task = server.task(cleanPath, recursion);
        FileUtil sftp = new FileUtilFactory().getFileUtil(task);
        List<String> removed = new ArrayList<>();
        // A dynamic proxy over the FileUtil interface logs each rmFile path, then forwards every
        // call to the real SFTP util, so files really are deleted.
        FileUtil recording = (FileUtil) Proxy.newProxyInstance(FileUtil.class.getClassLoader(),
                new Class<?>[] {FileUtil.class}, (proxy, method, args) -> {
                    if (method.getName().equals("rmFile")) {
                        removed.add((String) args[0]);
                    }
                    return method.invoke(sftp, args);
                });
        new CleanServer().execute(recording, task);
        // Closes the SFTP session once the run is done.
        sftp.clean();
        return removed;
    }

    @Test
    void recursionDescendsIntoSubfoldersButNeverAboveOrBeside() {
        // Sorted because listing order is not fixed; new.log is too fresh, and top.log and
        // other/old.log lie outside /data/logs.
        assertEquals(List.of("/data/logs/a.log", "/data/logs/sub/b.log"), removed("/data/logs", true).stream().sorted().toList());
    }

    @Test
    void fileMatchedAtIntermediateLevelIsNotSelected() {
        // top.log matches <.*> under /data but sits where a folder is expected, so it is skipped;
        // logs/sub/b.log is one level too deep without recursion.
        assertEquals(List.of("/data/logs/a.log", "/data/other/old.log"),
                removed("/data/<.*>/<.*\\.log>", false).stream().sorted().toList());
    }

    @Test
    void literalSegmentSelectsThatFile() {
        assertEquals(List.of("/data/logs/a.log"), removed("/data/logs/a.log", false));
    }

    @Test
    void regexSegmentWithoutRecursionKeepsSubfoldersAndNewerFiles() {
        // <.*> also matches sub, but it is a folder and recursion is off; new.log is younger than
        // 7 days.
        assertEquals(List.of("/data/logs/a.log"), removed("/data/logs/<.*>", false));
    }

    @Test
    void overlappingPathsAreRemovedOnce() {
        // a.log is matched by both comma-separated paths yet must appear only once.
        assertEquals(List.of("/data/logs/a.log", "/data/logs/sub/b.log"),
                removed("/data/logs,/data/logs/<.*\\.log>", true).stream().sorted().toList());
    }

    @Test
    void pathWhosePrefixesNeverExistSelectsNothing() {
        assertEquals(List.of(), removed("nosuch/<.*\\.log>", true));
    }
}
