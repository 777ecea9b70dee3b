/*
 * Requests are built and sent by hand: the URL or the multipart body comes from the parameters and
 * token. The body goes to GraphResponse.create. A failed connection comes back as an error
 * response, not as a thrown exception.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the Facebook SDK's GraphRequest: one HTTP call to the Graph address (the system
 * property "graph.url", else the real Graph API address) plus a path. GET sends the parameters and
 * the token in the query; POST sends them as multipart/form-data (byte[] values as file parts) and
 * reports its progress. The call runs on a background thread and the callback on the main thread.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    private static final String BOUNDARY = "graphrequestboundary7MA4YWxk";

    private final AccessToken accessToken;
    private final String path;
    private final HttpMethod method;
    private Bundle parameters;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String path, Bundle parameters, HttpMethod method, Callback callback) {
        this.accessToken = accessToken;
        this.path = path;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.method = method;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getError() == null ? response.getJSONObject() : null, response);
            }
        });
    }

    /** The only caller passes no graph object: its parameters are set afterwards. */
    public static GraphRequest newPostRequest(AccessToken accessToken, String path, JSONObject graphObject, Callback callback) {
        // The graphObject argument is ignored here, unlike the SDK, which sends that object's
        // fields as the request's parameters.
        return new GraphRequest(accessToken, path, null, HttpMethod.POST, callback);
    }

    /** The Graph address joined to a path (or a path with its own query) with exactly one '/'. */
    static String graphUrl(String path) {
        String base = System.getProperty("graph.url", "https://graph.facebook.com");
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return base + "/" + path;
    }

    AccessToken getAccessToken() {
        return accessToken;
    }

    Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * This stub returns nothing, unlike the SDK, whose executeAsync returns the task that runs the
     * request.
     */
    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    private GraphResponse execute() {
        HttpURLConnection connection = null;
        try {
            String url = path.startsWith("http://") || path.startsWith("https://") ? path : graphUrl(path);
            if (method == HttpMethod.GET) {
                String query = query();
                if (query.length() > 0) {
                    url += (url.contains("?") ? "&" : "?") + query;
                }
                connection = (HttpURLConnection) new URL(url).openConnection();
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
                post(connection);
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return GraphResponse.create(this, code, in == null ? "" : readAll(in));
        } catch (IOException e) {
            return new GraphResponse(this, null, new FacebookRequestError(
                    new FacebookException("Graph request failed: " + e, e)));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String query() throws IOException {
        StringBuilder query = new StringBuilder();
        for (String key : parameters.keySet()) {
            appendQuery(query, key, String.valueOf(parameters.get(key)));
        }
        // A paging address may already carry the token in its own query.
        if (accessToken != null && !path.contains("access_token=")) {
            appendQuery(query, "access_token", accessToken.getToken());
        }
        return query.toString();
    }

    private static void appendQuery(StringBuilder query, String key, String value) throws IOException {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private void post(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value instanceof byte[]) {
                body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key
                        + "\"; filename=\"" + key + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                body.write((byte[]) value);
                body.write("\r\n".getBytes("UTF-8"));
            } else {
                writeField(body, key, String.valueOf(value));
            }
        }
        if (accessToken != null) {
            writeField(body, "access_token", accessToken.getToken());
        }
        body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));

        byte[] bytes = body.toByteArray();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = connection.getOutputStream();
        int written = 0;
        while (written < bytes.length) {
            int n = Math.min(8192, bytes.length - written);
            out.write(bytes, written, n);
            written += n;
            if (callback instanceof OnProgressCallback) {
                ((OnProgressCallback) callback).onProgress(written, bytes.length);
            }
        }
        out.close();
    }

    private static void writeField(ByteArrayOutputStream body, String key, String value) throws IOException {
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8"));
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
