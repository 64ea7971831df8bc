package com.tencent.tmsprovider;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
