/*
 * Holds one device request: target address, command code, pack index and payload bytes.
 * Constructors without those arguments leave the address at 0xff and the pack index at 0xffff, and
 * those without data use an empty array. setAddr returns this so it can be chained after a factory
 * call.
 */
package com.belvolix.blasttools.protocol;

import com.belvolix.blasttools.utils.Utils;

public class CmdContent {
    private byte mAddr = (byte)0xff;
    private int mCmd = 0;
    private int mPackIndex = 0xffff;
    /**
     * Keeps the caller's array itself, and getData returns that same reference.
     */
    private byte[] mData;

    public CmdContent(byte addr, int cmd, int packIndex, byte[] data) {
        mAddr = addr;
        mCmd = cmd;
        mPackIndex = packIndex;
        mData = data;
    }

    public CmdContent(int cmd) {
        mCmd = cmd;
        mData = new byte[0];
    }

    public CmdContent(int cmd, int packIndex) {
        mCmd = cmd;
        mPackIndex = packIndex;
        mData = new byte[0];
    }

    public CmdContent(int cmd, int packIndex, byte[] data) {
        mCmd = cmd;
        mPackIndex = packIndex;
        mData = data;
    }

    public CmdContent(int cmd, byte[] data) {
        mCmd = cmd;
        mData = data;
    }

    public CmdContent setAddr(byte addr) {
        mAddr = addr;

        return this;
    }

    public byte getAddr() {
        return mAddr;
    }

    public int getCmd() {
        return mCmd;
    }

    public int getPackIndex() {
        return mPackIndex;
    }

    public byte[] getData() {
        return mData;
    }

    @Override
    public String toString() {
        // Masking the byte keeps the hex short, so (byte)0xff prints FF rather than FFFFFFFF.
        return
                "mAddr = " + "0x" + Integer.toHexString(mAddr & 0xff).toUpperCase() + '\n' +
                        "mCmd = " + "0x" + Integer.toHexString(mCmd).toUpperCase() + '\n' +
                        "mPackIndex = " + "0x" + Integer.toHexString(mPackIndex).toUpperCase() + '\n' +
                        "mData = " + Utils.bytesToHexString(mData, " ");
    }
}
