package com.ixtanix.picstatistics;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
