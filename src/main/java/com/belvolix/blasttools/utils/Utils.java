/*
 * Collects static helpers that keep no state between calls: hex, byte, int and string conversions,
 * IPv4 dotted and long conversions, array and string joining, dip and px scaling, device and phone
 * details, version parsing and comparison, and opening a browser. hexStringToBytes and
 * hexStringToIntegerArrays uppercase their input before the private hexCharToByte lookup;
 * hexStringToString and intToString build on hexStringToBytes and decode with ISO-8859-1.
 * findNewVersion parses both strings with versionAnalysis and reads back the map keys it writes.
 * Many helpers return null for null input, but ipStringToLong, numberRetain and listJoin2String do
 * not check for it.
 */
package com.belvolix.blasttools.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Utils {
    private static final String TAG = "Utils";
    /**
     * ISO-8859-1 maps each byte value 0 to 255 to the char with the same code, so
     * hexStringToString yields exactly one char per decoded byte.
     */
    private static final String mCharsetName = "ISO-8859-1";

    /**
     * 把一个byte数组转换成Hex的String，并以一定的间隔将它们连接起来
     * <p>
     * <p>
     * 适用逻辑:byte数组转以 separator 分隔的16进制数
     *
     * @param array     byte[] 数组
     * @param separator byte的间隔符,null为无间隔符
     * @return null：error;非null：返回十六进制字符串
     * @Title: bytesToHexString
     */
    public static String bytesToHexString(byte[] array, String separator) {
        StringBuilder sb = new StringBuilder("");
        //防止array空
        if (array == null) {
            return null;
        }
        for (int i = 0; i < array.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff" instead of "ffffffff".
            String hexValue = Integer.toHexString(array[i] & 0xFF);
            //长度不为2时补0
            if (hexValue.length() < 2) {
                // Single-digit values are padded, so 0x0A becomes "0a" and every byte takes
                // exactly two characters.
                sb.append(0);
            }
            sb.append(hexValue);
            //结尾不连接
            if (separator != null && !separator.equals("") && i != array.length - 1) {
                sb.append(separator);
            }
        }
        // Uppercasing runs over the whole result, separators included, so a letter separator such
        // as "x" comes back as "X"; an empty array yields "" and an empty separator behaves like
        // none.
        return sb.toString().toUpperCase();
    }

    /**
     * 把一个byte数组转换成Hex的String
     * <p>
     * <p>
     * 适用逻辑:byte数组转16进制数
     *
     * @param array byte[] 数组
     * @return null：error;非null：返回十六进制字符串
     * @Title: bytesToHexString
     */
    public static String bytesToHexString(byte[] array) {
        return bytesToHexString(array, null);
    }

    /**
     * 把一个Hex字节转成byte字节
     * <p>
     * <p>
     * 适用逻辑:单个16进制数转byte
     *
     * @param hexChar 16进制字符
     * @return 转码后的字符byte
     * @Title: hexCharToByte
     */
    private static byte hexCharToByte(char hexChar) {
        String base = "0123456789ABCDEF";
        // Only uppercase digits are found here, which is why both callers uppercase the string
        // before looking characters up.
        int value = base.indexOf(hexChar);
        return (byte) value;
    }

    /**
     * 把一个Hex的String转换成一个byte数组
     * <p>
     * <p>
     * 适用逻辑:16进制数转byte数组
     *
     * @param hexString 16进制数字符串
     * @return null：error;非null：返回byte数组
     * @Title: hexStringToBytes
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        String s = hexString.toUpperCase();
        // Each byte takes two characters and an odd trailing character is dropped, so "ABC" gives
        // one byte, 0xAB.
        int l = s.length() / 2;
        char[] hexChars = s.toCharArray();
        byte[] bytes = new byte[l];
        for (int i = 0; i < l; i++) {
            // The first character becomes the high nibble and the second the low one: "1F" gives 1
            // << 4 | 15 = 31.
            bytes[i] = (byte) (hexCharToByte(hexChars[2 * i]) << 4 | hexCharToByte(hexChars[2 * i + 1]));
        }
        return bytes;
    }

    /**
     * 把一个Hex的String转换成int为单位的一个数组
     * <p>
     * <p>
     * 适用逻辑:16进制数转整型数组
     *
     * @param hexString 16进制数字符串
     * @return null：error;非null：返回int数组
     * @Title: hexStringToIntegerArrays
     */
    public static int[] hexStringToIntegerArrays(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        String s = hexString.toUpperCase();
        int l = s.length() / 2;
        char[] hexChars = s.toCharArray();
        int[] bytes = new int[l];
        for (int i = 0; i < l; i++) {
            // Same packing as hexStringToBytes but without the byte cast, so "FF" gives 255 rather
            // than -1.
            bytes[i] = hexCharToByte(hexChars[2 * i]) << 4 | hexCharToByte(hexChars[2 * i + 1]);
        }
        return bytes;
    }

    /**
     * 把一个String转换成byte数组
     * <p>
     * <p>
     * 适用逻辑:字符串转数组
     *
     * @param s 字符串
     * @return null：error;非null：byte数组
     * @Title: stringToByteArrays
     */
    public static byte[] stringToByteArrays(String s) {
        if (s == null || s.equals("")) {
            return null;
        }
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            // The cast keeps only the low 8 bits of each UTF-16 char, so only chars up to 0xFF map
            // one to one.
            bytes[i] = (byte) s.charAt(i);
        }
        return bytes;
    }

    /**
     * 把一个String转换成Integer数组
     * <p>
     * <p>
     * 适用逻辑:字符串转Integer数组
     *
     * @param s 字符串
     * @return null：error;非null：int数组
     * @Title: stringToIntegerArrays
     */
    public static int[] stringToIntegerArrays(String s) {
        if (s == null || s.equals("")) {
            return null;
        }
        int[] bytes = new int[s.length()];
        for (int i = 0; i < s.length(); i++) {
            // The char widens to its UTF-16 code value, so "A" gives 65.
            bytes[i] = Integer.valueOf(s.charAt(i));
        }
        return bytes;
    }

    /**
     * 把一个Hex的String转换成字符串
     * <p>
     * <p>
     * 适用逻辑:16进制数转字符串,默认编码:ISO-8859-1
     *
     * @param hexStr 16进制数字符串
     * @return null：error;非null：返回字符串
     * @Title: hexStringToString
     */
    public static String hexStringToString(String hexStr) {
        String retStr = null;
        byte[] b = hexStringToBytes(hexStr);
        if (b == null) {
            return null;
        }
        try {
            retStr = new String(b, Utils.mCharsetName);
        } catch (Exception e) {
            return null;
        }
        return retStr;
    }

    /**
     * 将一个byte数组转换成一个int数组
     * <p>
     * <p>
     * 适用逻辑:byte数组转整型数组
     *
     * @param array byte[] 数组
     * @return null：error;非null：int数组
     * @Title: byteArraysToIntArrays
     */
    public static int[] byteArraysToIntArrays(byte[] array) {
        if (array == null) {
            return null;
        }
        int[] iResArrays = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            // Masking yields values 0 to 255, so byte -1 becomes 255.
            iResArrays[i] = array[i] & 0xFF;
        }
        return iResArrays;
    }

    /**
     * 将一个int数组转换成一个byte数组
     * <p>
     * <p>
     * 适用逻辑:整型数组转byte数组
     *
     * @param iArray int[] 数组
     * @return null：error;非null：byte数组
     * @Title: intArraysToByteArrays
     */
    public static byte[] intArraysToByteArrays(int[] iArray) {
        if (iArray == null) {
            return null;
        }
        byte[] bResArrays = new byte[iArray.length];
        for (int i = 0; i < iArray.length; i++) {
            // Only the low 8 bits survive, so 255 becomes -1 and 256 becomes 0.
            bResArrays[i] = (byte) (iArray[i] & 0xff);
        }
        return bResArrays;
    }

    /**
     * 将一个int整型转换成字符串
     * <p>
     * <p>
     * 适用逻辑:整型转字符串,默认编码:ISO-8859-1
     *
     * @param iHex int整型
     * @return null：error;非null：字符串
     * @Title: intToString
     */
    public static String intToString(int iHex) {
        String hex = Integer.toHexString(iHex);
        // Padding to an even digit count lets every hex pair form one byte: 0x141 becomes "0141",
        // decoded as chars 0x01 and 'A', while 0x4142 gives "AB".
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        return hexStringToString(hex);
    }

    /**
     * ip地址从long形式转换成字符串
     */
    public static String ipLongToString(long ip) {
        return new StringBuffer().append((ip >> 24))
                .append(".")
                .append(((ip & 0xFF0000L) >> 16))
                .append(".")
                .append(((ip & 0xFF00L) >> 8))
                .append(".")
                .append((ip & 0xFFL)).toString();
    }

    /**
     * ip地址从字符串形式转换成long型
     *
     * @param ip ip字符串
     * @return long类型
     * @Title: ipStringToLong
     */
    public static long ipStringToLong(String ip) {
        long[] ipTab = new long[4];
        String[] newStrings;
        // split takes a regex, hence the escaped dot; fewer than four parts or a non-numeric part
        // throws, and parts past the fourth are ignored.
        newStrings = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
            ipTab[i] = Long.parseLong(newStrings[i]);
        }
        return ((ipTab[0] << 24) + (ipTab[1] << 16) + (ipTab[2] << 8) + ipTab[3]);
    }

    /**
     * 数组合并
     *
     * @param first 第一个数组
     * @param rest  其余数组
     * @return 合并后的数组
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        // A null first counts as empty, but every array passed in rest must be non-null.
        int totalLength = first == null ? 0 : first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        // copyOf keeps first at the front and zero-fills the tail, which the loop below
        // overwrites; {1,2} followed by {3} gives {1,2,3}.
        byte[] result = first == null ? new byte[totalLength] : Arrays.copyOf(first, totalLength);
        int offset = first == null ? 0 : first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * 将字符串组合连接起来,每个字符串后边加上一个分隔符
     *
     * @param str       字符串数组
     * @param separator 分隔符，null为无分隔符
     * @return 字符串
     */
    public static String concatAll(String[] str, String separator) {
        String andStr = ("");
        if (str == null) {
            return null;
        }
        if (separator == null) {
            separator = "";
        }
        for (int i = 0, sz = str.length; i < sz; i++) {
            // The separator follows every element, the last one included: {"a","b"} with "," gives
            // "a,b,", and an empty array gives "".
            andStr += (str[i] + separator);
        }
        return andStr;
    }


    /**
     * dip转px
     */
    public static int dipTopx(Context context, float dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds a non-negative result to the nearest integer: 10 dip
        // at density 2.75 is 27.5, giving 28.
        return (int) (dip * scale + 0.5f);
    }

    public static int pxTodip(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction: 100 px at density 3.0 is 33.33, giving 33.
        return (int) (px / scale + 0.5f);
    }

    /**
     * 返回Android系统的信息
     */
    public static String getDeviceInfo() {

        // Builds one space-separated line of labelled build fields, with the labels written in
        // Chinese.
        String info = "";
        info += "品牌:" + Build.BRAND + " ";
        info += "制造商:" + Build.MANUFACTURER + " ";
        info += "型号:" + Build.MODEL + " ";
        info += "CPU-ABI:" + Build.CPU_ABI + "/" + Build.CPU_ABI2 + " ";
        info += "Android版本:" + Build.VERSION.RELEASE + " ";
        info += "API:" + Build.VERSION.SDK_INT;
        return info;
    }

    /**
     * 只保留字符串中的数字
     *
     * @param match 需要处理的字符串
     * @return 仅含数字的字符串
     */
    public static String numberRetain(String match) {
        // Keeps only ASCII digits, so "a1-b2" gives "12"; a null match throws.
        return match.replaceAll("[^0-9]", "");
    }

    /**
     * list合并成String
     *
     * @param list      list列表数据
     * @param separator 分隔符
     * @return 合并后的String
     */
    public static String listJoin2String(List<?> list, String separator) {

        // The separator goes only between items, so [1,2,3] with "-" gives "1-2-3"; null items
        // print as "null" through String.valueOf.
        int n = list.size();

        if (n == 0) {
            return "";
        }

        StringBuilder buf = new StringBuilder();
        buf.append(String.valueOf(list.get(0)));

        if (n > 1) {
            for (int i = 1; i < n; i++) {
                buf.append(separator).append(String.valueOf(list.get(i)));
            }
        }

        return buf.toString();
    }

    /**
     * 把线程休眠一定的时间（毫秒数）
     *
     * @param totalMsec 要休眠的时间，毫秒单位
     */
    public static void sleep(long totalMsec) {

        try {
            // Any exception, an interrupt included, is swallowed and the method simply returns
            // early.
            Thread.sleep(totalMsec);
        } catch (Exception e) {

        }
    }

    /**
     * 版本号正则解析器
     *
     * @param version 版本号
     * @return null: error; HashMap<setName,setpara>
     */
    public static HashMap<String, String> versionAnalysis(String version) {
        HashMap<String, String> map = new HashMap<>();

        if (version == null) {
            return null;
        }

        //A-Z代表机器类型：0-9 0-9: 主版本号： (. 0-9 0-9):次版本号 日期
        String regex = "^A[A-Z]{1}\\d{2}_[A-Z]{1}\\d{1,2}\\.\\d{1,2}_\\d{6}$";
        // The accepted shape is "A", one capital letter and two digits, then "_", a capital letter
        // with major and minor parts of one or two digits each, then "_" and six digits, for
        // example "AK07_V2.10_123456".
        if (!version.matches(regex)) {
            return null;
        }
        String[] splitString = version.split("_");
        if (splitString.length != 3) {
            return null;
        }
        // findNewVersion reads these exact keys, so they must stay in step with it; for the
        // example above the map holds "AK07", "2.10" (leading letter dropped) and "123456".
        map.put("设备类型", splitString[0]);
        map.put("版本", splitString[1].substring(1));
        map.put("日期", splitString[2]);

        return map;
    }

    /**
     * 版本更新逻辑判断
     *
     * @param localVersion  本地版本号
     * @param netVersion    网络反馈最新版本号信息
     * @return 是否有新版本更新 true: 需要更新, false:无新版本更新
     */
    public static boolean findNewVersion(String localVersion, String netVersion) {

        //网络空，无新版本
        if (netVersion == null || netVersion.length() == 0) {
            return false;
        }

        //本地空，需要更新
        if (localVersion == null || localVersion.length() == 0) {
            return true;
        }

        // If either string fails the pattern, or the device types differ, the result is false, so
        // malformed input never signals an update.
        HashMap<String, String> localMap = Utils.versionAnalysis(localVersion);
        HashMap<String, String> netMap = Utils.versionAnalysis(netVersion);

        if (localMap == null || netMap == null) {
            return false;
        }

        if (localMap.get("设备类型").equals(netMap.get("设备类型"))) {
            // This equality is textual, so "1.05" and "1.5" pass it, but both come to 105 below
            // and the result is still false.
            if (localMap.get("版本").equals(netMap.get("版本"))) {
                return false;
            } else {
                // Major and minor numbers are compared as whole numbers (each at most two digits), so
                // "2.9" against "2.10" reports an update. Equal strings are caught first and return false.
                String[] local = localMap.get("版本").split("\\."), net = netMap.get("版本").split("\\.");
                return Integer.parseInt(local[0]) * 100 + Integer.parseInt(local[1])
                        < Integer.parseInt(net[0]) * 100 + Integer.parseInt(net[1]);
            }
        } else {
            //设备类型不同
            return false;
        }
    }

    /**
     * 获取用户手机号
     */
    public static String getPhoneNumber(Context mContext) {
        TelephonyManager telephonyManager;
        String line1Number;
        // Any failure, such as a SecurityException when the caller lacks the needed permission,
        // yields "" instead of a number.
        try {
            telephonyManager = (TelephonyManager) mContext.getSystemService(

                    Context.TELEPHONY_SERVICE);
            line1Number = telephonyManager.getLine1Number();
        }catch (Exception e){
            return "";
        }
        // 没有存号码的SIM卡返回null，RegisterActivity直接取length()
        return line1Number == null ? "" : line1Number;
    }

    /**
     * Opens url through an ACTION_VIEW chooser and reports whether any activity can handle it.
     */
    public static boolean openBrowser(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // resolveActivity returns null when nothing handles the intent; checking it first avoids
        // ActivityNotFoundException from startActivity and lets the method return false.
        ComponentName cn=intent.resolveActivity(context.getPackageManager());
        if (cn!=null) {
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
            return true;
        }else{
            return false;
        }
    }
}
