/*
 * Gives the code for the total-amount split type; the tests write multiamtsplit literally for the
 * other kind.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 拆分方式
 *
 */
public enum SplitTypeEnum {

    TOTALAMTSPLIT("totalamtsplit");

    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
