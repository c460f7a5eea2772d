package com.lzy.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Stands in for OkGo 3.x's SPCookieStore: cookies per host, kept in SharedPreferences
 * ("okgo_cookie", one line per cookie) until they expire. Every instance reads the same
 * preferences, since the app makes a new store for each client.
 */
public class SPCookieStore implements CookieStore {
    private final SharedPreferences prefs;

    public SPCookieStore(Context context) {
        prefs = context.getSharedPreferences("okgo_cookie", Context.MODE_PRIVATE);
    }

    // 该主机未过期的cookie，键为 名称@域名路径
    private Map<String, Cookie> read(HttpUrl url) {
        Map<String, Cookie> map = new LinkedHashMap<>();
        HttpUrl hostUrl = HttpUrl.get("http://" + url.host() + "/");
        // Each read parses the saved header text again; OkGo's store instead keeps a memory cache
        // and saves each cookie serialized under its own key.
        for (String line : prefs.getString(url.host(), "").split("\n")) {
            Cookie cookie = Cookie.parse(hostUrl, line);
            if (cookie != null && cookie.expiresAt() > System.currentTimeMillis()) {
                map.put(cookie.name() + "@" + cookie.domain() + cookie.path(), cookie);
            }
        }
        return map;
    }

    @Override
    public synchronized void saveCookie(HttpUrl url, List<Cookie> cookies) {
        Map<String, Cookie> map = read(url);
        for (Cookie cookie : cookies) {
            String key = cookie.name() + "@" + cookie.domain() + cookie.path();
            map.remove(key);
            if (cookie.expiresAt() > System.currentTimeMillis()) {
                map.put(key, cookie);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Cookie cookie : map.values()) {
            sb.append(sb.length() == 0 ? "" : "\n").append(cookie);
        }
        prefs.edit().putString(url.host(), sb.toString()).apply();
    }

    @Override
    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> list = new ArrayList<>();
        for (Cookie cookie : read(url).values()) {
            if (cookie.matches(url)) {
                list.add(cookie);
            }
        }
        return list;
    }
}
