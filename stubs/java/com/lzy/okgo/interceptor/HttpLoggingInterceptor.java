package com.lzy.okgo.interceptor;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Stands in for OkGo 3.x's HttpLoggingInterceptor: logs each call to the Android log under the
 * tag, as much as the print level asks; the response body is read from a peeked copy.
 */
public class HttpLoggingInterceptor implements Interceptor {
    public enum Level { NONE, BASIC, HEADERS, BODY }

    private final String tag;
    private Level printLevel = Level.NONE;
    // 控制台着色用的级别；Android 日志没有颜色，只保存
    private java.util.logging.Level colorLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        this.tag = tag;
    }

    public void setPrintLevel(Level level) {
        printLevel = level;
    }

    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (printLevel == Level.NONE) {
            return chain.proceed(request);
        }
        boolean headers = printLevel == Level.HEADERS || printLevel == Level.BODY;
        StringBuilder sb = new StringBuilder("--> " + request.method() + " " + request.url());
        if (headers) {
            sb.append('\n').append(request.headers());
        }
        if (printLevel == Level.BODY && request.body() != null && !(request.body() instanceof MultipartBody)) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            sb.append('\n').append(buffer.readString(Charset.forName("UTF-8")));
        }
        // Logged with Log.d under the tag, unlike OkGo, which writes through a java.util.logging
        // Logger at the color level.
        Log.d(tag, sb.toString());

        long start = System.currentTimeMillis();
        Response response = chain.proceed(request);
        sb = new StringBuilder("<-- " + response.code() + " " + request.url()
                + " (" + (System.currentTimeMillis() - start) + "ms)");
        if (headers) {
            sb.append('\n').append(response.headers());
        }
        if (printLevel == Level.BODY) {
            sb.append('\n').append(response.peekBody(64 * 1024).string());
        }
        Log.d(tag, sb.toString());
        return response;
    }
}
