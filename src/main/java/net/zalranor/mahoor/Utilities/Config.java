package net.zalranor.mahoor.Utilities;

/**
 * App-wide settings: the platform API address, the signed-in user's bearer token and the analytics
 * keys.
 */
public class Config {

    /**
     * API base without a trailing slash. The system property platform.api.url overrides the
     * built-in address, so a run can point the app at a server on its own machine.
     */
    public static final String PLATFORM_API_URL = System.getProperty("platform.api.url", "https://api.mahoor.example");

    /**
     * Bearer token of the signed-in user; null or empty when nobody is signed in.
     */
    public static String token;

    public static final String ADJUST_APP_TOKEN = "mhrapp000001";
    public static final String ADJUST_EVENTS_MAHOOR_REGISTER = "mhrreg";
    public static final String GOOGLE_ANALYTICS_TRACKING_ID = "UA-00000000-1";
}
