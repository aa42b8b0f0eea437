/*
 * Flattens a target bill into one object per entry row, keeping the row, its owning bill and an id
 * that becomes the row id when tiles are regrouped. Field access goes to the entry when the entry
 * type declares the key and to the header otherwise, so header and row fields are handled alike.
 * Copies share the bill, so a header value set through one tile is seen by every tile of that
 * bill.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;

/**
 * 平铺行：一条目标单分录行及其所属单据。
 */
public class TileDynamicObject {

    private final DynamicObject bill;
    private final DynamicObject entry;
    /**
     * Written over the entry's own id in convert2DynamicObject.
     */
    private final long id;

    public TileDynamicObject(DynamicObject bill, DynamicObject entry, long id) {
        this.bill = bill;
        this.entry = entry;
        this.id = id;
    }

    /**
     * 分录行。
     */
    public DynamicObject getEntry() {
        return entry;
    }

    /**
     * 取字段值：分录有该字段取分录，否则取单据头。
     */
    public Object getPropValue(String key) {
        return owner(key).get(key);
    }

    /**
     * 设字段值：分录有该字段设分录，否则设单据头。
     */
    public void setPropValue(String key, Object value) {
        owner(key).set(key, value);
    }

    /**
     * 复制平铺行：深拷贝分录，共用单据；newId 为 true 时生成新的全局 id。
     */
    public TileDynamicObject copy(boolean newId) {
        // Only the entry is deep-copied; a new id from DB.genGlobalLongIds keeps a split row apart
        // from the row it came from.
        return new TileDynamicObject(bill, entry.copy(), newId ? DB.genGlobalLongIds(1)[0] : id);
    }

    /**
     * 单据主组织 id。
     */
    public Long getMainOrgId() {
        // The main-org field name comes from the bill's MainEntityType; a base-data value is
        // reduced to its primary key, and a raw value is converted as is.
        Object org = bill.get(((MainEntityType) bill.getDataEntityType()).getMainOrg());
        return ObjectConverter.convert(org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org,
                Long.class, true);
    }

    /**
     * 平铺行还原为单据：按首次出现的顺序，每张单据的分录只含其平铺行，行 id 取平铺行 id。
     */
    public static List<DynamicObject> convert2DynamicObject(List<TileDynamicObject> tiles) {
        // LinkedHashMap keeps bills in the order their first tile appears.
        Map<DynamicObject, DynamicObjectCollection> entriesByBill = new LinkedHashMap<>();
        for (TileDynamicObject tile : tiles) {
            // On first sight a bill's entry collection, found by the entry type's name, is
            // cleared, so only tiles in the list remain and they appear in list order.
            DynamicObjectCollection entries = entriesByBill.computeIfAbsent(tile.bill, bill -> {
                DynamicObjectCollection collection =
                        bill.getDynamicObjectCollection(tile.entry.getDataEntityType().getName());
                collection.clear();
                return collection;
            });
            // e.g. a split copy made with newId true gets its fresh id as the stored row id here.
            tile.entry.set("id", tile.id);
            entries.add(tile.entry);
        }
        return new ArrayList<>(entriesByBill.keySet());
    }

    private DynamicObject owner(String key) {
        // Only the entry type's own properties are checked; any other key, even one the header
        // lacks, goes to the bill.
        return entry.getDataEntityType().getProperties().containsKey(key) ? entry : bill;
    }
}
