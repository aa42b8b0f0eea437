/*
 * Resolves request assignments against the target bill type. buildAndCreate scans every request's
 * tarbillassign for keys ending in .number, groups the numbers by the base-data entity each key
 * points to, and runs one id,number query per entity with the platform's base-data filter for the
 * org, caching the rows by number. copySplitRow then copies a tile with a new id and writes each
 * assigned value: .number keys as cached rows, base-data keys as Long ids, other keys in the
 * field's own type, and the split quantity last. The cache is filled only at build time, so
 * lookups find only numbers that appeared in the requests.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.helper.ApiParamParseHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.CommonBotpPushRequest;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;

/**
 * 通用下推字段解析工具：字段参数类型、基础资料实体、按编码缓存的基础资料与拆分行赋值。
 */
public class CommonBotpFieldResolverUtil {

    private static final Log log = LogFactory.getLog(CommonBotpFieldResolverUtil.class);

    /**
     * Marks an assignment that gives a base-data code instead of an id.
     */
    private static final String NUMBER_SUFFIX = ".number";

    private final MainEntityType tarType;

    /** 基础资料实体 -> 编码 -> 基础资料行 */
    private final Map<String, Map<String, DynamicObject>> numberCache = new HashMap<>();

    /**
     * Instances come only from buildAndCreate, so the cache is filled before any lookup.
     */
    private CommonBotpFieldResolverUtil(MainEntityType tarType) {
        this.tarType = tarType;
    }

    /**
     * 字段参数类型：基础资料返回 null（由调用方按 id 取值），其余返回字段类型的简单类名。
     */
    public static String resolveParamType(IDataEntityProperty prop) {
        // Because the null type name matches no class in ApiParamParseHelper, a base-data value
        // passed through it comes back unchanged.
        return prop instanceof BasedataProp ? null : prop.getPropertyType().getSimpleName();
    }

    /**
     * 基础资料字段的实体编码，非基础资料字段返回 null。
     */
    public static String resolveBasedataEntityId(IDataEntityProperty prop) {
        return prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null;
    }

    /**
     * 按各请求 tarbillassign 中的 "x.number" 每个实体查询一次基础资料并缓存。
     */
    public static CommonBotpFieldResolverUtil buildAndCreate(List<CommonBotpPushRequest> requests,
                                                             MainEntityType tarType, Long orgId) {
        CommonBotpFieldResolverUtil resolver = new CommonBotpFieldResolverUtil(tarType);
        Map<String, Set<String>> numbersByEntity = new LinkedHashMap<>();
        for (CommonBotpPushRequest req : requests) {
            Map<String, Object> assign = req.getTarbillassign();
            if (assign == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : assign.entrySet()) {
                // Keys without the .number suffix yield null and are not collected; for item-class
                // fields the entity comes from each request's type field, so one key can collect
                // into different entities.
                String entity = resolver.numberEntity(entry.getKey(), assign);
                // Null values are skipped and others are stringified, e.g. 12 becomes "12".
                if (entity != null && entry.getValue() != null) {
                    numbersByEntity.computeIfAbsent(entity, k -> new LinkedHashSet<>())
                            .add(String.valueOf(entry.getValue()));
                }
            }
        }
        for (Map.Entry<String, Set<String>> entry : numbersByEntity.entrySet()) {
            // The numbers go into a single in filter, combined with the base-data filter for this
            // entity and org.
            QFilter[] filters = {new QFilter("number", "in", entry.getValue().toArray()),
                BaseDataServiceHelper.getBaseDataFilter(entry.getKey(), orgId)};
            Map<String, DynamicObject> byNumber = resolver.numberCache.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
            for (DynamicObject row : QueryServiceHelper.query(entry.getKey(), "id,number", filters)) {
                // If two rows share a number, the later one replaces the earlier.
                byNumber.put(row.getString("number"), row);
            }
        }
        return resolver;
    }

    /**
     * 从缓存中按编码取基础资料，找不到返回 null。
     */
    public DynamicObject lookupByNumber(String entityId, String number) {
        // An unknown entity or number gives null; the tests expect a mandatory material left null
        // this way to fail at save.
        return numberCache.getOrDefault(entityId, Collections.emptyMap()).get(number);
    }

    /**
     * 平铺行上的物料。
     */
    public DynamicObject resolveMaterial(TileDynamicObject tile, String materialField) {
        // The cast assumes the field holds a base-data object; a raw id would throw
        // ClassCastException.
        return (DynamicObject) tile.getPropValue(materialField);
    }

    /**
     * 复制平铺行（新 id）并按 tarbillassign 赋值，最后写入数量；目标单没有的字段跳过。
     */
    public TileDynamicObject copySplitRow(TileDynamicObject tile, BigDecimal qty, Map<String, Object> assign,
                                          String qtyField) {
        // A new id keeps the split row apart from the tile it was copied from.
        TileDynamicObject row = tile.copy(true);
        for (Map.Entry<String, Object> entry : assign.entrySet()) {
            String key = entry.getKey();
            // The quantity key is skipped here and written last, so no other assignment can
            // override it.
            if (key.equals(qtyField)) {
                continue;
            }
            // The full key, .number suffix included, is looked up, while the property's own name
            // is written below; the tests expect partner.number to set partner.
            IDataEntityProperty prop = RowDataModel.findProperty(tarType, key);
            if (prop == null) {
                // Unknown keys such as the test's nosuchfield are logged and skipped without
                // failing the push.
                log.warn("copySplitRow：目标单 {} 没有字段 {}，跳过赋值", tarType.getName(), key);
                continue;
            }
            Object value;
            if (key.endsWith(NUMBER_SUFFIX)) {
                // The entity is resolved the same way as at build time, so it finds what
                // buildAndCreate cached; e.g. unit.number box yields the box unit row.
                value = lookupByNumber(numberEntity(key, assign), ObjectConverter.convert(entry.getValue(), String.class, true));
            } else if (prop instanceof BasedataProp) {
                // A plain base-data key takes an id, e.g. the test assigns material by mat02's id.
                value = ObjectConverter.convert(entry.getValue(), Long.class, true);
            } else {
                // Other fields convert to their property type, e.g. note to String; type names
                // outside the helper's list keep the raw value.
                value = ApiParamParseHelper.getRealTypeParamValue(resolveParamType(prop), entry.getValue());
            }
            // Header fields such as partnertype go to the bill shared by all of that bill's tiles.
            row.setPropValue(prop.getName(), value);
        }
        row.setPropValue(qtyField, qty);
        return row;
    }

    /**
     * "x.number" 所指基础资料的实体：多类别基础资料取其类型字段的值。
     */
    private String numberEntity(String key, Map<String, Object> assign) {
        if (!key.endsWith(NUMBER_SUFFIX)) {
            return null;
        }
        IDataEntityProperty prop = RowDataModel.findProperty(tarType, key);
        // For an item-class field the entity is the value of its type field in the same
        // assignment, e.g. partnertype bd_supplier for partner.number; without that value the
        // result is null.
        return prop instanceof ItemClassProp
                ? ObjectConverter.convert(assign.get(((ItemClassProp) prop).getTypePropName()), String.class, true)
                : resolveBasedataEntityId(prop);
    }
}
