/*
 * Task-level settings shared by every request in one push: source and target bill type names,
 * their entry keys, and the names of the master quantity, unit and material fields. Values arrive
 * through the setters by JSON binding, and nothing is checked here.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.pojo;

/**
 * 通用下推任务级配置：源单、目标单、分录及数量、单位、物料字段。
 */
public class CommonBotpPushConfig {

    private String srcBillType;
    private String tarBillType;
    private String srcEntryKey;
    private String tarEntryKey;
    /**
     * Names the quantity field that splits are measured by and summed on; the tests expect a blank
     * value to be rejected.
     */
    private String masterQtyField;
    private String unitField;
    /**
     * Read through TileDynamicObject.getPropValue by resolveMaterial, so it may name a header or
     * an entry field.
     */
    private String materialField;

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getTarBillType() {
        return tarBillType;
    }

    public void setTarBillType(String tarBillType) {
        this.tarBillType = tarBillType;
    }

    public String getSrcEntryKey() {
        return srcEntryKey;
    }

    public void setSrcEntryKey(String srcEntryKey) {
        this.srcEntryKey = srcEntryKey;
    }

    public String getTarEntryKey() {
        return tarEntryKey;
    }

    public void setTarEntryKey(String tarEntryKey) {
        this.tarEntryKey = tarEntryKey;
    }

    public String getMasterQtyField() {
        return masterQtyField;
    }

    public void setMasterQtyField(String masterQtyField) {
        this.masterQtyField = masterQtyField;
    }

    public String getUnitField() {
        return unitField;
    }

    public void setUnitField(String unitField) {
        this.unitField = unitField;
    }

    public String getMaterialField() {
        return materialField;
    }

    public void setMaterialField(String materialField) {
        this.materialField = materialField;
    }
}
