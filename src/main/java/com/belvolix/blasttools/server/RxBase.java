/*
 * Wraps a single string in an Observable that emits it once and completes; Observable.just rejects
 * null.
 */
package com.belvolix.blasttools.server;

import io.reactivex.Observable;

/**
 * Rx辅助：把一个字符串包装成只发出它的Observable
 */
public class RxBase {
    public static Observable<String> justString(String s) {
        return Observable.just(s);
    }
}
