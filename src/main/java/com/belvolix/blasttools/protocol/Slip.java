/*
 * Frames byte arrays SLIP-style: pack wraps a payload between 0xC0 delimiters, escaping 0xC0 as
 * 0xDB 0xDC and 0xDB as 0xDB 0xDD, and unPack reverses this. unPack skips bytes until the first
 * 0xC0, then unescapes until a closing 0xC0, and returns the first frame holding at least two
 * bytes. Both methods are static and keep no state between calls.
 */
package com.belvolix.blasttools.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 发送数据时，以0xC0开头，以0xC0结尾用以通信协议中转义
 */
public class Slip {
    /**
     * 封包
     */
    public static byte[] pack(byte[] buffer) {
        if (buffer == null) {
            return null;
        }
        // Worst case every byte is escaped to two bytes, plus the two delimiters, so capacity is
        // 2n+2; three 0xC0 bytes become 8 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length * 2 + 2);
        byteBuffer.put((byte) 0xC0);
        for (byte b : buffer) {
            if (b == (byte) 0xC0) {
                byteBuffer.put((byte) 0xDB);
                byteBuffer.put((byte) 0xDC);
            } else if (b == (byte) 0xDB) {
                byteBuffer.put((byte) 0xDB);
                byteBuffer.put((byte) 0xDD);
            } else {
                byteBuffer.put(b);
            }
        }
        byteBuffer.put((byte) 0xC0);
        ((Buffer) byteBuffer).flip();

        // After flip the limit equals the bytes written and the position is 0, so the array is
        // exactly the frame length; {0x01, 0xC0} becomes C0 01 DB DC C0, five bytes.
        byte[] byteArray = new byte[byteBuffer.limit()];
        byteBuffer.get(byteArray, byteBuffer.position(), byteBuffer.limit());

        return byteArray;
    }

    /**
     * 解包
     */
    public static byte[] unPack(byte[] buffer) {
        if (buffer == null) {
            return null;
        }
        int phase = 0;


        // Unescaped output is never longer than the input, so the input length is enough capacity.
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length);
        // Set when a 0xDB was seen, so the next byte is read as the second half of an escape, even
        // across loop iterations.
        boolean is0xDB = false;
        for (byte b : buffer) {
            if (phase == 0) { // 等待 0xC0 开头
                if (b == (byte) 0xC0)
                    phase = 1;
            } else {
                if (is0xDB) { // 0xDB 后的处理
                    switch (b) {
                        case (byte) 0xDC:
                            byteBuffer.put((byte) 0xC0);
                            break;
                        case (byte) 0xDD:
                            byteBuffer.put((byte) 0xDB);
                            break;
                        // Any other byte after 0xDB discards everything collected so far, and
                        // collection carries on from the next byte.
                        default:
                            ((Buffer) byteBuffer).clear();
                            break;
                    }
                    is0xDB = false;
                } else {
                    if (b == (byte) 0xC0) { // 0xC0 结尾时数据必须2个字节以上
                        // With fewer than two collected bytes this 0xC0 is taken as an opening
                        // delimiter, not an end, so C0 C0 01 02 C0 yields {01, 02}.
                        if (byteBuffer.position() < 2) {
                            ((Buffer) byteBuffer).clear();
                        } else {
                            ((Buffer) byteBuffer).flip();
                            byte[] byteArray = new byte[byteBuffer.limit()];
                            byteBuffer.get(byteArray, byteBuffer.position(), byteBuffer.limit());
                            return byteArray;
                        }
                    } else if (b == (byte) 0xDB) {
                        is0xDB = true;
                    } else {
                        byteBuffer.put(b);
                    }
                }
            }
        }
        // Null when no qualifying closing 0xC0 appears, for example when the input ends mid-frame.
        return null;
    }

}
