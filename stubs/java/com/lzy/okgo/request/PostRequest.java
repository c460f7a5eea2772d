package com.lzy.okgo.request;

/**
 * Stands in for OkGo 3.x's PostRequest: a POST request.
 */
public class PostRequest<T> extends Request<T, PostRequest<T>> {
    public PostRequest(String url) {
        super("POST", url);
    }
}
