/*
 * Pairs each preset project status with both its id and its number in bd_projectstatus, so a
 * status can be matched either way. The tests compare getValue numbers against the statuses held
 * on the bill and its stage rows.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目状态，id 和编码与预置的项目状态（bd_projectstatus）一致
 *
 */
public enum ProjectStatusEnum {

    APPROVAL_IN("1", "PS01"),
    APPROVAL_SUCC("2", "PS02"),
    APPROVAL_FAIL("3", "PS03"),
    FINANCIAL_CLOSE("4", "PS04"),
    BUSSINESS_CLOSE("5", "PS05");

    private final String id;
    private final String value;

    ProjectStatusEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
