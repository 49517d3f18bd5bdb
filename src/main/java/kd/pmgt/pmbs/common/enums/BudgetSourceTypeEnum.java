package kd.pmgt.pmbs.common.enums;

/**
 * Source types of a budget bill, as its sourcetype holds them.
 */
public enum BudgetSourceTypeEnum {

    // 支出
    OUT("out");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
