package kd.pmgt.pmbs.common.enums;

import java.util.Arrays;

/**
 * Stages of a project; value is the number of the stage record.
 */
public enum ProjectStageEnum {

    // 立项
    INITIATION("01"),
    // 实施
    IMPLEMENTATION("02");

    private final String value;

    ProjectStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The stage whose number is given, or null when there is none.
     */
    public static ProjectStageEnum getEnumByValue(String value) {
        return Arrays.stream(values()).filter(stage -> stage.value.equals(value)).findFirst().orElse(null);
    }
}
