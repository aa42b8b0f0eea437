/*
 * Immutable pair of a saved target bill's primary key and bill number; callers reload the bill
 * from its table by the key.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.pojo;

/**
 * 通用下推结果：目标单主键与单据编号。
 */
public class CommonBotpPushResult {

    private final Long billId;
    private final String billNo;

    public CommonBotpPushResult(Long billId, String billNo) {
        this.billId = billId;
        this.billNo = billNo;
    }

    public Long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }
}
