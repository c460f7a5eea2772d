/*
 * Computes the Modbus CRC-16 of a byte array, either as an int or as two bytes in transmission
 * order.
 */
package com.belvolix.blasttools.protocol;

/**
 * CRC-16/MODBUS（多项式0x8005反射即0xA001，初值0xFFFF，结果不取反），低字节在前
 */
public class Crc16 {

    /**
     * Each byte is processed low bit first: it is XORed into the low byte, then eight shift-right
     * steps follow, folding in 0xA001 whenever a 1 bit drops out. An empty array returns the
     * initial 0xFFFF.
     */
    public static int getCRC16Int(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * 返回2个字节：低字节，高字节
     */
    public static byte[] getCRC16(byte[] data) {
        int crc = getCRC16Int(data);
        // A result of 0x4B37 gives {0x37, 0x4B}.
        return new byte[]{(byte) (crc & 0xFF), (byte) (crc >> 8 & 0xFF)};
    }
}
