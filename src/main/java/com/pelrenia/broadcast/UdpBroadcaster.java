/*
 * Sends text commands as UDP datagrams to one host and port and hands replies to a Listener. A
 * single shared instance owns a send thread, started in the constructor, and a receive thread,
 * started by open on a freshly bound socket. send queues a string to the send thread, which writes
 * the packet and stamps lastSendTime; the receive thread forwards only replies that arrive within
 * 2000 ms of that stamp. Calls must go open, then send, then close or release; release also ends
 * the send thread and drops the shared instance.
 */
package com.pelrenia.broadcast;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelrenia.atcmd.AtUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Description： 通过UDP发送、接收命令数据
 */

public class UdpBroadcaster {
    /**
     * The constructor overwrites this default; the same port is used both for the local bind in
     * open and as the destination port in sendPacket.
     */
    private int port = 48899;
    private DatagramSocket socket;
    /**
     * One buffer is reused for every receive, so a datagram longer than 50 bytes is cut to 50, and
     * the array passed to onData is overwritten by the next packet once onData returns.
     */
    private byte[] receiveBuffer = new byte[50];
    private Listener listener;
    private Receiver receiver;
    private InetAddress address;
    private String host;
    /**
     * Written on the send thread after each successful send and read on the receive thread to age
     * each reply.
     */
    private long lastSendTime;
    private HandlerThread sendThread;
    private SendHandler sendHandler;
    private final int MSG_SEND = 0;
    /**
     * Set only when a send throws while a listener is registered; it makes later sends with no
     * socket report onError too.
     */
    private boolean sendFailed;

    private static UdpBroadcaster instance;

    /**
     * The send thread started here lives for the whole instance and is stopped only by release,
     * not by close.
     */
    private UdpBroadcaster(String host, int port) {
        this.host = host;
        this.port = port;
        this.sendThread = new HandlerThread("Send_CMD_Thread-1-");
        sendThread.start();
        this.sendHandler = new SendHandler(sendThread.getLooper());
    }

    private class SendHandler extends Handler {
        public SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Messages run one at a time on the send thread, so packets leave in the order send
            // was called.
            switch (msg.what) {
                case MSG_SEND:
                    String cmd = (String) msg.obj;
                    sendPacket(cmd);
                    break;
            }
        }
    }

    /**
     * 接收类
     */
    private class Receiver implements Runnable {
        private boolean stopped;
        private Thread thread = new Thread(this);

        private Receiver() {
            this.thread.setName("Receive_CMD_Thread-2-");
        }

        /**
         * Each pass blocks in receive until a packet arrives or the socket is closed; stopped is
         * checked only between passes.
         */
        public void run() {
            AtUtils.logReceive("单播Receive", "单播接收启动!");
            int count = 0;
            while (!stopped) {
                try {
                    DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                    socket.receive(packet);
                    long diff = System.currentTimeMillis() - lastSendTime;
                    count++;
                    AtUtils.logReceive("单播Receive" + count, "间隔时间" + diff + "ms " + new String(packet.getData()));
                    // Replies count only if they arrive within 2000 ms of the last successful
                    // send. Because open resets lastSendTime to 0, diff is then about the current
                    // epoch time, so anything received before the first send is logged but
                    // dropped.
                    if (listener != null && diff < 2000) {
                        listener.onData(receiveBuffer, packet.getLength());
                    }
                } catch (SocketTimeoutException e) {
                    AtUtils.logReceive("单播Receive", "单播接收超时!");
                } catch (IOException e) {
                    // close sets the stop flag before closing the socket, so the blocked receive
                    // throws here and the loop then ends.
                    AtUtils.logReceive("单播Receive", "Socket is closed!");
                }
            }
        }//end run

        void start() {
            thread.start();
        }

        void stop() {
            stopped = true;
        }

        boolean isStopped() {
            return stopped;
        }
    }// end Receiver

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Not synchronized, and once an instance exists the host and port arguments are ignored until
     * release clears it.
     */
    public static UdpBroadcaster getInstance(String host, int port) {
        if (instance == null) {
            instance = new UdpBroadcaster(host, port);
        }
        return instance;
    }

    /**
     * 初始化并启动接收
     */
    public synchronized boolean open() {
        lastSendTime = 0;
        AtUtils.logUdp("单播", "open()");

        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }
        try {
            // Created unbound so that setReuseAddress is applied before bind, as it has no effect
            // once the socket is bound.
            socket = new DatagramSocket(null);
            //允许多个socket绑定到同一个端口
            socket.setReuseAddress(true);
            // Binds the wildcard address, so any datagram sent to this port on the device reaches
            // the receiver.
            socket.bind(new InetSocketAddress(port));
        } catch (SocketException e) {
            e.printStackTrace();
            if (socket != null) {
                socket.close();
            }
            return false;
        }

        receiver = new Receiver();
        receiver.start();
        return true;
    }

    /**
     * The socket field keeps the closed socket, so a later sendPacket reaches socket.send, which
     * throws and goes to the error path.
     */
    public synchronized void close() {
        sendFailed = false;
        AtUtils.logUdp("单播", "close()");
        if (receiver != null && !receiver.isStopped()) {
            receiver.stop();
        }
        if (socket != null) {
            socket.close();
        }
    }

    public void release() {
        close();
        sendThread.quit();
        // Its send thread has ended, so the next getInstance makes a new one.
        instance = null;
    }

    /**
     * Always returns true right after queueing; the real outcome is known only on the send thread
     * and is reported through Listener.onError.
     */
    public boolean send(String data) {
        Message.obtain(sendHandler, MSG_SEND, data).sendToTarget();
        return true;
    }

    /**
     * A null command is a no-op that returns true; the bytes use the platform default charset.
     */
    private boolean sendPacket(String data) {
        AtUtils.logUdp("单播Send", "单播发送：" + data);
        if (socket == null) {
            // With no socket, onError fires only if an earlier send failed; close clears that
            // flag.
            if (listener != null && sendFailed) {
                listener.onError();
            }
            return false;
        } else if (data == null) {
            return true;
        }
        DatagramPacket packet = new DatagramPacket(data.getBytes(),
                data.getBytes().length, address, port);
        try {
            socket.send(packet);
            // Stamped only after a successful send, so replies are aged from the last packet that
            // actually left.
            lastSendTime = System.currentTimeMillis();
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                sendFailed = true;
                listener.onError();
            }
            return false;
        }
        return true;
    }//end send()

    /**
     * 数据监听
     */
    public interface Listener {
        void onError();

        void onData(byte[] data, int len);
    }
}//end class
