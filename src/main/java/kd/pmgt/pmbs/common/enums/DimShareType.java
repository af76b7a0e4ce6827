/*
 * Pairs shared-dimension kinds with index strings; the picker filter sends them as its type and
 * dimtype entries.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 共享维度类型
 *
 */
public enum DimShareType {

    BASEDATA("1"),
    BUDGETDIM("2");

    private final String index;

    DimShareType(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
