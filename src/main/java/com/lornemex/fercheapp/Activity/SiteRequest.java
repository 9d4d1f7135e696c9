/*
 * Sends a GET to the URL made of the website_url string resource plus a path and query, and reads
 * the whole answer as UTF-8 text. Both screens call get from their own worker threads and turn its
 * IOException into a toast.
 */
package com.lornemex.fercheapp.Activity;

import android.content.Context;

import com.lornemex.fercheapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The screens' requests to the site at website_url. Call it off the main thread. */
final class SiteRequest {
    private SiteRequest() {
    }

    /** GETs website_url + pathAndQuery and returns the body; an answer other than 2xx throws. */
    static String get(Context context, String pathAndQuery) throws IOException {
        // pathAndQuery is appended exactly as given, so callers encode any values themselves.
        URL url = new URL(context.getString(R.string.website_url) + pathAndQuery);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // getResponseCode sends the request. A status outside 200–299, such as 500, becomes an
            // IOException with a message like "HTTP 500 Internal Server Error", which the screens
            // show as it is.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Also runs when the status check or the read throws.
            connection.disconnect();
        }
    }
}
