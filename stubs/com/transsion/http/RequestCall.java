/*
 * Replacement for the com.transsion.http library: one built request. execute sends it on a new
 * daemon thread and hands the answer to the callback on that thread.
 */
package com.transsion.http;

import com.transsion.http.impl.StringCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class RequestCall {
    private final String url;
    private final int readTimeout;
    private final int connectTimeout;
    private final SSLSocketFactory sslSocketFactory;
    /** Form fields of a POST; null for a GET. */
    private final Map<String, String> form;

    public RequestCall(String url, int readTimeout, int connectTimeout, SSLSocketFactory sslSocketFactory,
                       Map<String, String> form) {
        this.url = url;
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
        this.sslSocketFactory = sslSocketFactory;
        this.form = form;
    }

    public void execute(final StringCallback callback) {
        Thread thread = new Thread(() -> send(callback), "http-request");
        thread.setDaemon(true);
        thread.start();
    }

    private void send(StringCallback callback) {
        int status = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            connection.setReadTimeout(readTimeout);
            connection.setConnectTimeout(connectTimeout);
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(encode(form).getBytes(StandardCharsets.UTF_8));
                }
            }
            status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            String body = read(ok ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            if (ok) {
                callback.onSuccess(status, body);
            } else {
                callback.onFailure(status, body, new IOException("HTTP " + status));
            }
        } catch (IOException | RuntimeException e) {
            callback.onFailure(status, String.valueOf(e.getMessage()), e);
        }
    }

    private static String encode(Map<String, String> form) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
