package com.almero.app.iconstyleagent;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
