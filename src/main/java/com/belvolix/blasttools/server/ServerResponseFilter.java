/*
 * Works as an Rx map step. Recognized response types pass through unchanged when they report
 * success, and a failure throws ServerException, which ends the stream. DataResult, ScannerTask,
 * ServerMessage and SearchOutsideOrUidResult are recognized; any other type throws a plain
 * Exception.
 */
package com.belvolix.blasttools.server;

import com.belvolix.blasttools.server.hxgc.DataResult;
import com.belvolix.blasttools.server.hxgc.ScannerTask;
import com.belvolix.blasttools.server.hxgc.ServerMessage;

import io.reactivex.functions.Function;

/**
 * 服务器返回的网络错误过滤
 */
public class ServerResponseFilter<T> implements Function<T, T> {
    @Override
    public T apply(@io.reactivex.annotations.NonNull T t) throws Exception {
        if (t instanceof DataResult) {
            DataResult result = (DataResult) t;
            if (result.isSuccess()) {
                return t;
            } else {
                //数据已上报
                if ("数据已上报".equals(result.getTag())) {
                    return t;
                }
                throw new ServerException("服务器返回：" + result.getTag());
            }
        } else if (t instanceof ScannerTask) {
            if (((ScannerTask) t).isSuccess()) {
                return t;
            } else {
                throw new ServerException("工程数据下载失败");
            }
        } else if (t instanceof ServerMessage) {
            if (((ServerMessage) t).isSuccess()) {
                return t;
            } else {
                throw new ServerException("消息数据下载失败");
            }
        } else if (t instanceof SearchOutsideOrUidResult) {
            if (((SearchOutsideOrUidResult) t).isSuccess()) {
                return t;
            } else {
                throw new ServerException("服务器返回：" + ((SearchOutsideOrUidResult) t).getTag());
            }
        } else {
            // An unrecognized type fails with a generic Exception rather than ServerException,
            // which keeps it apart from failures the server reported.
            throw new Exception("ServerResponseFilter 参数错误");
        }
    }
}
