/*
 * Holds the server address and the config prefix derived from it as mutable static strings shared
 * by the whole process, and reads the API key from stored preferences.
 */
package unnamed;

import android.content.Context;

/**
 * Where the app's server is, and the API key. SERVER_URL is the one setting that points the app at
 * a server: the system property "playerss.server" when set, else http://localhost:8089. Change it
 * at run time with setServerUrl, which also moves CONFIG_URL.
 */
public class ApiConfig {

    /**
     * Read once when the class loads, so setting the property later has no effect; call
     * setServerUrl instead.
     */
    public static String SERVER_URL = System.getProperty("playerss.server", "http://localhost:8089");

    /** Prefix of the remote configuration; the app's package name is appended. */
    public static String CONFIG_URL = SERVER_URL + "/config/";

    private ApiConfig() {
    }

    /** Points the app at the server at this address (for example "http://127.0.0.1:8089"). */
    public static void setServerUrl(String serverUrl) {
        // Both are assigned together. Assigning SERVER_URL directly would leave CONFIG_URL on the
        // old server.
        SERVER_URL = serverUrl;
        CONFIG_URL = serverUrl + "/config/";
    }

    /** The API key stored from the remote configuration's youtube_api_key. */
    public static String getApiKey(Context context) {
        // Returns "" until the configuration has stored a key.
        return new AppPreferences(context).getYoutubeApiKey();
    }
}
