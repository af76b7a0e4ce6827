/*
 * Holds the stored code for the no-control budget mode, which the tests set to stop the split
 * being built.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制方式
 *
 */
public enum BudgetCtlModeEnum {

    NOTCONTROL("notcontrol");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
