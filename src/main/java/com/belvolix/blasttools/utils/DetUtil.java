/*
 * Converts detonator identifiers between a hex inner code and a 13-character outside code, and
 * builds UIDs and runs of outside codes from them. Inner codes come in three families: the ZTL
 * HX01 form and the general HX01 form, both 6 bytes, and the 8-byte HX02 form; each HX01 family
 * has an Old and a New bit layout. The plain-named dispatchers do one of two things. Some try the
 * New decoder and fall back to Old when RegexpUtil.isValidDetOutsideCode rejects its result.
 * Others pick the encoder by the date inside the outside code. getOutside, innerCode2UID and
 * getInner choose the family from the inner code's length. All methods are static and share no
 * state; most failures return an empty string, but several parseInt calls throw on non-digit
 * input.
 */
package com.belvolix.blasttools.utils;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.protocol.Crc16;
import com.belvolix.blasttools.protocol.Crc8;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DetUtil {
    /**
     * Maps a 4-bit factory index, as stored in the high nibble of inner byte 3, to a two-digit
     * outside factory code. Index 0 gives "00", which the callers treat as no factory. A new list
     * is built on every call, and indices 13 to 15 have no entry.
     */
    public static List<String> HX01_facCodeTable() {
        List<String> table = new ArrayList<String>();
        table.add("00"); //0
        table.add("44"); //1
        table.add("34"); //2
        table.add("56"); //3
        table.add("10"); //4
        table.add("36"); //5
        table.add("53"); //6
        table.add("24"); //7
        table.add("04"); //8
        table.add("52"); //9
        table.add("22"); //10
        table.add("49"); //11
        table.add("07"); //12
        return table;
    }

    /**
     * Takes the high nibble of byte 3 as the table index. For example, byte 3 = 0x5A gives index 5
     * and code "36", while 0xF0 gives 15, which is beyond the table, and so "00". The hex string
     * must decode to at least 4 bytes.
     */
    public static String HX01_getFacCodeFromInner(String inner) {
        byte[] data = Utils.hexStringToBytes(inner);
        int index = data[3] & 0xFF;
        index = index >> 4;
        List<String> table = HX01_facCodeTable();
        if (index >= table.size()) return "00";

        return table.get(index);
    }

    /**
     * Linear search of the same table, the inverse of HX01_getFacCodeFromInner: "34" gives 2 and
     * "07" gives 12. An unknown code and "00" both give 0, which the encoders treat as failure.
     */
    public static int HX01_getFacCodeFromOutside(String code) {
        List<String> table = HX01_facCodeTable();
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i).equals(code)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Old ZTL layout: bytes 0..2 little-endian hold flow in bits 0-6, box number in 7-14, day in 15-19
     * and month in 20-23. Byte 3 holds the factory index in its high nibble and the year in its
     * low nibble. Byte 4 holds the letter in its low 5 bits. Byte 5 is the plain CRC8 of bytes
     * 0..4. Returns "" on any failure.
     */
    public static String HX01_innerCode2OutsideForZTL_Old(String inner) {
        byte[] data = Utils.hexStringToBytes(inner);
        // The factory lookup reads byte 3, so it runs before the 6-byte length test. Factory index
        // 0 or 13..15 rejects the code.
        String fc = HX01_getFacCodeFromInner(inner);
        if ("00".equals(fc)) return "";
        if (data.length != 6) return "";
        // Old ZTL codes store the plain CRC8 of bytes 0..4 in byte 5, whereas the New layout
        // stores its complement. A byte never equals its own complement, so an inner code can pass
        // at most one of the two checks.
        byte crc = (byte) Crc8.getCrc8Value(data, data.length - 1);
        if (crc != data[data.length - 1]) return "";
        int dt = ((data[2] & 0xFF) << 16) + ((data[1] & 0xFF) << 8) + (data[0] & 0xFF);
        int flow = dt & 0x7F;
        int boxNo = (dt >> 7) & 0xFF;
        int day = (dt >> 15) & 0x1F;
        int mon = (dt >> 20) & 0x0F;
        int year = data[3] & 0xFF;
        year = year & 0x0F;
        // Only the low 5 bits carry the letter, so values run 0..31. The top 3 bits hold the tuban
        // number written by the encoder and are ignored here.
        int ch = data[4] & 0xFF;
        ch = ch & 0x1F;
        if (year < 0 || year > 9) return "";
        if (mon < 1 || mon > 12) return "";
        if (day < 1 || day > 31) return "";
        // Undoes the encoder's box number shift. Encoded values 11, 20, 91 and 180 are never produced,
        // so they are rejected. 0..10 pass unchanged. For example, box number 100 is stored as 103, and
        // 103 - 3 gives 100.
        if (boxNo >= 181) {
            boxNo -= 4;
        } else if (boxNo >= 92 && boxNo <= 179) {
            boxNo -= 3;
        } else if (boxNo >= 21 && boxNo <= 90) {
            boxNo -= 2;
        } else if (boxNo >= 12 && boxNo <= 19) {
            boxNo -= 1;
        } else if (boxNo > 10) {
            return "";
        }

        StringBuffer buff = new StringBuffer();
        buff.append(fc);
        buff.append(String.format("%d", year));
        buff.append(String.format("%02d", mon));
        buff.append(String.format("%02d", day));
        // Letter values 0..9 become '0'..'9' and 10..31 become 'A'..'V'; for example, 12 gives
        // 0x41 + 2 = 'C'.
        if (ch <= 9) {
            buff.append(String.format("%C", 0x30 + ch));
        } else {
            buff.append(String.format("%C", 0x41 + (ch - 10)));
        }
        // Flow has 7 bits and can reach 127. A flow of 100 or more makes the code 14 characters
        // long, and the length test below turns that into "".
        buff.append(String.format("%03d", boxNo));
        buff.append(String.format("%02d", flow));
        String code = buff.toString();
        if (code.length() != 13) return "";
        return code;
    }

    /**
     * Inverse of the Old ZTL decoder. The 13-char outside code is split as factory 2, year 1,
     * month 2, day 2, letter 1, box number 3 and flow 2. Non-digit fields throw NumberFormatException
     * from parseInt.
     */
    public static String HX01_Outside2innerCodeForZTL_Old(String outside, int tuban) {
        String strFacCode = outside.substring(0, 2);
        String strYear = outside.substring(2, 3);
        String strMon = outside.substring(3, 5);
        String strDay = outside.substring(5, 7);
        String strLetter = outside.substring(7, 8);
        String strBoxNo = outside.substring(8, 11);
        String strFlow = outside.substring(11, 13);
        int facCode = Integer.parseInt(strFacCode);
        int year = Integer.parseInt(strYear);
        int mon = Integer.parseInt(strMon);
        int day = Integer.parseInt(strDay);
        int boxNo = Integer.parseInt(strBoxNo);
        int flow = Integer.parseInt(strFlow);
        int prodType = 0;
        // Only factory codes 36 and 07 are encoded. Their product types 5 and 12 are the indices
        // of "36" and "07" in HX01_facCodeTable, so the decoder recovers the same factory code.
        if (facCode == 36) {
            prodType = 5;
        } else if (facCode == 7) {
            prodType = 12;
        } else {
            return "";
        }

        // Skips encoded box values 11, 20, 91 and 180 by shifting each range upward: 11..18 become
        // 12..19, 19..88 become 21..90, 89..176 become 92..179 and 177..251 become 181..255. Since
        // 251 + 4 = 255 is the largest value the 8-bit field holds, 251 is the upper limit. Box
        // 100 is stored as 103.
        if (boxNo > 251) return "";
        if (boxNo >= 177 && boxNo <= 251) {
            boxNo += 4;
        } else if (boxNo >= 89 && boxNo <= 176) {
            boxNo += 3;
        } else if (boxNo >= 19 && boxNo <= 88) {
            boxNo += 2;
        } else if (boxNo >= 11 && boxNo <= 18) {
            boxNo += 1;
        }
        int ch;
        try {
            // The first value from Utils.stringToIntegerArrays for the letter, masked to a byte,
            // must be '0'..'9' (0..9) or 'A'..'V' (10..31), the values that fit 5 bits. Any other
            // value or any exception yields "".
            ch = Utils.stringToIntegerArrays(strLetter)[0] & 0xFF;
            if (ch >= 0x30 && ch <= 0x39) {
                ch -= 0x30;
            } else if (ch >= 0x41 && ch <= 0x56) {
                ch -= 0x41;
                ch += 10;
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
        // Packs the 24-bit field the decoder unpacks: month in bits 20-23, day in 15-19, box in
        // 7-14 and flow in 0-6. A flow parsed from two digits is at most 99, so it fits the 7-bit
        // mask.
        int dt = (mon & 0xF) << 20;
        dt += (day & 0x1F) << 15;
        dt += (boxNo & 0xFF) << 7;
        dt += (flow & 0x7F);
        byte[] data = new byte[6];
        data[0] = (byte) (dt & 0xFF);
        data[1] = (byte) ((dt >> 8) & 0xFF);
        data[2] = (byte) ((dt >> 16) & 0xFF);
        // The high nibble is the factory index and the low nibble the year digit.
        data[3] = (byte) (((prodType & 0x0F) << 4) + (year & 0x0F));
        // The tuban number takes the top 3 bits of byte 4 and the letter value the low 5.
        data[4] = (byte) (((tuban & 0x07) << 5) + (ch & 0x1F));
        // Byte 5 is the plain CRC8 of bytes 0..4, the form HX01_innerCode2OutsideForZTL_Old
        // checks.
        data[5] = (byte) (Crc8.getCrc8Value(data, 5) & 0xFF);
        String code = "";
        // Emits the 6 bytes in byte order as 12 uppercase hex digits.
        for (int i = 0; i < data.length; i++) {
            int t = data[i] & 0xFF;
            code += String.format("%02X", t);
        }
        return code;
    }

    /**
     * Decodes the New ZTL layout of a 6-byte inner code. Compared with the Old layout, flow
     * shrinks to 6 bits (bits 1-6). Field bit 0, field bits 22-23 and bits 2-4 of byte 4 together
     * hold a 6-bit quality letter value. The month is split between field bits 20-21 and the low 2
     * bits of byte 4, and byte 5 is the complement of the CRC8.
     */
    public static String HX01_innerCode2OutsideForZTL_New(String inner) {
        byte[] data = Utils.hexStringToBytes(inner);
        String fc = HX01_getFacCodeFromInner(inner);
        if ("00".equals(fc)) return "";
        if (data.length != 6) return "";
        {
            byte crc = (byte) Crc8.getCrc8Value(data, data.length - 1);
            // Byte 5 must be the bitwise complement of the CRC8 of bytes 0..4.
            byte rev = (byte) ((~crc) & 0xFF);
            if (rev != data[data.length - 1]) return "";
        }
        int dt = ((data[2] & 0xFF) << 16) + ((data[1] & 0xFF) << 8) + (data[0] & 0xFF);
        int flow = (dt >> 1) & 0x3F;
        int boxNo = (dt >> 7) & 0xFF;
        int day = (dt >> 15) & 0x1F;
        int year = data[3] & 0xFF;
        year = year & 0x0F;
        int mon;
        {
            // Rebuilds the 4-bit month from its two halves. Month 11 (binary 1011) is stored as 3
            // in field bits 20-21 and 2 in the low bits of byte 4; (2 << 2) | 3 gives 11 again.
            int mon1 = dt >> 20;
            mon1 = mon1 & 0x03;
            int mon2 = (data[4] & 0xFF);
            mon2 = mon2 & 0x03;
            mon = (mon2 << 2) | mon1;
        }
        int quality;
        {
            // Joins the 6-bit quality value from three places: bit 0 from field bit 0, bits 1-2
            // from field bits 22-23 and bits 3-5 from bits 2-4 of byte 4. For 35 (binary 100011)
            // these hold 1, 1 and 4.
            quality = dt;
            quality = quality & 0x01;
            quality |= (((dt >> 22) & 0x03) << 1);
            quality |= ((((data[4] & 0xFF) >> 2) & 0x07) << 3);
        }
        if (flow >= 64) return "";
        // Quality 0..35 covers '0'..'9' and 'A'..'Z'; larger values have no letter.
        if (quality >= 36) return "";
        if (year < 0 || year > 9) return "";
        if (mon < 1 || mon > 12) return "";
        if (day < 1 || day > 31) return "";
        // This is the same box number shift as the Old decoder, and the New encoder applies the
        // same ranges.
        if (boxNo >= 181) {
            boxNo -= 4;
        } else if (boxNo >= 92 && boxNo <= 179) {
            boxNo -= 3;
        } else if (boxNo >= 21 && boxNo <= 90) {
            boxNo -= 2;
        } else if (boxNo >= 12 && boxNo <= 19) {
            boxNo -= 1;
        } else if (boxNo > 10) {
            return "";
        }

        StringBuffer buff = new StringBuffer();
        buff.append(fc);
        buff.append(String.format("%d", year));
        buff.append(String.format("%02d", mon));
        buff.append(String.format("%02d", day));
        // Quality 10 gives 'A' and 35 gives 'Z'.
        if (quality <= 9) {
            buff.append(String.format("%C", 0x30 + quality));
        } else {
            buff.append(String.format("%C", 0x41 + (quality - 10)));
        }
        buff.append(String.format("%03d", boxNo));
        buff.append(String.format("%02d", flow));
        String code = buff.toString();
        if (code.length() != 13) return "";
        return code;
    }

    /**
     * Inverse of HX01_innerCode2OutsideForZTL_New. Fields are sliced and parsed as in the Old
     * encoder, so non-digit fields throw NumberFormatException, and only factory codes 36 and 07
     * are accepted.
     */
    public static String HX01_Outside2innerCodeForZTL_New(String outside, int tuban) {
        String strFacCode = outside.substring(0, 2);
        String strYear = outside.substring(2, 3);
        String strMon = outside.substring(3, 5);
        String strDay = outside.substring(5, 7);
        String strLetter = outside.substring(7, 8);
        String strBoxNo = outside.substring(8, 11);
        String strFlow = outside.substring(11, 13);
        int facCode = Integer.parseInt(strFacCode);
        int year = Integer.parseInt(strYear);
        int mon = Integer.parseInt(strMon);
        int day = Integer.parseInt(strDay);
        int boxNo = Integer.parseInt(strBoxNo);
        int flow = Integer.parseInt(strFlow);
        int prodType = 0;
        if (facCode == 36) {
            prodType = 5;
        } else if (facCode == 7) {
            prodType = 12;
        } else {
            return "";
        }

        // The box must fit the shifted 8-bit field and the flow the 6-bit field of the New layout.
        if (boxNo > 251 || flow > 63) return "";
        if (boxNo >= 177 && boxNo <= 251) {
            boxNo += 4;
        } else if (boxNo >= 89 && boxNo <= 176) {
            boxNo += 3;
        } else if (boxNo >= 19 && boxNo <= 88) {
            boxNo += 2;
        } else if (boxNo >= 11 && boxNo <= 18) {
            boxNo += 1;
        }
        int quality;
        try {
            int ch = Utils.stringToIntegerArrays(strLetter)[0] & 0xFF;
            if (ch >= 0x30 && ch <= 0x39) {
                quality = ch - 0x30;
            } else if (ch >= 0x41 && ch <= 0x5A) {
                quality = ch - 0x41;
                quality += 10;
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
        // Places each field where HX01_innerCode2OutsideForZTL_New reads it: quality bit 0 at bit
        // 0, flow at 1-6, box at 7-14, day at 15-19, month low bits at 20-21 and quality bits 1-2
        // at 22-23.
        int dt = (day & 0x1F) << 15;
        dt |= (mon & 0x03) << 20;
        dt |= ((quality >> 1) & 0x03) << 22;
        dt |= (boxNo & 0xFF) << 7;
        dt |= (flow & 0x3F) << 1;
        dt |= (quality & 0x01);
        byte[] data = new byte[6];
        data[0] = (byte) (dt & 0xFF);
        data[1] = (byte) ((dt >> 8) & 0xFF);
        data[2] = (byte) ((dt >> 16) & 0xFF);
        data[3] = (byte) (((prodType & 0x0F) << 4) | (year & 0x0F));
        // Byte 4 holds tuban in bits 5-7, quality bits 3-5 in bits 2-4 and month bits 2-3 in bits
        // 0-1. For month 12 (binary 1100) and quality 35, field bits 20-21 get 0, the low bits of
        // byte 4 get 3 and bits 2-4 get 4.
        data[4] = (byte) (((tuban & 0x07) << 5) | (((quality >> 3) & 0x07) << 2) | ((mon >> 2) & 0x03));
        {
            // Stores the complement of the CRC8 of bytes 0..4.
            byte crc = (byte) Crc8.getCrc8Value(data, 5);
            data[5] = (byte) ((~crc) & 0xFF);
        }
        String code = "";
        for (int i = 0; i < data.length; i++) {
            int t = data[i] & 0xFF;
            code += String.format("%02X", t);
        }
        return code;
    }

    /**
     * Tries the New ZTL layout first. If its result is not a valid outside code, including the ""
     * it returns on a CRC mismatch, the Old layout is tried. The two CRC forms differ, so at most
     * one decoder accepts a given code.
     */
    public static String HX01_innerCode2OutsideForZTL(String inner) {
        String ret = HX01_innerCode2OutsideForZTL_New(inner);
        if (!RegexpUtil.isValidDetOutsideCode(ret)) ret = HX01_innerCode2OutsideForZTL_Old(inner);
        return ret;
    }

    public static String HX01_Outside2innerCodeForZTL(String outside, int tuban) {
        // Year digits 5..9 mean 2015..2019 and 0..4 mean 2020..2024, as in getOutsideYear. For
        // "3610715A00112" the year is 2021, and parseInt("0715") adds 715, giving 20210715. That
        // is on or after 20200601, so the New layout is chosen.
        int year = Integer.parseInt(outside.substring(2, 3));
        if (year >= 5 && year <= 9) {
            year += 2010;
        } else {
            year += 2020;
        }
        int dt = year * 10000;
        int md = Integer.parseInt(outside.substring(3, 7));
        dt += md;
        if (dt >= 20200601) {
            return HX01_Outside2innerCodeForZTL_New(outside, tuban);
        } else {
            return HX01_Outside2innerCodeForZTL_Old(outside, tuban);
        }
    }

    /**
     * Accepts a general HX01 code when four tests pass. It must have 12 hex digits, and the low
     * nibble of byte 3 must be a layout tag, 9 for New or 10 for Old. Bit 46 (bit 6 of byte 5)
     * must be clear. The 48 bits must hold an odd number of ones, which is tested by comparing bit
     * 47 with the parity of bits 0..46: if bits 0..46 have an even count, bit 47 must be set.
     */
    public static boolean HX01_detCodeRulePass(String inner) {
        if (inner.length() != 12) return false;
        int[] d = Utils.hexStringToIntegerArrays(inner);
        if ((d[3] & 0x0F) != 9 && (d[3] & 0x0F) != 10) return false;
        if ((d[5] & 0x40) != 0) return false;
        // Joins the bytes little-endian, byte 0 lowest, into a 48-bit value.
        long result = ((long) (d[5] & 0xFF) << 40) + ((long) (d[4] & 0xFF) << 32) +
                ((long) (d[3] & 0xFF) << 24) + ((long) (d[2] & 0xFF) << 16) +
                ((long) (d[1] & 0xFF) << 8) + (long) (d[0] & 0xFF);
        int count = 0;
        for (int i = 0; i < 47; i++) {
            if ((result >> i & 1) != 0) {
                count++;
            }
        }
        int ret = count & 0x01;
        return ((((result >> 47) & 1) ^ ret) != 0);
    }

    //10 单管码
    public static String HX01_innerCode2Outside_Old(String inner) {
        // Layout for tag 10: flow in bits 0-6, box low 5 bits in 7-11, letter low 2 bits in 12-13,
        // day in 14-18, year-month low 5 bits in 19-23, tag in 24-27, factory index in 28-31, box
        // high 5 bits in 32-36, tuban in 37-39, year-month high 2 bits in 40-41 and letter high 4
        // bits in 42-45.
        if (!HX01_detCodeRulePass(inner)) return "";
        int[] d = Utils.hexStringToIntegerArrays(inner);
        if ((d[3] & 0x0F) != 10) return "";
        long result = 0;
        // Reads byte 5 first so that byte 0 ends up lowest.
        for (int i = 5; i >= 0; i--) {
            result <<= 8;
            result += d[i];
        }

        int flow = (int) (result & 0x7F);
        // Joins the two box number halves. The low 5 bits come from bits 7..11 and the high 5 bits from
        // bits 32..36.
        int boxNo = (int) ((result >> 7) & 0x1F) | (int) (((result >> 32) & 0x1F) << 5);
        // The 6-bit letter value is split, with the low 2 bits at 12-13 and the high 4 at 42-45.
        int ch = (int) ((result >> 12) & 0x03);
        ch |= (int) (((result >> 42) & 0x0F) << 2);
        int day = (int) ((result >> 14) & 0x1F);
        // Year and month share one 7-bit value, year × 12 + (month − 1). For 18 this gives month
        // 18 % 12 + 1 = 7 and year 18 / 12 = 1.
        int year = (int) ((result >> 19) & 0x1F);
        year |= (int) (((result >> 40) & 0x03) << 5);
        int mon = year % 12 + 1;
        year = year / 12;

        // Factory index 0 or 13..15 gives "00" and rejects the code.
        String fc = HX01_getFacCodeFromInner(inner);
        if ("00".equals(fc)) return "";
        int facCode = Integer.parseInt(fc);
        if (facCode <= 0 || facCode > 74) return "";
        if (ch > 35) return "";
        if (ch <= 9) {
            ch += 0x30;
        } else {
            ch -= 10;
            ch += 0x41;
        }
        if (year < 0 || year > 9) return "";
        if (mon < 1 || mon > 12) return "";
        if (day < 1 || day > 31) return "";
        if (boxNo < 0 || boxNo > 999) return "";
        if (flow < 0 || flow > 99) return "";
        // Formats factory, year, month, day, letter, box and flow as 2, 1, 2, 2, 1, 3 and 2
        // characters.
        return String.format("%02d%01d%02d%02d%c%03d%02d", facCode, year, mon, day, ch, boxNo, flow);
    }

    //9 单管码
    public static String HX01_innerCode2Outside_New(String inner) {
        // Layout for tag 9: flow in bits 0-6, a 10-bit box in 7-16, day in 17-21, year-month low 2
        // bits in 22-23, tag in 24-27, factory index in 28-31, year-month high 5 bits in 32-36,
        // tuban in 37-39 and the 6-bit quality in 40-45.
        if (!HX01_detCodeRulePass(inner)) return "";
        int[] d = Utils.hexStringToIntegerArrays(inner);
        if ((d[3] & 0x0F) != 9) return "";
        long result = 0;
        for (int i = 5; i >= 0; i--) {
            result <<= 8;
            result += d[i];
        }

        int flow = (int) (result & 0x7F);
        int boxNo = (int) ((result >> 7) & 0x3FF);
        int quality = (int) ((result >> 40) & 0x3F);
        int day = (int) ((result >> 17) & 0x1F);
        // This is year × 12 + (month − 1) again, now split into 2 and 5 bits.
        int year = (int) ((result >> 22) & 0x03);
        year |= (int) (((result >> 32) & 0x1F) << 2);
        int mon = year % 12 + 1;
        year = year / 12;

        String fc = HX01_getFacCodeFromInner(inner);
        int facCode = 0;
        // Only factory "34" decodes in this layout.
        if ("34".equals(fc)) {
            facCode = Integer.parseInt(fc);
        } else {
            return "";
        }
        if (facCode <= 0 || facCode > 74) return "";
        if (quality > 35) return "";
        if (quality <= 9) {
            quality += 0x30;
        } else {
            quality -= 10;
            quality += 0x41;
        }
        // For 'A', 'H' and 'N' the encoder copies the low 3 bits of the quality value into bits
        // 4-6, which overlap the flow field, so those bits must match bits 40-42. 'A' is 10, whose
        // low bits are 2, so bits 4-6 must hold 2.
        if ((quality == 'A') || (quality == 'H') || (quality == 'N')) {
            int tb = (int) (result >> 4) & 0x07;
            if (((int) (result >> 40) & 0x07) != tb) return "";
        }
        if (year < 0 || year > 9) return "";
        if (mon < 1 || mon > 12) return "";
        if (day < 1 || day > 31) return "";
        // For these letters flow keeps only its low 4 bits, dropping the copied quality bits. It
        // must also be below 10, so it never reaches bit 4.
        if ((quality == 'A') || (quality == 'H') || (quality == 'N')) {
            flow &= 0xF;
        } else {
            // For all other letters the 10-bit box number field holds the complement. Box number 5 is stored
            // as 1018, and ~1018 & 0x3FF gives 5 again. Raw values 0..23 decode to 1000..1023 and
            // are rejected by the range check below.
            boxNo = (~boxNo) & 0x3FF;
        }
        if (boxNo < 0 || boxNo > 999) return "";
        if (flow < 0 || flow > 99) return "";
        if ((quality == 'A') || (quality == 'H') || (quality == 'N')) {
            if (flow >= 10) return "";
        }
        return String.format("%02d%01d%02d%02d%c%03d%02d", facCode, year, mon, day, quality, boxNo, flow);
    }

    /**
     * The tag nibble (9 or 10) in byte 3 decides which decoder accepts a code. A New result that
     * fails validation falls back to Old.
     */
    public static String HX01_innerCode2Outside(String inner) {
        String ret = HX01_innerCode2Outside_New(inner);
        if (!RegexpUtil.isValidDetOutsideCode(ret)) ret = HX01_innerCode2Outside_Old(inner);
        return ret;
    }


    //10 单管码
    public static String HX01_Outside2innerCode_Old(String outside, int tuban) {
        // Inverse of HX01_innerCode2Outside_Old. Each field is parsed, range-checked and shifted
        // into place inside its own try block, so a non-digit field returns "" rather than
        // throwing.
        if (!RegexpUtil.isValidDetOutsideCode(outside)) {
            return "";
        }
        long flow;
        {
            try {
                flow = Long.parseLong(outside.substring(11));
                if (flow > 99) return "";
            } catch (Exception e) {
                return "";
            }
        }
        long boxNo;
        {
            try {
                boxNo = Long.parseLong(outside.substring(8, 11));
                if (boxNo > 999) return "";
                // The box number is split in two. The low 5 bits sit right above the 7-bit flow, and the
                // high 5 bits sit at bit 32. For 999: 999 & 31 = 7 and 999 >> 5 = 31.
                flow |= (boxNo & 0x1F) << 7;
                boxNo = (boxNo >> 5) & 0x1F;
                boxNo <<= 32;
            } catch (Exception e) {
                return "";
            }
        }
        long day;
        {
            try {
                // The day goes to bits 14-18.
                day = Long.parseLong(outside.substring(5, 7));
                if (day < 1 || day > 31) return "";
                day <<= 14;
            } catch (Exception e) {
                return "";
            }
        }
        long mon;
        {
            try {
                mon = Long.parseLong(outside.substring(3, 5));
                if (mon < 1 || mon > 31) return "";
                // The month becomes zero-based so it can be folded into year × 12 + month below.
                mon -= 1;
            } catch (Exception e) {
                return "";
            }
        }
        long year;
        {
            try {
                year = Long.parseLong(outside.substring(2, 3));
                if (year < 0 || year > 9) return "";
                // For year 9 and month 12 the value is 9 × 12 + 11 = 119 (binary 1110111): 23 goes
                // into bits 19-23 and 3 into bits 40-41.
                year = year * 12 + mon;
                mon = year & 0x1F;
                mon <<= 19;
                year >>= 5;
                year &= 0x03;
                year <<= 40;
            } catch (Exception e) {
                return "";
            }
        }
        long ch;
        {
            try {
                int[] data = Utils.stringToIntegerArrays(outside.substring(7, 8));
                ch = data[0] & 0xFF;
                // Digits give 0..9, and other characters count from 'A' as 10. The 6-bit value is
                // split into bits 12-13 and 42-45. 'Z' is 35 (binary 100011): 3 goes to bits 12-13
                // and 8 to bits 42-45.
                if (ch >= 0x30 && ch <= 0x80) {
                    if (ch >= 0x30 && ch <= 0x39) {
                        ch -= 0x30;
                        //低2位
                        long v1 = ch & 0x03;
                        v1 <<= 12;
                        //高4位
                        long v2 = (ch >> 2) & 0xF;
                        v2 <<= 42;
                        ch = v1 | v2;
                    } else {
                        ch -= 0x41;
                        ch += 10;
                        //低2位
                        long v1 = ch & 0x03;
                        v1 <<= 12;
                        //高4位
                        long v2 = (ch >> 2) & 0xF;
                        v2 <<= 42;
                        ch = v1 | v2;
                    }
                } else {
                    return "";
                }
            } catch (Exception e) {
                return "";
            }
        }
        long prodCode;
        {
            try {
                // The two leading digits must be 1..74 and must also be one of the codes in
                // HX01_facCodeTable other than "00".
                prodCode = Long.parseLong(outside.substring(0, 2));
                if (prodCode < 1 || prodCode > 74) return "";
            } catch (Exception e) {
                return "";
            }
        }
        long facCode = 0;
        String fc = outside.substring(0, 2);
        facCode = HX01_getFacCodeFromOutside(fc);
        if (facCode == 0) return "";
        // The factory index goes to bits 28-31.
        long result = (facCode << 28);
        result |= flow | boxNo | day | mon | year;
        result |= ch;
        // Tuban takes bits 37-39, between the box number high bits and the year-month high bits.
        result |= ((long) (tuban & 0x7) << 37);
        // Sets tag 10 in bits 24-27, which HX01_innerCode2Outside_Old requires.
        result |= 0x0A000000;
        // Sets bit 47 when bits 0..46 hold an even number of ones, giving the odd total that
        // HX01_detCodeRulePass checks.
        int count = 0;
        for (int i = 0; i < 47; i++) {
            if (((result >> i) & 1) != 0) {
                count++;
            }
        }
        if ((count & 0x01) == 0) {
            result |= 1L << 47;
        }
        // Writes bits 0-47 as 6 little-endian bytes, 12 hex digits.
        byte[] data = new byte[6];
        data[0] = (byte) (result & 0xFF);
        data[1] = (byte) ((result >> 8) & 0xFF);
        data[2] = (byte) ((result >> 16) & 0xFF);
        data[3] = (byte) ((result >> 24) & 0xFF);
        data[4] = (byte) ((result >> 32) & 0xFF);
        data[5] = (byte) ((result >> 40) & 0xFF);
        String ret = "";
        for (int i = 0; i < data.length; i++) {
            ret += String.format("%02X", data[i] & 0xFF);
        }
        return ret;
    }

    //9 单管码
    public static String HX01_Outside2innerCode_New(String outside, int tuban) {
        // Inverse of HX01_innerCode2Outside_New, with the same per-field parsing as the Old
        // encoder.
        if (!RegexpUtil.isValidDetOutsideCode(outside)) {
            return "";
        }
        String fc = outside.substring(0, 2);
        // fc has two characters, so this only passes "34".
        if (!fc.startsWith("34")) return "";
        // 'A', 'H' and 'N' mark a special code. For these, flow must be below 10, the box is
        // stored directly and the low 3 letter bits are copied into bits 4-6.
        boolean isSpecial = false;
        String qualityStr = outside.substring(7, 8);
        switch (qualityStr) {
            case "A":
            case "H":
            case "N": {
                isSpecial = true;
            }
            break;
        }
        long flow;
        {
            try {
                flow = Long.parseLong(outside.substring(11));
                if (flow > 99) return "";
            } catch (Exception e) {
                return "";
            }
            if (isSpecial && flow >= 10) return "";
        }
        long boxNo;
        {
            try {
                boxNo = Long.parseLong(outside.substring(8, 11));
                if (boxNo > 999) return "";
                // Non-special letters store the 10-bit complement, matching the decoder's ~boxNo.
                if (!isSpecial) boxNo = (~boxNo) & 0x3FF;
                boxNo &= 0x3FF;
                flow |= (boxNo & 0x3FF) << 7;
            } catch (Exception e) {
                return "";
            }
        }
        long day;
        {
            try {
                day = Long.parseLong(outside.substring(5, 7));
                if (day < 1 || day > 31) return "";
                // The day goes to bits 17-21.
                day <<= 17;
            } catch (Exception e) {
                return "";
            }
        }
        long mon;
        {
            try {
                mon = Long.parseLong(outside.substring(3, 5));
                if (mon < 1 || mon > 31) return "";
                mon -= 1;
            } catch (Exception e) {
                return "";
            }
        }
        long year;
        {
            try {
                year = Long.parseLong(outside.substring(2, 3));
                if (year < 0 || year > 9) return "";
                // Takes year × 12 + zero-based month, with the low 2 bits going to 22-23 and the
                // next 5 to 32-36. For year 1 and month 7, the value 18 gives 2 and 4.
                year = year * 12 + mon;
                mon = year & 0x03;
                mon <<= 22;
                year >>= 2;
                year &= 0x1F;
                year <<= 32;
            } catch (Exception e) {
                return "";
            }
        }
        long ch;
        {
            try {
                int[] data = Utils.stringToIntegerArrays(outside.substring(7, 8));
                ch = data[0] & 0xFF;
                if (ch >= 0x30 && ch <= 0x80) {
                    if (ch >= 0x30 && ch <= 0x39) {
                        ch -= 0x30;
                        //低6位
                        long v1 = ch & 0x3F;
                        v1 <<= 40;
                        long v2 = 0;
                        // The copy at bits 4-6 is ORed into the flow field. Special codes keep
                        // flow below 10 so the two never overlap, and the decoder compares this
                        // copy with bits 40-42.
                        if (isSpecial) {
                            v2 = ch & 0x07;
                            v2 <<= 4;
                        }
                        ch = v1 | v2;
                    } else {
                        ch -= 0x41;
                        ch += 10;
                        //低6位
                        long v1 = ch & 0x3F;
                        v1 <<= 40;
                        long v2 = 0;
                        if (isSpecial) {
                            v2 = ch & 0x07;
                            v2 <<= 4;
                        }
                        ch = v1 | v2;
                    }
                } else {
                    return "";
                }
            } catch (Exception e) {
                return "";
            }
        }
        long prodCode;
        {
            try {
                prodCode = Long.parseLong(outside.substring(0, 2));
                if (prodCode < 1 || prodCode > 74) return "";
            } catch (Exception e) {
                return "";
            }
        }
        long facCode = 0;
        facCode = HX01_getFacCodeFromOutside(fc);
        if (facCode == 0) return "";
        // The factory index goes in 28-31, tag 9 in 24-27 and tuban in 37-39, and odd parity is
        // then set in bit 47 as in the Old encoder.
        long result = (facCode << 28);
        result |= flow | day | mon | year;
        result |= ch;
        result |= ((long) (tuban & 0x7) << 37);
        result |= 0x09000000L;
        int count = 0;
        for (int i = 0; i < 47; i++) {
            if (((result >> i) & 1) != 0) {
                count++;
            }
        }
        if ((count & 0x01) == 0) {
            result |= 1L << 47;
        }
        byte[] data = new byte[6];
        data[0] = (byte) (result & 0xFF);
        data[1] = (byte) ((result >> 8) & 0xFF);
        data[2] = (byte) ((result >> 16) & 0xFF);
        data[3] = (byte) ((result >> 24) & 0xFF);
        data[4] = (byte) ((result >> 32) & 0xFF);
        data[5] = (byte) ((result >> 40) & 0xFF);
        String ret = "";
        for (int i = 0; i < data.length; i++) {
            ret += String.format("%02X", data[i] & 0xFF);
        }
        return ret;
    }

    /**
     * Codes dated on or after 20211222 get the tag-9 layout, and earlier ones get tag 10.
     * getOutsideDate returns 0 for an invalid code; that goes to the Old encoder, which rejects it
     * with the same validity test.
     */
    public static String HX01_Outside2innerCode(String outside, int tuban) {
        int dt = getOutsideDate(outside);
        if (dt >= 20211222) {
            return HX01_Outside2innerCode_New(outside, tuban);
        } else {
            return HX01_Outside2innerCode_Old(outside, tuban);
        }
    }

    /**
     * An HX02 code is 8 bytes whose last byte is the complement of the CRC8 of bytes 0..6.
     */
    public static boolean HX02_detCodeRulePass(String inner) {
        byte[] data = Utils.hexStringToBytes(inner);
        if (data == null || data.length != 8) return false;
        if (Crc8.getCrc8Value(data, 7) != (~(data[7] & 0xFF) & 0xFF)) return false;
        return true;
    }

    public static String HX02_innerCode2Outside(String inner) {
        if (!HX02_detCodeRulePass(inner)) return "";
        int[] d = Utils.hexStringToIntegerArrays(inner);
        // Joins bytes 0..6 little-endian into 56 bits, leaving out the check byte 7.
        long result = 0;
        for (int i = 6; i >= 0; i--) {
            result <<= 8;
            result += d[i];
        }

        // Layout: flow 0-6, box 7-16, day 17-21, month 22-25, letter character code 27-34, year
        // 35-38, factory code 39-45. The factory number is stored as the outside digits
        // themselves, not as a table index.
        int flow = (int) (result & 0x7F);
        int boxNo = (int) ((result >> 7) & 0x3FF);
        int day = (int) ((result >> 17) & 0x1F);
        int mon = (int) ((result >> 22) & 0x0F);
        // The letter is the raw character code and is formatted with %c without a range check.
        int ch = (int) ((result >> 27) & 0xFF);
        int year = (int) ((result >> 35) & 0x0F);
        int facCode = (int) ((result >> 39) & 0x7F);
        if (facCode <= 0 || facCode > 74) return "";
        if (year < 0 || year > 9) return "";
        if (mon < 1 || mon > 12) return "";
        if (day < 1 || day > 31) return "";
        if (boxNo < 0 || boxNo > 999) return "";
        if (flow < 0 || flow > 99) return "";
        return String.format("%02d%01d%02d%02d%c%03d%02d", facCode, year, mon, day, ch, boxNo, flow);
    }

    /**
     * Builds the HX02 layout read by HX02_innerCode2Outside. Each field is parsed and shifted in
     * its own try block, so bad digits return "".
     */
    public static String HX02_Outside2innerCode(String outside, int tuban) {
        if (!RegexpUtil.isValidDetOutsideCode(outside)) {
            return "";
        }

        long flow;
        {
            try {
                flow = Long.parseLong(outside.substring(11));
                if (flow > 99) return "";
            } catch (Exception e) {
                return "";
            }
        }
        long boxNo;
        {
            try {
                boxNo = Long.parseLong(outside.substring(8, 11));
                if (boxNo > 999) return "";
                // The box occupies bits 7-16, right above the flow; 999 fits in 10 bits.
                flow |= boxNo << 7;
            } catch (Exception e) {
                return "";
            }
        }
        long day;
        {
            try {
                day = Long.parseLong(outside.substring(5, 7));
                if (day < 1 || day > 31) return "";
                day <<= 17;
            } catch (Exception e) {
                return "";
            }
        }
        long mon;
        {
            try {
                mon = Long.parseLong(outside.substring(3, 5));
                if (mon < 1 || mon > 31) return "";
                mon <<= 22;
            } catch (Exception e) {
                return "";
            }
        }
        long ch;
        {
            try {
                int[] data = Utils.stringToIntegerArrays(outside.substring(7, 8));
                ch = data[0] & 0xFF;
                if (ch >= 0x30 && ch <= 0x80) {
                    // The character code itself, 0x30..0x80, goes to bits 27-34.
                    ch <<= 27;
                } else {
                    return "";
                }
            } catch (Exception e) {
                return "";
            }
        }
        long year;
        {
            try {
                year = Long.parseLong(outside.substring(2, 3));
                if (year < 0 || year > 9) return "";
                // The year goes to bits 35-38, and its low bit is also copied to bit 26, which the
                // decoder does not read.
                long v1 = (year & 0x01) << 26;
                long v2 = year << 35;
                year = v1 | v2;
            } catch (Exception e) {
                return "";
            }
        }
        long prodCode;
        {
            try {
                prodCode = Long.parseLong(outside.substring(0, 2));
                if (prodCode < 1 || prodCode > 74) return "";
                // The factory number, at most 74, fits the 7 bits 39-45.
                prodCode <<= 39;
            } catch (Exception e) {
                return "";
            }
        }

        long result = (prodCode | year | ch | mon | day | flow);
        // Tuban takes 5 bits from bit 46, reaching into byte 6.
        result |= ((long) (tuban & 0x1F) << 46);
        byte[] data = new byte[8];
        data[0] = (byte) (result & 0xFF);
        data[1] = (byte) ((result >> 8) & 0xFF);
        data[2] = (byte) ((result >> 16) & 0xFF);
        data[3] = (byte) ((result >> 24) & 0xFF);
        data[4] = (byte) ((result >> 32) & 0xFF);
        data[5] = (byte) ((result >> 40) & 0xFF);
        data[6] = (byte) ((result >> 48) & 0xFF);
        // Byte 7 is the complement of the CRC8 of bytes 0..6, as HX02_detCodeRulePass checks.
        byte b = (byte) Crc8.getCrc8Value(data, 7);
        data[7] = (byte) ((~b) & 0xFF);
        String ret = "";
        for (int i = 0; i < data.length; i++) {
            ret += String.format("%02X", data[i] & 0xFF);
        }
        return ret;
    }

    //UID转单管码
    public static String UID2Outside_ForNewRule_ZTL(String uid) {
        // The 13-character UID is a 2-character factory code, a two-digit year, one month
        // character, then 8 characters of day, letter, box and flow. Only the last year digit is
        // kept, and month characters A, C and D stand for 10, 11 and 12. For example,
        // "3621715A00112" gives "3610715A00112".
        if (uid.length() != 13) return "";
        String ret = "";
        ret = uid.substring(0, 2);
        ret += uid.substring(3, 4);
        String mon = uid.substring(4, 5);
        if (mon.equals("A")) {
            ret += "10";
        } else if (mon.equals("C")) {
            ret += "11";
        } else if (mon.equals("D")) {
            ret += "12";
        } else {
            ret += ("0" + mon);
        }
        ret += uid.substring(5, 13);
        // Returns "" if the result is not a valid outside code.
        if (!RegexpUtil.isValidDetOutsideCode(ret)) {
            return "";
        }
        return ret;
    }

    //管码转UID
    public static String outside2UID_ForNewRule_ZTL(String outside) {
        // Inverse of UID2Outside_ForNewRule_ZTL. Year digits 0..4 become 20..24 and 5..9 become
        // 15..19, and months 10, 11 and 12 become A, C and D. "3610715A00112" gives
        // "3621715A00112".
        String ret = "";
        ret = outside.substring(0, 2);
        int year = Integer.parseInt(outside.substring(2, 3));
        if (year < 5) {
            year += 20;
        } else {
            year += 10;
        }
        ret += String.format("%02d", year);
        int mon = Integer.parseInt(outside.substring(3, 5));
        switch (mon) {
            case 10: {
                ret += "A";
            }
            break;
            case 11: {
                ret += "C";
            }
            break;
            case 12: {
                ret += "D";
            }
            break;
            default: {
                ret += String.format("%d", mon);
            }
            break;
        }
        ret += outside.substring(5, 13);
        // A month above 12 prints two digits and makes the UID 14 characters long, which is
        // rejected here.
        if (ret.length() != 13) return "";
        return ret;
    }

    /**
     * A 12-digit code, or a 16-digit one ending in FFFF, is cut to 12 digits and decoded as HX01;
     * any other 16-digit code is decoded as HX02. Because the HX01 test runs first, a 16-digit
     * code ending in FFFF never reaches the HX02 decoder.
     */
    public static String getOutside(String inner) {
        String outside = "";
        if (innerIsHX01(inner)) {
            String in = inner;
            if (in.length() > 12) {
                in = in.substring(0, 12);
            }
            outside = HX01_innerCode2Outside(in);
        } else if (inner.length() == 16) {
            outside = HX02_innerCode2Outside(inner);
        }
        if (!RegexpUtil.isValidDetOutsideCode(outside)) return "";
        return outside;
    }

    /**
     * Tries to take the outside code from the UID first and falls back to decoding the inner code.
     * A 17-character UID starts with the outside code followed by 4 CRC digits, as innerCode2UID
     * builds it. A 13-character UID uses the ZTL rule.
     */
    public static String getOutside(String uid, String inner) {
        String outside = "";
        if (!StringUtils.isEmpty(uid)) {
            if (uid.length() == 17) {
                outside = uid.substring(0, 13);
            } else if (uid.length() == 13) {
                outside = DetUtil.UID2Outside_ForNewRule_ZTL(uid);
            } else if (uid.length() == 14 && uid.startsWith("242")) {
                outside = uid.substring(0, 2) + uid.substring(3);
                if (!RegexpUtil.isValidDetOutsideCode(outside)) {
                    outside = "";
                } else {
                    //UID码生成起始日期
                    int dt = DetUtil.getOutsideDate(outside);
                    if (dt < 20210901) {
                        outside = "";
                    }
                }
            }
        }
        if (!RegexpUtil.isValidDetOutsideCode(outside)) {
            outside = DetUtil.getOutside(inner);
            if (!RegexpUtil.isValidDetOutsideCode(outside)) {
                return "";
            }
        }
        return outside;
    }

    /**
     * Maps the year digit to 2015..2019 for 5..9 and to 2020..2024 for 0..4; parseInt throws on a
     * non-digit.
     */
    public static int getOutsideYear(String outside) {
        String strYear = outside.substring(2, 3);
        int year = Integer.parseInt(strYear);
        if (year >= 5 && year <= 9) {
            year += 2010;
        } else {
            year += 2020;
        }
        return year;
    }

    /**
     * Returns YYYYMMDD as an int, or 0 when the code fails validation. "3610715A00112" gives
     * 20210715.
     */
    public static int getOutsideDate(String outside) {
        if (!RegexpUtil.isValidDetOutsideCode(outside)) return 0;
        int dt = getOutsideYear(outside) * 10000;
        int md = Integer.parseInt(outside.substring(3, 7));
        dt += md;
        return dt;
    }

    /**
     * Tests only the length and the FFFF suffix, ignoring case; the hex digits themselves are not
     * checked.
     */
    public static boolean innerIsHX01(String inner) {
        if (StringUtils.isEmpty(inner)) return false;
        String in = inner.toUpperCase();
        if (in.length() == 12) {
            return true;
        } else if (in.length() == 16 && in.substring(12).equals("FFFF")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Builds a UID from an inner code. Its form depends on the code family, the factory and the
     * date in the outside code, and when no rule applies the inner code itself is returned.
     */
    public static String innerCode2UID(String inner) {
        String uid = "";
        if (DetUtil.innerIsHX01(inner)) {
            String in = inner;
            if (in.length() > 12) {
                in = in.substring(0, 12);
            }
            String fc = DetUtil.HX01_getFacCodeFromInner(in);
            // For ZTL factories, dates from 20200527 on use the compact UID of
            // outside2UID_ForNewRule_ZTL. Earlier dates append a CRC16 to the outside code,
            // computed over the bytes of "0" plus the outside code and written low byte first.
            // This gives the 17 characters that getOutside(uid, inner) reads back.
            if (fc.equals("07") || fc.equals("36")) {
                String outside = DetUtil.HX01_innerCode2OutsideForZTL(in);
                if ((outside != null) && (outside.length() == 13)) {
                    int dt = DetUtil.getOutsideDate(outside);
                    if (dt >= 20200527) {
                        uid = DetUtil.outside2UID_ForNewRule_ZTL(outside);
                    } else {
                        int crc = Crc16.getCRC16Int(Utils.hexStringToBytes("0" + outside)); //4位
                        uid = outside
                                + String.format("%02X%02X", crc & 0xFF, (crc >> 8) & 0xFF);
                    }
                } else {
                    // If the ZTL decode fails, the UID is the factory code followed by the
                    // 12-digit inner code.
                    uid = fc + in;
                }
            } else {
                String outside = DetUtil.HX01_innerCode2Outside(in);
                //管壳码无效时按内部码中的日期生成UID
                if (StringUtils.isEmpty(outside)) {
                    // Without an outside code, the date is read from raw bytes: the day from the
                    // low 5 bits of byte 4, the year digit from the low nibble of byte 5 and the
                    // month from its high nibble. From 20191101 on, the UID is the factory code,
                    // the two-digit year and the inner code, with factory "00" replaced by "C2".
                    int[] d = Utils.hexStringToIntegerArrays(in);
                    int day = d[4] & 0x1F;
                    int year = d[5] & 0xF;
                    int mon = (d[5] >> 4) & 0xF;
                    if (year >= 5 && year <= 9) {
                        year += 2010;
                    } else {
                        year += 2020;
                    }
                    int dt = year * 10000 + mon * 100 + day;
                    if (dt >= 20191101) {
                        String charc = "C2";
                        if (fc.equals("00")) {
                            fc = charc;
                        }
                        uid = fc + String.format("%02d", year - 2000) + in;
                    } else {
                        uid = in;
                    }
                } else {
                    // For factory 24, dates from 20210901 on use the outside code with a two-digit
                    // year (14 characters). From 20191101 on the UID is the factory code, the year
                    // and the inner code; older codes use the inner code alone.
                    if (outside.startsWith("24")) {
                        int dt = DetUtil.getOutsideDate(outside);
                        if (dt >= 20210901) { //新UID码生成起始日期
                            int year = DetUtil.getOutsideYear(outside);
                            uid = outside.substring(0, 2) + String.format("%02d", year - 2000) + outside.substring(3);
                        } else if (dt >= 20191101) {
                            int year = DetUtil.getOutsideYear(outside);
                            uid = outside.substring(0, 2) + String.format("%02d", year - 2000) + in;
                        } else {
                            uid = in;
                        }
                    } else {
                        int dt = DetUtil.getOutsideDate(outside);
                        if (dt >= 20191101) {
                            int year = DetUtil.getOutsideYear(outside);
                            uid = outside.substring(0, 2) + String.format("%02d", year - 2000) + in;
                        } else {
                            uid = in;
                        }
                    }
                }
            }
        } else if (inner.length() == 16) {
            // HX02 codes follow the same date rules, with factory 36 switching at 20200527 and 07
            // at 20200609. A failed decode returns "", which matches no prefix and has length 0,
            // so the UID falls back to the inner code.
            String outside = DetUtil.HX02_innerCode2Outside(inner);
            if (outside.startsWith("36")) {
                {
                    int dt = DetUtil.getOutsideDate(outside);
                    if (dt >= 20200527) {
                        uid = DetUtil.outside2UID_ForNewRule_ZTL(outside);
                    } else {
                        int crc = Crc16.getCRC16Int(Utils.hexStringToBytes("0" + outside)); //4位
                        uid = outside
                                + String.format("%02X%02X", crc & 0xFF, (crc >> 8) & 0xFF);
                    }
                }
            } else if (outside.startsWith("07")) {
                {
                    int dt = DetUtil.getOutsideDate(outside);
                    if (dt >= 20200609) {
                        uid = DetUtil.outside2UID_ForNewRule_ZTL(outside);
                    } else {
                        // For factory 07 the CRC16 input comes from
                        // Utils.stringToByteArrays(outside), not from hex-decoding "0" plus the
                        // code as for factory 36.
                        int crc = Crc16.getCRC16Int(Utils.stringToByteArrays(outside)); //4位
                        uid = outside
                                + String.format("%02X%02X", crc & 0xFF, (crc >> 8) & 0xFF);
                    }
                }
            } else {
                if (outside.startsWith("24")) {
                    int dt = DetUtil.getOutsideDate(outside);
                    if (dt >= 20210901) { //新UID码生成起始日期
                        int year = DetUtil.getOutsideYear(outside);
                        uid = outside.substring(0, 2) + String.format("%02d", year - 2000) + outside.substring(3);
                    } else if (dt >= 20191101) {
                        int year = DetUtil.getOutsideYear(outside);
                        uid = outside.substring(0, 2) + String.format("%02d", year - 2000) + inner;
                    } else {
                        uid = inner;
                    }
                } else if (outside.length() == 13) {
                    int dt = DetUtil.getOutsideDate(outside);
                    if (dt >= 20191101) {
                        int year = DetUtil.getOutsideYear(outside);
                        uid = outside.substring(0, 2) + String.format("%02d", year - 2000) + inner;
                    } else {
                        uid = inner;
                    }
                } else {
                    uid = inner;
                }
            }
        } else {
            uid = inner;
        }
        return uid;
    }

    /**
     * Lists totalNum consecutive outside codes starting at firstOutside. Flow counts from the
     * first code's flow up to perBox − 1, then the box number rises by one and flow restarts at 0.
     * The map always holds "结果"; on failure it adds "错误信息" with a message, and on success it adds
     * "管码列表" with the list.
     */
    public static HashMap<String, Object> getDetOutsideList(String firstOutside, int totalNum, int perBox) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("结果", false);

        if (!RegexpUtil.isValidDetOutsideCode(firstOutside)) {
            result.put("错误信息", "不是有效的管壳码");
            return result;
        }
        if (!(totalNum > 0 && totalNum <= 10000)) {
            result.put("错误信息", "雷管数量错误");
            return result;
        }
        if (!(perBox > 0 && perBox <= 100)) {
            result.put("错误信息", "盒内数量错误");
            return result;
        }
        String fc = firstOutside.substring(0, 8);
        int box = 0;
        // If the three box digits do not parse, a two-digit box from positions 9-10 is used and
        // the prefix keeps 9 characters.
        try {
            box = Integer.parseInt(firstOutside.substring(8, 11));
        } catch (Exception e) {
            box = Integer.parseInt(firstOutside.substring(9, 11));
            fc = firstOutside.substring(0, 9);
        }
        int flow = Integer.parseInt(firstOutside.substring(11));
        // The starting flow must lie within a box.
        if (flow >= perBox) {
            result.put("错误信息", "盒内流水号大于盒内数量");
            return result;
        }
        List<String> outsideNumList = new ArrayList<>();
        String strNO = "";
        for (int i = 0; i < totalNum; i++) {
            strNO = fc;
            if (fc.length() == 8) {
                strNO += String.format("%03d%02d", box, flow);
            } else {
                strNO += String.format("%02d%02d", box, flow);
            }
            // A box number that outgrows its width lengthens the code past 13 characters and ends
            // the run with an error. For example, from "3610715A99898" with perBox 100 the codes
            // run 99898, 99899, 99900, and box 1000 would be rejected.
            if (strNO.length() != 13) {
                result.put("错误信息", "盒号超出范围");
                return result;
            }
            outsideNumList.add(strNO);
            flow++;
            if (flow >= perBox) {
                box++;
                flow = 0;
            }
        }
        result.put("结果", true);
        result.put("管码列表", outsideNumList);
        return result;
    }

    /**
     * Extracts the inner code from a scanned hex string by dropping its first 4 digits. 16 digits
     * leave a 12-digit code, and 20 digits leave 16, which are cut to 12 when they end in FFFF.
     * Any other length gives "".
     */
    public static String getInner(String qr, String outside) {
        if (qr == null || qr.length() < 12) return "";
        String all = qr;
        if (!all.matches("^[0-9A-Fa-f]{12,}$")) return "";
        String inner = "";
        String innerOutside;
        if (all.length() == 16) {
            inner = all.substring(4);
            innerOutside = getOutside(inner);
        } else if (all.length() == 20) {
            inner = all.substring(4);
            if (DetUtil.innerIsHX01(inner)) {
                inner = inner.substring(0, 12);
            }
            innerOutside = getOutside(inner);
            // For 20-digit input the inner code must decode to a valid outside code. For 16-digit
            // input, an inner code that does not decode is still returned.
            if (StringUtils.isEmpty(innerOutside)) {
                return "";
            }
        } else {
            return "";
        }
        // When both outside codes are known they must be equal, so a caller-supplied outside code
        // cross-checks the scan.
        if (!StringUtils.isEmpty(innerOutside) && !StringUtils.isEmpty(outside)) {
            if (!innerOutside.equals(outside)) {
                return "";
            }
        }
        return inner;
    }
}
