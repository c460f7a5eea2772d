/*
 * OkGo converter that parses each HTTP response body with Gson into the class given at
 * construction, and closes the response afterwards.
 */
package com.belvolix.blasttools.server;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lzy.okgo.convert.Converter;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkGo转换器：用Gson把响应体解析成指定的类，空响应体算解析错误
 */
public class JsonConvert<T> implements Converter<T> {
    private final Class<T> clazz;

    public JsonConvert(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T convertResponse(Response response) throws Throwable {
        try {
            ResponseBody body = response.body();
            // Gson yields null for an empty body or a JSON null. Those cases and a missing body
            // all end in the same JsonParseException.
            T t = body == null ? null : new Gson().fromJson(body.charStream(), clazz);
            if (t == null) {
                throw new JsonParseException("服务器返回数据为空");
            }
            return t;
        } finally {
            // Runs on success and on any exception, so the response is released either way.
            response.close();
        }
    }
}
