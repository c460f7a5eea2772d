/*
 * Keeps, per device type, the latest firmware version text and its upgrade content, where the type
 * is the first four characters of the version. saveDeviceVersionLatest upserts the row for that
 * type. haveNewVersion looks up the stored row for a version reported by a device and lets
 * Utils.findNewVersion decide whether an upgrade exists. getDeviceVersionLatest is the shared
 * lookup and returns null when no row exists.
 */
package com.belvolix.blasttools.model.hxgc;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.utils.TimeUtil;
import com.belvolix.blasttools.utils.Utils;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 本地保存的几种设备的最新版本
 */

public class DeviceVersionLatest extends DataSupport {
    private int id;
    /**
     * Always the first four characters of version, as set by saveDeviceVersionLatest.
     */
    private String deviceType = "";//设备类型，4位
    private String version = "";//版本号
    private String content = "";//升级内容
    private String saveTime = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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

    //更新或新增设备版本信息
    public static boolean saveDeviceVersionLatest(String version, String content) {
        DeviceVersionLatest deviceVersionLatest;
        try {
            // The type key is the version's first four characters; a version starting "0102" is
            // filed under "0102". No match makes get(0) throw, and the catch then builds a new
            // row.
            List<DeviceVersionLatest> list = DataSupport.where("deviceType = ?", version.substring(0, 4)).find(DeviceVersionLatest.class, true);
            deviceVersionLatest = list.get(0);
        } catch (Exception e) {
            deviceVersionLatest = new DeviceVersionLatest();
        }
        deviceVersionLatest.setDeviceType(version.substring(0, 4));
        deviceVersionLatest.setVersion(version);
        deviceVersionLatest.setContent(content);
        deviceVersionLatest.setSaveTime(TimeUtil.getCurrentTimeStringHaveDivider());
        // save() updates a row loaded from the database and inserts a new object, so each type
        // keeps one row; LitePal's success flag is returned.
        return deviceVersionLatest.save();
    }

    //检查设备是否需要升级，需要传入设备检测回来的版本号
    public static boolean haveNewVersion(String deviceVersion) {
        // Both the device version and the stored version must be at least 16 characters. Anything
        // shorter, empty, or with no stored row for the type, gives false, meaning no upgrade is
        // reported.
        if (StringUtils.isEmpty(deviceVersion) || deviceVersion.length() < 16) return false;
        DeviceVersionLatest localDeviceVersionLatest = getDeviceVersionLatest(deviceVersion.substring(0, 4));
        if (localDeviceVersionLatest == null) return false;
        String localDeviceVersion = localDeviceVersionLatest.getVersion();
        if (StringUtils.isEmpty(localDeviceVersion) || localDeviceVersion.length() < 16) return false;
        // The device's version is passed first and the stored version second.
        return Utils.findNewVersion(deviceVersion, localDeviceVersion);
    }

    //获取设备最新版本信息
    public static DeviceVersionLatest getDeviceVersionLatest(String deviceType) {
        try {
            // Returns null when no row exists for the type, because get(0) on an empty list
            // throws.
            List<DeviceVersionLatest> list = DataSupport.where("deviceType = ?", deviceType).find(DeviceVersionLatest.class, true);
            return list.get(0);
        } catch (Exception e) {
            return null;
        }
    }
}
