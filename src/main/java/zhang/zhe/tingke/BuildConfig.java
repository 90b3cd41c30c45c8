package zhang.zhe.tingke;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
