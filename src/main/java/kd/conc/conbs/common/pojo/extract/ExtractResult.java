/*
 * Holds the result of an extraction as two maps from field key to values. Header fields may have
 * several values, and entry fields have one value per row, in row order.
 */
package kd.conc.conbs.common.pojo.extract;

import java.util.List;
import java.util.Map;

/**
 * 智能提取结果：表头字段的提取值（一个字段可能有多个值）及分录字段的提取值（按行顺序）
 */
public class ExtractResult {
    private final Map<String, List<String>> textValues;
    private final Map<String, List<String>> tableValues;

    /**
     * Both maps are kept by reference as passed, so any later change the caller makes to them
     * shows through the getters.
     */
    public ExtractResult(Map<String, List<String>> textValues, Map<String, List<String>> tableValues) {
        this.textValues = textValues;
        this.tableValues = tableValues;
    }

    public Map<String, List<String>> getTextValues() {
        return textValues;
    }

    public Map<String, List<String>> getTableValues() {
        return tableValues;
    }
}
