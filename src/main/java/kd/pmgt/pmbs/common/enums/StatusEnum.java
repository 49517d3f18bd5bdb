package kd.pmgt.pmbs.common.enums;

/**
 * Bill status of a bill, as its billstatus field holds it.
 */
public enum StatusEnum {

    // 已审核
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
