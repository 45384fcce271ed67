/*
 * Maps the receipt and payment directions to the one-letter codes A and B held in the paydirect
 * field.
 */
package kd.conc.conbs.common.enums;

/**
 * 收付方向，与合同类型的 paydirect 取值一致
 */
public enum PayDirectEnum {
    /** 收款 */
    REC("A"),
    /** 付款 */
    PAY("B");

    private final String value;

    PayDirectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
