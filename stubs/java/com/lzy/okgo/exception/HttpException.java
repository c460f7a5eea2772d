package com.lzy.okgo.exception;

/**
 * Stands in for OkGo 3.x's HttpException: the server answered 404 or 5xx.
 */
public class HttpException extends RuntimeException {
    public HttpException(int code, String message) {
        super("HTTP " + code + " " + message);
    }
}
