/*
 * Computes an 8-bit CRC over the first len bytes of an array.
 */
package com.belvolix.blasttools.protocol;

/**
 * CRC-8（多项式0x07，初值0x00，不反射，结果不取反），返回0~255
 */
public class Crc8 {

    /**
     * A len above data.length throws. crc is not masked inside the loop, but bits shifted past bit
     * 7 never feed back into the low byte, so masking once at the end gives the same value.
     * Example: the single byte 0x01 yields 0x07.
     */
    public static int getCrc8Value(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
            }
        }
        return crc & 0xFF;
    }
}
