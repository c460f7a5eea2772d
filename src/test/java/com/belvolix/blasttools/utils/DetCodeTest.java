/*
 * Checks the code conversions in DetBoxCode, DetBoxPackCode, DetUtil and RegexpUtil against fixed
 * sample codes. Box and pack barcodes expand to outside codes, outside codes go to inner codes or
 * UIDs and back, and the outside-code pattern accepts or refuses sample strings.
 */
package com.belvolix.blasttools.utils;

import com.belvolix.blasttools.protocol.DetBoxCode;
import com.belvolix.blasttools.protocol.DetBoxPackCode;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DetCodeTest {

    @Test
    public void boxCodeGivesItsDetonatorCodes() {
        // J 36 1 X 02(=10 per box) 0 230415 Z 007
        DetBoxCode box = new DetBoxCode("J361X020230415Z007");
        // getErrorInfo is the assertion message, so a failed parse shows its own reason.
        assertTrue(box.getErrorInfo(), box.isSuccess());
        List<String> codes = box.getOutsideList();
        assertEquals(10, codes.size());
        // Each code is 36, the date 30415, the letter Z and box 007 taken from the barcode,
        // followed by a two-digit index from 00 to 09.
        assertEquals("3630415Z00700", codes.get(0));
        assertEquals("3630415Z00709", codes.get(9));
        for (String c : codes) assertTrue(c, RegexpUtil.isValidDetOutsideCode(c));
        // Given a second argument K, that letter replaces Z in the prefix.
        assertEquals("3630415K", new DetBoxCode("J361X020230415Z007", "K").getDetCodeOutsideStartWith());

        // J 36 1 X 10 boxes A(=50 per box) 230415 123
        DetBoxPackCode pack = new DetBoxPackCode("J361X10A230415123");
        assertTrue(pack.getErrorInfo(), pack.isSuccess());
        // Ten boxes of 50 give 500 detonators.
        assertEquals(500, pack.getDetCount());
        assertEquals("3630415X", pack.getDetCodeOutsideStartWith());

        // Each parser checks its own length, so the 17-character pack code fails as a box code and
        // the 18-character box code fails as a pack code.
        DetBoxCode shortBox = new DetBoxCode("J361X10A230415123");
        assertFalse(shortBox.isSuccess());
        assertEquals("长度错误", shortBox.getErrorInfo());
        DetBoxPackCode longPack = new DetBoxPackCode("J361X020230415Z007");
        assertFalse(longPack.isSuccess());
        assertEquals("长度错误", longPack.getErrorInfo());
        // 230231 would be 31 February, so only the date check fails.
        assertEquals("生产日期错误", new DetBoxCode("J361X020230231Z007").getErrorInfo());
    }

    @Test
    public void innerCodesDecodeToOutsideCodes() {
        String[] outsides = {
                "4490415A12345", // HX01 old layout (before 2021-12-22)
                "3430415B12345", // HX01 new layout, box number stored as complement
                "3430415H00305", // HX01 new layout, letter copied into the flow bits
        };
        for (String outside : outsides) {
            String inner = DetUtil.HX01_Outside2innerCode(outside, 2);
            assertEquals(12, inner.length());
            assertEquals(outside, DetUtil.getOutside(inner));
        }
        String hx02 = DetUtil.HX02_Outside2innerCode("3630415Z12345", 3);
        assertEquals(16, hx02.length());
        assertEquals("3630415Z12345", DetUtil.getOutside(hx02));
        // a wrong check byte is refused
        String bad = hx02.substring(0, 15) + (hx02.charAt(15) == '0' ? '1' : '0');
        assertEquals("", DetUtil.getOutside(bad));
    }

    @Test
    public void uidLeadsBackToOutsideCode() {
        String ztlNew = DetUtil.HX01_Outside2innerCodeForZTL("3630415Z12345", 1);
        String uid = DetUtil.innerCode2UID(ztlNew);
        assertEquals("3623415Z12345", uid);
        assertEquals("3630415Z12345", DetUtil.getOutside(uid, ""));
        // The last two digits, 64, need seven bits, so the ZTL conversion returns an empty string.
        assertEquals("", DetUtil.HX01_Outside2innerCodeForZTL("3630415Z12364", 1)); // flow has 6 bits

        // before 2020-05-27: the outside code followed by its CRC16
        String ztlOld = DetUtil.HX01_Outside2innerCodeForZTL("0790415A12345", 1);
        uid = DetUtil.innerCode2UID(ztlOld);
        // The old layout's UID is the 13-character outside code plus four more characters.
        assertTrue(uid, uid.length() == 17 && uid.startsWith("0790415A12345"));
        assertEquals("0790415A12345", DetUtil.getOutside(uid, ""));

        uid = DetUtil.innerCode2UID(DetUtil.HX01_Outside2innerCode_Old("2430415B12345", 0));
        // The old conversion gives a 14-character UID that getOutside still maps back.
        assertEquals("24230415B12345", uid);
        assertEquals("2430415B12345", DetUtil.getOutside(uid, ""));
    }

    @Test
    public void outsideCodeRule() {
        assertTrue(RegexpUtil.isValidDetOutsideCode("3630415Z00705"));
        assertTrue(RegexpUtil.isValidDetOutsideCode("3630415ZA0705")); // 2-digit box after a letter
        assertFalse(RegexpUtil.isValidDetOutsideCode("3631315Z00705")); // month 13
        assertFalse(RegexpUtil.isValidDetOutsideCode("3630415Z0070"));
        assertFalse(RegexpUtil.isValidDetOutsideCode("未知"));
        assertFalse(RegexpUtil.isValidDetOutsideCode(null));
    }
}
