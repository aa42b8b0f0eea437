// Stand-in for the host platform's operation service: save, submit and audit on the in-memory tables.
package kd.bos.servicehelper.operation;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;

public class OperationServiceHelper {

    /**
     * The option argument is ignored in this stub, whereas the platform's helper passes it into
     * the operation, where its settings can change how the operation runs.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber,
                                                 Object[] dataEntities, OperateOption option) {
        Map<Object, DynamicObject> table = DB.table(entityNumber);
        OperationResult result = new OperationResult();
        for (Object data : dataEntities) {
            if ("save".equals(operationKey)) {
                save(table, entityNumber, (DynamicObject) data, result);
                continue;
            }
            // submit moves A to B, audit B to C; a bill in another state is an error.
            boolean submit = "submit".equals(operationKey);
            Object pk = data instanceof DynamicObject ? ((DynamicObject) data).getPkValue() : data;
            DynamicObject bill = table.get(pk);
            if (bill == null || !(submit ? "A" : "B").equals(bill.getString("billstatus"))) {
                result.addError(pk, operationKey + "：单据状态不允许执行此操作。");
            } else {
                bill.set("billstatus", submit ? "B" : "C");
                result.getSuccessPkIds().add(pk);
            }
        }
        return result;
    }

    private static void save(Map<Object, DynamicObject> table, String entityNumber, DynamicObject bill,
                             OperationResult result) {
        Set<String> missing = new LinkedHashSet<>();
        bill.walk(obj -> {
            if (obj.getPkValue() == null) {
                obj.set("id", DB.genGlobalLongIds(1)[0]);
            }
            for (IDataEntityProperty prop : obj.getDataEntityType().getProperties().values()) {
                if (((FieldProp) prop).isMustInput() && ObjectUtils.isEmpty(obj.get(prop.getName()))) {
                    missing.add(prop.getName());
                }
            }
        });
        for (String field : missing) {
            result.addError(bill.getPkValue(), "字段 " + field + " 必须录入。");
        }
        if (!missing.isEmpty()) {
            return;
        }
        if (StringUtils.isEmpty(bill.getString("billno"))) {
            bill.set("billno", entityNumber + "-" + (table.size() + 1));
        }
        if (StringUtils.isEmpty(bill.getString("billstatus"))) {
            bill.set("billstatus", "A");
        }
        table.put(bill.getPkValue(), bill);
        result.getSuccessPkIds().add(bill.getPkValue());
    }
}
