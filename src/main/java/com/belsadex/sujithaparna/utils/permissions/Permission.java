/*
 * Maps the two storage permissions to their manifest strings and back.
 */
package com.belsadex.sujithaparna.utils.permissions;

import android.Manifest;

/**
 * The runtime permissions the app asks for, each under its manifest name.
 */
public enum Permission {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE);

    private final String name;

    Permission(String name) {
        this.name = name;
    }

    public static Permission fromName(String name) {
        for (Permission permission : values()) {
            // Compares the manifest string, not the enum name.
            if (permission.name.equals(name)) return permission;
        }
        // A name that is not one of the two constants throws rather than returning null.
        throw new IllegalArgumentException(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
