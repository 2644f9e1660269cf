/*
 * Checks the app's notification socket two ways: through the running main screen against the stub
 * server, and against a local ServerSocket the test answers frame by frame. The first test
 * shortens the heartbeat through the server's settings, adds a system message through the admin
 * endpoint and waits for the stored version to match. It then lowers the stored version so only
 * the heartbeat's answer can bring it back. The second test checks that the client reads a reply
 * split across two writes, and that a repeated heartbeat setting keeps a single beat, by counting
 * beat frames over 3.5 seconds. readApi and frame share one big-endian layout.
 */
package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.hz.ycqy.wonder.bean.SocketBean;

import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.socket.NotifySocketClient;

import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen keeps the notify socket to stubs/server open while it lives.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifySocketTest {

    @Test
    public void pushAndHeartbeatMakeTheAppFetchNotifications() throws Exception {
        // A one-second heartbeat keeps the wait short; the last line sets it back to 30.
        Screens.settings("{\"heartbeat\":1}");
        U3dScreenTest.main(false);
        ConfigStore config = SharedPrefsConfig.peekInstance();
        int sysVer = systemMessage("New badge");
        // The push makes the app fetch notifications and store the new version.
        until(() -> config.getSystemMessageVersion() == sysVer);
        // a heartbeat tells the server which versions the app holds; it answers that more are new
        config.setSystemMessageVersion(sysVer - 1);
        until(() -> config.getSystemMessageVersion() == sysVer);
        // Destroying the main screen ends the socket it keeps while it lives.
        U3dScreenTest.main.pause().stop().destroy();
        Screens.settings("{\"heartbeat\":30}");
    }

    @Test
    public void replySplitAfterItsHeadIsReadAndRepeatedHeartbeatKeepsOneBeat() throws Exception {
        SharedPrefsConfig.getInstance(RuntimeEnvironment.getApplication());
        // Port 0 takes any free port, with a backlog of one on the loopback address only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            NotifySocketClient client = new NotifySocketClient(RuntimeEnvironment.getApplication());
            // The address is set on the client directly, so it connects to this server instead of
            // the configured one.
            client.address = new InetSocketAddress(server.getInetAddress(), server.getLocalPort());
            client.start();
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                // The client's first frame must carry api 65537; the reply below uses the same
                // api.
                assertEquals(65537, readApi(in));
                // the login reply's head comes alone, the rest of the frame later
                byte[] reply = frame(65537, "{\"ret\":0,\"result\":{\"heartbeat\":1,\"newMsg\":0}}");
                // Only the first 4 bytes, the head, go first; the rest follows 300 ms later, so
                // the client must wait for the remainder of the frame.
                out.write(reply, 0, 4);
                out.flush();
                Thread.sleep(300);
                out.write(reply, 4, reply.length - 4);
                // a push that carries the heartbeat again
                out.write(frame(65541, "{\"ret\":0,\"result\":{\"heartbeat\":1,\"newMsg\":0}}"));
                out.flush();
                // The half-second read timeout lets the loop check the clock at least twice a
                // second even when no frame comes.
                socket.setSoTimeout(500);
                int beats = 0;
                long end = System.currentTimeMillis() + 3500;
                while (System.currentTimeMillis() < end) {
                    try {
                        // Frames with api 65538 are counted as beats; any other frame is read and
                        // ignored.
                        beats += readApi(in) == 65538 ? 1 : 0;
                    } catch (SocketTimeoutException e) {
                        // none this half second
                    }
                }
                // one beat a second, about three in the 3.5 s
                assertTrue("heartbeats: " + beats, beats > 0 && beats < 5);
            } finally {
                client.close();
            }
        }
    }

    /** Reads one big-endian frame; returns its api. */
    private static int readApi(DataInputStream in) throws IOException {
        // The head is skipped, then the length tells how many bytes follow. The api is the int at
        // offset 4 of those bytes, right after the magic.
        in.readInt();
        byte[] rest = new byte[in.readInt()];
        in.readFully(rest);
        return ByteBuffer.wrap(rest).getInt(4);
    }

    /** A big-endian frame: head, length, magic, api, version, identifier, one JSON body. */
    private static byte[] frame(int api, String json) {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        // The length field counts the 22 fixed bytes after it plus the body; with the 8 bytes of
        // head and length, the buffer is 30 plus the body. A 10-byte body gives a length of 32 and
        // a 40-byte frame.
        return ByteBuffer.allocate(30 + data.length).putInt(SocketBean.HEAD).putInt(22 + data.length)
                .putInt(SocketBean.MAGIC).putInt(api).putShort((short) 0x71).putInt(0)
                .putShort((short) 1).putShort((short) 0).putInt(data.length).put(data).array();
    }

    /**
     * Adds a system message (POST /admin/notify), which the server pushes; returns its sysVer.
     */
    private static int systemMessage(String message) throws Exception {
        // The message is placed into the JSON unescaped, so it must not contain quotes or
        // backslashes.
        String reply = Screens.admin("/admin/notify", "{\"message\":\"" + message + "\",\"icon\":\"\"}");
        return new JsonParser().parse(reply).getAsJsonObject().getAsJsonObject("result").get("sysVer").getAsInt();
    }
}
