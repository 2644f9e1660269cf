/*
 * Launches the stub backend as a child JVM and gives tests the files it writes into DATA. start()
 * returns early if it already launched a process in this JVM or if port 17081 already accepts
 * connections; otherwise it starts the server class from target/server-classes with its output in
 * server.log and blocks until ports 17080 to 17083 all accept connections.
 */
package cn.hz.ycqy.wonder;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/**
 * Starts stubs/server (the backend replacement) once per JVM unless its ports are already open,
 * waits for its four ports, and stops it when the JVM exits.
 */
public final class TestServer {
    public static final File DATA = new File("target/server-data-test");
    private static Process process;

    public static synchronized void start() throws Exception {
        // Only 17081 is probed for an existing server; one found there is reused and its other
        // ports are never waited on.
        if (process != null || open(17081)) {
            return;
        }
        DATA.mkdirs();
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/server-classes",
                "stubserver.StubServer", "--data", DATA.getPath())
                .redirectErrorStream(true).redirectOutput(new File(DATA, "server.log")).start();
        // The hook kills the child when the JVM ends, also after a failing test.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // One 30 s deadline covers all four ports together, not each port separately.
        long deadline = System.currentTimeMillis() + 30_000;
        for (int port = 17080; port <= 17083; port++) {
            while (!open(port)) {
                // A child that has exited fails the start at once instead of waiting out the
                // deadline.
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("stubs/server did not start; see " + DATA + "/server.log");
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * The SMS codes sent so far, one line each: phone action key code.
     */
    public static List<String> outbox() throws IOException {
        // Throws if the server has not yet written outbox.txt.
        return Files.readAllLines(new File(DATA, "outbox.txt").toPath());
    }

    private static boolean open(int port) {
        try (Socket socket = new Socket()) {
            // The 200 ms connect timeout keeps each probe short; any connection failure counts as
            // closed.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
