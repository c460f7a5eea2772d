/*
 * Event payload wrapping a single Throwable, set at construction and read through getThrowable.
 */
package com.belvolix.blasttools.eventbus;

public class RxJavaErrorEvent {
    private Throwable throwable;

    public RxJavaErrorEvent(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
