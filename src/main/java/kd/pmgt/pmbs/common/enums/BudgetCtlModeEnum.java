package kd.pmgt.pmbs.common.enums;

/**
 * Budget control modes of a project approval or a budget bill, as budgetcontrolmode holds them.
 */
public enum BudgetCtlModeEnum {

    // 控制并占用
    CONTROLANDOCCUPY("1"),
    // 控制并调整
    CONTROLANDADJUST("2");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
