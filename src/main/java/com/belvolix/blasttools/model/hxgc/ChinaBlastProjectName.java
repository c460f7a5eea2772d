/*
 * Stores project names per login name with a last-modified time. addChinaBlastProjectName inserts
 * a new name or refreshes the time of an existing one, and getCount counts only the current user's
 * names.
 */
package com.belvolix.blasttools.model.hxgc;

import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.TimeUtil;

import java.util.List;

import org.litepal.crud.DataSupport;

public class ChinaBlastProjectName extends DataSupport {
    private String name;
    private String modifyTime;

    /**
     * Taken from ConfigUtils when the object is built, so a new row belongs to whoever is logged
     * in at that moment.
     */
    private String loginName = ConfigUtils.getLoginName();

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public static int getCount() {
        return DataSupport.where("loginName = ?", ConfigUtils.getLoginName()).count(ChinaBlastProjectName.class);
    }

    public static void addChinaBlastProjectName(String name) {
        // Upsert keyed on login name plus name. A new name gets a fresh row; an existing one, or
        // the first of any duplicates, only has its modifyTime refreshed.
        List<ChinaBlastProjectName> projectNameList = DataSupport.where("loginName = ? and name = ?", ConfigUtils.getLoginName(), name).find(ChinaBlastProjectName.class);
        ChinaBlastProjectName projectName;
        if (projectNameList.size() == 0) {
            projectName = new ChinaBlastProjectName();
            projectName.setName(name);
        } else projectName = projectNameList.get(0);
        projectName.setModifyTime(TimeUtil.getCurrentTimeStringHaveDivider());
        // saveThrows raises an exception on failure instead of returning false, so errors reach
        // the caller.
        projectName.saveThrows();
    }
}
