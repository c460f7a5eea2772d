/*
 * Parses and validates an 18-character detonator box code by splitting it into fixed-position
 * fields, stored in a map under Chinese keys. The constructor checks the fields in order and
 * returns at the first failure, leaving success false and errorInfo set. Only when every check
 * passes does it derive the per-box detonator count and the prefix for outside codes.
 * getOutsideList then joins that prefix with the box number and a running index to make one
 * outside code per detonator, so callers should use it only after isSuccess() returns true.
 */
package com.belvolix.blasttools.protocol;

import com.belvolix.blasttools.utils.RegexpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetBoxCode {
    /**
     * 盒码长度
     */
    public static final int CODE_LENGTH = 18;

    /**
     * Stays false until the last step of the constructor, so every early return leaves the code
     * marked invalid.
     */
    private boolean success = false;
    private String feature = null;
    private Map<String, String> map = new HashMap<String, String>();
    // 雷管数量
    private int detCountBoxInside = 0;
    // 错误信息
    private String errorInfo = "";
    /**
     * Eight characters: the two-digit factory code, the last five date digits and one trailing
     * character. It is null if validation failed before it was built.
     */
    private String detCodeOutsideStartWith;

    /**
     * codeInside must be non-null, because length() is called before anything else.
     */
    public DetBoxCode(String codeInside) {
        if (codeInside.length() != CODE_LENGTH) {
            errorInfo = "长度错误";
            return;
        }

        // The field widths are 1+2+1+1+2+1+6+1 = 15, so 盒号 takes the final three characters.
        map.put("产品类码", codeInside.substring(0, 1));
        map.put("厂家代号", codeInside.substring(1, 3));
        map.put("段别", codeInside.substring(3, 4));
        map.put("管壳材料", codeInside.substring(4, 5));
        map.put("装盒规格", codeInside.substring(5, 7));
        map.put("重码标记", codeInside.substring(7, 8));
        map.put("生产日期", codeInside.substring(8, 14));
        map.put("机台号", codeInside.substring(14, 15));
        map.put("盒号", codeInside.substring(15));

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
        // Both characters are already known to be digits, so parseInt cannot throw here; 00 and 75
        // to 99 are rejected, which leaves 01 to 74.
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
        // 重码标记 不校验

        // 装盒规格
        String sBoxSpec = map.get("装盒规格");
        p = Pattern.compile("^[0-9A-B]{2}$");
        m = p.matcher(sBoxSpec);
        if (!m.matches()) {
            errorInfo = "装盒规格错误";
            return;
        }

        // 生产日期
        String sProductDate = map.get("生产日期");
        // The yyMMdd field becomes a 20yy-MM-dd string before RegexpUtil.isValidDate judges it;
        // for example, 230415 becomes 2023-04-15.
        String dateStr = "20" + sProductDate.substring(0, 2) + "-" + sProductDate.substring(2, 4) + "-" + sProductDate.substring(4);
        if (!RegexpUtil.isValidDate(dateStr)) {
            errorInfo = "生产日期错误";
            return;
        }

        // 机台号
        String sMacNo = map.get("机台号");
        p = Pattern.compile("^[0-9A-Za-z]{1}$");
        m = p.matcher(sMacNo);
        if (!m.matches()) {
            errorInfo = "机台号错误";
            return;
        }

        // 盒号
        String sBoxNo = map.get("盒号");
        p = Pattern.compile("^[0-9]{3}$");
        m = p.matcher(sBoxNo);
        if (!m.matches()) {
            errorInfo = "盒号错误";
            return;
        }

        // The limit of 100 keeps the two-digit index in getOutsideList within 00 to 99. For
        // example, spec 21 gives 105 and fails here even though its pattern check passed.
        InitDetCountBoxInside();
        if (detCountBoxInside > 100) {
            errorInfo = "装盒规格错误";
            return;
        }

        InitDetCodeOutsideStartWith();

        success = true;
    }

    /**
     * Runs the one-argument constructor first, which builds the prefix with the machine number
     * because feature is still null. A null feature keeps that prefix. A one-character feature on
     * a valid code rebuilds the prefix with the feature instead. Any other length sets the feature
     * error and clears success, replacing any earlier message.
     */
    public DetBoxCode(String codeInside, String _feature) {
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

    /**
     * An all-digit spec counts in fives, so 08 gives 40. Otherwise A is read as 0 and B as 1 and
     * the result is taken as a plain count, so A5 gives 5 and 1B gives 11.
     */
    private void InitDetCountBoxInside() {
        String sDetCountOneBox = map.get("装盒规格");
        Pattern p = Pattern.compile("^[0-9]{2}$");
        Matcher m = p.matcher(map.get("装盒规格"));
        if (m.matches())
            detCountBoxInside = Integer.parseInt(sDetCountOneBox) * 5;
        else {
            sDetCountOneBox = sDetCountOneBox.replace("A", "0");
            sDetCountOneBox = sDetCountOneBox.replace("B", "1");
            detCountBoxInside = Integer.parseInt(sDetCountOneBox);
        }
    }

    public int getDetCountBoxInside() {
        return detCountBoxInside;
    }

    /**
     * For example, factory 12, date 230415 and machine number A give 1230415A. With a feature, its
     * first character takes the place of A.
     */
    private void InitDetCodeOutsideStartWith() {
        detCodeOutsideStartWith = map.get("厂家代号");
        detCodeOutsideStartWith += map.get("生产日期").substring(1);
        if (feature == null)
            detCodeOutsideStartWith += map.get("机台号");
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
     * Only valid after success; if construction failed early the key is absent, and
     * Integer.parseInt(null) throws NumberFormatException.
     */
    public int getBoxNumber() {
        return Integer.parseInt(map.get("盒号"));
    }

    /**
     * Builds the codes in ascending index order: prefix, then box number padded to three digits,
     * then index padded to two. With prefix 1230415A, box 7 and count 3, this yields
     * 1230415A00700, 1230415A00701 and 1230415A00702; a count of 0 yields an empty list.
     */
    public List<String> getOutsideList() {
        int boxNo = getBoxNumber();
        int count = getDetCountBoxInside();
        List<String> outsideList = new ArrayList<String>();

        for (int i = 0; i < count; i++) {
            String detCodeOutside = detCodeOutsideStartWith + String.format("%03d%02d", boxNo, i);
            outsideList.add(detCodeOutside);
        }

        return outsideList;
    }
}
