/*
 * One static helper: it opens a connection with 15-second connect and read timeouts, optionally
 * writes a form body, and reads the whole response into memory.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Blocking HTTP requests for worker threads. */
public class NetworkUtils {

    private static final int TIMEOUT_MS = 15000;

    private NetworkUtils() {
    }

    /**
     * Requests the URL and returns the response body as UTF-8 text: a GET when postBody is null,
     * else a POST of postBody (form encoded). Returns "" on any failure or a non-2xx answer.
     */
    public static String request(String url, String postBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (postBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body must be written before getResponseCode(), which sends the request and
                // reads the reply.
                OutputStream out = connection.getOutputStream();
                out.write(postBody.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                // Callers cannot tell an error reply from an empty body, since both give "".
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decoded once, after all bytes are collected, so a multi-byte UTF-8 character split
            // across two 8192-byte reads stays whole.
            return body.toString("UTF-8");
        } catch (Exception e) {
            // Timeouts, malformed URLs and I/O errors all end here as "".
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
