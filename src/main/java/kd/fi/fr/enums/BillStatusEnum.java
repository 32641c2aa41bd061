/*
 * Lists the four payment-status codes, "A" to "D", that pay plans and bills store, and getType
 * gives each constant's code.
 */
package kd.fi.fr.enums;

/**
 * @desc 报账单付款状态:
 * 付款计划和报账单的付款状态编码，空格表示尚无状态
 */
public enum BillStatusEnum {

    /** 未付款 */
    NOPAY_STATUS("A"),
    /** 待付款 */
    WAITPAY_STATUS("B"),
    /** 部分付款 */
    PARTPAY_STATUS("C"),
    /** 已付款 */
    PAYED_STATUS("D");

    private final String type;

    BillStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
