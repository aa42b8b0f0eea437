/*
 * One push request bound from JSON: a conversion rule id, the action run on the target bill,
 * conditions that pick source rows, and values assigned to the target.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.pojo;

import java.util.Map;

/**
 * 通用下推请求：转换规则、目标操作、匹配源单条件与目标单赋值。
 */
public class CommonBotpPushRequest {

    private Long ruleId;
    /**
     * The tests use save, submit and audit, and expect a null action and save to land in the same
     * pushed bill.
     */
    private String targetAction;
    /**
     * Keys are source field paths such as billno, lotno, material, material.number or qty; the
     * tests expect an empty map to be rejected.
     */
    private Map<String, Object> matchsrc;
    /**
     * Keys are target fields; x.number keys take base-data numbers, and the quantity key sets the
     * split quantity.
     */
    private Map<String, Object> tarbillassign;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getTargetAction() {
        return targetAction;
    }

    public void setTargetAction(String targetAction) {
        this.targetAction = targetAction;
    }

    public Map<String, Object> getMatchsrc() {
        return matchsrc;
    }

    public void setMatchsrc(Map<String, Object> matchsrc) {
        this.matchsrc = matchsrc;
    }

    public Map<String, Object> getTarbillassign() {
        return tarbillassign;
    }

    public void setTarbillassign(Map<String, Object> tarbillassign) {
        this.tarbillassign = tarbillassign;
    }
}
