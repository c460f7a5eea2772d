package host.server;

import com.belvolix.blasttools.protocol.CipherUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static host.server.HttpHost.str;

/**
 * Stands in for the DL server (/mbdzlgtxzx/servlet/...): decrypts the app's `param` with the
 * app's own CipherUtils and answers encrypted the same way. Online authorisation per UID (blaster
 * registered to the project, position inside a permitted zone and outside the forbidden ones),
 * offline download by outer codes, download by file serial, blast record upload that marks the
 * UIDs used. Seeded from seed.json "dl" and "detonators".
 */
public class DlServer implements HttpHandler {
    /** 上报的爆破记录（解密后的JSON） */
    public final List<JsonObject> records = new ArrayList<>();

    private final JsonArray blasters;
    private final JsonArray projects;
    private final JsonArray detonators;

    DlServer(JsonObject seed, JsonArray detonators) {
        blasters = seed.getAsJsonArray("blasters");
        projects = seed.getAsJsonArray("projects");
        this.detonators = detonators;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = HttpHost.form(new String(HttpHost.body(ex), StandardCharsets.UTF_8));
        String name = ex.getRequestURI().getPath().substring("/mbdzlgtxzx/servlet/".length());
        JsonObject request = null;
        if (p.get("param") != null) {
            String json = CipherUtils.decrypt(p.get("param"));
            request = json == null ? null : new JsonParser().parse(json).getAsJsonObject();
        }
        switch (name) {
            case "DzlgMmxzJsonServlert":
            case "DzlgMmlxxzJsonServlert":
                JsonObject answer = authorize(request, name.equals("DzlgMmxzJsonServlert"));
                HttpHost.send(ex, 200, CipherUtils.encrypt(answer.toString()));
                break;
            case "DzlgLyffJsonServlert":
                HttpHost.send(ex, 200, file(p.get("dwdm"), p.get("xlh")));
                break;
            case "DzlgSysbJsonServlert":
                HttpHost.send(ex, 200, upload(request));
                break;
            default:
                HttpHost.send(ex, 404, "not found");
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (str(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** 起爆器及其项目：找到时 found[0] 为项目，否则返回错误码 */
    private String project(JsonObject r, JsonObject[] found) {
        JsonObject blaster = find(blasters, "sbbh", str(r, "sbbh"));
        if (blaster == null) {
            return "2";
        } else if (str(blaster, "state").equals("blacklisted")) {
            return "4";
        } else if (str(blaster, "state").equals("scrapped")) {
            return "7";
        } else if (str(r, "xmbh").isEmpty() && str(r, "htid").isEmpty()) {
            return "12";
        }
        for (JsonElement e : projects) {
            JsonObject pr = e.getAsJsonObject();
            if ((str(r, "xmbh").isEmpty() || str(r, "xmbh").equals(str(pr, "xmbh")))
                    && (str(r, "htid").isEmpty() || str(r, "htid").equals(str(pr, "htid")))
                    && (!r.has("dwdm") || str(r, "dwdm").equals(str(pr, "dwdm")))
                    && pr.getAsJsonArray("sbbhs").contains(r.get("sbbh"))) {
                found[0] = pr;
                return "0";
            }
        }
        return "3";
    }

    // 区域在有效期内（边界不含，空为不限）且点在半径（米）内
    private static boolean inside(double jd, double wd, String cjd, String cwd, String bj, String from, String to) {
        // Zone times are compared as yyyy-MM-dd HH:mm:ss text, so both bounds are exclusive; the
        // distance is the haversine great-circle one on a 6371 km sphere, compared in metres with
        // the zone radius.
        String now = now();
        if ((!from.isEmpty() && now.compareTo(from) <= 0) || (!to.isEmpty() && now.compareTo(to) >= 0)) {
            return false;
        }
        double lat1 = Math.toRadians(wd);
        double lat2 = Math.toRadians(Double.parseDouble(cwd));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(Double.parseDouble(cjd) - jd);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a)) <= Double.parseDouble(bj);
    }

    /**
     * An unknown UID still yields an entry, with empty fields and gzmcwxx 3.
     */
    private static JsonObject lg(JsonObject det, String uid) {
        JsonObject o = new JsonObject();
        o.addProperty("fbh", det == null ? "" : str(det, "fbh"));
        o.addProperty("uid", det == null ? uid : str(det, "uid"));
        o.addProperty("yxq", det == null ? "" : str(det, "yxq"));
        o.addProperty("gzm", det == null ? "" : str(det, "gzm"));
        o.addProperty("gzmcwxx", det == null ? "3" : str(det, "state"));
        return o;
    }

    private static JsonObject authorizedData(String cwxx, JsonObject project, JsonArray lg) {
        JsonObject o = new JsonObject();
        o.addProperty("cwxx", cwxx);
        o.addProperty("cwxxms", "");
        o.addProperty("sqrq", now());
        JsonObject zbqys = new JsonObject();
        zbqys.add("zbqy", project == null ? new JsonArray() : project.getAsJsonArray("zbqy"));
        o.add("zbqys", zbqys);
        JsonObject jbqys = new JsonObject();
        jbqys.add("jbqy", project == null ? new JsonArray() : project.getAsJsonArray("jbqy"));
        o.add("jbqys", jbqys);
        JsonObject lgs = new JsonObject();
        lgs.add("lg", lg);
        o.add("lgs", lgs);
        JsonArray sbbhs = new JsonArray();
        if (project != null) {
            for (JsonElement s : project.getAsJsonArray("sbbhs")) {
                JsonObject b = new JsonObject();
                b.add("sbbh", s);
                sbbhs.add(b);
            }
        }
        o.add("sbbhs", sbbhs);
        return o;
    }

    /** 在线申请（按UID，检查位置）或离线下载（按发编号、盒码、箱码） */
    private JsonObject authorize(JsonObject r, boolean online) {
        if (r == null) {
            return authorizedData("1", null, new JsonArray());
        }
        JsonObject[] found = new JsonObject[1];
        String cwxx = project(r, found);
        JsonObject pr = found[0];
        // A project with no permitted zone gives code 10 even after a match; online, a position in
        // no permitted zone gives 5, and one in any forbidden zone gives 6, which wins.
        if (pr != null && pr.getAsJsonArray("zbqy").size() == 0) {
            cwxx = "10";
        }
        if (pr != null && online && cwxx.equals("0")) {
            double jd = Double.parseDouble(str(r, "jd"));
            double wd = Double.parseDouble(str(r, "wd"));
            boolean permitted = false;
            for (JsonElement e : pr.getAsJsonArray("zbqy")) {
                JsonObject z = e.getAsJsonObject();
                permitted |= inside(jd, wd, str(z, "zbqyjd"), str(z, "zbqywd"), str(z, "zbqybj"), str(z, "zbqssj"), str(z, "zbjzsj"));
            }
            cwxx = permitted ? "0" : "5";
            for (JsonElement e : pr.getAsJsonArray("jbqy")) {
                JsonObject z = e.getAsJsonObject();
                if (inside(jd, wd, str(z, "jbqyjd"), str(z, "jbqywd"), str(z, "jbqybj"), str(z, "jbqssj"), str(z, "jbjzsj"))) {
                    cwxx = "6";
                }
            }
        }
        JsonArray lg = new JsonArray();
        if (!cwxx.equals("0")) {
            return authorizedData(cwxx, pr, lg);
        }
        if (online) {
            for (String uid : str(r, "uid").split(",")) {
                lg.add(lg(find(detonators, "uid", uid), uid));
            }
        } else {
            List<String> fbh = Arrays.asList(str(r, "fbh").split(","));
            for (JsonElement e : detonators) {
                JsonObject d = e.getAsJsonObject();
                if (fbh.contains(str(d, "fbh")) || (!str(r, "xtm").isEmpty() && str(r, "xtm").equals(str(d, "xtm")))
                        || (!str(r, "htm").isEmpty() && str(r, "htm").equals(str(d, "htm")))) {
                    lg.add(lg(d, ""));
                }
            }
        }
        return authorizedData(cwxx, pr, lg);
    }

    /** 按单位代码和文件序列号下载授权文件，用序列号派生的密钥加密 */
    private JsonObject file(String dwdm, String xlh) {
        JsonObject out = new JsonObject();
        JsonObject pr = find(projects, "xlh", String.valueOf(xlh));
        if (pr == null || !str(pr, "dwdm").equals(dwdm)) {
            out.addProperty("result", "1");
            return out;
        }
        JsonArray lg = new JsonArray();
        for (JsonElement fbh : pr.getAsJsonArray("fbhs")) {
            lg.add(lg(find(detonators, "fbh", fbh.getAsString()), ""));
        }
        out.addProperty("result", "0");
        out.addProperty("mmwj", CipherUtils.fileEncrypt(authorizedData("0", pr, lg).toString(), xlh));
        out.addProperty("xmbh", str(pr, "xmbh"));
        out.addProperty("xmmc", str(pr, "xmmc"));
        out.addProperty("htbh", str(pr, "htbh"));
        return out;
    }

    /** 爆破记录上报：保存并把其中的UID标为已使用 */
    private JsonObject upload(JsonObject r) {
        JsonObject out = new JsonObject();
        if (r == null || str(r, "uid").isEmpty() || str(r, "bpsj").isEmpty()) {
            out.addProperty("success", false);
            out.addProperty("cwxx", "1");
            return out;
        }
        if (!project(r, new JsonObject[1]).equals("0")) {
            out.addProperty("success", false);
            out.addProperty("cwxx", "2");
            return out;
        }
        records.add(r);
        // Uploaded UIDs found in the seed get state 2, which later authorisations report as their
        // gzmcwxx.
        for (String uid : str(r, "uid").split(",")) {
            JsonObject d = find(detonators, "uid", uid);
            if (d != null) {
                d.addProperty("state", "2");
            }
        }
        out.addProperty("success", true);
        return out;
    }
}
