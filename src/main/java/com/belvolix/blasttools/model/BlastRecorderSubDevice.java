/*
 * Holds one sub-device of a blast record as a LitePal row: its bus voltage and current readings
 * and its DetInfo list. It builds three strings from these: a comma-joined UID list, a
 * CR-terminated text pack of the sub-device fields, and a pack that concatenates each detonator's
 * binary fields as ISO-8859-1 characters. The text pack counts errors from the detonator statuses
 * rather than from a stored field.
 */
package com.belvolix.blasttools.model;

import com.belvolix.blasttools.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.litepal.crud.DataSupport;

public class BlastRecorderSubDevice extends DataSupport {

    private int id; // 主键ID
    private BlastRecorder blastRecorder; // 隶属于起爆记录单据
    public String deviceId; // 从机标识符
    public String softwareVer; // 从机软件版本
    public int regDetCount = 0; // 注册雷管数量
    public int voltageAfterTest; // 雷管测试后总线电压
    public int currentAfterTest; // 雷管测试后总线电流
    public int currentLeak; // 总线漏电流
    public int voltageAfterChange; // 网络充电后总线电压
    public int currentAfterChange; // 网络充电后总线电流
    public int voltageBeforeBlast; // 起爆前总线电压
    public int currentBeforeBlast; // 起爆前总线电流

    /**
     * Starts as an empty list so that the string builders can iterate before setDetInfos is
     * called.
     */
    private List<DetInfo> detInfos = new ArrayList<>(); // 雷管信息列表

    public BlastRecorder getBlastRecorder() {
        return blastRecorder;
    }

    public void setBlastRecorder(BlastRecorder blastRecorder) {
        this.blastRecorder = blastRecorder;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {

        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSoftwareVer() {
        return softwareVer;
    }

    public void setSoftwareVer(String softwareVer) {
        this.softwareVer = softwareVer;
    }

    public int getRegDetCount() {
        return regDetCount;
    }

    public void setRegDetCount(int regDetCount) {
        this.regDetCount = regDetCount;
    }

    public int getVoltageAfterTest() {
        return voltageAfterTest;
    }

    public void setVoltageAfterTest(int voltageAfterTest) {
        this.voltageAfterTest = voltageAfterTest;
    }

    public int getCurrentAfterTest() {
        return currentAfterTest;
    }

    public void setCurrentAfterTest(int currentAfterTest) {
        this.currentAfterTest = currentAfterTest;
    }

    public int getCurrentLeak() {
        return currentLeak;
    }

    public void setCurrentLeak(int currentLeak) {
        this.currentLeak = currentLeak;
    }

    public int getVoltageAfterChange() {
        return voltageAfterChange;
    }

    public void setVoltageAfterChange(int voltageAfterChange) {
        this.voltageAfterChange = voltageAfterChange;
    }

    public int getCurrentAfterChange() {
        return currentAfterChange;
    }

    public void setCurrentAfterChange(int currentAfterChange) {
        this.currentAfterChange = currentAfterChange;
    }

    public int getVoltageBeforeBlast() {
        return voltageBeforeBlast;
    }

    public void setVoltageBeforeBlast(int voltageBeforeBlast) {
        this.voltageBeforeBlast = voltageBeforeBlast;
    }

    public int getCurrentBeforeBlast() {
        return currentBeforeBlast;
    }

    public void setCurrentBeforeBlast(int currentBeforeBlast) {
        this.currentBeforeBlast = currentBeforeBlast;
    }

    public List<DetInfo> getDetInfos() {
        return detInfos;
    }

    public void setDetInfos(List<DetInfo> detInfos) {
        this.detInfos = detInfos;
    }

    public String getUidStrForDL() {
        // The early return is needed because deleteCharAt below removes the trailing comma and
        // would throw on an empty buffer. For example, UIDs "a" and "b" give "a,b". A null UID is
        // appended as the text "null".
        if (detInfos.size() == 0) { return ""; }

        StringBuffer sb = new StringBuffer();
        Iterator<DetInfo> it= detInfos.iterator();
        while(it.hasNext()) {
            sb.append(it.next().getUid());
            sb.append(",");
        }

        return sb.deleteCharAt(sb.length() - 1).toString();
    }

    /**
     * 获取起爆记录上传数据的第二包字符串
     * @return ：返回第二包字符串
     */
    public String getBlastDataSecondPackForHXGC() {
        // Counts detonators whose status is not 0. This count may differ from regDetCount, which
        // is sent unchanged.
        int errDetCount = 0;
        Iterator<DetInfo> it= detInfos.iterator();
        while(it.hasNext()) {
            if (it.next().getStatus() != 0) {
                errDetCount += 1;
            }
        }

        // Every one of the 11 fields, including the last, is followed by "\r".
        return this.deviceId + "\r" +
                this.softwareVer + "\r" +
                this.regDetCount + "\r" +
                errDetCount + "\r" +
                this.voltageAfterTest + "\r" +
                this.currentAfterTest + "\r" +
                this.currentLeak + "\r" +
                this.voltageAfterChange + "\r" +
                this.currentAfterChange + "\r" +
                this.voltageBeforeBlast + "\r" +
                this.currentBeforeBlast + "\r";
    }

    /**
     * 获取起爆记录上传数据的第三包字符串
     * @return ：返回第三包字符串
     */
    public String getBlastDataThirdPackForHXGC() {
        String detInfoStr = "";
        for (int i = 0; i < detInfos.size(); i++) {
            DetInfo detInfo = detInfos.get(i);
            try {
                String uidStr = Utils.hexStringToString(detInfo.getInner());

                int irFreq = detInfo.getFreq();
                // Frequency is sent as its low 24 bits in 3 big-endian bytes. ISO-8859-1 maps each
                // byte 0–255 to one char of the same value, so the string length equals the byte
                // count. For example, 500 becomes 0x00, 0x01, 0xF4.
                String freqStr = new String(new byte[] {
                        (byte)((irFreq >> 16) & 0xFF),
                        (byte)((irFreq >> 8) & 0xFF),
                        (byte)(irFreq & 0xFF) }, "ISO-8859-1");

                // Status is sent as its low 8 bits in a single byte.
                String statusStr = new String(new byte[] {
                        (byte)(detInfo.getStatus() & 0xFF) }, "ISO-8859-1");

                // Delay is truncated to an int and sent as 2 big-endian bytes. For example, 3500
                // becomes 0x0D, 0xAC. Only the low 16 bits are kept.
                int irDelay = (int)(detInfo.getDelay());
                String delayStr = new String(new byte[] {
                        (byte)(irDelay >> 8),
                        (byte)(irDelay & 0xFF)}, "ISO-8859-1");

                // Each record is the UID, then frequency (3), status (1) and delay (2).
                // Concatenation happens last, so a detonator whose conversion throws is left out
                // entirely rather than written partly.
                detInfoStr += uidStr + freqStr + statusStr + delayStr;
            } catch (Exception e) {
                // 数据异常时跳过该雷管
            }
        }
        return detInfoStr;
    }
}
