/*
 * A local copy of pushed server messages for each login name, with a read flag per message.
 * saveMsgRecorder replaces a user's whole set with the server's list, keeping a message marked
 * read if a matching read row already existed. The count, list and bulk-read methods all filter by
 * the current login name from ConfigUtils. The read flag is stored as 0/1, so queries compare it
 * with "0" or "1".
 */
package com.belvolix.blasttools.model.hxgc;

import android.content.ContentValues;

import com.belvolix.blasttools.server.hxgc.ServerMessage;
import com.belvolix.blasttools.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 用于接收并保存推送消息
 */

public class MsgRecorder extends DataSupport {
    private int id;
    /**
     * Defaults to the current login at construction; saveMsgRecorder overrides it with the name it
     * is given.
     */
    private String loginName = ConfigUtils.getLoginName();
    private String pushId = "";
    private String title = "";
    private String content = "";
    private String saveTime = "";
    private boolean isRead = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public static boolean saveMsgRecorder(ServerMessage message, String loginName) {
        try {
            List<MsgRecorder> list = new ArrayList<>();
            // A failed reply returns false before any stored row is touched.
            if (!message.isSuccess()) return false;
            for (int i = 0; i < message.getData().size(); i++) {
                MsgRecorder msgRecorder = new MsgRecorder();
                msgRecorder.setLoginName(loginName);
                msgRecorder.setPushId(message.getData().get(i).getId());
                msgRecorder.setSaveTime(message.getData().get(i).getTime());
                msgRecorder.setContent(message.getData().get(i).getContent());
                msgRecorder.setTitle(message.getData().get(i).getTitle());
                msgRecorder.setRead(false);
                // Carries read state over: a stored row with the same login, pushId and saveTime
                // that is already read counts 1, so the new copy is saved as read. A message not
                // seen before counts 0 and stays unread.
                int count = DataSupport.where("loginName=? and pushId=? and saveTime=? and isRead=?", loginName, msgRecorder.getPushId(), msgRecorder.getSaveTime(), "1").count(MsgRecorder.class);
                if (count != 0) {
                    msgRecorder.setRead(true);
                }
                list.add(msgRecorder);
            }
            // Runs after the loop because the read-state lookups need the old rows. Every row for
            // the login is removed, so messages missing from the new reply are dropped.
            DataSupport.deleteAll(MsgRecorder.class, "loginName=?",loginName);
            DataSupport.saveAll(list);

            return true;
        } catch (Exception e) {
            // Any exception, including one from the server data or the database calls, gives
            // false.
            return false;
        }
    }

    //获取已接收消息 数
    public static int getCount() {
        return DataSupport.where("loginName = ?", ConfigUtils.getLoginName()).count(MsgRecorder.class);
    }

    //获取未读消息数
    public static int getNotReadCount() {
        // "0" selects unread rows, since the boolean column holds 0 or 1.
        return DataSupport.where("loginName = ? and isRead = ?", ConfigUtils.getLoginName(), "0").count(MsgRecorder.class);
    }

    //获取所有接收消息列表
    public static List<MsgRecorder> getMsgRecorderList() {
        try {
            // Newest first by comparing the saveTime text; returns null if the query throws.
            return DataSupport.where("loginName = ?", ConfigUtils.getLoginName()).order("saveTime desc").find(MsgRecorder.class,true);
        } catch (Exception e) {
            return null;
        }
    }

    //获取单条消息接收记录
    public static MsgRecorder getMsgRecorder(int id) {
        try {
            // Only one id is passed, so the list has at most one element; a missing id makes
            // get(0) throw and null is returned.
            List<MsgRecorder> list = DataSupport.findAll(MsgRecorder.class, true,id);
            return list.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    //将所有接收消息设置为已读状态
    public static void setIsReadAll() {
        ContentValues values = new ContentValues();
        values.put("isRead", "1");
        // Only the current user's unread rows are changed; rows for other login names are left as
        // they are.
        DataSupport.updateAll(MsgRecorder.class, values, "loginName = ? and isRead = ?", ConfigUtils.getLoginName(), "0");
    }
}
