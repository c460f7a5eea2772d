/*
 * A LitePal row for a saved batch of detonators, holding the backup time, device version,
 * detonator type, hole numbers and DetInfo list. Its checks compare a version or inner-code string
 * with the first four characters of the stored version. A static lookup maps a version prefix and
 * type index to a description string.
 */
package com.belvolix.blasttools.model;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 雷管备份类
 */
public class DetInfoBackup extends DataSupport {

    private int id; // 主键ID
    private String time; // 备份时间
    private String deviceVerision; // 起爆器版本，用于对比雷管信息格式
    private int detType; // 注册雷管类型
    private int regDetCount; // 注册雷管数量
    private List<Integer> holeNumberList; // 孔号列表
    private List<DetInfo> detInfoList = new ArrayList<>(); // 雷管信息列表

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDeviceVerision() {
        return deviceVerision;
    }

    public void setDeviceVerision(String deviceVerision) {
        this.deviceVerision = deviceVerision;
    }

    public int getDetType() {
        return detType;
    }

    public void setDetType(int detType) {
        this.detType = detType;
    }

    public int getRegDetCount() {
        return regDetCount;
    }

    public void setRegDetCount(int regDetCount) {
        this.regDetCount = regDetCount;
    }

    public List<Integer> getHoleNumberList() {
        return holeNumberList;
    }

    public void setHoleNumberList(List<Integer> holeNumberList) {
        this.holeNumberList = holeNumberList;
    }

    public List<DetInfo> getDetInfoList() {
        return detInfoList;
    }

    public void setDetInfoList(List<DetInfo> detInfoList) {
        this.detInfoList = detInfoList;
    }

    /**
     * Resets only the time, the count and the detonator list. The version, type and hole list are
     * kept.
     */
    public void clear() {
        this.time = "";
        this.regDetCount = 0;
        this.detInfoList.clear();
    }

    /**
     * 检查雷管信息格式是否通过
     * @param detInfo ：内码信息
     * @return ：检测通过返回true，否则返回false
     */
    public boolean detInfoFormatIsPass(String detInfo) {
        // A string passes at once if it starts with the first four characters of the stored
        // version. Otherwise the result depends on detInfoFormatCode for both strings: it fails if
        // the stored version's code is 0, and passes only if both codes are equal. substring(0, 4)
        // throws if the stored version is shorter than four characters.
        if (detInfo.startsWith(deviceVerision.substring(0, 4))) {
            return true;
        } else {
            int targetDetFormatCode = detInfoFormatCode(deviceVerision);
            if (0 == targetDetFormatCode) { // 错误的格式
                return false;
            } else {
                int detFormatCode = detInfoFormatCode(detInfo);
                return targetDetFormatCode == detFormatCode;
            }
        }
    }

    /**
     * 对比设备版本前4个字符是否相同
     * @param deviceVersion 要对比的版本
     * @return 相同返回true，否则返回false
     */
    public boolean deviceTypeIsSame(String deviceVersion) {
        // Same prefix test. For example, a stored "AE02…" with a given "AE02…" returns true.
        if (deviceVersion.startsWith(deviceVerision.substring(0, 4))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 对比雷管类型是否相同
     * @param detType ：雷管类型
     * @return 相同返回true，否则返回false
     */
    public boolean detTypeIsSame(int detType) {
        return this.detType == detType;
    }

    /**
     * 获取雷管类型描述
     * @param version 版本号
     * @param detTypeIndex 雷管类型
     * @return 返回类型描述，未知类型返回类型编号
     */
    public static String getDetTypeStr(String version, int detTypeIndex) {
        // Defaults to the decimal index, so an unknown prefix or index returns, for example, "7".
        // Each of the four prefixes has its own index table, so the same index can describe
        // different types under different prefixes.
        String detTypeStr = String.valueOf(detTypeIndex);
        if (version.startsWith("AE01")) {
            if (detTypeIndex == 0x00) {
                detTypeStr = "HX01-06(0-6000ms)";
            } else if (detTypeIndex == 0x01) {
                detTypeStr = "HX01-21(0-21000ms)";
            } else if (detTypeIndex == 0x05) {
                detTypeStr = "HX01-15(0-15000ms)";
            }
        } else if (version.startsWith("AE02")) {
            if (detTypeIndex == 0x00) {
                detTypeStr = "HX01-02(0-2000ms)";
            } else if (detTypeIndex == 0x01) {
                detTypeStr = "HX02-06(0-6000ms)";
            } else if (detTypeIndex == 0x02) {
                detTypeStr = "HX02-21(0-21000ms)";
            } else if (detTypeIndex == 0x03) {
                detTypeStr = "HX02-15(0-15000ms)";
            }
        } else if (version.startsWith("AG02")) {
            if (detTypeIndex == 0x00) {
                detTypeStr = "XA3-02(0-2000ms)";
            } else if (detTypeIndex == 0x01) {
                detTypeStr = "XA3-06(0-6000ms)";
            } else if (detTypeIndex == 0x02) {
                detTypeStr = "XA3-21(0-21000ms)";
            } else if (detTypeIndex == 0x03) {
                detTypeStr = "XA3-15(0-15000ms)";
            }
        } else if (version.startsWith("AG01")) {
            if (detTypeIndex == 0x00) {
                detTypeStr = "XA-PD1(0-6000ms)";
            } else if (detTypeIndex == 0x01) {
                detTypeStr = "XA-PD2(0-21000ms)";
            } else if (detTypeIndex == 0x05) {
                detTypeStr = "XA-PD4(0-15000ms)";
            }
        }

        return detTypeStr;
    }

    /**
     * 获取雷管信息格式码
     * @param detInfoVersion ：内码信息
     * @return ：格式码，不支持的格式返回0
     */
    public int detInfoFormatCode(String detInfoVersion) {
        return 0;
    }
}
