/*
 * Runs an AT command session over a UdpBroadcaster and reports each outcome to a CmdHandler as a
 * message keyed by a Handler_key ordinal. enterCommandMode first sends a test command and waits up
 * to 2000 ms for a reply. If none comes, it falls back to an assist handshake: the reply's first
 * comma field must pass AtUtils.isValid before "+ok" is sent. sendCommand installs its own
 * listener, which either forwards each reply to the handler or stores it for a polling wait of up
 * to 2000 ms. Each listener writes a volatile field on the receive side while the caller's thread
 * sleeps in waitForResponse.
 */
package com.pelrenia.atcmd;

import android.os.Message;
import android.text.TextUtils;

import com.pelrenia.broadcast.UdpBroadcaster;
import com.pelrenia.cmd.HFResetTools;

public class CommandModeController {

    /**
     * Selectors telling waitForResponse which of the three response fields to poll.
     */
    private static final int CMD = 0, AT = 1, ASSIST = 2;

    private HFResetTools.CmdHandler handler;
    private UdpBroadcaster transport;
    private volatile String cmdResponse;
    private volatile String atResponse;
    private volatile String assistResponse;
    /**
     * Set once sendCommand has installed its listener; enterCommandMode clears it because it
     * replaces that listener, so the next sendCommand installs it again.
     */
    private boolean listenerRegistered;
    /**
     * Volatile because the listener reads it on the receive side while sendCommand writes it on
     * the caller's thread.
     */
    private volatile boolean waitMode;

    public CommandModeController(UdpBroadcaster udpBroadcaster, HFResetTools.CmdHandler handler) {
        this.transport = udpBroadcaster;
        this.handler = handler;
    }

    public void sendCommand(String command, boolean waitResponse) {
        // The listener reads the mode of the latest call, so each reply goes where that call
        // wants it.
        waitMode = waitResponse;
        if (!listenerRegistered) {
            transport.setListener(new UdpBroadcaster.Listener() {
                @Override
                public void onData(byte[] data, int len) {
                    if (waitMode) {
                        // Only the latest chunk is kept, so if several arrive during the wait,
                        // earlier ones are overwritten.
                        cmdResponse = new String(data, 0, len);
                    } else {
                        Message.obtain(handler, HFResetTools.Handler_key.RECEIVE_CMD_RESPONSE.ordinal(),
                                new String(data, 0, len)).sendToTarget();
                    }
                }

                @Override
                public void onError() {
                    handler.sendEmptyMessage(HFResetTools.Handler_key.SEND_CMD_FAILED.ordinal());
                }
            });
            listenerRegistered = true;
        }

        transport.send(command);

        if (waitResponse) {
            // Cleared so the wait polls for a fresh reply; if nothing arrives within 2000 ms, the
            // handler is sent the empty string.
            cmdResponse = "";
            waitForResponse(2000, CMD);
            Message.obtain(handler, HFResetTools.Handler_key.RECEIVE_CMD_RESPONSE.ordinal(), cmdResponse).sendToTarget();
        }
    }

    public void enterCommandMode() {
        // The listener installed below replaces sendCommand's, so the flag must be reset or later
        // commands would lose their reply routing.
        listenerRegistered = false;
        // Null counts as empty in waitForResponse, so the wait runs until a reply sets this field.
        atResponse = null;
        transport.setListener(new UdpBroadcaster.Listener() {
            @Override
            public void onData(byte[] data, int len) {
                // Trimmed, so a reply made only of whitespace or line breaks stays empty and leads
                // to the assist handshake.
                atResponse = new String(data, 0, len).trim();
            }

            @Override
            public void onError() {
                handler.sendEmptyMessage(HFResetTools.Handler_key.SEND_CMD_FAILED.ordinal());
            }
        });
        AtUtils.log("enterCMDMode", "--0--Test CMD Model");
        if (!transport.send("AT+\r")) {
            handler.sendEmptyMessage(HFResetTools.Handler_key.ENTER_CMD_MODEL_FAILURE.ordinal());
            return;
        }
        waitForResponse(2000, AT);
        AtUtils.log("enterCMDMode", "--1--Test CMD Model(2s后或者收到数据) --> Response:" + atResponse);
        if (atResponse == null || atResponse.length() == 0) {
            // No answer to the test command: try the assist handshake to enter command mode
            assistResponse = null;
            transport.setListener(new UdpBroadcaster.Listener() {
                @Override
                public void onData(byte[] data, int len) {
                    assistResponse = new String(data, 0, len);
                }

                @Override
                public void onError() {
                    handler.sendEmptyMessage(HFResetTools.Handler_key.SEND_CMD_FAILED.ordinal());
                }
            });
            AtUtils.log("enterCMDMode", "--2--Enter CMD Model");
            if (!transport.send("HF-A11ASSISTHREAD")) {
                handler.sendEmptyMessage(HFResetTools.Handler_key.ENTER_CMD_MODEL_FAILURE.ordinal());;
            } else {
                waitForResponse(2000, ASSIST);
                AtUtils.log("enterCMDMode", "--2--Enter CMD Model(2s后或者收到数据) --> Response:" + assistResponse);
                if (assistResponse == null || assistResponse.length() <= 0) {
                    handler.sendEmptyMessage(HFResetTools.Handler_key.ENTER_CMD_MODEL_FAILURE.ordinal());
                } else {
                    // A reply such as "x,y,z" gives three items, and only the first is checked;
                    // split never returns null, so the null test cannot fire.
                    String[] assistResponseItems = assistResponse.split(",");
                    if (assistResponseItems == null || assistResponseItems.length <= 0 || !AtUtils.isValid(assistResponseItems[0])) {
                        handler.sendEmptyMessage(HFResetTools.Handler_key.ENTER_CMD_MODEL_FAILURE.ordinal());
                    } else {
                        // Success is reported only if the "+ok" acknowledgement is actually handed
                        // to the transport.
                        if (transport.send("+ok")) {
                            handler.sendEmptyMessage(HFResetTools.Handler_key.ENTER_CMD_MODEL_SUCCESS.ordinal());
                        } else {
                            handler.sendEmptyMessage(HFResetTools.Handler_key.ENTER_CMD_MODEL_FAILURE.ordinal());
                        }
                    }
                }
            }
        } else {
            handler.sendEmptyMessage(HFResetTools.Handler_key.ENTER_CMD_MODEL_SUCCESS.ordinal());
        }
    }

    // Sleeps in 50 ms steps until the timeout elapses or the response that which names (CMD, AT
    // or ASSIST) is non-empty; the listeners set those fields on the receive thread
    private void waitForResponse(final long timeout, int which) {
        final long startTime = System.currentTimeMillis();
        // With a 2000 ms timeout the condition is checked roughly forty times at 50 ms steps,
        // ending early once the chosen field is non-empty; interrupts are swallowed, so only the
        // timeout or a reply ends the loop.
        while (System.currentTimeMillis() - startTime < timeout
                && TextUtils.isEmpty(which == CMD ? cmdResponse : which == AT ? atResponse : assistResponse)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

}
