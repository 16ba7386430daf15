package com.dravilix.flashnotification;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
