/*
 * Gson model for the server's outer-code lookup by UID: a success flag, a tag string and a list
 * pairing each UID with its out_code. Gson fills the fields by reflection, so any key absent from
 * the JSON leaves its field null or false.
 */
package com.belvolix.blasttools.server;

import java.util.List;

/**
 * 按UID查询外码的返回json模型：out_code可能为空或不合法，由调用者校验
 */
public class SearchOutsideOrUidResult {
    private boolean success;
    private String tag;
    private List<DataBean> data;

    public boolean isSuccess() {
        return success;
    }

    public String getTag() {
        return tag;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String uid;
        private String out_code;

        public String getUid() {
            return uid;
        }

        public String getOut_code() {
            return out_code;
        }
    }
}
