/*
 * Persisted LitePal row for one blaster authorized on a BlastTask. It holds the login name,
 * password, server user ID and full name exactly as the server sent them. It has no lookup of its
 * own; rows are reached through BlastTask.getBlastTaskUserList.
 */
package com.belvolix.blasttools.model.hxgc;

import org.litepal.crud.DataSupport;

/**
 * 爆破任务的授权爆破员（属于BlastTask），密码按服务器下发原样保存
 */
public class BlastTaskUser extends DataSupport {
    private String userAuthName; // 授权登录名
    /**
     * Kept as received; nothing in this class transforms it.
     */
    private String authPassword; // 授权密码
    private String userId; // 服务器用户ID
    private String userFullName; // 姓名

    public String getUserAuthName() {
        return userAuthName;
    }

    public void setUserAuthName(String userAuthName) {
        this.userAuthName = userAuthName;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }
}
