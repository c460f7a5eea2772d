/*
 * Holds one command byte and its optional payload for the dongle protocol, as built by
 * DkeyCmdUtils and consumed by DkeyPackage.
 */
package com.belvolix.blasttools.protocol;

import com.belvolix.blasttools.utils.Utils;

/**
 * 加密狗数据协议命令内容
 */
public class DkeyCmdContent {
    private byte mCmd = 0x00; // 命令
    /**
     * Null means the command carries no payload; the array passed in is stored and returned as-is.
     */
    private byte[] mData = null; // 命令数据

    public DkeyCmdContent(byte cmd, byte[] data) {
        mCmd = cmd;
        mData = data;
    }

    public byte getCmd() {
        return mCmd;
    }

    public byte[] getData() {
        return mData;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Masked with 0xFF so negative bytes print as 80 to FF; there is no zero padding, so 0x0A
        // prints as 0xA.
        String strCmd = Integer.toHexString(mCmd & 0xFF).toUpperCase();
        result.append("mAddr = 0x").append(strCmd).append("\n");
        result.append("mData = ").append(Utils.bytesToHexString(mData, " "));

        return result.toString();
    }
}
