package com.zenrito.powerbots;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
