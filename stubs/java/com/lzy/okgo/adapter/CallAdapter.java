package com.lzy.okgo.adapter;

import com.lzy.okgo.request.Request;

/**
 * Stands in for OkGo 3.x's CallAdapter: turns a request into what the caller works with.
 */
public interface CallAdapter<T, R> {
    R adapt(Request<T, ?> request);
}
