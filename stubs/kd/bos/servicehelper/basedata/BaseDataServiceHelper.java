// Stand-in for the host platform's base data service: unit conversion rates and the org filter.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("material", "=", materialId)
                .and(new QFilter("srcunit", "=", srcUnitId))
                .and(new QFilter("desunit", "=", desUnitId));
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_unitconv",
                "id,material,srcunit,desunit,numerator,denominator", filter.toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Ignores the entity number and matches createorg only, whereas the platform builds this
     * filter from the entity's base data control strategy.
     */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
