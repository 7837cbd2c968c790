package com.pelbevia.dcp.clean;

import com.pelbevia.dcp.clean.entity.CleanTaskVo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Test helper: an in-process SFTP server (Apache MINA SSHD) on 127.0.0.1 with password auth over
 * a temporary folder, and a user.home whose .ssh/known_hosts holds its host key.
 */
class SftpTestServer implements AutoCloseable {
    static final String USER = "cleaner";
    static final String PASSWORD = "s3cret";

    final SshServer sshd = SshServer.setUpDefaultServer();
    final Path root;

    SftpTestServer(Path dir) throws Exception {
        root = Files.createDirectories(dir.resolve("sftp"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair hostKey = generator.generateKeyPair();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
        Path ssh = Files.createDirectories(dir.resolve("home").resolve(".ssh"));
        Files.writeString(ssh.resolve("known_hosts"),
                "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
        System.setProperty("user.home", ssh.getParent().toString());
    }

    CleanTaskVo task(String cleanPath, boolean recursion) {
        CleanTaskVo task = new CleanTaskVo();
        task.setHost("127.0.0.1");
        task.setPort(sshd.getPort());
        task.setLoginType("sftp");
        task.setLoginUsername(USER);
        task.setLoginPassword(Base64.getEncoder().encodeToString(PASSWORD.getBytes()));
        task.setCleanPath(cleanPath);
        task.setDaysAgo(7);
        task.setRecursion(String.valueOf(recursion));
        return task;
    }

    /** Writes a file under the root with atime and mtime set daysOld days back. */
    Path put(String path, int daysOld) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, path);
        age(file, daysOld);
        return file;
    }

    /** Sets every folder under the root daysOld days back, once the files are in place. */
    void ageFolders(int daysOld) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            // listed in full first: reading a folder after its times are set would renew its atime
            for (Path path : paths.filter(Files::isDirectory).toList()) {
                age(path, daysOld);
            }
        }
    }

    private static void age(Path path, int daysOld) throws IOException {
        FileTime time = FileTime.from(Instant.now().minus(Duration.ofDays(daysOld)));
        Files.getFileAttributeView(path, BasicFileAttributeView.class).setTimes(time, time, null);
    }

    @Override
    public void close() throws IOException {
        sshd.stop(true);
    }
}
