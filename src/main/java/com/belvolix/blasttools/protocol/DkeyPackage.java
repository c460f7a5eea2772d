/*
 * Frames DkeyCmdContent for the dongle link and reads frames back. pack lays out the command byte,
 * then the payload, then an 8-bit additive checksum, and hands the result to Slip. unPack reverses
 * this: it returns null when Slip decoding or the checksum fails.
 */
package com.belvolix.blasttools.protocol;

import java.util.Arrays;

/**
 * 加密狗数据打包、解包类
 */
public class DkeyPackage {
    private static final String TAG = "DkeyPackage";

    /**
     * 计算总和校验
     */
    private static int getSumVerify(byte[] data, int length) {
        // Masking after each addition keeps the running sum in 0 to 255; for example, bytes 0x02,
        // 0x31, 0x32 sum to 0x65.
        int result = 0;

        for (int i = 0; i < length; i++) {
            result += (data[i] & 0xFF);
            result &= 0xFF;
        }

        return result;
    }

    /**
     * 数据打包
     */
    public static byte[] pack(DkeyCmdContent content) {
        byte[] data;

        if (content.getData() == null) {
            data = new byte[1];
        } else {
            data = new byte[content.getData().length + 1];
            System.arraycopy(content.getData(), 0, data, 1, content.getData().length);
        }

        data[0] = content.getCmd();

        // 计算校验和
        byte sum = (byte) getSumVerify(data, data.length);
        byte[] dataTmp = Arrays.copyOf(data, data.length + 1);
        dataTmp[data.length] = sum;

        return Slip.pack(dataTmp);
    }

    /**
     * 数据解包
     */
    public static DkeyCmdContent unPack(byte[] rawData) {
        byte[] data = rawData;

        data = Slip.unPack(data);
        if (data == null)
            return null;

        // 验证校验和
        byte sum = (byte) getSumVerify(data, data.length - 1);
        if (sum != data[data.length - 1])
            return null;

        // Two bytes means only command and checksum, so the content is given a null payload.
        if (data.length <= 2) {
            return new DkeyCmdContent(data[0], null);
        } else {
            return new DkeyCmdContent(data[0], Arrays.copyOfRange(data, 1, data.length - 1));
        }
    }
}
