package swiss.mostec.microohmmeterRemote;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "swiss.mostec.microohmmeterRemote.megger";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "Megger";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.01.02";
}
