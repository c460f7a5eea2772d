package com.lzy.okgo.convert;

import okhttp3.Response;

/**
 * Stands in for OkGo 3.x's Converter: turns an HTTP response into the result type.
 */
public interface Converter<T> {
    T convertResponse(Response response) throws Throwable;
}
