/*
 * Parses and validates a 17-character detonator case code made of several boxes, splitting it into
 * fixed-position fields kept in a map. The constructor checks the fields in order and stops at the
 * first failure with errorInfo set. Along the way it records the number of boxes and decodes a
 * one-character per-box detonator count. Once every check passes, it builds the outside-code
 * prefix and sets success. getDetCount multiplies the two counts for the whole case.
 */
package com.belvolix.blasttools.protocol;

import com.belvolix.blasttools.utils.RegexpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetBoxPackCode {
    /**
     * 雷管箱码长度
     */
    public static final int CODE_LENGTH = 17;

    private boolean success = false;
    private String feature = null;
    private Map<String, String> map = new HashMap<String, String>();
    // 每箱盒数
    private int boxCount = 0;
    // 每盒雷管数
    private int detCountBoxInside = 0;
    // 错误信息
    private String errorInfo = "";
    private String detCodeOutsideStartWith;

    public DetBoxPackCode(String codeInside) {
        // codeInside must be non-null, because length() is called before any field is read.
        if (codeInside.length() != CODE_LENGTH) {
            errorInfo = "长度错误";
            return;
        }

        map.put("产品类码", codeInside.substring(0, 1));
        map.put("厂家代号", codeInside.substring(1, 3));
        map.put("段别", codeInside.substring(3, 4));
        map.put("管壳材料", codeInside.substring(4, 5));
        map.put("装箱规格", codeInside.substring(5, 7));
        map.put("装盒规格", codeInside.substring(7, 8));
        map.put("生产日期", codeInside.substring(8, 14));
        // The fields before it take 1+2+1+1+2+1+6 = 14 characters, so 箱号 is the final three.
        map.put("箱号", codeInside.substring(14));

        Pattern p;
        Matcher m;

        // 产品类码
        String sProductType = map.get("产品类码");
        p = Pattern.compile("^[JI]{1}$");
        m = p.matcher(sProductType); // 获取 matcher 对象

        if (!m.matches()) {
            errorInfo = "产品类码错误";
            return;
        }

        // 厂家代号
        String sFactory = map.get("厂家代号");
        p = Pattern.compile("^[0-9]{2}$");
        m = p.matcher(sFactory);
        if (!m.matches()) {
            errorInfo = "厂家代号错误";
            return;
        }
        // The field is already known to be two digits, so only 01 to 74 pass.
        if ((Integer.parseInt(sFactory) == 0) || (Integer.parseInt(sFactory) > 74)) {
            errorInfo = "厂家代号错误";
            return;
        }

        // 段别
        String sPeriodNo = map.get("段别");
        p = Pattern.compile("^[0-9A-KZz]{1}$");
        m = p.matcher(sPeriodNo); // 获取 matcher 对象
        if (!m.matches()) {
            errorInfo = "段别错误";
            return;
        }

        // 管壳材料 不校验

        // 装箱规格
        String sPackSpec = map.get("装箱规格");
        p = Pattern.compile("^[0-9]{2}$");
        m = p.matcher(sPackSpec);
        if (!m.matches()) {
            errorInfo = "装箱规格错误";
            return;
        }
        // Any two-digit value from 00 to 99 is accepted, including 00, which gives a case with
        // zero boxes.
        boxCount = Integer.parseInt(map.get("装箱规格"));

        // 装盒规格
        String szDetCount = map.get("装盒规格");
        p = Pattern.compile("^[1-9A-Za-b]{1}$");
        m = p.matcher(szDetCount);
        if (m.matches()) {
            // The one character maps to a count: '1'-'9' give 5 to 45 in fives ('3' gives 15);
            // 'A'-'K' give 50 to 100 in fives ('C' gives 60); 'L'-'N' give 1 to 3; 'O' gives 0;
            // 'P' gives 4; 'Q'-'T' give 6 to 9 ('R' gives 7); 'U'-'X' give 11 to 14; 'Y'-'Z' give
            // 16 and 17; 'a'-'b' give 18 and 19.
            char chDetCount = szDetCount.charAt(0);
            if (chDetCount >= '1' && chDetCount <= '9') {
                detCountBoxInside = (chDetCount - '1') * 5 + 5;
            } else if (chDetCount >= 'A' && chDetCount <= 'K') {
                detCountBoxInside = (chDetCount - 'A') * 5 + 50;
            } else if (chDetCount >= 'L' && chDetCount <= 'N') {
                detCountBoxInside = (chDetCount - 'L') + 1;
            } else if (chDetCount == 'O') {
                detCountBoxInside = 0;
            } else if (chDetCount == 'P') {
                detCountBoxInside = 4;
            } else if (chDetCount >= 'Q' && chDetCount <= 'T') {
                detCountBoxInside = (chDetCount - 'Q') + 6;
            } else if (chDetCount >= 'U' && chDetCount <= 'X') {
                detCountBoxInside = (chDetCount - 'U') + 11;
            } else if (chDetCount >= 'Y' && chDetCount <= 'Z') {
                detCountBoxInside = (chDetCount - 'Y') + 16;
            } else if (chDetCount >= 'a' && chDetCount <= 'b') {
                detCountBoxInside = (chDetCount - 'a') + 18;
            } else {
                errorInfo = "装盒规格错误";
                return;
            }
        } else {
            errorInfo = "装盒规格错误";
            return;
        }

        // 生产日期
        String sProductDate = map.get("生产日期");
        // The yyMMdd field becomes 20yy-MM-dd, for example 230415 becomes 2023-04-15, and
        // RegexpUtil.isValidDate decides whether it passes.
        String dateStr = "20" + sProductDate.substring(0, 2) + "-" + sProductDate.substring(2, 4) + "-" + sProductDate.substring(4);
        if (!RegexpUtil.isValidDate(dateStr)) {
            errorInfo = "生产日期错误";
            return;
        }

        // 箱号 不校验

        InitDetCodeOutsideStartWith();

        success = true;
    }

    /**
     * Runs the one-argument constructor with feature still null, so the prefix first ends with
     * 管壳材料. A one-character feature on a valid code rebuilds the prefix with the feature's
     * character. A feature of any other length clears success and replaces any earlier error
     * message.
     */
    public DetBoxPackCode(String codeInside, String _feature) {
        this(codeInside);
        this.feature = _feature;

        // 特征码校验
        if (feature != null) {
            if (feature.length() != 1) {
                errorInfo = "特征码错误";
                success = false;
            }
        }

        if (success) {
            InitDetCodeOutsideStartWith();
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public int getDetCountBoxInside() {
        return detCountBoxInside;
    }

    public int getBoxCount() {
        return boxCount;
    }

    /**
     * Total detonators in the case; for example, boxes 20 and code 'A' (50 per box) give 1000.
     */
    public int getDetCount() {
        return detCountBoxInside * boxCount;
    }

    /**
     * For example, factory 12, date 230415 and 管壳材料 3 give 1230415 followed by 3. A non-null
     * feature supplies the last character instead.
     */
    private void InitDetCodeOutsideStartWith() {
        detCodeOutsideStartWith = map.get("厂家代号");
        detCodeOutsideStartWith += map.get("生产日期").substring(1);
        if (feature == null)
            detCodeOutsideStartWith += map.get("管壳材料");
        else
            detCodeOutsideStartWith += feature.substring(0, 1);
    }

    public String getDetCodeOutsideStartWith() {
        return detCodeOutsideStartWith;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /**
     * 箱号 is never checked, so a non-digit value makes Integer.parseInt throw
     * NumberFormatException. If construction failed before the split, the key is absent and
     * parseInt(null) throws too.
     */
    public int getBoxPackNumber() {
        return Integer.parseInt(map.get("箱号"));
    }
}
