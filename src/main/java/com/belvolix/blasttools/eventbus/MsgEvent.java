/*
 * Event object carrying one message id, read through getId.
 */
package com.belvolix.blasttools.eventbus;

/**
 * 消息事件：已读状态等变化后发出（粘性），id为空时只刷新未读数
 */
public class MsgEvent {
    private String id;

    public String getId() {
        return id;
    }
}
