package hu.dorretro.ridershare;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.ridershare";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 379;
    public static final String VERSION_NAME = "0.2.379";
    public static final String DEFAULT_SERVER_URL = "https://server.example";
    public static final String GIT_SHA = "d707974632834471f13ec2cdb253493ef17bce5b";
    public static final boolean PLAY_STORE = false;
}
