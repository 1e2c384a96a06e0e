package net.bralaria.runwalk;

public final class BuildConfig {

    public static final boolean DEBUG = false;    
}
