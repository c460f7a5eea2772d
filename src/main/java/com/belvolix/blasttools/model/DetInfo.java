/*
 * A LitePal row for one detonator, owned by a backup or a sub-device. It carries hole, codes,
 * delay, frequency and status. Helpers read the hole string either as a three-level
 * "area-hole-pos" tag or as a two-level "hole-inside" form.
 */
package com.belvolix.blasttools.model;

import org.litepal.crud.DataSupport;

/**
 * 雷管信息类
 */
public class DetInfo extends DataSupport {

    private DetInfoBackup detInfoBackup; // 隶属于雷管备份信息
    private BlastRecorderSubDevice blastRecorderSubDevice; // 隶属于从机
    private String hole; // 孔号
    private String uid; // UID
    private String inner; // 内码
    private String outside; // 外码
    private double delay; // 延时
    private int freq; // 频率
    private int status; // 状态

    public DetInfoBackup getDetInfoBackup() {
        return detInfoBackup;
    }

    public void setDetInfoBackup(DetInfoBackup detInfoBackup) {
        this.detInfoBackup = detInfoBackup;
    }

    public BlastRecorderSubDevice getBlastRecorderSubDevice() {
        return blastRecorderSubDevice;
    }

    public void setBlastRecorderSubDevice(BlastRecorderSubDevice blastRecorderSubDevice) {
        this.blastRecorderSubDevice = blastRecorderSubDevice;
    }

    public String getHole() {
        return hole;
    }

    public void setHole(String hole) {
        this.hole = hole;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getInner() {
        return inner;
    }

    public void setInner(String inner) {
        this.inner = inner;
    }

    public String getOutside() {
        return outside;
    }

    public void setOutside(String outside) {
        this.outside = outside;
    }

    public double getDelay() {
        return delay;
    }

    public void setDelay(double delay) {
        this.delay = delay;
    }

    public int getFreq() {
        return freq;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 雷管是否已经注册
     * @return 内码不为空返回true，否则返回false
     */
    public boolean isReg() {
        // Registration is judged only by a non-empty inner code, so calling init() marks the
        // detonator unregistered.
        return (null != inner && inner.length() > 0);
    }

    /**
     * 初始化雷管
     */
    public void init() {
        // Resets the detonator data but leaves uid and both owner links unchanged.
        hole = "";
        inner = "";
        outside = "";
        delay = 0.0;
        freq = 0;
        status = 0;
    }

    /**
     * 获取孔号是否为3级孔号
     * @return ：如果是3级孔号返回true，否则返回false
     */
    public boolean holeIsTagFormat() {
        // Only counts the "-" parts. For example, "3-12-2" gives 3 parts and true, while "5-1"
        // gives false.
        return hole.split("-").length == 3;
    }

    /**
     * 获取标签号第1级别（对应标签上的分区号）
     */
    public int getTagArea() {
        // For "3-12-2", getTagArea returns 3, getTagHole 12 and getTagPos 2. A non-numeric or
        // missing part throws.
        return Integer.parseInt(hole.split("-")[0]);
    }

    /**
     * 获取标签号第2级别（对应标签上的孔号）
     */
    public int getTagHole() {
        return Integer.parseInt(hole.split("-")[1]);
    }

    /**
     * 获取标签号第3级别（对应标签上的孔内位置）
     */
    public int getTagPos() {
        return Integer.parseInt(hole.split("-")[2]);
    }

    /**
     * 获取普通雷管孔号
     */
    public int getHoleName() {
        // Reads the same first part as getTagArea. For "5-1", getHoleName returns 5 and
        // getHoleInside returns 1.
        return Integer.parseInt(hole.split("-")[0]);
    }

    /**
     * 获取普通雷管孔内位置
     */
    public int getHoleInside() {
        return Integer.parseInt(hole.split("-")[1]);
    }

}
