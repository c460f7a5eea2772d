package com.lzy.okgo.request;

/**
 * Stands in for OkGo 3.x's DeleteRequest: a DELETE request.
 */
public class DeleteRequest<T> extends Request<T, DeleteRequest<T>> {
    public DeleteRequest(String url) {
        super("DELETE", url);
    }
}
