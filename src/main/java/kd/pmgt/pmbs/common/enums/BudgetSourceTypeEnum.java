/*
 * Maps budget source types to their stored codes; OUT marks out budgets and TOTAL marks total
 * budgets in sourcetype and budget-type fields.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算来源类型
 *
 */
public enum BudgetSourceTypeEnum {

    OUT("out"),
    TOTAL("total");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
