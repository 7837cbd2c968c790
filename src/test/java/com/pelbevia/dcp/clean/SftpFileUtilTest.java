/*
 * Exercises the SFTP FileUtil from FileUtilFactory against SftpTestServer in one session: make
 * nested folders, upload, download and compare bytes, list, tell file from folder, upload into a
 * missing folder, remove, then close. Removal is checked on the server's disk as well as through
 * the returned flag.
 */
package com.pelbevia.dcp.clean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbevia.dcp.clean.utils.FileUtil;
import com.pelbevia.dcp.clean.utils.FileUtilFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SFTP file API as the program gets it from FileUtilFactory. */
class SftpFileUtilTest {

    @TempDir
    Path dir;

    @Test
    void uploadListDownloadRemoveAndClose() throws Exception {
        try (SftpTestServer server = new SftpTestServer(dir)) {
            FileUtil fileUtil = new FileUtilFactory().getFileUtil(server.task("/", false));
            // 13 UTF-8 bytes per repetition times 500 gives 6500 bytes, so the round trip covers
            // multi-byte text of several kilobytes.
            byte[] content = "清理 clean\n".repeat(500).getBytes(StandardCharsets.UTF_8);

            assertTrue(fileUtil.mkDirs("/up/deep/er"));
            fileUtil.unLoadFile(new ByteArrayInputStream(content), "/up/deep/er/f.txt");
            ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
            assertTrue(fileUtil.downLoadFile("/up/deep/er/f.txt", downloaded));
            assertArrayEquals(content, downloaded.toByteArray());
            // listFile returns full paths, not bare names.
            assertEquals(List.of("/up/deep/er/f.txt"), fileUtil.listFile("/up/deep/er"));
            assertTrue(fileUtil.isFile("/up/deep/er/f.txt"));
            assertFalse(fileUtil.isFile("/up/deep"));
            boolean[] closed = {false};
            // The upload's target folder does not exist; the stream must still be closed and no
            // exception may reach the test.
            fileUtil.unLoadFile(new ByteArrayInputStream(content) {
                @Override
                public void close() {
                    closed[0] = true;
                }
            }, "/missing/f.txt");
            assertTrue(closed[0]);

            assertTrue(fileUtil.rmFile("/up/deep/er/f.txt"));
            assertFalse(Files.exists(server.root.resolve("up/deep/er/f.txt")));
            fileUtil.clean();
            // The server ends the session some time after the client closes, so poll up to 50
            // times at 100 ms, about 5 seconds.
            for (int i = 0; i < 50 && !server.sshd.getActiveSessions().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(server.sshd.getActiveSessions().isEmpty());
        }
    }
}
