package cn.ixdevik.android.client;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
