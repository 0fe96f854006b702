package lol.vibeoverflow.jitters;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "lol.vibeoverflow.jitters";
    public static final String BUILD_TYPE = "release";
    public static final String SITE = "https://app-homepage.example";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "14";
}
