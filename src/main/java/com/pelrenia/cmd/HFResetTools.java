/*
 * Drives a device module over UDP through a command-mode session and an optional fixed sequence of
 * setup commands. All work runs on one handler thread: public methods post Handler_key messages,
 * and CmdHandler reacts to them and to results posted back by the CommandModeController, which is
 * given this handler at INIT. After command mode is entered, a heartbeat goes out every 30 s, and
 * with autoConnect the steps AT+WMODE=STA, AT+WSSSID, AT+WSKEY and AT+Z go out in turn, each
 * advancing on a "+ok\r\n\r\n" reply. An empty reply after a 2000 ms timeout or an "+ERR" reply
 * resends the same step up to three times before onGiveUp. setWifi must be called before
 * startConnect(true).
 */
package com.pelrenia.cmd;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelrenia.atcmd.AtUtils;
import com.pelrenia.atcmd.CommandModeController;
import com.pelrenia.broadcast.UdpBroadcaster;

public class HFResetTools {
    private String ssid;
    private String password;
    private boolean autoConnect;
    private Callback callback;
    private CommandModeController client;
    /**
     * Runs 1 to 4 in the automatic sequence; logs show it as step plus 4, so step 2 appears as
     * "--6--".
     */
    private int step;//当前命令步骤
    private UdpBroadcaster udp;
    private String ip = "10.10.100.254";
    private int port = 48899;
    /**
     * Written on the handler thread, except that stopSession resets it to -1 from the caller's
     * thread.
     */
    private int state;//client当前的状态。。 -1未连接到cmd，1连接到cmd，2错误失败连接到cmd
    /**
     * Reset to 0 when a sequence starts and after every successful step, so each command is sent
     * at most four times: one send plus three resends.
     */
    private int retryCount;//后面遇到命令失败自动上发命令时的重发次数
    /**
     * When true, the next replies are routed to onHeartBeat instead of the step logic; only
     * SEND_CMD clears it.
     */
    private boolean waitingResponse;//心跳命令回复
    /**
     * Reset by startConnect; after the first failure up to three more attempts follow, so four in
     * all before onGiveUp.
     */
    private int enterRetries;//进入命令状态重试次数
    /**
     * Cleared again once a success or failure result is handled.
     */
    private boolean entering;//正在进入命令模式，期间的重复请求不处理

    /**
     * udp is taken here, before the handler thread starts; client is created later on that thread
     * by INIT.
     */
    public HFResetTools(String remoteIP, int remotePort, boolean debuggable) {//默认ip为“10.10.100.254”,port为“48899”
        ip = remoteIP;
        port = remotePort;
        // This flag is static, so it switches logging for every AtUtils user, not just this
        // instance.
        AtUtils.debuggable = debuggable;
        // The broadcaster is shared, so if one already exists its own host and port are kept and
        // these values do not reach it.
        udp = UdpBroadcaster.getInstance(ip,port);
        handlerThread = new HandlerThread("Hand_CMD_Thread-3-");
        handlerThread.start();
        handler = new CmdHandler(handlerThread.getLooper());
        // INIT is queued before any message that startConnect can post, so client exists before
        // ENTER_CMD_MODEL is handled.
        handler.sendEmptyMessage(Handler_key.INIT.ordinal());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setWifi(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public interface Callback{
        void onGiveUp();
        void onEnterCmdResult(boolean success);
        void onHeartBeat(boolean success,String response);
        void onStep0Response(boolean success,String response,int retryCount);
        void onStep1Response(boolean success,String response,int retryCount);
        void onStep2Response(boolean success,String response,int retryCount);
        void onStep3Response(boolean success,String response,int retryCount);
        void onStep4Response(boolean success,String response,int retryCount);//Step4。。重启模组(AT+Z)
    }

    /**
     * 进行连接模组
     *
     * @param autoMove 是否自动下发配网命令
     */
    public void startConnect(boolean autoMove) {
        autoConnect = autoMove;
        if (autoMove) {
            // With autoMove, an empty SSID or a null password ends the call before any socket
            // work; an empty password is accepted.
            if (ssid == null || ssid.length() == 0) {
                AtUtils.logCmd("SelfCheck", "startConnect:, wifi SSID is null or enpty");
                return;
            }
            if (password == null) {
                AtUtils.logCmd("SelfCheck", "startConnect:, wifi password is null");
                return;
            }
        }
        // Close then open, so each session gets a fresh socket and receive thread. The result of
        // open is ignored.
        udp.close();
        udp.open();
        enterRetries = 0;
        handler.sendEmptyMessage(Handler_key.ENTER_CMD_MODEL.ordinal());//尝试进入cmd。。不管是否进入
    }

    public void stopSession() {
        // The socket is closed, so the next startConnect must enter command mode again.
        state = -1;
        udp.close();
        handler.sendEmptyMessage(Handler_key.STOP_HEART_BEAT.ordinal());
    }

    /**
     * Ends the shared broadcaster and this handler thread, so this object cannot be used again
     * afterwards.
     */
    public void release() {
        if (udp != null) {
            udp.release();
        }
        handler.sendEmptyMessage(Handler_key.STOP_HEART_BEAT.ordinal());
        handlerThread.quit();
    }

    /**
     * Ordinals serve as Message.what values, so reordering these constants changes the codes that
     * every poster and this handler agree on.
     */
    public enum Handler_key {
        INIT, ENTER_CMD_MODEL, ENTER_CMD_MODEL_SUCCESS, ENTER_CMD_MODEL_FAILURE,
        SEND_CMD, SEND_CMD_FAILED, RECEIVE_CMD_RESPONSE, RECEIVE_CMD_RESPONSE_NULL, START_HEART_BEAT, STOP_HEART_BEAT
    }

    private HandlerThread handlerThread;
    private CmdHandler handler;

    public class CmdHandler extends Handler {

        private CmdHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // A what value outside the enum range makes this index throw on the handler thread.
            Handler_key key = Handler_key.values()[msg.what];
            switch (key) {
                case INIT:
                    state = -1;
                    // The controller receives this handler so it can post the enter and response
                    // results handled below.
                    client = new CommandModeController(udp, handler);
                    break;
                case ENTER_CMD_MODEL:
                    if (!entering) {
                        if (state == -1 || state == 3 || state == 6 || state == 2 || state == 5) {//仅在这些状态下才尝试进入CMD
                            entering = true;
                            client.enterCommandMode();
                        }
                    }
                    break;
                case ENTER_CMD_MODEL_SUCCESS:
                    AtUtils.logCmd("enterCMDMode", "--3--Enter CMD Model success");
                    state = 1;
                    if (callback != null) {
                        callback.onEnterCmdResult(true);
                    }
                    // Stopping before starting leaves exactly one pending heartbeat runnable even
                    // when command mode is entered repeatedly.
                    handler.sendEmptyMessage(HFResetTools.Handler_key.STOP_HEART_BEAT.ordinal());
                    handler.sendEmptyMessage(HFResetTools.Handler_key.START_HEART_BEAT.ordinal());
                    if (autoConnect) {
                        retryCount = 0;
                        Message msg2 = new Message();
                        msg2.what = Handler_key.SEND_CMD.ordinal();
                        step = 1;
                        msg2.obj = "AT+WMODE=STA";
                        handler.sendMessage(msg2);
                        AtUtils.logCmd("SendCMD-" + step, "--4--Start Send " + msg2.obj);
                    }
                    entering = false;
                    break;
                case ENTER_CMD_MODEL_FAILURE:
                    AtUtils.logCmd("enterCMDMode", "--3--Enter CMD Model failed");
                    state = 2;
                    if (callback != null) {
                        callback.onEnterCmdResult(false);
                    }
                    // Re-entry calls the client directly, bypassing the entering and state checks
                    // of ENTER_CMD_MODEL.
                    if (enterRetries < 3) {//进入命令行失败，自动重进CMD
                        enterRetries++;
                        AtUtils.logCmd("enterCMDMode", "第" + enterRetries + "次自动重新进入CMD");
                        client.enterCommandMode();
                    } else {
                        AtUtils.logCmd("enterCMDMode", enterRetries + "次自动重新进入CMD依然失败，不再重试");
                        if (callback != null) {
                            callback.onGiveUp();
                        }
                    }
                    entering = false;
                    break;
                case SEND_CMD:
                    // Clears the heartbeat flag so the coming reply is treated as this command's
                    // answer.
                    waitingResponse = false;
                    client.sendCommand(AtUtils.formatCommand((String) msg.obj), false);
                    // Acts as a 2000 ms reply timeout; a real reply cancels it at
                    // RECEIVE_CMD_RESPONSE.
                    handler.sendEmptyMessageDelayed(HFResetTools.Handler_key.RECEIVE_CMD_RESPONSE_NULL.ordinal(), 2000);
                    break;
                case SEND_CMD_FAILED:
                    if(callback!=null){
                        callback.onGiveUp();
                    }
                    break;
                case RECEIVE_CMD_RESPONSE_NULL:
                    // The timeout is turned into an empty response, which then takes the error and
                    // resend path.
                    handler.sendMessage(Message.obtain(obtainMessage(HFResetTools.Handler_key.RECEIVE_CMD_RESPONSE.ordinal(), "")));
                    break;
                case RECEIVE_CMD_RESPONSE:
                    // Cancels the pending timeout so one command never yields both a reply and a
                    // timeout.
                    handler.removeMessages(HFResetTools.Handler_key.RECEIVE_CMD_RESPONSE_NULL.ordinal());
                    String response = (String) msg.obj;
                    if(waitingResponse){
                        AtUtils.logCmd("心跳回复", response);
                        if(callback!=null){
                            callback.onHeartBeat(response.equals("+ok\r\n\r\n"),response);
                        }
                    }else {
                        if (response.equals("+ok\r\n\r\n")) {//回复正常，上发时，自动上发后一道命令
                            AtUtils.logCmd("ReceiveCMD-" + step, "--" + (step + 4) + "--CMD回复正常-->" + response);
                            if(callback!=null){
                                switch (step){
                                    case 0:
                                        callback.onStep0Response(true,response,retryCount);
                                        break;
                                    case 1:
                                        callback.onStep1Response(true,response,retryCount);
                                        break;
                                    case 2:
                                        callback.onStep2Response(true,response,retryCount);
                                        break;
                                    case 3:
                                        callback.onStep3Response(true,response,retryCount);
                                        break;
                                    case 4:
                                        callback.onStep4Response(true,response,retryCount);
                                        break;
                                }
                            }
                            if (autoConnect) {
                                Message msg2 = new Message();
                                msg2.what = Handler_key.SEND_CMD.ordinal();
                                // Each success moves one step forward; for example, an ok at step
                                // 1 sends "AT+WSSSID=" followed by the SSID as step 2.
                                if (step == 1) {
                                    step = 2;
                                    msg2.obj = "AT+WSSSID=" + ssid;
                                } else if (step == 2) {
                                    step = 3;
                                    // A password that already holds the full command is sent as
                                    // is; otherwise "abc" becomes "AT+WSKEY=abc".
                                    if (password.contains("AT+WSKEY=")) {
                                        msg2.obj = password;
                                    } else {
                                        msg2.obj = "AT+WSKEY=" + password;
                                    }
                                } else if (step == 3) {
                                    step = 4;
                                    msg2.obj = "AT+Z";
                                } else {
                                    // After the ok for step 4 there is no next command, so the
                                    // sequence ends here.
                                    return;
                                }
                                retryCount = 0;//步骤配置成功，重试次数清零
                                handler.sendMessage(msg2);
                                AtUtils.logCmd("SendCMD-" + step, "--" + (step + 4) + "--Start Send " + msg2.obj);
                            }
                        } else if (response.length() == 0 || response.contains("+ERR")) {//发送命令出错回复
                            AtUtils.logCmd("ReceiveCMD-" + step, "--" + (step + 4) + "--CMD回复错误-->" + response);
                            if (callback != null) {
                                switch (step) {
                                    case 0:
                                        callback.onStep0Response(false, response, retryCount);
                                        break;
                                    case 1:
                                        callback.onStep1Response(false, response, retryCount);
                                        break;
                                    case 2:
                                        callback.onStep2Response(false, response, retryCount);
                                        break;
                                    case 3:
                                        callback.onStep3Response(false, response, retryCount);
                                        break;
                                    case 4:
                                        callback.onStep4Response(false, response, retryCount);
                                        break;
                                }
                            }
                            if (autoConnect) {
                                // For example, three errors in a row at step 3 resend it three
                                // times; a fourth error ends in onGiveUp.
                                if (retryCount < 3) {//发送命令失败，自动重发三次
                                    retryCount++;
                                    Message msg3 = new Message();
                                    msg3.what = Handler_key.SEND_CMD.ordinal();
                                    if (step == 1) {
                                        msg3.obj = "AT+WMODE=STA";
                                    } else if (step == 2) {
                                        msg3.obj = "AT+WSSSID=" + ssid + "\r\n";
                                    } else if (step == 3) {
                                        if (password.contains("AT+WSKEY=")) {
                                            msg3.obj = password;
                                        } else {
                                            msg3.obj = "AT+WSKEY=" + password;
                                        }
                                    } else if (step == 4) {
                                        msg3.obj = "AT+Z";
                                    }
                                    handler.sendMessage(msg3);
                                    AtUtils.logCmd("SendCMD-" + step, "--" + (step + 4) + "--第" + retryCount + "次重发 " + msg3.obj);
                                } else {
                                    AtUtils.logCmd("SendCMD-" + step, "--" + (step + 4) + "--" + retryCount + "次重发失败，不再重发");
                                    if (callback != null) {
                                        callback.onGiveUp();
                                    }
                                }
                            }
                        } else {
                            AtUtils.logCmd("ReceiveCMD-" + step, "--" + (step + 4) + "--CMD回复未知数据-->" + response);
                        }
                    }
                    break;
                case START_HEART_BEAT://心跳相关
                    // The first heartbeat goes out 30 s after this message.
                    handler.postDelayed(heartBeatRunnable, 30000L);
                    break;
                case STOP_HEART_BEAT:
                    handler.removeCallbacks(heartBeatRunnable);
                    break;
            }
        }
    }

    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped while a command's reply is pending, so that reply is not taken for the
            // heartbeat's. Set before sending, so the reply is routed to onHeartBeat.
            if (!handler.hasMessages(Handler_key.RECEIVE_CMD_RESPONSE_NULL.ordinal())
                    && !handler.hasMessages(Handler_key.RECEIVE_CMD_RESPONSE.ordinal())) {
                waitingResponse = true;
                // The true flag sets this send apart from step commands sent through SEND_CMD with
                // false.
                client.sendCommand("AT+\r", true);
                AtUtils.logCmd("发送心跳", "--心跳数据-->" + "AT+\r");
            }
            // Reschedules itself every time, including when it skipped sending, until
            // STOP_HEART_BEAT removes it.
            handler.postDelayed(this, 30000L);
        }
    };

}
