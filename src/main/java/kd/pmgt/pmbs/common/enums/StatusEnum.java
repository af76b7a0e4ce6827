/*
 * Maps bill statuses to their stored letter codes, with TEMPSAVE for drafts and CHECKED for
 * checked bills.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态
 *
 */
public enum StatusEnum {

    TEMPSAVE("A"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
