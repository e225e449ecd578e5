/*
 * Offers three static logging methods, each taking a tag and a message, which the loaders and
 * utilities call.
 */
package com.belsadex.sujithaparna.utils;

/**
 * Logging calls are no-ops.
 */
public class Logger {
    public static void logInfo(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }

    public static void log(String tag, String message) {
    }
}
