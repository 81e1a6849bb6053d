/*
 * Static logging entry points that the smart card classes call for status messages and APDU
 * exchanges; as written, both methods return without doing anything.
 */
package com.melnelor.utils;

import java.util.ArrayList;
import java.util.List;

public class AppLogger {

    static List logBuffer = new ArrayList();

    static String logTag = "log";

    static String logPrefix = "";

    private static final Boolean debugEnabled = false;

    private static final Boolean traceEnabled = false;

    public static Boolean verbose = false;

    public static Boolean logEnabled = true;

    public static void logApdu(String msgType, String senderMsg, String data) {
    }

    public static void logMessage(String msg) {
    }
}
