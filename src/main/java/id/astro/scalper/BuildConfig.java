package id.astro.scalper;

public final class BuildConfig {
    public static final String APPLICATION_ID = "id.astro.scalper";
    public static final String BUILD_TYPE     = "debug";
    public static final int    VERSION_CODE   = 73;
    public static final String VERSION_NAME   = "3.2.34";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String ADMIN_BASE_URL = System.getProperty("astro.adminBaseUrl", "https://auth-server.example");
}
