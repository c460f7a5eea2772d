/*
 * Frames CmdContent for the encrypted protocol and reads frames back. pack pads the payload,
 * AES-encrypts it, and prepends a 5-byte header of address, command and pack index, both in
 * big-endian order. It then appends a CRC16 over header and ciphertext and SLIP-encodes the
 * result. unPack runs the same steps in reverse and returns null when SLIP decoding, the length
 * check or the CRC fails.
 */
package com.belvolix.blasttools.protocol;

import android.util.Log;

import java.util.Arrays;

public class Package {
    private static final String TAG = "Package";

    /**
     * 数据打包<br>
     * <p>
     * 发送的数据需经AES加密，数据补全为16的倍数，不足补0，末两字节为补全前长度<br>
     * 包尾 校验和 校验方式CRC16：从包头到包尾
     */
    public static byte[] pack(CmdContent content) {
        byte[] data;

        Log.i(TAG, "要打包的数据:\n" + content.toString());

        try {
            if (content.getData() == null) {
                // A null payload is encoded from an empty string, so the packet still carries one
                // padded, encrypted block.
                data = Aes.encrypt(padData(BlasterCmdUtils.getBytes("")));
            } else {
                data = Aes.encrypt(padData(content.getData()));
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            data = null;
        }

        byte[] result = new byte[data.length + 5];
        // 添加包头信息
        result[0] = (content.getAddr());
        // Command and pack index are each written as two big-endian bytes; only their low 16 bits
        // are kept.
        result[1] = (byte) ((content.getCmd() >> 8) & 0xff);
        result[2] = (byte) (content.getCmd() & 0xff);
        result[3] = (byte) ((content.getPackIndex() >> 8) & 0xff);
        result[4] = (byte) (content.getPackIndex() & 0xff);
        System.arraycopy(data, 0, result, 5, data.length);
        // 计算校验和
        byte[] crc = Crc16.getCRC16(result);
        byte[] dataTmp = Arrays.copyOf(result, result.length + 2);
        dataTmp[dataTmp.length - 2] = crc[0];
        dataTmp[dataTmp.length - 1] = crc[1];

        return Slip.pack(dataTmp);
    }

    /**
     * 数据解包
     */
    public static CmdContent unPack(byte[] rawData) {
        byte[] data = rawData;
        CmdContent content = null;

        data = Slip.unPack(data);
        // 包头5字节 + 加密数据16字节 + CRC 2字节
        if (data == null || data.length < (5 + 16 + 2)) {
            return null;
        }

        // 验证校验和
        byte[] dataWithoutCrc = Arrays.copyOf(data, data.length - 2);
        byte[] crc = Crc16.getCRC16(dataWithoutCrc);
        if ((crc[0] != data[data.length - 2]) || crc[1] != data[data.length - 1]) {
            return null;
        }

        // 获取有效数据部分
        byte[] validData = Arrays.copyOfRange(data, 5, data.length - 2);

        byte addr = data[0];
        // The 0xffff mask removes sign extension from the high byte; for example, 0x81 and 0x02
        // give 0x8102.
        int cmd = (data[1] << 8 & 0xffff) + (data[2] & 0xff);
        int packIndex = (data[3] << 8 & 0xffff) + (data[4] & 0xff);

        // 解密
        byte[] plainData = Aes.decrypt(validData);

        content = new CmdContent(addr, cmd, packIndex, plainData);
        Log.i(TAG, "解包成功:\n" + content.toString());
        return content;
    }

    private static byte[] padData(byte[] srcData) {
        byte[] result = null;
        if (srcData != null) {
            // Rounds payload length plus the two length bytes up to a multiple of 16. For example,
            // 5 bytes need 7 and pad to 16, 14 bytes need exactly 16, and 30 bytes pad to 32.
            int length = ((srcData.length + 2) % 16 != 0) ? ((srcData.length + 2) / 16 + 1) * 16 : srcData.length + 2;
            result = Arrays.copyOf(srcData, length);
            for (int i = srcData.length; i < result.length; i++) {
                result[i] = (byte) 0x00;
            }

            // The last two bytes hold the unpadded length in big-endian order; for example, 5
            // bytes end with 00 05.
            result[result.length - 2] = (byte) ((srcData.length >> 8) & 0xff);
            result[result.length - 1] = (byte) (srcData.length & 0xff);
        }

        return result;
    }

}
