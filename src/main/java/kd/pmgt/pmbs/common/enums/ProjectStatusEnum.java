package kd.pmgt.pmbs.common.enums;

import java.util.Arrays;

/**
 * Statuses of a project and of its stages. Each is one record of the status entity STATUS_FORMID: id is
 * that record's pk as a string, value its number.
 */
public enum ProjectStatusEnum {

    // 执行中
    EXECUTING("1", "10"),
    // 业务关闭
    BUSSINESS_CLOSE("2", "20"),
    // 财务关闭
    FINANCIAL_CLOSE("3", "30");

    public static final String STATUS_FORMID = "pmbs_projectstatus";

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

    /**
     * The status whose number is given, or null when there is none.
     */
    public static ProjectStatusEnum getEnumByValue(String value) {
        return Arrays.stream(values()).filter(status -> status.value.equals(value)).findFirst().orElse(null);
    }
}
