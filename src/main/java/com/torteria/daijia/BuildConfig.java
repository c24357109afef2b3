package com.torteria.daijia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
