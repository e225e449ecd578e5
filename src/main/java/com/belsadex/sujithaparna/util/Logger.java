package com.belsadex.sujithaparna.util;

/**
 * Logging calls are no-ops.
 */
public class Logger {
    public static void logInfo(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }
}
