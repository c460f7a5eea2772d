/*
 * Collects a where-clause and its arguments into the String array that DataSupport.where expects.
 * Example: addConditions("name = ?", "a") followed by addConditions(" and age > ?", "3") gives
 * {"name = ? and age > ?", "a", "3"}. With no conditions the result is {""}.
 */
package com.belvolix.blasttools.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 拼接LitePal查询条件：条件文字按添加顺序直接相连（后续条件自带" and "），参数按顺序排在后面
 * getConditions()的结果直接交给DataSupport.where(...)
 */
public class LitePalUtils {
    private final StringBuilder conditions = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    public void addConditions(String condition, String... values) {
        conditions.append(condition);
        // Arguments are matched to the '?' placeholders purely by order.
        Collections.addAll(args, values);
    }

    public String[] getConditions() {
        List<String> all = new ArrayList<>();
        all.add(conditions.toString());
        all.addAll(args);
        return all.toArray(new String[0]);
    }
}
