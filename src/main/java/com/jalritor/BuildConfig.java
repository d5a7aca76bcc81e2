package com.jalritor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
