/*
 * Checked exception carrying a server error message or a wrapped cause.
 */
package com.belvolix.blasttools.server;

/**
 * 服务器异常
 */
public class ServerException extends Exception {
    public ServerException(String msg) {
        super(msg);
    }

    public ServerException(Throwable t) {
        super(t);
    }
}
