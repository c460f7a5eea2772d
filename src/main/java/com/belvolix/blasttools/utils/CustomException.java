/*
 * Checked exception that carries an integer code alongside its message or cause; the constructors
 * without a code leave it at 0.
 */
package com.belvolix.blasttools.utils;

public class CustomException extends Exception  {
    public int code;

    public CustomException(Throwable throwable,int code) {
        super(throwable);
        this.code = code;
    }

    public CustomException(Throwable throwable) {
        super(throwable);
    }

    public CustomException(String s,int code) {
        super(s);
        this.code = code;
    }

    public CustomException(String s) {
        super(s);
    }
}
