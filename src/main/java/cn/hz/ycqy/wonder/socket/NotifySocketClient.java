/*
 * Keeps one long-lived notification connection. run() connects, sends a login packet, then blocks
 * in selectLoop() reading framed packets, and handleResponse() turns each decoded packet into
 * heartbeat scheduling or EventBus events. A frame is a 4-byte head, a 4-byte body length in
 * ByteBuffer's default big-endian order, and the body; it is put together across read events in
 * headBuffer, lengthBuffer and readBuffer. send() runs on the caller's thread or the heartbeat
 * thread. closeConnection() is synchronized, tears everything down from any of them, and nulls
 * channel and selector so later sends return false.
 */
package cn.hz.ycqy.wonder.socket;

import android.content.Context;

import cn.hz.ycqy.wonder.bean.NotifyCommonMessage;
import cn.hz.ycqy.wonder.bean.NotifyResult;
import cn.hz.ycqy.wonder.bean.SocketBean;
import cn.hz.ycqy.wonder.event.CommonMessageEvent;
import cn.hz.ycqy.wonder.event.NewMessageEvent;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.Logger;

import com.google.gson.Gson;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class NotifySocketClient implements Runnable {

    /**
     * All in milliseconds: the connect timeout, the socket read timeout, and how long send() waits
     * each time for room to write.
     */
    private static int connectTimeout = 10000, soTimeout = 10000, selectTimeout = 5000;

    /**
     * Values stored in state: a login was sent, the heartbeat is running, and the connection is
     * closed.
     */
    static int stateLogin = 1, stateHeartbeat = 2, stateClosed = 0;

    Context context;
    private boolean running;

    /**
     * connect() loads this from SharedPrefsConfig only when it is still null, so a caller may set
     * it before start().
     */
    public InetSocketAddress address;//服务器地址

    private Selector selector = null;
    private SocketChannel channel = null;
    ScheduledExecutorService heartbeatExecutor;
    private int state;

    public NotifySocketClient(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void run() {
        Logger.debug("NotifySocket", "NIO run");
        running = true;
        // If connect() fails, handleError has already cleared running, so the loop is skipped. The
        // final closeConnection is harmless after an earlier close because every resource is
        // null-checked and then nulled.
        connect();
        while (running) {
            // selectLoop returns when select() yields 0 or an error closes the connection, so the
            // loop calls it again while running stays set.
            selectLoop();
        }
        closeConnection(null);
    }

    /**
     * 创建 Socket 连接，并建立非阻塞 Selector
     */
    private void connect() {
        Logger.debug("NotifySocket", "connect");
        try {
            headBuffer.clear();//新连接从头读
            lengthBuffer.clear();
            selector = Selector.open();//初始化Selector

            channel = SocketChannel.open();//初始化SocketChannel

            if (address == null) {
                address = SharedPrefsConfig.peekInstance().getNotifyAddress();
            }

            // The connect happens while the channel is still blocking so that the timeout applies.
            // It is switched to non-blocking only afterwards, because register() with a selector
            // needs that.
            channel.socket().connect(address, connectTimeout);//使用超时连接服务器

            channel.socket().setSoTimeout(soTimeout);

            channel.configureBlocking(false);//配置SocketChannel为无阻塞的

            channel.register(selector, SelectionKey.OP_READ);//注册读事件

            // The login reply comes back through selectLoop and handleResponse, not here.
            if (channel.isConnected()) {
                sendLogin();
            } else {
                Logger.debug("NotifySocket", "socket isConnected false");
                closeConnection(null);
            }
        } catch (Exception e) {
            handleError(null, e);
        }
    }

    private void sendLogin() {
        state = stateLogin;
        send(SocketBean.buildForNotifyLogin());
    }

    /**
     * 数据处理
     */
    private void selectLoop() {
        SelectionKey key = null;
        try {
            // running is checked before each select(). When closeConnection() on another thread
            // clears it and closes the selector, the blocked select returns and the loop ends.
            while (running && selector.select() > 0) {
                Set<SelectionKey> sets = selector.selectedKeys();
                Logger.debug("NotifySocket", "keys.size=" + sets.size());
                Iterator<SelectionKey> it = sets.iterator();//Interator遍历,删除
                while (it.hasNext()) {
                    key = it.next();//取得selectionKey
                    onReadable(key);
                    // The selector never empties selectedKeys itself, so a key left in the set
                    // would be handled again on the next pass.
                    it.remove();
                }
            }
        } catch (Exception e) {
            handleError(key, e);
        }
    }

    private void handleError(SelectionKey key, Exception e) {
        e.printStackTrace();
        closeConnection(key);
    }

    /**
     * Partial head and length reads are kept here between read events. readBuffer is null while a
     * new frame is awaited and holds the whole frame (head, length, body) while its body arrives.
     */
    ByteBuffer headBuffer = ByteBuffer.allocate(4);
    ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
    private ByteBuffer readBuffer;

    /*Socket 读取事件*/
    private final void onReadable(SelectionKey selectionKey) throws IOException {
        Logger.debug("NotifySocket", "read start,selectionKey.readable=" + selectionKey.isReadable());
        if (selectionKey.isReadable()) {
            SocketChannel channel = (SocketChannel) selectionKey.channel();

            int readCnt;
            //首次读取
            if (readBuffer == null) {
                // If the head was completed in an earlier event, headBuffer is still full
                // (position 4 after getInt). This read then takes 0 bytes and the same head is
                // parsed again while lengthBuffer keeps filling.
                readCnt = channel.read(headBuffer);
                int head;
                if (headBuffer.hasRemaining()) {//什么也没有读到，或者已经到头了,或者头还没有读全
                    Logger.debug("NotifySocket", "该key已经读完,readCnt=" + readCnt);
                    // Only -1 means the peer closed the stream. A read of 0 bytes or a partial
                    // head simply waits for the next readable event.
                    if (readCnt == -1) {
                        closeConnection(selectionKey);
                    }
                    return;
                } else {
                    headBuffer.rewind();
                    head = headBuffer.getInt();//取int
                    if (head != SocketBean.HEAD) {
                        Logger.debug("NotifySocket", "head不对,数据出错,关闭连接,head=" + head);
                        close();
                        return;
                    }
                }

                if (channel.read(lengthBuffer) == -1) {
                    closeConnection(selectionKey);
                    return;
                }
                if (lengthBuffer.hasRemaining()) {
                    Logger.debug("NotifySocket", "length没有读全,等下一个包");
                    return;
                }
                lengthBuffer.rewind();
                int bodyLength = lengthBuffer.getInt();//取int
                headBuffer.clear();
                lengthBuffer.clear();
                // The upper bound keeps bodyLength + 8 from overflowing int. For example, a length
                // of 100 gives a 108-byte buffer; the parsed head and length fill its first 8
                // bytes, leaving position 8 for the body.
                if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE - 8) {
                    Logger.debug("NotifySocket", "length不对,数据出错,关闭连接,length=" + bodyLength);
                    close();
                    return;
                }

                readBuffer = ByteBuffer.allocateDirect(bodyLength + 8);//实体+头

                readBuffer.putInt(head);
                readBuffer.putInt(bodyLength);
            }

            // Body bytes build up across events. A zero-length body fills the 8-byte buffer at
            // once and is handled without waiting.
            readCnt = channel.read(readBuffer);//读取后面的内容
            Logger.debug("NotifySocket", "read:" + readCnt+",remain="+readBuffer.remaining());
            if (!readBuffer.hasRemaining()){
                handleResponse();
                // After a frame is complete, the recursive call tries to parse a further frame
                // already waiting in the socket. It stops as soon as a read gives an incomplete
                // head, length or body.
                onReadable(selectionKey);// 读完后，继续读，完成拆包的目的
            }else{
                Logger.debug("NotifySocket", "没有读完,等下一个包");
            }

        }

    }


    private void handleResponse() {

        SocketBean bean = SocketBean.decode(readBuffer);
        // readBuffer is released before dispatching, so the next onReadable starts a new frame.
        readBuffer=null;
        Logger.error("NotifySocket", "socket response:" + new Gson().toJson(bean));
        if (bean.isNotify()) {
            NotifyResult notifyResult = (NotifyResult) bean.msg;
            NotifyResult.Notify notify = (NotifyResult.Notify) notifyResult.result;
            if (notify != null) {
                // heartbeat is an interval in seconds. Any non-zero value starts the heartbeat or
                // changes its interval, and a non-zero newMsg posts NewMessageEvent.
                if (notify.heartbeat != 0) {
                    state = stateHeartbeat;
                    startHeartbeat(notify.heartbeat);
                }

                if (notify.newMsg != 0) {
                    EventBus.getDefault().post(new NewMessageEvent());
                }
            }
        } else if (bean.isUnreliableMessage()) {
            NotifyCommonMessage result = (NotifyCommonMessage) ((NotifyResult) bean.msg).result;
            // Unreliable messages of any type other than 2 are only logged.
            if (result.type == 2) {
                EventBus.getDefault().post(new CommonMessageEvent());
            }
        }
    }

    /**
     * 发送socket请求
     *
     */
    public boolean send(SocketBean packet) {
        Logger.debug("NotifySocket", "write " + new Gson().toJson(packet));
        // Rewinding first means every call sends the whole packet from its start, even if an
        // earlier attempt wrote part of it. With no connected channel, nothing is written and
        // false is returned.
        packet.packBuffer.rewind();
        if (!(channel != null && channel.isConnected())) {
            return false;
        }
        Selector wSelector = null;
        SelectionKey key = null;
        int waitCount = 0;
        try {
            while (packet.packBuffer.hasRemaining()) {
                // waitCount counts attempts that made no progress. A successful write resets it
                // and a ready write selector undoes the increment, so only timed-out waits add up.
                // Three zero-byte writes, each followed by a 5-second timeout, reach waitCount 3
                // and throw after about 15 s.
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
                    // The channel is non-blocking, so this separate write selector gives the only
                    // blocking wait for buffer space; selector itself only watches reads on the
                    // worker thread.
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
            // A cancelled key stays registered until the selector's next selection, so selectNow()
            // runs before wSelector is closed.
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
        // True only when every byte has left the buffer. After an error the connection is already
        // closed and false is returned.
        return !packet.packBuffer.hasRemaining();

    }


    /**
     * Synchronized because it is reached from the worker thread, from send() on callers' threads
     * or the heartbeat thread, and from close(). Clearing running ends run()'s loop, and nulling
     * heartbeatExecutor stops the heartbeat task from rescheduling itself.
     */
    private synchronized void closeConnection(SelectionKey key) {
        Logger.debug("NotifySocket", "socket close");
        running = false;
        state = stateClosed;
        try {
            if (heartbeatExecutor != null) {
                heartbeatExecutor.shutdownNow();
                heartbeatExecutor = null;
            }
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

    /*心跳*/
    int heartbeatInterval;
    /**
     * Each run sends one heartbeat and reschedules itself with the current heartbeatInterval, so a
     * new interval takes effect after the beat already pending. For example, 30 and then 60 gives
     * one more beat 30 s later, then one every 60 s.
     */
    TimerTask heartbeatTask = new TimerTask() {
        @Override
        public void run() {
            SocketBean socketBean = SocketBean.buildForNotifyHeartbeat();
            send(socketBean);

//              每隔一个心跳时间进行监听
            if (heartbeatExecutor != null) {
                heartbeatExecutor.schedule(heartbeatTask, heartbeatInterval, TimeUnit.SECONDS);
            }
        }
    };

    /**
     * The first beat is sent one full interval after the server's reply, not immediately.
     */
    private void startHeartbeat(int heartbeat) {
        Logger.debug("NotifySocket", "startHeartbeat");
        heartbeatInterval = heartbeat;
        if (heartbeatExecutor == null) {//已经在跳的心跳按新的间隔继续, 不再另起一条
            heartbeatExecutor = Executors.newScheduledThreadPool(1);
            heartbeatExecutor.schedule(heartbeatTask, heartbeat, TimeUnit.SECONDS);
        }

    }

    /**
     * Connecting happens on the new thread inside run(), not on the caller's thread.
     */
    public void start() {
        this.running = true;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Callable from any thread because closeConnection is synchronized; the worker's select then
     * returns and run() ends.
     */
    public void close() {
        closeConnection(null);
    }


}
