package com.evrotia.goscreenlock.plugin.lockscreen;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
