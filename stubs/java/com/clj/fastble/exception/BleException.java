package com.clj.fastble.exception;

/** Stands in for FastBle's BleException: why a connect, notify or write failed. */
public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }
}
