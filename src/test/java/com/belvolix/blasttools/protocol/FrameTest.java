/*
 * Round-trip tests for the two frame formats and the ciphers. Blaster frames go through
 * Package.pack, Slip.unPack and Package.unPack, and the body is compared with Aes.encrypt of the
 * padded data. Dkey frames go through DkeyPackage with a one-byte sum, and CipherUtils is checked
 * by encrypting and decrypting strings.
 */
package com.belvolix.blasttools.protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /**
     * Casts each int to a byte and keeps its low eight bits, so frame bytes such as 0xC0 can be
     * listed without casts.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void blasterFrameIsEscapedPaddedAndReadBack() {
        for (int len : new int[]{14, 300}) {
            byte[] data = new byte[len];
            for (int i = 0; i < len - 2; i++) data[i] = (byte) (i * 7); // ends in two 0x00 bytes
            // address 0xC0 and the 0xDB/0xC0 bytes in cmd and index must be escaped
            byte[] frame = Package.pack(new CmdContent((byte) 0xC0, 0xDB01, 0x80C0, data));

            // Start byte 0xC0, then address 0xC0 as DB DC, cmd 0xDB01 big-endian as DB DD 01, and
            // index 0x80C0 as 80 DB DC.
            assertArrayEquals(bytes(0xC0, 0xDB, 0xDC, 0xDB, 0xDD, 0x01, 0x80, 0xDB, 0xDC), Arrays.copyOf(frame, 9));
            assertEquals((byte) 0xC0, frame[frame.length - 1]);
            for (int i = 1; i < frame.length - 1; i++) assertNotEquals(i + "", (byte) 0xC0, frame[i]);

            // AES over the data padded with zeros to a multiple of 16, its length in the last two bytes
            byte[] body = Slip.unPack(frame);
            // The data plus a two-byte length, rounded up to 16. Len 14 gives 16, and len 300
            // gives 317 / 16 * 16 = 304, with 300 stored as 0x01 0x2C.
            int padded = (len + 2 + 15) / 16 * 16;
            byte[] plain = Arrays.copyOf(data, padded);
            plain[padded - 2] = (byte) (len >> 8);
            plain[padded - 1] = (byte) len;
            // Body bytes 0 to 4 and the last two are left out of the comparison; what lies between
            // must be exactly the ciphertext.
            assertArrayEquals(Aes.encrypt(plain), Arrays.copyOfRange(body, 5, body.length - 2));

            CmdContent back = Package.unPack(frame);
            assertEquals((byte) 0xC0, back.getAddr());
            assertEquals(0xDB01, back.getCmd());
            assertEquals(0x80C0, back.getPackIndex());
            assertArrayEquals(data, back.getData());

            // Flipping the low bit of the body's last byte must make unPack reject the re-framed
            // body.
            body[body.length - 1] ^= 0x01;
            assertNull(Package.unPack(Slip.pack(body)));
        }
        // a ciphertext handed over as text, one character per byte
        byte[] text = Arrays.copyOf("起爆".getBytes(StandardCharsets.UTF_8), 16);
        // The two characters are six UTF-8 bytes, and the last byte holds that count, so decrypt
        // must return only those bytes.
        text[15] = 6;
        assertEquals("起爆", Aes.decrypt(new String(Aes.encrypt(text), StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void dkeyFrameCarriesByteSum() {
        // 0x05 + 0xC0 + 0x50 = 0x115, kept to 0x15; 0xC0 escaped
        byte[] frame = DkeyPackage.pack(new DkeyCmdContent((byte) 0x05, bytes(0xC0, 0x50)));
        assertArrayEquals(bytes(0xC0, 0x05, 0xDB, 0xDC, 0x50, 0x15, 0xC0), frame);

        DkeyCmdContent back = DkeyPackage.unPack(frame);
        assertEquals(0x05, back.getCmd());
        assertArrayEquals(bytes(0xC0, 0x50), back.getData());

        // The same frame with the sum one too high must be rejected.
        assertNull(DkeyPackage.unPack(bytes(0xC0, 0x05, 0xDB, 0xDC, 0x50, 0x16, 0xC0)));
    }

    @Test
    public void tripleDesRoundTrip() {
        String json = "{\"sbbh\":\"F36A0000001\",\"xmbh\":\"P-01\"}";
        String enc = CipherUtils.encrypt(json);
        assertNotNull(enc);
        assertNotEquals(json, enc);
        assertEquals(json, CipherUtils.decrypt(enc));

        String file = CipherUtils.fileEncrypt(json, "20230415001");
        assertEquals(json, CipherUtils.fileDecrypt(file, "20230415001"));
    }
}
