package kd.pmgt.pmbs.common.enums;

/**
 * Direction of a budget adjust: CLOSE gives an amount back to its budget item, UNCLOSE takes it again.
 */
public enum BudgetCtrlEnum {

    // 关闭
    CLOSE,
    // 反关闭
    UNCLOSE
}
