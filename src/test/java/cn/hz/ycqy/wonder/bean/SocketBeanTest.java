package cn.hz.ycqy.wonder.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The socket frame: head, length, magic, api, version, identifier, then typed bodies. */
@RunWith(RobolectricTestRunner.class)
public class SocketBeanTest {
    /**
     * Shared config that the frame builders read the session and message versions from.
     */
    private ConfigStore store;

    @Before
    public void setUp() {
        // The session and versions set here appear in the frames' JSON: scan login carries only s,
        // while notify login also carries v and sv.
        store = SharedPrefsConfig.getInstance(RuntimeEnvironment.getApplication());
        store.setSession("sess-1");
        store.setMessageVersion(3);
        store.setSystemMessageVersion(4);
    }

    @Test
    public void scanLoginFrameIsLittleEndian() {
        // Packed frame for scan login. With a 14-byte body, the capacity is 22 + 8 + 14 = 44, and
        // the length field holds 36.
        ByteBuffer frame = SocketBean.buildForScanLogin().packBuffer;
        byte[] json = "{\"s\":\"sess-1\"}".getBytes(StandardCharsets.UTF_8);
        assertEquals(22 + 8 + json.length, frame.capacity());
        // Rewinding starts the reads at byte 0 wherever packing left the position.
        frame.rewind();
        // The head is compared as raw bytes before any order is set; the notify frame's head is
        // the same four bytes reversed.
        assertArrayEquals(new byte[]{0x18, (byte) 0xDB, (byte) 0x9F, 0x3A}, next(frame, 4));
        frame.order(ByteOrder.LITTLE_ENDIAN);
        // The length counts every byte after the length field itself: the 30-byte header minus 8,
        // plus the body.
        assertEquals(14 + 8 + json.length, frame.getInt());
        assertEquals(0x6C32A187, frame.getInt());
        assertEquals(101, frame.getInt());
        assertEquals(0x71, frame.getShort());
        // After api (int) and version (short) come an int 0, a short 1, a short 0 and the body's
        // byte length.
        assertEquals(0, frame.getInt());
        assertEquals(1, frame.getShort());
        assertEquals(0, frame.getShort());
        assertEquals(json.length, frame.getInt());
        assertArrayEquals(json, next(frame, json.length));
    }

    @Test
    public void notifyLoginFrameIsBigEndian() {
        ByteBuffer frame = SocketBean.buildForNotifyLogin().packBuffer;
        byte[] json = "{\"s\":\"sess-1\",\"v\":3,\"sv\":4}".getBytes(StandardCharsets.UTF_8);
        frame.rewind();
        assertArrayEquals(new byte[]{0x3A, (byte) 0x9F, (byte) 0xDB, 0x18}, next(frame, 4));
        // No order is set here, so the ints are read in whatever order packBuffer carries.
        assertEquals(14 + 8 + json.length, frame.getInt());
        frame.getInt();
        assertEquals(65537, frame.getInt());
        // Skips version (2) and identifier (4), then the short, short and int (8) that precede the
        // JSON body.
        frame.position(frame.position() + 6 + 8);
        assertArrayEquals(json, next(frame, json.length));
    }

    @Test
    public void repliesDecodeInEitherByteOrder() {
        // A nonzero ret with a msg must decode from a little-endian reply.
        SocketBean scan = SocketBean.decode(reply(ByteOrder.LITTLE_ENDIAN, SocketBean.API_SCAN_LOGIN, "{\"ret\":196610,\"msg\":\"bad\"}"));
        assertEquals(196610, scan.msg.ret);

        // The same layout in big-endian order must decode too, with the notify result typed as
        // NotifyResult.Notify.
        SocketBean notify = SocketBean.decode(reply(ByteOrder.BIG_ENDIAN, SocketBean.API_NOTIFY_NEW_MESSAGE,
                "{\"ret\":0,\"result\":{\"heartbeat\":30,\"newMsg\":1}}"));
        NotifyResult.Notify result = (NotifyResult.Notify) ((NotifyResult<?>) notify.msg).result;
        assertEquals(30, result.heartbeat);
        assertEquals(1, result.newMsg);
    }

    private static ByteBuffer reply(ByteOrder order, int api, String json) {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        // The header is 30 bytes: head, length, magic and api (4 each), version (2), identifier
        // (4), two shorts (2 each) and the body length (4).
        ByteBuffer buffer = ByteBuffer.allocate(30 + data.length).order(order);
        buffer.putInt(SocketBean.HEAD).putInt(22 + data.length).putInt(SocketBean.MAGIC).putInt(api)
                .putShort((short) 0x71).putInt(7).putShort((short) 1).putShort((short) 0).putInt(data.length).put(data);
        return buffer;
    }

    /**
     * Reads the next n bytes and moves the buffer's position past them.
     */
    private static byte[] next(ByteBuffer buffer, int n) {
        byte[] bytes = new byte[n];
        buffer.get(bytes);
        return bytes;
    }
}
