/*
 * Runs a Java source file in a child JVM and hands back the process only once its port accepts a
 * TCP connection on 127.0.0.1. Tests call freePort first and pass that number to start, which
 * gives it to the child as its first argument. All the child prints goes to the log file, and that
 * file's text becomes the exception message when the child never starts listening.
 */
package org.lanririo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a stand-in from stubs/ on a free loopback port, as the README starts it, and waits until it listens.
 */
public class StandIn {

    public static Process start(Path log, int port, String source, String... args) throws Exception {
        // The launcher is the java binary of the JVM running the tests, given a .java source path,
        // so the file is compiled and run in one step; the port always comes first, before the
        // caller's extra arguments.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                source, String.valueOf(port)));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output and both go to the log, so a failed start
        // can report everything the child wrote.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                // Tries every 100 ms and gives up on the 302nd failed connect (attempt 301), about
                // 30 seconds, or at once when the child has already exited; the child is destroyed
                // before the log is thrown.
                if (attempt > 300 || !process.isAlive()) {
                    process.destroy();
                    throw new IllegalStateException(Files.readString(log), e);
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Binding port 0 makes the operating system pick an unused port, and closing the socket on
     * return releases it so the child can bind it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
