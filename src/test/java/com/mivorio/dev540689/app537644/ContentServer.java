/*
 * Starts the Python content stub as a child process on a given port and returns only once a TCP
 * connection to that port succeeds. Tests use it in try-with-resources, build request addresses
 * with url(), and close() stops the process.
 */
package com.mivorio.dev540689.app537644;

import java.io.IOException;
import java.net.Socket;

/**
 * Runs stubs/content_server.py for a test: start() on a port, close() to stop it.
 */
public class ContentServer implements AutoCloseable {

    /** The port the sample data names. */
    public static final int DEFAULT_PORT = 8765;

    private final Process process;
    public final int port;

    private ContentServer(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    public static ContentServer start(int port) throws Exception {
        Process process = new ProcessBuilder("python3", "stubs/content_server.py", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 100 times with 50 ms pauses, about five seconds in all. A refused connection
        // means the stub isn't listening yet. The probe socket is closed at once by
        // try-with-resources.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return new ContentServer(process, port);
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        // The process is destroyed before throwing, so a stub that never came up is not left
        // running.
        process.destroy();
        throw new IllegalStateException("content server did not start on port " + port);
    }

    public String url(String path) {
        return "http://localhost:" + port + "/" + path;
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waiting for exit means the process has ended before the next test starts a stub on the
        // same port.
        process.waitFor();
    }
}
