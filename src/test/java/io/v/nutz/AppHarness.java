package io.v.nutz;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.StringJoiner;

import org.nutz.boot.AppContext;
import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

/**
 * Starts the program once, on the database diseaseaid_test, and signs in over HTTP.
 */
public class AppHarness {

    static final String PORT = "18081";
    static final String BASE = "http://127.0.0.1:" + PORT;
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        try (var conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            conn.createStatement().execute("DROP DATABASE IF EXISTS diseaseaid_test");
        }
        AppContext.setDefault(new AppContext());
        new NbApp(MainLauncher.class).setArgs(new String[]{"--jetty.port", PORT,
                "--jdbc.url", "jdbc:mariadb://127.0.0.1:3306/diseaseaid_test?createDatabaseIfNotExist=true"}).execute();
        started = true;
    }

    static Dao dao() {
        return AppContext.getDefault().getIoc().get(Dao.class);
    }

    /** A signed-in (or anonymous) browser. */
    static class Client {
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        Client login(String loginname) throws Exception {
            NutMap result = call("/platform/login/doLogin", "loginname", loginname, "password", "123456");
            if (result.getInt("code") != 0) {
                throw new IllegalStateException("login failed: " + result);
            }
            return this;
        }

        HttpResponse<byte[]> post(String path, Object... params) throws Exception {
            StringJoiner form = new StringJoiner("&");
            for (int i = 0; i < params.length; i += 2) {
                Object value = params[i + 1];
                for (Object one : value instanceof Object[] ? (Object[]) value : new Object[]{value}) {
                    form.add(params[i] + "=" + URLEncoder.encode(String.valueOf(one), StandardCharsets.UTF_8));
                }
            }
            return http.send(HttpRequest.newBuilder(URI.create(BASE + path))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        HttpResponse<byte[]> upload(String path, String fileName, byte[] content) throws Exception {
            String boundary = "----harness";
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            byte[] body = new byte[head.length + content.length + tail.length];
            System.arraycopy(head, 0, body, 0, head.length);
            System.arraycopy(content, 0, body, head.length, content.length);
            System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
            return http.send(HttpRequest.newBuilder(URI.create(BASE + path))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        /** Calls an action and reads its JSON answer. */
        NutMap call(String path, Object... params) throws Exception {
            return Json.fromJson(NutMap.class, new String(post(path, params).body(), StandardCharsets.UTF_8));
        }

        /** Calls an action that answers a Result and gives its data; fails on an error Result. */
        <T> T data(String path, Object... params) throws Exception {
            NutMap result = call(path, params);
            if (result.getInt("code") != 0) {
                throw new AssertionError(path + " -> " + result);
            }
            @SuppressWarnings("unchecked")
            T data = (T) result.get("data");
            return data;
        }
    }
}
