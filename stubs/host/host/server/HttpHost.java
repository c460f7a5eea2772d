package host.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the two HTTP servers the app calls: HXGC (/service/..., HxgcServer) and DL
 * (/mbdzlgtxzx/servlet/..., DlServer), on one server at 127.0.0.1. start() sets the JVM proxy
 * settings (http.proxyHost/http.proxyPort) to it, so the app's requests for its fixed hosts come
 * here in absolute form and are routed by path. Data: stubs/host/seed.json.
 */
public class HttpHost {
    public final HxgcServer hxgc;
    public final DlServer dl;
    private final HttpServer server;

    private HttpHost() throws IOException {
        JsonObject seed;
        try (InputStreamReader reader = new InputStreamReader(
                Files.newInputStream(Paths.get("stubs/host/seed.json")), StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(reader).getAsJsonObject();
        }
        hxgc = new HxgcServer(seed.getAsJsonObject("hxgc"), seed.getAsJsonArray("detonators"));
        dl = new DlServer(seed.getAsJsonObject("dl"), seed.getAsJsonArray("detonators"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/service/", hxgc);
        server.createContext("/mbdzlgtxzx/servlet/", dl);
    }

    /** 启动并把本JVM的HTTP代理指向这里 */
    public static HttpHost start() throws IOException {
        HttpHost host = new HttpHost();
        host.server.start();
        host.proxyBefore = new String[]{System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort")};
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.server.getAddress().getPort()));
        return host;
    }

    /** 停止，代理恢复为启动前的设置（测试运行时指向本机一个无人监听的端口，见pom） */
    public void stop() {
        restore("http.proxyHost", proxyBefore[0]);
        restore("http.proxyPort", proxyBefore[1]);
        server.stop(0);
    }

    private String[] proxyBefore;

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** 表单或查询串 */
    static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text, "text/plain;charset=utf-8");
    }

    static void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, new Gson().toJson(json), "application/json;charset=utf-8");
    }

    private static void send(HttpExchange ex, int code, String text, String type) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
