/*
 * Plain holder for one SMS-notification phone entry: name, phone number, owning app user id, the
 * record id used when deleting it, and creation time. Each is a String set field by field through
 * setters, and each starts null until set.
 */
package com.belvolix.blasttools.adapter;

/**
 * 短信通知手机号列表项（服务器手机号列表json手动解析，见BlastChinaSimpleLoginRecorder.getPhonesListFromJson）
 */
public class SmsNotifyItem {
    private String name; // 姓名
    private String phone; // 手机号
    private String appUserId; // 所属APP用户ID
    private String userId; // 该手机号记录ID，删除时使用
    private String createTime; // 添加时间

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
