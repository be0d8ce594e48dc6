package gps.in_dash.com;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
