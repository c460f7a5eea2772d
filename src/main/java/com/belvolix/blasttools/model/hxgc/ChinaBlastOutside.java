/*
 * Persisted LitePal row that groups detonator outer codes under one login account and one blasting
 * task, with creation and last-modified time strings. The codes live in outsideList, and the
 * getter returns that list directly, so callers edit it in place. getChinaBlastOutside reloads a
 * group by primary key with its list, returning null on a miss or on any database error.
 */
package com.belvolix.blasttools.model.hxgc;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 中爆上传用的一组雷管外码，按登录账号和爆破任务区分
 */
public class ChinaBlastOutside extends DataSupport {
    private int id; // 主键ID
    private String loginName; // 登录账号
    private String blastTaskId; // 爆破任务ID
    private String blastTaskName; // 爆破任务（工程）名称
    private String createTime; // 创建时间
    private String modifyTime; // 最后修改时间

    /**
     * Initialised empty, so the getter never returns null on a new object.
     */
    private List<String> outsideList = new ArrayList<>(); // 外码列表

    public int getId() {
        return id;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setBlastTaskId(String blastTaskId) {
        this.blastTaskId = blastTaskId;
    }

    public String getBlastTaskName() {
        return blastTaskName;
    }

    public void setBlastTaskName(String blastTaskName) {
        this.blastTaskName = blastTaskName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<String> getOutsideList() {
        return outsideList;
    }

    /**
     * 根据主键ID获取（含外码列表）
     * @return ：未找到返回null
     */
    public static ChinaBlastOutside getChinaBlastOutside(int id) {
        try {
            // The true flag makes LitePal load outsideList together with the row.
            return DataSupport.find(ChinaBlastOutside.class, id, true);
        } catch (Exception e) {
            return null;
        }
    }
}
