package com.belsadex.sujithaparna;

/**
 * Marker class whose package name identifies the application.
 */
public final class AppPackage {
}
