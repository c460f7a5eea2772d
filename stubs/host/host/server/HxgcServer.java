package host.server;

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
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import static host.server.HttpHost.str;

/**
 * Stands in for the HXGC server (/service/...): users with cookie sessions, equipment auth codes,
 * tasks and projects per auth code, messages, verification codes (kept in sms, not texted),
 * registration bound to a Dkey ID, SMS contacts, password change and recovery, UID to outer code,
 * firmware versions, log and blast record uploads. Seeded from seed.json "hxgc".
 */
public class HxgcServer implements HttpHandler {
    /** 「发出」的短信：手机号 + 内容 */
    public final List<String> sms = new ArrayList<>();
    /** 上传的日志和爆破记录 */
    public final List<JsonObject> logs = new ArrayList<>();
    public final List<JsonObject> records = new ArrayList<>();

    private final List<JsonObject> users;
    private final List<JsonObject> projects;
    private final List<JsonObject> tasks;
    private final List<JsonObject> messages;
    private final List<JsonObject> phones;
    private final JsonArray firmware;
    private final JsonArray detonators;
    private final Map<String, String> sessions = new HashMap<>();    // cookie -> user_name
    private final Map<String, String[]> codes = new HashMap<>();     // phone -> {验证码, equipment_code}
    private final Random random = new Random();
    private int nextId = 100;

    HxgcServer(JsonObject seed, JsonArray detonators) {
        users = list(seed.getAsJsonArray("users"));
        projects = list(seed.getAsJsonArray("projects"));
        tasks = list(seed.getAsJsonArray("tasks"));
        messages = list(seed.getAsJsonArray("messages"));
        phones = list(seed.getAsJsonArray("phones"));
        firmware = seed.getAsJsonArray("firmware");
        this.detonators = detonators;
        // 消息时间：启动时刻往前 age_days 天
        for (JsonObject m : messages) {
            m.addProperty("time", time(System.currentTimeMillis() - m.get("age_days").getAsLong() * 86400000L));
        }
    }

    private static List<JsonObject> list(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) {
            if (str(o, key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static JsonObject result(boolean success, String tag) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("tag", tag);
        return o;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] raw = HttpHost.body(ex);
        Map<String, String> p = HttpHost.form(type.startsWith("application/x-www-form-urlencoded")
                ? new String(raw, StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery());
        JsonObject out;
        try {
            out = route(ex, path, type, raw, p);
        } catch (RuntimeException e) {
            out = result(false, "请求数据错误：" + e);
        }
        HttpHost.send(ex, out == null ? 404 : 200, out == null ? result(false, "资源不存在") : out);
    }

    private JsonObject route(HttpExchange ex, String path, String type, byte[] raw, Map<String, String> p) {
        switch (path) {
            case "/service/v1/equip_update_file/latest":
                return latestFirmware();
            case "/service/v1/equipment/update_log":
                return uploadLog(type, raw);
            case "/service/v2/unload/factory/uid":
                return outCodes(new JsonParser().parse(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject());
            case "/service/v1/auth/login":
            case "/service/v1/auth/app/login":
                return login(ex, p, path.contains("/app/"));
            case "/service/v1/auth/app/verification_code":
                return verificationCode(p.get("phone"), p.get("equipment_code"));
            case "/service/v1/auth/app/adduser":
                return addUser(p);
            case "/service/v1/auth/app/amend":
                return amend(p);
            case "/service/v1/auth/app/forget":
                return forget(p.get("phone"));
        }
        boolean known = path.startsWith("/service/v1/scanner_data/") || path.startsWith("/service/v1/auth/app/")
                || path.equals("/service/v1/app/message") || path.equals("/service/v1/unload/outcodes");
        if (!known) {
            return null;
        }
        JsonObject user = sessionUser(ex);
        if (user == null) {
            return result(false, "未登录");
        }
        if (path.equals("/service/v1/scanner_data/equip_auth_code")) {
            if (str(user, "auth_code").isEmpty()) {
                return result(false, "该用户没有设备授权码");
            }
            JsonObject out = result(true, "");
            out.addProperty("auth_code", str(user, "auth_code"));
            return out;
        } else if (path.equals("/service/v1/scanner_data/in_out_bound_task")) {
            return scannerTask(str(user, "auth_code"), p.get("equip_auth_code"));
        } else if (path.equals("/service/v1/app/message")) {
            return messages(str(user, "user_name"), Integer.parseInt(p.get("days")));
        } else if (path.matches("/service/v1/auth/app/[^/]+/phones")) {
            return phoneList(path.split("/")[5]);
        } else if (path.equals("/service/v1/auth/app/phone")) {
            return addPhone(p);
        } else if (path.startsWith("/service/v1/auth/app/phone/") && ex.getRequestMethod().equals("DELETE")) {
            JsonObject entry = find(phones, "id", path.substring("/service/v1/auth/app/phone/".length()));
            if (entry == null) {
                return result(false, "该号码不存在");
            }
            phones.remove(entry);
            return result(true, "删除成功");
        } else if (path.equals("/service/v1/unload/outcodes")) {
            return uploadRecord(str(user, "user_name"), new JsonParser().parse(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        return null;
    }

    private JsonObject sessionUser(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv[0].equals("HXGCSESSION") && kv.length == 2 && sessions.containsKey(kv[1])) {
                        return find(users, "user_name", sessions.get(kv[1]));
                    }
                }
            }
        }
        return null;
    }

    private JsonObject login(HttpExchange ex, Map<String, String> p, boolean app) {
        JsonObject user = find(users, "user_name", p.get("user_name"));
        if (user == null || !str(user, "password").equals(p.get("password"))) {
            return result(false, "用户名或密码错误");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, str(user, "user_name"));
        ex.getResponseHeaders().add("Set-Cookie", "HXGCSESSION=" + token + "; Path=/");
        JsonObject out = result(true, "登录成功");
        if (app) {
            JsonObject data = new JsonObject();
            for (String key : new String[]{"user_name", "password", "name", "company_name", "phone", "id", "equipment_code"}) {
                data.addProperty(key, str(user, key));
            }
            out.add("data", data);
        }
        return out;
    }

    // 固件版本号如 AE02_V2.10_210801：按 主版本、次版本、日期 比较
    private static long versionNumber(String version) {
        String[] parts = version.split("_");
        String[] mm = parts[1].substring(1).split("\\.");
        return Long.parseLong(mm[0]) * 100000000000L + Long.parseLong(mm[1]) * 1000000L + Long.parseLong(parts[2]);
    }

    private JsonObject latestFirmware() {
        Map<String, JsonArray> latest = new LinkedHashMap<>();
        for (JsonElement e : firmware) {
            JsonArray v = e.getAsJsonArray();
            String type = v.get(0).getAsString().substring(0, 4);
            JsonArray cur = latest.get(type);
            if (cur == null || versionNumber(v.get(0).getAsString()) > versionNumber(cur.get(0).getAsString())) {
                latest.put(type, v);
            }
        }
        JsonObject out = result(true, "");
        JsonArray data = new JsonArray();
        for (JsonArray v : latest.values()) {
            data.add(v);
        }
        out.add("data", data);
        return out;
    }

    // multipart/form-data：文本字段和一个文件
    private JsonObject uploadLog(String type, byte[] raw) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        JsonObject log = new JsonObject();
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(boundary)) {
            int head = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (head < 0 || nameAt < 0 || nameAt > head) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(head + 4, part.length() - 2);
            log.addProperty(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        if (str(log, "equipment_code").isEmpty() || !log.has("file")) {
            return result(false, "缺少设备编号或日志文件");
        }
        logs.add(log);
        return result(true, "上传成功");
    }

    private JsonObject outCodes(JsonObject body) {
        JsonArray data = new JsonArray();
        for (JsonElement uid : body.getAsJsonArray("data")) {
            for (JsonElement d : detonators) {
                if (str(d.getAsJsonObject(), "uid").equals(uid.getAsString())) {
                    JsonObject o = new JsonObject();
                    o.addProperty("uid", uid.getAsString());
                    o.addProperty("out_code", str(d.getAsJsonObject(), "fbh"));
                    data.add(o);
                }
            }
        }
        JsonObject out = result(true, "");
        out.add("data", data);
        return out;
    }

    private JsonObject scannerTask(String userCode, String code) {
        JsonObject out = new JsonObject();
        if (userCode.isEmpty() || !userCode.equals(code)) {
            out.addProperty("success", false);
            return out;
        }
        JsonArray taskArray = new JsonArray();
        JsonArray projectArray = new JsonArray();
        for (JsonObject t : tasks) {
            if (code.equals(str(t, "auth_code"))) {
                JsonObject task = t.deepCopy();
                task.remove("auth_code");
                taskArray.add(task);
                JsonObject project = find(projects, "id", str(t, "project_id"));
                if (project != null && !projectArray.contains(project)) {
                    projectArray.add(project);
                }
            }
        }
        out.addProperty("success", true);
        out.addProperty("record_count", taskArray.size());
        out.add("in_out_bound_record", taskArray);
        out.add("burst_Project", projectArray);
        out.add("storehouse", new JsonArray());
        out.add("storehouse_managers", new JsonArray());
        return out;
    }

    private JsonObject messages(String userName, int days) {
        String since = time(System.currentTimeMillis() - days * 86400000L);
        JsonArray data = new JsonArray();
        for (JsonObject m : messages) {
            String to = str(m, "user_name");
            if ((to.isEmpty() || to.equals(userName)) && str(m, "time").compareTo(since) >= 0) {
                JsonObject o = new JsonObject();
                for (String key : new String[]{"id", "title", "content", "time"}) {
                    o.addProperty(key, str(m, key));
                }
                data.add(o);
            }
        }
        JsonObject out = result(true, "");
        out.add("data", data);
        return out;
    }

    private JsonObject verificationCode(String phone, String equipmentCode) {
        if (phone == null || !phone.matches("\\d{11}") || equipmentCode == null || equipmentCode.isEmpty()) {
            return result(false, "手机号或设备编号错误");
        }
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        codes.put(phone, new String[]{code, equipmentCode});
        sms.add(phone + " 验证码：" + code);
        System.out.println("[HXGC] 短信 " + phone + " 验证码：" + code);
        return result(true, "验证码已发送");
    }

    private JsonObject addUser(Map<String, String> p) {
        String[] code = codes.get(p.get("phone"));
        if (code == null || !code[0].equals(p.get("verification_code"))) {
            return result(false, "验证码错误");
        }
        if (find(users, "user_name", p.get("user_name")) != null) {
            return result(false, "用户名已存在");
        }
        if (find(users, "phone", p.get("phone")) != null) {
            return result(false, "该手机号已注册");
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(nextId++));
        for (String key : new String[]{"user_name", "password", "name", "phone"}) {
            user.addProperty(key, p.get(key));
        }
        user.addProperty("company_name", "");
        user.addProperty("equipment_code", code[1]);
        users.add(user);
        codes.remove(p.get("phone"));
        return result(true, "注册成功");
    }

    private JsonObject amend(Map<String, String> p) {
        JsonObject user = find(users, "user_name", p.get("user_name"));
        if (user == null || !str(user, "password").equals(p.get("password"))) {
            return result(false, "原密码错误");
        }
        user.addProperty("password", p.get("new_password"));
        return result(true, "密码修改成功");
    }

    private JsonObject forget(String phone) {
        JsonObject user = find(users, "phone", phone);
        if (user == null) {
            return result(false, "该手机号未注册");
        }
        sms.add(phone + " 帐号：" + str(user, "user_name") + " 密码：" + str(user, "password"));
        System.out.println("[HXGC] 短信 " + phone + " 帐号密码已发送");
        return result(true, "帐号密码将通过短信发送");
    }

    private JsonObject phoneList(String userId) {
        if (find(users, "id", userId) == null) {
            return null;
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : phones) {
            if (str(o, "app_user_id").equals(userId)) {
                list.add(o);
            }
        }
        list.sort((a, b) -> str(b, "create_time").compareTo(str(a, "create_time")));
        JsonArray data = new JsonArray();
        for (JsonObject o : list) {
            data.add(o);
        }
        JsonObject out = result(true, "");
        out.add("data", data);
        return out;
    }

    private JsonObject addPhone(Map<String, String> p) {
        String phone = p.get("phone");
        String userId = p.get("user_id");
        if (phone == null || !phone.matches("\\d{11}") || find(users, "id", userId) == null) {
            return result(false, "手机号或用户错误");
        }
        for (JsonObject o : phones) {
            if (str(o, "app_user_id").equals(userId) && str(o, "phone").equals(phone)) {
                return result(false, "该号码已存在");
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(nextId++));
        o.addProperty("app_user_id", userId);
        o.addProperty("name", p.get("name"));
        o.addProperty("phone", phone);
        o.addProperty("create_time", time(System.currentTimeMillis()));
        phones.add(o);
        return result(true, "添加成功");
    }

    // first_Pack 字段以\r分隔：任务、Dkey、起爆器、时间、坐标、注册数、错误数、从机数、记录长度…
    // third_Pack 每个字符一个字节；每条记录 = 内码 + 频率3字节 + 状态1字节 + 延时2字节（大端）
    private JsonObject uploadRecord(String userName, JsonObject body) {
        String[] first = str(body, "first_Pack").split("\r", -1);
        String key = first[2] + "|" + first[0] + "|" + first[3];
        for (JsonObject r : records) {
            if (str(r, "key").equals(key)) {
                return result(false, "数据已上报");
            }
        }
        int len = Integer.parseInt(first[8]);
        JsonArray dets = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("third_Pack")) {
            byte[] b = e.getAsString().getBytes(StandardCharsets.ISO_8859_1);
            for (int i = 0; i + len <= b.length; i += len) {
                StringBuilder inner = new StringBuilder();
                for (int k = 0; k < len - 6; k++) {
                    inner.append(String.format("%02X", b[i + k] & 0xFF));
                }
                JsonObject d = new JsonObject();
                d.addProperty("inner", inner.toString());
                d.addProperty("freq", number(b, i + len - 6, 3));
                d.addProperty("status", number(b, i + len - 3, 1));
                d.addProperty("delay", number(b, i + len - 2, 2));
                dets.add(d);
            }
        }
        JsonObject record = new JsonObject();
        record.addProperty("key", key);
        record.addProperty("user", userName);
        record.addProperty("task_id", first[0]);
        record.addProperty("blaster", first[2]);
        record.addProperty("time", first[3]);
        record.add("dets", dets);
        record.add("datas", body.get("datas"));
        records.add(record);
        return result(true, "上报成功");
    }

    private static int number(byte[] b, int from, int count) {
        int v = 0;
        for (int i = 0; i < count; i++) {
            v = (v << 8) | (b[from + i] & 0xFF);
        }
        return v;
    }
}
