package com.mellatra.lawyer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
