/*
 * Turns any Throwable into a Chinese message for display, testing types in a fixed order so the
 * first matching branch wins. Server and custom exceptions pass their own message through, JSON
 * and host errors append the exception text, and unmatched types get the full stack trace.
 */
package com.belvolix.blasttools.server;

import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.belvolix.blasttools.utils.CustomException;
import com.lzy.okgo.exception.HttpException;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

public class ExceptionEngine {
    public static String getMessage(Throwable e) {
        if (e instanceof HttpException) {
            return "网络错误";
        } else if (e instanceof SocketException && !(e instanceof ConnectException)) {
            return "网络错误";
        } else if (e instanceof SocketTimeoutException) {
            return "网络错误";
        } else if (e instanceof ServerException) {
            return e.getMessage();
        } else if (e instanceof CustomException) {
            return e.getMessage();
        } else if (isJSONException(e)) {
            return "JSON数据解析错误:" + e.toString();
        } else if (e instanceof ConnectException) {
            return "连接失败";
        } else if (e instanceof UnknownHostException) {
            return "服务器异常:" + e.toString();
        } else {
            // Unrecognised exceptions fall back to the exception text followed by its stack
            // frames.
            return "未知错误:" + getStackTrace(e);
        }
    }

    /**
     * 返回Throwable的堆栈信息
     */
    public static String getStackTrace(Throwable throwable) {
        StringBuffer sb = new StringBuffer();
        StackTraceElement[] trace = throwable.getStackTrace();
        // Produces "Type: message" followed by one "\n\tat frame" line per element; causes are not
        // included.
        sb.append(throwable.toString());
        for (StackTraceElement traceElement : trace)
            sb.append("\n\tat " + traceElement);
        return sb.toString();
    }

    public static boolean isJSONException(Throwable throwable) {
        // Matches Gson's parse exceptions and org.json's JSONException; in Gson the syntax and IO
        // exceptions extend JsonParseException, so the first test already covers them.
        return throwable instanceof JsonParseException ||
                throwable instanceof JSONException ||
                throwable instanceof JsonSyntaxException ||
                throwable instanceof JsonIOException;
    }
}
