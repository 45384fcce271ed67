/*
 * Maps the three perform states to the codes A, B and C that plans and plan rows store and that
 * the tests read back.
 */
package kd.conc.conbs.common.enums;

/**
 * 履约状态
 */
public enum PerformStatus {
    /** 未履约 */
    UN_PERFORM("A"),
    /** 履约中 */
    PERFORMING("B"),
    /** 履约完成 */
    PERFORMED("C");

    private final String value;

    PerformStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
