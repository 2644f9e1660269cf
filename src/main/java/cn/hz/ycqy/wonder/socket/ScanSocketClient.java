/*
 * Sends scan requests over a framed socket and routes each reply to the listener by task id.
 * submitScan() stores a copy of the image data in pendingTasks under a new id, then sends the
 * request or, until login succeeds, holds it as pendingBean. The worker thread from start()
 * connects, logs in and puts together little-endian frames in onReadable(); handleResponse() sends
 * pendingBean once the login reply has ret 0. pendingTasks is created by start(), so start() must
 * run before submitScan(), clearTasks() or checkTasks(). Errors close the connection, age out
 * stale tasks and report ret -1.
 */
package cn.hz.ycqy.wonder.socket;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Pair;
import android.util.SparseArray;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.ScanData;
import cn.hz.ycqy.wonder.bean.ScanResult;
import cn.hz.ycqy.wonder.bean.SocketBean;
import cn.hz.ycqy.wonder.event.ScanLoginFailedEvent;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.Logger;
import cn.hz.ycqy.wonder.util.NetworkUtils;

import com.google.gson.Gson;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class ScanSocketClient implements Runnable {

    /**
     * In milliseconds: the connect timeout, the socket read timeout, and the wait per attempt in
     * send() when nothing can be written.
     */
    private static int connectTimeout = 10000, soTimeout = 10000, selectTimeout = 5000;

    /**
     * Values stored in state: a login was sent and is awaiting its reply, the login succeeded, and
     * not logged in or closed.
     */
    static int stateLogin = 1, stateLoggedIn = 2, stateIdle = 0;

    /**
     * Gets both the results of completed tasks and the ret -1 result that handleError produces.
     */
    ScanListener listener;

    public interface ScanListener {
        public void onScanResult(ScanResult result);
    }

    /**
     * Times in milliseconds of the last tip of each kind. Each kind is posted at most once per 10
     * s, and starting at zero lets the first tip through.
     */
    long lastNetworkUnavailableTipTime, lastWifiTipTime, last4gTipTime, last2gTipTime;
    Context context;
    private boolean running;

    public InetSocketAddress address;//服务器地址

    private Selector selector = null;
    private SocketChannel channel = null;

    private int state;

    public ScanSocketClient(Context context, ScanListener listener) {
        super();
        this.listener = listener;
        this.context = context;
        // The address is read at construction; connect() reads it again only if it has been set to
        // null.
        address = SharedPrefsConfig.peekInstance().getScanAddress();

    }

    @Override
    public void run() {
        Logger.debug("ScanSocket", "NIO run");
        running = true;
        // If connect() fails, handleError has already cleared running, so the select loop is
        // skipped.
        connect();
        while (running) {
            selectLoop();
        }
        closeConnection(null);
    }

    /**
     * 创建 Socket 连接，并建立非阻塞 Selector
     */
    private void connect() {
        Logger.debug("ScanSocket", "connect");
        try {
            headBuffer.clear();//新连接从头读
            lengthBuffer.clear();
            selector = Selector.open();//初始化Selector

            channel = SocketChannel.open();//初始化SocketChannel

            if (address == null) {
                address = SharedPrefsConfig.peekInstance().getScanAddress();
            }

            // The connect is blocking so the timeout applies; only afterwards is the channel
            // switched to non-blocking for the selector.
            channel.socket().connect(address, connectTimeout);//使用超时连接服务器

            channel.socket().setSoTimeout(soTimeout);

            channel.configureBlocking(false);//配置SocketChannel为无阻塞的

            channel.register(selector, SelectionKey.OP_READ);//注册读事件

            if (channel.isConnected()) {
                sendLogin();
            } else {
                Logger.debug("ScanSocket", "socket isConnected false");
                closeConnection(null);
            }
        } catch (Exception e) {
            handleError(null, e);
        }
    }

    private void sendLogin() {
        state = stateLogin;
        send(SocketBean.buildForScanLogin());
    }

    /**
     * 数据处理
     */
    private void selectLoop() {
        SelectionKey key = null;
        try {
            // running is checked before each select(), so a close from another thread that clears
            // it and closes the selector ends the loop.
            while (running && selector.select() > 0) {
                Set<SelectionKey> sets = selector.selectedKeys();
                Logger.debug("ScanSocket", "keys.size=" + sets.size());
                Iterator<SelectionKey> it = sets.iterator();//Interator遍历,删除
                while (it.hasNext()) {
                    key = it.next();//取得selectionKey
                    onReadable(key);
                    // The selector never clears selectedKeys itself, so the key is removed once it
                    // has been handled.
                    it.remove();
                }
            }
        } catch (Exception e) {
            handleError(key, e);
        }
    }

    private void handleError(SelectionKey key, Exception e) {

        // Only connect failures and timeouts get the network-unavailable tip. Every error also
        // drops tasks older than 10 s, closes the connection and gives the listener a result with
        // ret -1.
        if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
            showNetworkUnavailableTip(System.currentTimeMillis());
        }
        checkTasks();
        e.printStackTrace();
        closeConnection(key);
        if (listener != null) {
            ScanResult result = new ScanResult();
            result.ret = -1;
            listener.onScanResult(result);
        }
    }

    ByteBuffer headBuffer = ByteBuffer.allocate(4);
    ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
    private ByteBuffer readBuffer;

    /*Socket 读取事件*/
    private final void onReadable(SelectionKey selectionKey) throws IOException {
        Logger.debug("ScanSocket", "read start,selectionKey.readable=" + selectionKey.isReadable());
        if (selectionKey.isReadable()) {
            SocketChannel channel = (SocketChannel) selectionKey.channel();

            int readCnt;
            //首次读取
            if (readBuffer == null) {
                // Head and length are read little-endian, so the bytes 08 00 00 00 give a length
                // of 8.
                headBuffer.order(ByteOrder.LITTLE_ENDIAN);
                lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
                // When the head was completed in an earlier event, headBuffer is still full, so
                // this reads 0 bytes and the same head is parsed again while lengthBuffer keeps
                // filling.
                readCnt = channel.read(headBuffer);
                int head;
                if (headBuffer.hasRemaining()) {//什么也没有读到，或者到头了,或者头还没有读全
                    Logger.debug("ScanSocket", "该key已经读完,readCnt=" + readCnt);
                    if (readCnt == -1) {
                        // Once the peer has closed the stream no reply can arrive, so all pending
                        // tasks are dropped before closing.
                        clearTasks();
                        closeConnection(selectionKey);
                    }
                    return;
                } else {
                    headBuffer.rewind();
                    head = headBuffer.getInt();//取int
                    if (head != SocketBean.HEAD) {
                        Logger.debug("ScanSocket", "head不对,数据出错,关闭连接,head=" + head);
                        close();
                        return;
                    }
                }

                if (channel.read(lengthBuffer) == -1) {
                    clearTasks();
                    closeConnection(selectionKey);
                    return;
                }
                if (lengthBuffer.hasRemaining()) {
                    Logger.debug("ScanSocket", "length没有读全,等下一个包");
                    return;
                }
                lengthBuffer.rewind();
                int bodyLength = lengthBuffer.getInt();//取int
                headBuffer.clear();
                lengthBuffer.clear();
                // The bound keeps bodyLength + 8 within int. For example, length 100 allocates 108
                // bytes; head and length fill the first 8, leaving position 8 for the body.
                if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE - 8) {
                    Logger.debug("ScanSocket", "length不对,数据出错,关闭连接,length=" + bodyLength);
                    close();
                    return;
                }

                readBuffer = ByteBuffer.allocateDirect(bodyLength + 8);//实体+头
                // The body buffer uses the same little-endian order, and head and length are
                // written back so decode receives the whole frame.
                readBuffer.order(ByteOrder.LITTLE_ENDIAN);
                readBuffer.putInt(head);
                readBuffer.putInt(bodyLength);
            }

            readCnt = channel.read(readBuffer);//读取后面的内容
            Logger.debug("ScanSocket", "read:" + readCnt + ",remain=" + readBuffer.remaining());
            if (!readBuffer.hasRemaining()) {
                handleResponse();
                // The recursive call parses any further frame already waiting in the socket and
                // stops at the first incomplete read.
                onReadable(selectionKey);// 读完后，继续读，完成拆包的目的
            } else {
                Logger.debug("ScanSocket", "没有读完,等下一个包");
            }
        }

    }


    /**
     * Maps task id to a copy of the submitted image data and its submit time in ms. Entries leave
     * on a matching reply, in checkTasks() after 10 s, or in clearTasks().
     */
    SparseArray<Pair<ByteBuffer, Long>> pendingTasks;

    private void handleResponse() {

        SocketBean bean = SocketBean.decode(readBuffer);
        readBuffer = null;
        Logger.error("ScanSocket", "socket response:" + new Gson().toJson(bean));
        // With no listener every reply is dropped, including the login reply, so state then stays
        // at stateLogin.
        if (listener != null) {
            if (bean.isScanResponse()) {
                ScanResult result = (ScanResult) bean.msg;
                Pair<ByteBuffer, Long> p;
                synchronized (pendingTasks) {//扫描提交在另一个线程
                    // The get and the remove run under one lock so that a reply and checkTasks()
                    // on another thread never both act on the same task.
                    p = pendingTasks.get(bean.identifier);
                    pendingTasks.remove(bean.identifier);
                }
                if (p == null) {
                    Logger.debug("ScanSocket", "扫描有结果,但是本地任务已经被清理,忽略");
                    return;
                }
                // The listener receives the buffer copied in submitScan, not the caller's
                // original.
                result.byteBuffer = p.first;
                listener.onScanResult(result);
            } else {//登录
                Logger.debug("ScanSocket", "socket login response:" + bean.msg.ret + "," + bean.msg.msg);
                // On success the single queued request goes out; on failure state becomes
                // stateIdle, so the next submitScan sends a fresh login.
                if (bean.msg.ret == 0) {
                    state = stateLoggedIn;
                    if (pendingBean != null) {
                        send(pendingBean);
                        pendingBean = null;
                    }
                } else {
                    state = stateIdle;
                    EventBus.getDefault().post(new ScanLoginFailedEvent());
                }
            }
        }
    }

    /**
     * 发送socket请求
     *
     */
    public boolean send(SocketBean packet) {
        Logger.debug("ScanSocket", "write " + new Gson().toJson(packet));
        // Rewinding first means every call writes the packet from its start. With no connected
        // channel, false is returned without writing.
        packet.packBuffer.rewind();
        if (!(channel != null && channel.isConnected())) {
            return false;
        }
        Selector wSelector = null;
        SelectionKey key = null;
        int waitCount = 0;
        try {
            while (packet.packBuffer.hasRemaining()) {
                // A write that makes progress resets waitCount and a ready selector undoes the
                // increment. Only timed-out waits add up, so three 5-second timeouts in a row,
                // about 15 s, throw.
                ++waitCount;
                int writeCnt = channel.write(packet.packBuffer);
                if (writeCnt < 0) {
                    throw new EOFException();
                } else if (writeCnt == 0) {//无内容可写

                    // 如果写不出去的话，就需要进行轮询，等待合适的时机
                    if (wSelector == null) {
                        wSelector = Selector.open();
                        if (wSelector == null) {
                            continue;
                        }
                    }
                    key = channel.register(wSelector, SelectionKey.OP_WRITE);

//wSelector.select 为阻塞模式，可以一直等，但是怕其他原因导致卡顿，选用select(timeout)
                    if (wSelector.select(selectTimeout) == 0) {
                        if (waitCount > 2) {
                            throw new IOException("Client disconnected");//连接断了
                        }
                    } else {
                        --waitCount;
                    }
                } else {
                    waitCount = 0;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            closeConnection(null);
        } finally {
            // A cancelled key is only dropped at the selector's next selection, hence selectNow()
            // before wSelector is closed.
            if (key != null) {
                key.cancel();
            }
//  等轮询结束了，再一次性处理selector
            if (wSelector != null) {
                try {
// 别忘了执行一次selector.selectNow()
                    wSelector.selectNow();
                    wSelector.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // True only if the whole packet was written. After an error the connection is already
        // closed and false is returned.
        return !packet.packBuffer.hasRemaining();

    }

    /**
     * Synchronized because it runs from the worker, from send() on submitting threads and from
     * close(). pendingTasks is left alone here; close() and end-of-stream clear it separately.
     */
    private synchronized void closeConnection(SelectionKey key) {
        Logger.debug("ScanSocket", "socket close");
        running = false;
        state = stateIdle;
        try {
            if (key != null) {
                key.cancel();
                key.channel().close();
            }
            if (channel != null) {
                channel.socket().close();
                channel.close();
            }
            if (selector != null) {
                selector.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            channel = null;
            selector = null;
        }
    }

    public void start() {
        this.running = true;
        // Created once and kept across restarts, so tasks from before a reconnect can still be
        // matched by id.
        if (pendingTasks == null) {
            pendingTasks = new SparseArray<>();
        }
        Thread t = new Thread(this);
        t.start();
    }

    public void close() {
        // Tasks are cleared first, so any reply that still arrives is ignored by handleResponse.
        clearTasks();
        closeConnection(null);
    }

    public void clearTasks() {
        Logger.debug("ScanSocket", "clear all task");
        synchronized (pendingTasks) {
            pendingTasks.clear();
        }
    }

    private SocketBean pendingBean;

    /**
     * Static, so ids keep rising across instances; the pre-increment makes the first id 1.
     */
    public static int lastTaskId;

    public void submitScan(Bitmap bitmap, ByteBuffer data, Location location, float focalLength) {
        // On 2G the tip is throttled to once per 10 s, and the scan is still submitted.
        if (NetworkUtils.is2G(NetworkUtils.getNetworkType(context))) {
            long now = System.currentTimeMillis();
            if (now - last2gTipTime > 10000l) {
                last2gTipTime = now;
                EventBus.getDefault().post(context.getString(R.string.tip_2g));
            }
        }
        // The stored copy is separate from data, so later changes to data do not reach the result.
        // Both buffers are rewound, leaving data at position 0 and temp ready to read from the
        // start.
        ByteBuffer temp = ByteBuffer.allocateDirect(data.capacity());
        temp.put((ByteBuffer) data.rewind());
        data.rewind();
        temp.rewind();
        synchronized (pendingTasks) {
            pendingTasks.put(++lastTaskId, new Pair<ByteBuffer, Long>(temp, System.currentTimeMillis()));
        }
        Logger.debug("ScanSocket", "add task:" + lastTaskId);
        ScanData scanData = new ScanData(lastTaskId, bitmap, location, focalLength);
        SocketBean bean = SocketBean.buildFromScanData(scanData);
        // Only one request waits for login: a second submit before login replaces pendingBean, and
        // the first task stays in pendingTasks until checkTasks() removes it. When stopped,
        // start() connects and logs in on its own thread; when running but stateIdle, a new login
        // is sent; during stateLogin only the queued bean changes.
        if (!running || state != stateLoggedIn) {
            if (!running) {
                start();
            } else if (state == stateIdle) {
                sendLogin();
            }
            pendingBean = bean;
        } else {
            send(bean);
        }
    }

    public void checkTasks() {
        Logger.debug("ScanSocket", "checkTasks");
        int currentNetwork = NetworkUtils.getNetworkType(context);
        long now = System.currentTimeMillis();
        synchronized (pendingTasks) {
            // Walking backwards keeps removeAt from shifting entries not yet visited. With tasks
            // submitted at 0 s and 12 s and a check at 15 s, only the first is removed, with at
            // most one tip.
            for (int i = pendingTasks.size() - 1; i >= 0; --i) {
                if (now - pendingTasks.valueAt(i).second > 10000l) {//超过10S,移除
                    if (NetworkUtils.isWifi(currentNetwork)) {
                        showWifiTip(now);
                    } else if (NetworkUtils.is4G(currentNetwork)) {
                        show4gTip((now));
                    }
                    pendingTasks.removeAt(i);
                }
            }
        }
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    private void showWifiTip(long now) {
        // With a tip at 0 ms, the next Wi-Fi tip can appear at 10001 ms at the earliest.
        if (lastWifiTipTime + 10000l < now) {
            EventBus.getDefault().post(context.getString(R.string.tip_wifi));
            lastWifiTipTime = now;
        }
    }

    private void show4gTip(long now) {
        // Uses the same 10-second throttle as the Wi-Fi tip, with its own timestamp.
        if (last4gTipTime + 10000l < now) {
            EventBus.getDefault().post(context.getString(R.string.tip_4g));
            last4gTipTime = now;
        }
    }

    private void showNetworkUnavailableTip(long now) {
        // Uses the same 10-second throttle, applied separately from the Wi-Fi and 4G tips.
        if (lastNetworkUnavailableTipTime + 10000l < now) {
            EventBus.getDefault().post(context.getString(R.string.tip_network_unavailable));
            lastNetworkUnavailableTipTime = now;
        }
    }
}
