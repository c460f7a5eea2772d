/*
 * Factory methods that each wrap a fixed command byte and an optional payload in a DkeyCmdContent,
 * ready for DkeyPackage.pack. Text payloads are encoded as GBK bytes. Multi-field payloads are
 * joined with carriage returns in the order the parameters are given. Query commands pass a null
 * payload, which pack frames as only the command byte plus checksum.
 */
package com.belvolix.blasttools.protocol;

import com.belvolix.blasttools.utils.Utils;

/**
 * 加密狗命令内容工具类
 */
public class DkeyCmdUtils {
    // 字符串 --> byte[]
    private static byte[] gbkStringToByte(String str) {
        // If GBK is not supported, the platform default charset is used instead of failing.
        try {
            return str.getBytes("GBK");
        } catch (Exception e) {
            return str.getBytes();
        }
    }

    /**
     * 获取版本信息
     */
    public static DkeyCmdContent getVersion() {
        return new DkeyCmdContent((byte) 0x00, null);
    }

    /**
     * 获取仪器ID
     */
    public static DkeyCmdContent getId() {
        return new DkeyCmdContent((byte) 0x01, null);
    }

    /**
     * 设置仪器ID
     */
    public static DkeyCmdContent setId(String id) {
        return new DkeyCmdContent((byte) 0x02, gbkStringToByte(id));
    }

    /**
     * 项目名称、版本信息
     */
    public static DkeyCmdContent getDkeyName() {
        return new DkeyCmdContent((byte) 0x03, null);
    }

    /**
     * 获取用户信息
     */
    public static DkeyCmdContent getUserInfo() {
        return new DkeyCmdContent((byte) 0x04, null);
    }

    /**
     * 设置用户信息
     */
    public static DkeyCmdContent setUserInfo(String name, String password) {
        // Payload is name, carriage return, password; for example, "op" and "123" encode as the
        // bytes of "op\r123".
        byte[] data = gbkStringToByte(name + "\r" + password);
        return new DkeyCmdContent((byte) 0x05, data);
    }

    /**
     * 修改用户名密码
     */
    public static DkeyCmdContent modifyUserInfo(String name,
                                                String oldPassword, String newPassword, String newPassword2) {
        // Four fields in order, separated by carriage returns: name, old password, new password
        // and the repeated new password.
        byte[] data = gbkStringToByte(name + "\r" + oldPassword + "\r"
                + newPassword + "\r" + newPassword2);
        return new DkeyCmdContent((byte) 0x06, data);
    }

    /**
     * 验证用户名密码
     */
    public static DkeyCmdContent verifyUserInfo(String name, String psw) {
        byte[] data = gbkStringToByte(name + "\r" + psw);
        return new DkeyCmdContent((byte) 0x07, data);
    }

    /**
     * 获取服务器信息
     */
    public static DkeyCmdContent getServerInfo() {
        return new DkeyCmdContent((byte) 0x08, null);
    }

    /**
     * 设置服务器信息
     */
    public static DkeyCmdContent setServerInfo(String ip, int port, String filePath) {
        // The address is converted by Utils.ipStringToLong and sent as its decimal text, followed
        // by port and file path.
        byte[] data = gbkStringToByte(Utils.ipStringToLong(ip) + "\r" + port + "\r" + filePath);
        return new DkeyCmdContent((byte) 0x09, data);
    }

    /**
     * 获取电池电压
     */
    public static DkeyCmdContent getBatteryVoltage() {
        return new DkeyCmdContent((byte) 0x0A, null);
    }

    /**
     * 获取当前时间
     */
    public static DkeyCmdContent getCurrentTime() {
        return new DkeyCmdContent((byte) 0x0B, null);
    }

    /**
     * 获得仪器位置信息等
     */
    public static DkeyCmdContent getLocationInfo() {
        return new DkeyCmdContent((byte) 0x0C, null);
    }

    /**
     * 设置当前时间
     */
    public static DkeyCmdContent setCurrentTime(String dateTime) {
        byte[] data = gbkStringToByte(dateTime);
        return new DkeyCmdContent((byte) 0x0D, data);
    }

    /**
     * 设置GPS开关
     */
    public static DkeyCmdContent setGpsSwitchOpen(boolean openState) {
        // A single-byte payload: 0x01 to switch on, 0x00 to switch off.
        byte[] data = new byte[1];

        data[0] = (byte) (openState ? 0x01 : 0x00);

        return new DkeyCmdContent((byte) 0x0E, data);
    }

    /**
     * 获得GPS开关状态
     */
    public static DkeyCmdContent getGpsSwitchStatus() {
        return new DkeyCmdContent((byte) 0x0F, null);
    }

    /**
     * 重启加密狗
     */
    public static DkeyCmdContent restart() {
        // 0xFF is the only command byte here outside the 0x00 to 0x0F range used by the other
        // methods.
        return new DkeyCmdContent((byte) 0xFF, null);
    }

}
