/*
 * Gson model for the server's common reply. Any field absent from the JSON stays null or false, so
 * auth_code is null on replies that carry none.
 */
package com.belvolix.blasttools.server.hxgc;

/**
 * 服务器通用返回的json模型：success为false时tag为错误信息
 */
public class DataResult {
    private boolean success;
    private String tag;
    private String auth_code; // 获取授权码时返回

    public boolean isSuccess() {
        return success;
    }

    public String getTag() {
        return tag;
    }

    public String getAuth_code() {
        return auth_code;
    }
}
