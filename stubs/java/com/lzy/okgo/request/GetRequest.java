package com.lzy.okgo.request;

/**
 * Stands in for OkGo 3.x's GetRequest: a GET request.
 */
public class GetRequest<T> extends Request<T, GetRequest<T>> {
    public GetRequest(String url) {
        super("GET", url);
    }
}
