package brilavan.app.clipkeyboard;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
