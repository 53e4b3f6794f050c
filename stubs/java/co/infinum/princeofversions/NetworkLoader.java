/*
 * Stand-in for Prince of Versions 3.x (co.infinum.princeofversions.NetworkLoader), not the real
 * library: the app is written against 3.x and only 4.x, with another API, is served.
 */
package co.infinum.princeofversions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the configuration with an HTTP(S) GET of url. Anything but 200 is an error.
 */
public class NetworkLoader implements Loader {

    private static final int TIMEOUT = 10000;

    private final String url;

    public NetworkLoader(String url) {
        this.url = url;
    }

    @Override
    public String load() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try (InputStream in = connection.getInputStream()) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
