package com.lorveria.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The SDK's log: every line goes to the Android log under its tag. Detail lines (logDetail) and
 * debug or verbose lines are written only when the host app is debuggable.
 */
public final class LogManager {

    public enum Level {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    private static boolean detailed = true;

    private LogManager() {
    }

    public static void init(Context context) {
        detailed = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(String tag, String message, Level level) {
        String text = String.valueOf(message);
        switch (level) {
            case ERROR:
                Log.e(tag, text);
                break;
            case WARN:
                Log.w(tag, text);
                break;
            case INFO:
                Log.i(tag, text);
                break;
            case DEBUG:
                if (detailed) {
                    Log.d(tag, text);
                }
                break;
            default:
                if (detailed) {
                    Log.v(tag, text);
                }
                break;
        }
    }

    public static void error(String tag, String message) {
        log(tag, message, Level.ERROR);
    }

    public static void warn(String tag, String message) {
        log(tag, message, Level.WARN);
    }

    public static void info(String tag, String message) {
        log(tag, message, Level.INFO);
    }

    public static void debug(String tag, String message) {
        log(tag, message, Level.DEBUG);
    }

    public static void verbose(String tag, String message) {
        log(tag, message, Level.VERBOSE);
    }

    public static void logDetail(String tag, String message) {
        log(tag, message, Level.DEBUG);
    }
}
