/*
 * Shared test fixture that boots the web application once per JVM on a freshly dropped test
 * database. Tests then seed rows through the application's own Dao and drive its actions over
 * HTTP. start must run before dao, newUser or any Client request, because these reach the IoC
 * container or the Jetty port that start sets up. Client keeps cookies, so a login carries its
 * session into later post, upload, call and data requests. text and xlsx read and build the Word
 * and spreadsheet files used by the import and export tests.
 */
package io.v.nutz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.StringJoiner;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.nutz.boot.AppContext;
import org.nutz.boot.NbApp;
import org.nutz.dao.Chain;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

/**
 * Starts the program once, on the database diseaseaid_test, and signs in over HTTP.
 */
public class AppHarness {

    /**
     * Both BASE and the launcher arguments use this value, so the HTTP client and the server stay
     * on the same port.
     */
    static final String PORT = "18081";
    static final String BASE = "http://127.0.0.1:" + PORT;
    /**
     * A data URL sent wherever an action expects a signature image.
     */
    static final String SIGN = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Read and set under the class lock in start, so several test classes in one JVM share a
     * single running app.
     */
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // The test database is dropped before launch and recreated by the JDBC url's
        // createDatabaseIfNotExist option, so no rows survive from an earlier run.
        try (var conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            conn.createStatement().execute("DROP DATABASE IF EXISTS diseaseaid_test");
        }
        // A fresh default AppContext is installed first, because dao() and ShiroUtil reach the IoC
        // container through AppContext.getDefault().
        AppContext.setDefault(new AppContext());
        new NbApp(MainLauncher.class).setArgs(new String[]{"--jetty.port", PORT,
                "--jdbc.url", "jdbc:mariadb://127.0.0.1:3306/diseaseaid_test?createDatabaseIfNotExist=true"}).execute();
        // Set only after a launch that threw nothing, so a failed launch is tried again by the
        // next caller.
        started = true;
    }

    static Dao dao() {
        return AppContext.getDefault().getIoc().get(Dao.class);
    }

    /**
     * Counter added to each id, so two users created in the same nanoTime remainder still differ.
     */
    private static int users;

    /** Inserts a staff user (password 123456) and gives its id, which is also its login name. */
    static synchronized String newUser(String unitId, String userState, boolean member) {
        // Example: nanoTime 123456789012 % 100000000 gives 56789012, and with counter 0 the id is
        // "x567890120".
        String id = "x" + System.nanoTime() % 100000000 + (users++);
        // The inner JOIN needs the unit to have a union row. The unit name and the union are
        // copied into the new user row.
        NutMap unit = dao().execute(Sqls.fetchRecord("SELECT u.name, n.id unionid, n.unionname FROM sys_unit u JOIN sys_union n ON n.id = u.unionid WHERE u.id = @id")
                .setParam("id", unitId)).getObject(NutMap.class);
        // The password hash is a Sha256Hash salted with the id, which is also the value stored in
        // salt. A non-member gets a null join time.
        dao().insert("user", Chain.make("id", id).add("loginname", id).add("username", "用户" + id).add("sex", "男")
                .add("password", new Sha256Hash("123456", id).toHex()).add("salt", id).add("unitid", unitId)
                .add("unitname", unit.getString("name")).add("unionid", unit.getString("unionid")).add("unionname", unit.getString("unionname"))
                .add("userState", userState).add("personType", "教学").add("aidFundMember", member ? 1 : 0)
                .add("aidFundMemberJoinTime", member ? new java.util.Date() : null));
        // Every harness user gets the single role r_staff.
        dao().insert("sys_user_role", Chain.make("userId", id).add("roleId", "r_staff"));
        return id;
    }

    static org.nutz.dao.entity.Record user(String id) {
        return dao().fetch("user", org.nutz.dao.Cnd.where("id", "=", id));
    }

    /** The ids of the rows of a page. */
    static java.util.List<String> ids(java.util.Map<String, java.util.List<NutMap>> page) {
        // Reads the rows of the page's "list" entry and keeps them in page order.
        return page.get("list").stream().map(m -> m.getString("id")).toList();
    }

    /** The text of a downloaded .docx, .xls or .xlsx. */
    static String text(byte[] file) throws Exception {
        // A .docx is a zip, so it starts with 'P', and one of its first 2000 bytes names a word/
        // entry. Any other input goes to WorkbookFactory, which reads both .xls and .xlsx.
        // ISO-8859-1 maps each byte to one char, so the check cannot fail on decoding. An empty
        // array throws at file[0].
        if (file[0] == 'P' && new String(file, 0, Math.min(file.length, 2000), StandardCharsets.ISO_8859_1).contains("word/")) {
            try (var doc = new XWPFDocument(new ByteArrayInputStream(file)); var ex = new XWPFWordExtractor(doc)) {
                return ex.getText();
            }
        }
        StringBuilder sb = new StringBuilder();
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(file))) {
            DataFormatter formatter = new DataFormatter();
            // Only the first sheet is read. Each displayed cell is followed by | and each row ends
            // in a newline, so a header of 工号 and 姓名 comes out as "工号|姓名|".
            wb.getSheetAt(0).forEach(row -> {
                row.forEach(cell -> sb.append(formatter.formatCellValue(cell)).append('|'));
                sb.append('\n');
            });
        }
        return sb.toString();
    }

    /** An .xlsx with a header row and data rows. */
    static byte[] xlsx(String[]... rows) throws Exception {
        // Sheet row i is rows[i], so the first array becomes the header, and every cell is a
        // string cell.
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            var sheet = wb.createSheet();
            for (int i = 0; i < rows.length; i++) {
                var row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** A signed-in (or anonymous) browser. */
    static class Client {
        /**
         * Each Client has its own CookieManager, so separate instances are separate sessions.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        Client login(String loginname) throws Exception {
            NutMap result = call("/platform/login/doLogin", "loginname", loginname, "password", "123456");
            // A non-zero code means the login was refused. Throwing here keeps a test from
            // carrying on as an anonymous client.
            if (result.getInt("code") != 0) {
                throw new IllegalStateException("login failed: " + result);
            }
            return this;
        }

        HttpResponse<byte[]> post(String path, Object... params) throws Exception {
            StringJoiner form = new StringJoiner("&");
            // params alternate name and value. An Object[] value repeats the name once per
            // element, so "id", {a, b} gives id=a&id=b. An odd count throws at params[i + 1]. Only
            // the values are URL-encoded, not the names.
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
            // Builds a single multipart part named file out of raw bytes, so binary content passes
            // through unchanged. The boundary string is fixed.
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
            // Code 0 means success. Any other code throws with the whole answer in the message.
            if (result.getInt("code") != 0) {
                throw new AssertionError(path + " -> " + result);
            }
            // Unchecked cast: the caller's type argument decides the shape, and a wrong choice
            // fails only where the value is used.
            @SuppressWarnings("unchecked")
            T data = (T) result.get("data");
            return data;
        }
    }
}
