/*
 * Builds and parses the binary frames for the scan and notify APIs. Each builder sets api, wraps
 * JSON or raw bytes in RequestBody chunks and calls setData. setData sums packageLen and has
 * encode write the finished frame into packBuffer, so fields changed afterwards are not reflected
 * in that buffer. decode reads one frame back from the start of a buffer and, depending on api,
 * parses its single ResponseBody as JSON into msg. On the wire a frame is head, packageLen, magic,
 * api, version and identifier, followed by each body's type, compress, dataSize and data.
 */
package cn.hz.ycqy.wonder.bean;

import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SocketBean {
    static final int API_SCAN = 100;
    static final int API_SCAN_LOGIN = 101;
    static final int API_NOTIFY_LOGIN = 65537;
    static final int API_NOTIFY_HEARTBEAT = 65538;
    static final int API_NOTIFY_NEW_MESSAGE = 65541;
    static final int API_NOTIFY_UNRELIABLE_MESSAGE = 65542;
    public static final int HEAD = 983554840;
    public static final int MAGIC = 1815257479;

    int head = HEAD;
    int packageLen;
    int magic = MAGIC;
    int api;
    short version = 0x71;
    public int identifier;
    public CommonResult msg;
    public ByteBuffer packBuffer;
    RequestBody[] requestBodies;
    private ResponseBody response;
    /**
     * 14 is the byte count of magic (4), api (4), version (2) and identifier (4), the part of the
     * header that packageLen includes; head and packageLen themselves are the 8 bytes encode adds
     * back.
     */
    int headLen = 14;

    public static SocketBean buildFromScanData(ScanData scanData) {
        SocketBean socketBean = new SocketBean();
        socketBean.api = API_SCAN;
        socketBean.identifier = scanData.identifier;
        // Scan frames are little-endian and carry two bodies: device info as type 1 with compress
        // 0, then the image bytes as type 2 with compress 1. array() throws if zipedBitmap is not
        // array-backed.
        RequestBody deviceInforequestBody = new RequestBody((short) 0x01, (short) 0, scanData.deviceInfo.toString().getBytes());
        RequestBody imageRequestBody = new RequestBody((short) 0x02, (short) 1, scanData.zipedBitmap.array());
        socketBean.setData(scanData.identifier, false, deviceInforequestBody, imageRequestBody);
        return socketBean;
    }

    public static SocketBean buildForScanLogin() {
        SocketBean socketBean = new SocketBean();
        socketBean.api = API_SCAN_LOGIN;
        // The session goes into the only JSON body under key s; this frame is little-endian with
        // identifier 0.
        String session = SharedPrefsConfig.peekInstance().getSession();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("s", session);
        RequestBody jsonRequestBody = new RequestBody((short) 0x01, (short) 0, jsonObject.toString().getBytes());
        socketBean.setData(0, false, jsonRequestBody);
        return socketBean;
    }

    public static SocketBean buildForNotifyLogin() {
        SocketBean socketBean = new SocketBean();
        socketBean.api = API_NOTIFY_LOGIN;
        // Notify frames are big-endian; the login body carries the session, message version and
        // system message version under keys s, v and sv.
        ConfigStore store = SharedPrefsConfig.peekInstance();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("s", store.getSession());
        jsonObject.addProperty("v", store.getMessageVersion());
        jsonObject.addProperty("sv", store.getSystemMessageVersion());
        RequestBody jsonRequestBody = new RequestBody((short) 0x01, (short) 0, jsonObject.toString().getBytes());
        socketBean.setData(0, true, jsonRequestBody);
        return socketBean;
    }

    public static SocketBean buildForNotifyHeartbeat() {
        SocketBean socketBean = new SocketBean();
        // Same as notify login except that the session key is left out.
        socketBean.api = API_NOTIFY_HEARTBEAT;
        ConfigStore store = SharedPrefsConfig.peekInstance();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("v", store.getMessageVersion());
        jsonObject.addProperty("sv", store.getSystemMessageVersion());
        RequestBody jsonRequestBody = new RequestBody((short) 0x01, (short) 0, jsonObject.toString().getBytes());
        socketBean.setData(0, true, jsonRequestBody);
        return socketBean;
    }

    public static SocketBean decode(ByteBuffer byteBuffer) {
        // rewind resets the position to 0 so parsing always starts at head, whatever the caller
        // read before; the buffer's own byte order is used, which is big-endian unless the caller
        // changed it.
        byteBuffer.rewind();
        SocketBean socketBean = new SocketBean();
        socketBean.head = byteBuffer.getInt();
        socketBean.packageLen = byteBuffer.getInt();
        socketBean.magic = byteBuffer.getInt();
        socketBean.api = byteBuffer.getInt();
        socketBean.version = byteBuffer.getShort();
        socketBean.identifier = byteBuffer.getInt();
        // Only one body is parsed even if more follow; its bytes are turned into a String with the
        // platform default charset before Gson reads them.
        socketBean.response = ResponseBody.decode(byteBuffer);
        // msg is left null for any api value that none of these branches matches.
        if (socketBean.api == API_SCAN) {
            socketBean.msg = new Gson().fromJson(new String(socketBean.response.data), ScanResult.class);
        } else if (socketBean.api == API_SCAN_LOGIN) {
            socketBean.msg = new Gson().fromJson(new String(socketBean.response.data), CommonResult.class);
        } else if (socketBean.isNotify()) {
            socketBean.msg = new Gson().fromJson(new String(socketBean.response.data), new TypeToken<NotifyResult<NotifyResult.Notify>>() {
            }.getType());
        } else if (socketBean.isUnreliableMessage()) {
            socketBean.msg = new Gson().fromJson(new String(socketBean.response.data), new TypeToken<NotifyResult<NotifyCommonMessage>>() {
            }.getType());
        }

        return socketBean;
    }

    private void encode(boolean bigEndian) {
        // Worked size: one body with 10 data bytes has totalSize 18, so packageLen = 14 + 18 = 32
        // and the buffer holds 32 + 8 = 40 bytes, which the puts below fill exactly.
        packBuffer = ByteBuffer.allocate(packageLen + 8);
        if (!bigEndian) packBuffer.order(ByteOrder.LITTLE_ENDIAN);
        packBuffer.putInt(head);
        packBuffer.putInt(packageLen);
        packBuffer.putInt(MAGIC);
        packBuffer.putInt(api);
        packBuffer.putShort(version);
        packBuffer.putInt(identifier);
        for (RequestBody requestBody : requestBodies) {
            packBuffer.put(requestBody.encode(bigEndian).array());
        }
    }

    private void setData(int identifier, boolean bigEndian, RequestBody... requestBodies) {
        this.identifier = identifier;
        this.requestBodies = requestBodies;
        // packageLen is rebuilt from headLen on every call, so a second setData replaces the
        // earlier total rather than adding to it.
        this.packageLen = headLen;
        for (RequestBody requestBody : requestBodies) {
            this.packageLen += requestBody.totalSize;
        }
        Logger.debugMessage("packegeLenth:" + packageLen);
        // encode has to run last because it sizes the buffer from the final packageLen and
        // snapshots api and identifier.
        encode(bigEndian);
    }

    public boolean isScanResponse() {
        return api == API_SCAN;
    }

    public boolean isNotify() {
        // Login, heartbeat and new-message frames share one notify JSON shape in decode; the
        // unreliable-message code is checked separately because it parses with a different item
        // type.
        return api == API_NOTIFY_LOGIN || api == API_NOTIFY_HEARTBEAT || api == API_NOTIFY_NEW_MESSAGE;
    }

    public boolean isUnreliableMessage() {
        return api == API_NOTIFY_UNRELIABLE_MESSAGE;
    }

    /**
     * A body chunk is an 8-byte header of type (2), compress (2) and dataSize (4), followed by the
     * data.
     */
    public static class RequestBody {
        ByteBuffer encode(boolean bigEndian) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(totalSize);
            if (!bigEndian) byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putShort(type);
            byteBuffer.putShort(compress);
            byteBuffer.putInt(dataSize);
            byteBuffer.put(data);
            return byteBuffer;
        }

        public short type;
        public short compress;
        public int dataSize;
        public int totalSize;
        public byte[] data;

        public RequestBody(short type, short compress, byte[] data) {
            this.type = type;
            this.compress = compress;
            this.data = data;
            this.dataSize = data.length;
            // totalSize adds the 8 header bytes: a 20-byte JSON string gives dataSize 20 and
            // totalSize 28.
            this.totalSize = dataSize + 8;
        }
    }

    /**
     * Reuses RequestBody's fields and size bookkeeping for incoming data.
     */
    public static class ResponseBody extends RequestBody {
        public static ResponseBody decode(ByteBuffer bb) {
            short type = bb.getShort();
            short compress = bb.getShort();
            // The length prefix sizes the array directly: a negative value throws
            // NegativeArraySizeException, and a value larger than the remaining bytes makes get
            // throw BufferUnderflowException.
            byte[] data = new byte[bb.getInt()];
            bb.get(data);
            return new ResponseBody(type, compress, data);
        }

        public ResponseBody(short type, short compress, byte[] data) {
            super(type, compress, data);
        }
    }
}
