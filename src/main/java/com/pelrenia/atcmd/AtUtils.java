package com.pelrenia.atcmd;

import android.util.Log;

/**
 * Logging and text rules for the module's AT command mode. Logs are written only when debuggable.
 */
public class AtUtils {
    public static boolean debuggable;

    public static void log(String tag, String message) {
        if (debuggable) {
            Log.d(tag, message);
        }
    }

    public static void logCmd(String tag, String message) {
        log("CMD_" + tag, message);
    }

    public static void logReceive(String tag, String message) {
        log("RECEIVE_" + tag, message);
    }

    public static void logUdp(String tag, String message) {
        log("UDP_" + tag, message);
    }

    /**
     * The assist handshake answers "ip,mac,name"; its first field must be the module's IP address.
     */
    public static boolean isValid(String ip) {
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    /**
     * The module takes one command a line ended by "\r"; any line end already given is replaced.
     */
    public static String formatCommand(String command) {
        return command.replaceAll("[\r\n]+$", "") + "\r";
    }
}
