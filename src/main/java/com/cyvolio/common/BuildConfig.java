package com.cyvolio.common;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
