/*
 * Carries the number of the preset implementation stage; the tests use it to find and check that
 * stage's row in the stage grid.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目阶段，编码与预置的项目阶段（bd_projectstage）一致
 *
 */
public enum ProjectStageEnum {

    IMPLEMENTATIONSTAGE_S("PSG02");

    private final String value;

    ProjectStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
