/*
 * Gson model for the server's message list: a success flag plus entries with id, title, content
 * and time strings. Nothing here parses time, so callers get it exactly as sent, and data is null
 * when the reply has no data key.
 */
package com.belvolix.blasttools.server.hxgc;

import java.util.List;

/**
 * 服务器推送消息列表的json模型
 */
public class ServerMessage {
    private boolean success;
    private List<DataBean> data;

    public boolean isSuccess() {
        return success;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private String title;
        private String content;
        private String time; // yyyy-MM-dd HH:mm:ss

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getTime() {
            return time;
        }
    }
}
