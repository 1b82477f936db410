package com.melsalin;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
