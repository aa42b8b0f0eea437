// Stand-in for the host platform's conversion result: the target bills and the failed source bills.
package kd.bos.entity.botp.runtime;

import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class ConvertOperationResult {

    private final List<DynamicObject> targets;
    private final List<SourceBillReport> billReports;

    public ConvertOperationResult(List<DynamicObject> targets, List<SourceBillReport> billReports) {
        this.targets = targets;
        this.billReports = billReports;
    }

    public boolean isSuccess() {
        return billReports.isEmpty();
    }

    public String getMessage() {
        return isSuccess() ? null : "下推失败，" + billReports.size() + " 张源单未能下推。";
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], IDataEntityType> loader, IDataEntityType type) {
        loader.accept(targets.toArray(), type);
        return targets;
    }
}
