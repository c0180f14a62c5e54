package com.telverio.mobidp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
