package com.lanmedex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
