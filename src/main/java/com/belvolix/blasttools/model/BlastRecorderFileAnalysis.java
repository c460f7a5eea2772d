/*
 * Parses a blast-record file's bytes into nested HashMaps. The constructor decodes the bytes as
 * GBK and splits them into CRLF lines, which fill fileData, the only state. getValue looks up one
 * "[key]=" line in fileData. getBlastInfo calls getValue for the header fields, then for each
 * numbered allowed zone and forbidden zone, then for each sub-device and its detonator rows, and
 * detInfoRowFilter splits each row into columns. getBlastInfo returns null if decoding failed, or
 * if any required number is missing or cannot be parsed, because it catches every exception inside
 * it.
 */
package com.belvolix.blasttools.model;

import com.belvolix.blasttools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BlastRecorderFileAnalysis {

    /**
     *  起爆记录文件为GBK编码，按"\r\n"分行，每行格式为：
     *  [键]=值
     *
     *  从机字段以序号（1、2、3...）或字母（A~Z、a~z）为前缀，如：
     *  [1软件版本]=XXXX
     *  [A软件版本]=XXXX
     *
     *  雷管信息行以制表符分隔：孔号、内码、频率、延期、状态（十六进制）
     */

    private String[] fileData = null;

    /**
     * 构造函数，传入文件数据
     * @param fileData: 文件数据
     */
    public BlastRecorderFileAnalysis(byte[] fileData) {
        try {
            // Lines are split only on "\r\n". A file with bare "\n" endings becomes a single line,
            // so only a key on its first line could match.
            this.fileData = new String(fileData, "gbk").split("\r\n");
        } catch (Exception e) {
            // If decoding fails, fileData stays null, and getBlastInfo checks for that before any
            // lookup.
            e.printStackTrace();
        }
    }

    /**
     * 获取字段值
     * @param key ：key值
     * @return ：返回value值，key不存在返回null
     */
    public String getValue(String key) {
        // Scans the lines in order and returns the text after the first one that starts with
        // "[key]=". For example, key "密钥ID" on the line "[密钥ID]=1234" yields "1234". With
        // duplicate keys the first one wins. A present key with no value returns "", not null.
        String query = "[" + key + "]=";
        for (String line: fileData) {
            if (line.startsWith(query)) {
                return line.substring(query.length());
            }
        }
        return null;
    }

    /**
     * 雷管信息行数据过滤
     * @param rowData ：每行数据格式为" 0	C01110E246	500	3500	1"
     * @return ：返回去除空格及空字段后的各列数据
     */
    private String[] detInfoRowFilter(String rowData) {
        // Spaces are removed first, including spaces inside a value. Then empty tab columns are
        // dropped so that doubled tabs don't shift the positions. For example, "
        // 0\tC01110E246\t500\t3500\t1" becomes ["0","C01110E246","500","3500","1"].
        String rowDataFiltered = rowData.replace(" ", "");
        String[] rowFiltered = rowDataFiltered.split("\t");
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < rowFiltered.length; i++) {
            if (!rowFiltered[i].equals("")) {
                columns.add(rowFiltered[i]);
            }
        }
        return columns.toArray(new String[columns.size()]);
    }

    /**
     * 获取文件中数据,存入对象中
     *
     * @return ：返回hashmap对象，解析失败返回null
     *         hashmap的key值，如"密钥ID", "软件版本", 都是文件中的字段名
     */
    public HashMap<String, Object> getBlastInfo() {
        if (null == fileData) return null;

        try {
            HashMap<String, Object> object = new HashMap<String, Object>();

            // 起爆器信息 -----------------------------------------------------------
            object.put("密钥授权码", getValue("密钥授权码"));
            object.put("密钥ID", getValue("密钥ID"));
            object.put("起爆器ID", getValue("起爆器ID"));
            object.put("起爆时间", getValue("起爆时间"));
            // Integer.parseInt throws on null or non-numeric text, and the outer catch turns that
            // into a null result. So these count keys are required, while the plain string fields
            // may be stored as null.
            object.put("注册雷管总数", Integer.parseInt(getValue("注册雷管总数")));
            object.put("错误雷管总数", Integer.parseInt(getValue("错误雷管总数")));
            object.put("经纬度坐标", getValue("经纬度坐标"));
            object.put("使用方式", Integer.parseInt(getValue("使用方式")));
            String slaveNumStr = getValue("从机数量");
            // If the first count key is absent, the alternate key name is read instead. If neither
            // exists, parsing fails.
            if (null == slaveNumStr) slaveNumStr = getValue("译码器数量");
            object.put("从机数量", Integer.parseInt(slaveNumStr));
            object.put("软件版本", getValue("软件版本"));
            object.put("用户名", getValue("用户名"));
            object.put("设备类型", getValue("设备类型"));
            object.put("工程名称", getValue("工程名称"));
            object.put("起爆器名称", getValue("起爆器名称"));
            object.put("项目编号", getValue("项目编号"));
            object.put("合同编号", getValue("合同编号"));
            object.put("爆破员", getValue("爆破员"));
            object.put("身份证号", getValue("身份证号"));
            String unitCode = getValue("单位代码");
            // A missing unit code is stored as "", so readers of this one entry never get null.
            object.put("单位代码", null != unitCode ? unitCode : "");

            // 准爆区 ---------------------------------------------------------------
            List<HashMap<String, Object>> allowList = new ArrayList<>();
            String allowCntStr = getValue("准爆区个数");
            // A missing or empty zone count means zero zones. Each zone's keys use a 1-based
            // index, so the second zone is read from keys such as "准爆区2名称".
            int allowCount = (null != allowCntStr && !"".equals(allowCntStr))
                    ? Integer.parseInt(allowCntStr) : 0;
            for (int i = 0; i < allowCount; i++) {
                HashMap<String, Object> allowObject = new HashMap<>();
                allowObject.put("准爆区名称", getValue(String.format("准爆区%d名称", i+1)));
                allowObject.put("准爆区经度", getValue(String.format("准爆区%d经度", i+1)));
                allowObject.put("准爆区纬度", getValue(String.format("准爆区%d纬度", i+1)));
                allowObject.put("准爆区半径", getValue(String.format("准爆区%d半径", i+1)));
                allowList.add(allowObject);
            }
            object.put("准爆区域", allowList);

            // 禁爆区 ---------------------------------------------------------------
            List<HashMap<String, Object>> disallowList = new ArrayList<>();
            String disallowCntStr = getValue("禁爆区个数");
            int disallowCount = (null != disallowCntStr && !"".equals(disallowCntStr))
                    ? Integer.parseInt(disallowCntStr) : 0;
            for (int i = 0; i < disallowCount; i++) {
                HashMap<String, Object> disallowObject = new HashMap<>();
                disallowObject.put("禁爆区经度", getValue(String.format("禁爆区%d经度", i+1)));
                disallowObject.put("禁爆区纬度", getValue(String.format("禁爆区%d纬度", i+1)));
                disallowObject.put("禁爆区半径", getValue(String.format("禁爆区%d半径", i+1)));
                disallowList.add(disallowObject);
            }
            object.put("禁爆区域", disallowList);

            // 从机信息 --------------------------------------------------------------
            int slaveCount = (int)object.get("从机数量");
            List<HashMap<String, Object>> slaveList = new ArrayList<>();
            for (int i = 0; i < slaveCount; i++) {
                HashMap<String, Object> slaveObject = new HashMap<>();
                String iterationStr = String.format("%d", i+1);

                // 序号前缀不存在时改用字母前缀（A~Z、a~z）
                String slaveVersion = getValue(iterationStr + "软件版本");
                if (null == slaveVersion) {
                    if (i < 26) {
                        iterationStr = String.format("%c", 'A' + i);
                    } else {
                        iterationStr = String.format("%c", 'a' + i - 26);
                    }
                    slaveVersion = getValue(iterationStr + "软件版本");
                }
                slaveObject.put("软件版本", slaveVersion);

                String slaveIdValue = getValue(iterationStr + "从机ID");
                // The ID also has an alternate key name. The value stays null in the map when both
                // are absent.
                if (null == slaveIdValue) {
                    slaveIdValue = getValue(iterationStr + "译码器ID");
                }
                slaveObject.put("从机ID", slaveIdValue);

                slaveObject.put("注册雷管数", Integer.parseInt(getValue(iterationStr + "注册雷管数")));
                slaveObject.put("错误雷管数", Integer.parseInt(getValue(iterationStr + "错误雷管数")));

                // The bus readings are passed through Utils.numberRetain and then parsed as int.
                // If any reading is missing or unparsable, the whole parse returns null.
                slaveObject.put("雷管测试前总线电压",
                        Integer.parseInt(Utils.numberRetain(getValue(iterationStr + "雷管测试前总线电压"))));
                slaveObject.put("雷管测试前总线电流",
                        Integer.parseInt(Utils.numberRetain(getValue(iterationStr + "雷管测试前总线电流"))));

                slaveObject.put("总线漏电流",
                        Integer.parseInt(Utils.numberRetain(getValue(iterationStr + "总线漏电流"))));

                slaveObject.put("雷管测试后总线电压",
                        Integer.parseInt(Utils.numberRetain(getValue(iterationStr + "雷管测试后总线电压"))));
                slaveObject.put("雷管测试后总线电流",
                        Integer.parseInt(Utils.numberRetain(getValue(iterationStr + "雷管测试后总线电流"))));

                slaveObject.put("网路充电后总线电压",
                        Integer.parseInt(Utils.numberRetain(getValue(iterationStr + "网路充电后总线电压"))));
                slaveObject.put("网路充电后总线电流",
                        Integer.parseInt(Utils.numberRetain(getValue(iterationStr + "网路充电后总线电流"))));

                slaveObject.put("起爆前总线电压",
                        Integer.parseInt(Utils.numberRetain(getValue(iterationStr + "起爆前总线电压"))));
                slaveObject.put("起爆前总线电流",
                        Integer.parseInt(Utils.numberRetain(getValue(iterationStr + "起爆前总线电流"))));

                // 存储从机雷管信息 ---------------------------------------------------
                List<HashMap<String, Object>> detInfoList = new ArrayList<>();
                // Rows are read as prefix + "雷管信息" + 1..count. For example, "A雷管信息3" is the third
                // row of sub-device A. The row count comes from the registered count, so a missing
                // row makes the whole result null.
                int slaveDetCount = (int)slaveObject.get("注册雷管数");
                for (int j = 0; j < slaveDetCount; j++) {
                    HashMap<String, Object> det = new HashMap<>();
                    String[] rowData = detInfoRowFilter(
                            getValue(iterationStr + "雷管信息" + (j + 1)));

                    // Columns are taken by position: hole, inner code, frequency (decimal), delay
                    // (double) and status in hex. For example, status "1F" becomes 31. A row with
                    // fewer than five columns throws, and the result is null.
                    det.put("孔号", rowData[0]);
                    det.put("内码", rowData[1]);
                    det.put("频率", Integer.parseInt(rowData[2]));
                    det.put("延期", Double.parseDouble(rowData[3]));
                    det.put("状态", Integer.parseInt(rowData[4], 16));

                    detInfoList.add(det);
                }
                slaveObject.put("雷管信息", detInfoList);

                // 将从机放入列表中 -------------------------------------------------
                slaveList.add(slaveObject);
            }

            // 总体信息 --------------------------------------------------------------
            object.put("从机信息", slaveList);

            return object;
        } catch (Exception e) {
            // Any exception discards the partly built map, so callers see only null or a complete
            // result.
            return null;
        }
    }
}
