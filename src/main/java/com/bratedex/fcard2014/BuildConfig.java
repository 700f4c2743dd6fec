package com.bratedex.fcard2014;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
