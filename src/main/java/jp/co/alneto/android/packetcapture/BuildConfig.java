package jp.co.alneto.android.packetcapture;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
