package com.valtevex.chowgule;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
