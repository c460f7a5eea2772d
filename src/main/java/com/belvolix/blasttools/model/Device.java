/*
 * A LitePal row for a registered device, with static helpers that query and save blasters, which
 * are rows whose deviceType is 0. The lookups catch any exception and return null, so null means
 * either "not found" or "query failed".
 */
package com.belvolix.blasttools.model;

import com.belvolix.blasttools.utils.TimeUtil;

import java.util.List;

import org.litepal.crud.DataSupport;

public class Device extends DataSupport {

    private int id; // 主键ID

    private String time; // 添加时间

    /**
     * Defaults to 0 so that a Device created by saveBlaster is found by the blaster queries.
     */
    private int deviceType = 0; // 设备类型，0为起爆器
    private String deviceName = ""; // 设备名称
    private String deviceId = ""; // 设备ID

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * 根据设备ID获取起爆器对象
     * @param deviceId ：设备ID，参考deviceId字段
     * @return ：返回查找到的起爆器对象，未找到返回null
     */
    public static Device getBlaster(String deviceId) {
        try {
            // Loads associations eagerly (the true argument). If several rows share an ID, the
            // first match is returned.
            return DataSupport
                    .where("deviceType = ? and deviceId = ?", "0", deviceId)
                    .findFirst(Device.class, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 根据主键ID获取起爆器对象
     * @param id ：主键ID，参考id字段
     * @return ：返回查找到的起爆器对象，未找到返回null
     */
    public static Device getBlaster(int id) {
        try {
            // Looks up by primary key with associations loaded eagerly.
            return DataSupport.find(Device.class, id, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取所有起爆器
     * @return ：返回查找到的所有起爆器，失败返回null
     */
    public static List<Device> getAllBlaster() {
        try {
            return DataSupport
                    .where("deviceType = ?", "0")
                    .find(Device.class, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取所有起爆器的数量
     * @return ：返回查找到的所有起爆器数量
     */
    public static int getAllBlasterCount() {
        // Treats a failed query the same as an empty one, so both give 0.
        List<Device> devices = getAllBlaster();
        return (null == devices) ? 0 : devices.size();
    }

    /**
     * 存储起爆器信息
     * @param deviceName ：设备名称
     * @param deviceId ：设备ID
     * @return ：存储成功返回true，否则返回false
     */
    public static boolean saveBlaster(String deviceName, String deviceId) {
        // Does not check for an existing ID, so saving the same ID twice creates two rows. The
        // result is LitePal's save() outcome.
        Device device = new Device();
        device.setDeviceName(deviceName);
        device.setDeviceId(deviceId);
        device.setTime(TimeUtil.getCurrentTimeStringHaveDivider());
        return device.save();
    }
}
