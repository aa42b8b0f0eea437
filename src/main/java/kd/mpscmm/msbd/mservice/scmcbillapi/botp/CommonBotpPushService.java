/*
 * Pushes source bills to target bills and saves them: it checks the config and the requests,
 * groups requests by target action and rule, and finds each request's source rows from its
 * matchsrc. It then runs one push per group and maps each generated target entry row back to its
 * source bill or entry through the link entity. Next it splits and assigns those rows by the
 * requested quantity, checks amounts, and runs save, then submit or audit if asked. Within a
 * group, the rows cached per request and the map from groupBySourceEntry meet through the same key
 * shape, "billId" or "billId_entryId", so buildGroupKey and groupBySourceEntry must stay in step.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.botp;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.helper.ApiParamParseHelper;
import kd.mpscmm.msbd.helper.PriceAlgorithmHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.CommonBotpPushConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.CommonBotpPushRequest;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.CommonBotpPushResult;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;
import kd.mpscmm.msbd.mservice.scmcbillapi.util.CommonBotpAmountAdjusterUtil;
import kd.mpscmm.msbd.mservice.scmcbillapi.util.CommonBotpFieldResolverUtil;
import kd.mpscmm.msbd.mservice.scmcbillapi.util.SCMCApiResultUtil;

/**
 * 通用下推服务。
 * <p>
 * 核心流程：
 * <ul>
 *   <li>下推配置集中在 {@link CommonBotpPushConfig} 的任务级配置；</li>
 *   <li>按 targetAction + ruleId 分组，每组合并为一次下推；</li>
 *   <li>按 tarbillassign 对目标单分录拆分赋值后执行保存/提交/审核。</li>
 * </ul>
 *
 */
public class CommonBotpPushService {

    private static final Log log = LogFactory.getLog(CommonBotpPushService.class);

    /** 操作参数：WF，关闭流程 */
    private static final String OPERATE_WF_KEY = "WF";

    /**
     * 执行通用下推策略
     *
     * @param requests 下推请求列表
     * @param config   任务级全局配置
     * @return 下推结果列表
     */
    public List<CommonBotpPushResult> execute(
        List<CommonBotpPushRequest> requests,
        CommonBotpPushConfig config) {
        // 1. 校验
        validateConfig(config);
        // Validation must run before grouping: the grouping lambda calls methods on each request,
        // so a null request would fail there without the localized error validateRequests gives.
        validateRequests(requests, config);

        // 2. 外层 groupby ruleId + targetAction
        //    ruleId 为 null 表示自动查询转换规则
        Map<String, List<CommonBotpPushRequest>> groups = requests.stream()
            .collect(Collectors.groupingBy(r ->
                StringUtils.defaultString(r.getTargetAction(), "save") + "_"
                    + (r.getRuleId() == null ? "auto" : r.getRuleId())
            ));

        // The group key puts a null target action as "save" and a null rule as "auto", so "submit"
        // with rule 1001 gives "submit_1001". A request with a null action and one with "save"
        // share a group. groupingBy collects into a HashMap, so groups, and the results added per
        // group, do not follow request order.
        List<CommonBotpPushResult> allResults = new ArrayList<>();

        // 3. 按组下推 -> 按源单分录分组 -> 拆分 + 赋值 -> 执行目标操作
        for (List<CommonBotpPushRequest> group : groups.values()) {
            // 3-1. 汇总多个请求的 matchsrc，合并为一次 ConvertServiceHelper.push 调用
            List<ListSelectedRow> allSelectedRows = new ArrayList<>();
            // 每个请求的匹配行缓存，避免步骤 3-6 重复查询
            Map<CommonBotpPushRequest, List<ListSelectedRow>> reqRowsCache = new HashMap<>(group.size());
            // Any request whose matchsrc finds no source row makes buildSrcSelectedRows throw,
            // which stops the whole execute before any push. The cache lets step 3-6 pick out only
            // this request's own rows later.
            for (CommonBotpPushRequest req : group) {
                List<ListSelectedRow> rows = buildSrcSelectedRows(req.getMatchsrc(), config);
                reqRowsCache.put(req, rows);
                allSelectedRows.addAll(rows);
            }

            // 3-2. 使用第一个 ruleId（同组预期一致；null 表示自动查询转换规则）
            Long ruleId = group.get(0).getRuleId();

            // 3-3. 一次推单
            List<DynamicObject> pushBills = pushBill(allSelectedRows, ruleId, config);

            // 3-4. 按 sbillId + sId 二次分组
            Map<String, List<TileDynamicObject>> billGroupMap = groupBySourceEntry(pushBills, config);

            // 3-5. 构建组级字段解析工具（循环外构建，组内各请求共享）
            MainEntityType tarType = MetadataServiceHelper.getDataEntityType(config.getTarBillType());
            // orgId comes from the first tile in the map's iteration order and stays null when the
            // push produced no mapped rows; it is shared by the whole group's resolver.
            Long orgId = null;
            if (!billGroupMap.isEmpty()) {
                TileDynamicObject firstTile = billGroupMap.values().iterator().next().get(0);
                orgId = firstTile.getMainOrgId();
            }
            CommonBotpFieldResolverUtil fieldResolver =
                    CommonBotpFieldResolverUtil.buildAndCreate(group, tarType, orgId);

            // 3-6. 逐个 request 匹配目标单、拆分赋值
            List<TileDynamicObject> allSplitTiles = new ArrayList<>();
            for (CommonBotpPushRequest req : group) {
                List<ListSelectedRow> reqRows = reqRowsCache.get(req);

                List<TileDynamicObject> tarBillList = new ArrayList<>();
                for (ListSelectedRow row : reqRows) {
                    // The key must have the same shape as the keys from groupBySourceEntry, for
                    // example bill 10 with entry 1 gives "10_1", so each request collects only the
                    // target rows pushed from its own source rows.
                    List<TileDynamicObject> tiles = billGroupMap.get(buildGroupKey(row));
                    if (tiles != null) {
                        tarBillList.addAll(tiles);
                    }
                }

                // A request whose source rows produced no target rows is skipped with a warning,
                // and the other requests in the group go on.
                if (tarBillList.isEmpty()) {
                    log.warn("未找到 matchsrc={} 对应的目标单行，跳过本条请求",
                        JSON.toJSONString(req.getMatchsrc()));
                    continue;
                }

                // 按 tarbillassign 拆分赋值
                allSplitTiles.addAll(splitAndAssign(tarBillList, req.getTarbillassign(), config, fieldResolver));
            }
            // 3-7. 源单和目标单金额校验与调整
            List<TileDynamicObject> allOriginalRows = billGroupMap.values().stream()
                    .flatMap(Collection::stream).collect(Collectors.toList());
            // The check receives every pushed row of the group, including rows no request claimed,
            // together with the split rows, so it sees both sides of each source entry.
            CommonBotpAmountAdjusterUtil.checkAndAmountAdjust(allOriginalRows, allSplitTiles, config);

            // 3-8. 保存 + targetAction
            if (!allSplitTiles.isEmpty()) {
                // The first request decides the action for the whole group; a null action reaches
                // executeOp and only save runs.
                String targetAction = group.get(0).getTargetAction();
                allResults.addAll(executeOp(allSplitTiles, targetAction, config));
            }
        }
        return allResults;
    }

    /**
     * 根据各请求 matchsrc 查询源单，构建 ListSelectedRow 列表
     * 使用 config.getSrcBillType() 为主表编码
     *
     * @param matchsrc 源单查询条件（key=字段名 或 fname.number, value=字段值或编码）
     * @param config   下推配置
     * @return 匹配到的源单行列表
     */
    private List<ListSelectedRow> buildSrcSelectedRows(Map<String, Object> matchsrc,
                                                       CommonBotpPushConfig config) {
        // 构建查询条件：key 为 fname 或 fname.number
        MainEntityType srcType = MetadataServiceHelper.getDataEntityType(config.getSrcBillType());
        // Each matchsrc entry adds one equality filter, and all of them are joined with AND.
        QFilter qFilter = null;
        for (Map.Entry<String, Object> entry : matchsrc.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            // 对无前缀单字段自动补充分录前缀（如 material -> entityentry.material）
            String qualifiedKey = resolveQualifiedFieldKey(key, srcType);
            // For a ".number" key the value is compared as a string against the referenced base
            // data's number field.
            if (qualifiedKey.endsWith(".number")) {
                // 基础资料编码：直接用编码值过滤关联实体的 number 字段
                QFilter entryFilter = new QFilter(qualifiedKey, "=", ObjectConverter.convert(val, String.class, true));
                qFilter = qFilter == null ? entryFilter : qFilter.and(entryFilter);
            } else {
                // 普通字段 或 基础资料 fname.id：通过字段类型路由取参
                IDataEntityProperty prop = RowDataModel.findProperty(srcType, key);
                if (prop != null) {
                    String paramType = CommonBotpFieldResolverUtil.resolveParamType(prop);
                    val = paramType != null
                            ? ApiParamParseHelper.getRealTypeParamValue(paramType, val)
                            : ObjectConverter.convert(val, Long.class, true);
                }
                QFilter entryFilter = new QFilter(qualifiedKey, "=", val);
                qFilter = qFilter == null ? entryFilter : qFilter.and(entryFilter);
            }
        }

        // 查询主键列表
        String selectedFields = "id as billid";
        // With an entry key set, the query returns one row per matching entry, so a bill with
        // three matching entries gives three selected rows.
        String srcEntryKey = config.getSrcEntryKey();
        if (StringUtils.isNotEmpty(srcEntryKey)) {
            selectedFields += "," + srcEntryKey + ".id as entryid";
        }
        // qFilter is only null for an empty matchsrc, which validateRequests rejects, so a real
        // filter is always applied here.
        DynamicObjectCollection rows = QueryServiceHelper.query(
            config.getSrcBillType(),
            selectedFields,
            qFilter != null ? qFilter.toArray() : new QFilter[0]
        );

        if (rows == null || rows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString(
                    "根据匹配源单参数查询不到单据，请确认参数是否正确。",
                    "SCMCBotpApiServiceImpl_6"
                , "mpscmm-msbd-scmcapi"));
        }
        // Each row keeps the bill id, and it also keeps the entry key and entry id when
        // configured, which is what buildGroupKey reads back.
        List<ListSelectedRow> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ListSelectedRow selectedRow = new ListSelectedRow();
            selectedRow.setPrimaryKeyValue(row.get("billid"));
            if (StringUtils.isNotEmpty(srcEntryKey)) {
                selectedRow.setEntryEntityKey(srcEntryKey);
                selectedRow.setEntryPrimaryKeyValue(row.get("entryid"));
            }
            result.add(selectedRow);

        }
        return result;
    }

    /**
     * 构建分组 key：billId 或 billId_entryId（主子关联时）
     */
    private String buildGroupKey(ListSelectedRow row) {
        // Bill 10 with no entry key gives "10"; bill 10 with entry 1 gives "10_1".
        StringBuilder key = new StringBuilder().append(row.getPrimaryKeyValue());
        if (StringUtils.isNotEmpty(row.getEntryEntityKey())) {
            key.append("_").append(row.getEntryPrimaryKeyValue());
        }
        return key.toString();
    }

    /**
     * 执行单据转换，返回目标单 DynamicObject 列表
     * ruleId 为 null 时不指定规则，由引擎自动查询转换规则
     */
    private List<DynamicObject> pushBill(List<ListSelectedRow> selectedRows, Long ruleId, CommonBotpPushConfig config) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(config.getSrcBillType());
        pushArgs.setTargetEntityNumber(config.getTarBillType());
        // The push is set to build and show the conversion report, so a failed result can carry
        // the error details used below.
        pushArgs.setHasRight(true);
        pushArgs.setBuildConvReport(true);
        pushArgs.setShowReport(true);
        // With no rule id set, the conversion engine picks the rule between the two bill types
        // itself.
        if (ruleId != null) {
            pushArgs.setRuleId(ruleId.toString());
        }
        pushArgs.setSelectedRows(selectedRows);

        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // Any push failure aborts the whole execute, with the engine's error text in the message.
        if (!result.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString(
                "单据转换失败：{0}",
                "BotpPushService_2",
                "mpscmm-msbd-scmcapi",
                SCMCApiResultUtil.getConvertErrorMsg(result)
            ));
        }

        MainEntityType tarType = MetadataServiceHelper.getDataEntityType(config.getTarBillType());
        // The target bills are loaded with their references filled through
        // BusinessDataReader.loadRefence, so the later steps can read base data fields on them.
        return result.loadTargetDataObjects(BusinessDataReader::loadRefence, tarType);
    }

    /**
     * 按 sbillId+sId 二次分组，建立每组 key -> 目标单分录列表 的映射。
     * 例：key=10_1   -> [saleorder10_1, saleorder10_2]
     *
     * @param pushBills 目标单列表
     * @param config    下推配置
     * @return key -> 该组内所有目标单分录行的列表
     */
    private Map<String, List<TileDynamicObject>> groupBySourceEntry(List<DynamicObject> pushBills, CommonBotpPushConfig config) {
        // 1. 确定关联实体 key
        MainEntityType tarType = MetadataServiceHelper.getDataEntityType(config.getTarBillType());
        String targetEntryKey = config.getTarEntryKey();
        // The link entity is the LinkEntryType whose parent is the configured target entry;
        // findAny takes one if several match.
        Optional<EntityType> linkTypeOptional = tarType.getAllEntities().values().stream()
                .filter(e -> e instanceof LinkEntryType && e.getParent() != null
                        && e.getParent().getName().equals(targetEntryKey))
                .findAny();
        // Without that link entity no target row can be traced to its source, so the push results
        // cannot be grouped and execution stops.
        if (!linkTypeOptional.isPresent()) {
            throw new KDBizException(ResManager.loadKDString(
                    "找不到目标单{0}分录{1}对应的关联实体，请确认转换规则已开启记录关联关系开关。",
                    "BotpPushService_3",
                    "mpscmm-msbd-scmcapi",
                    config.getTarBillType(), targetEntryKey
            ));
        }
        EntityType linkType = linkTypeOptional.get();
        String linkTypeKey = linkType.getName();
        // The link's source bill id and source entry id fields are named after the link entity
        // with "_sbillid" and "_sid" appended.
        String linkSrcBillIdKey = linkTypeKey + "_sbillid";
        String linkSrcEntryIdKey = linkTypeKey + "_sid";

        // 2. 遍历目标单，建立 sourceKey -> [TileDO(billDO+entryDO)] 映射
        Map<String, List<TileDynamicObject>> result = new HashMap<>(16);
        // Each triple of key, bill and entry is held until all are known, so that global ids can
        // be made in one batch call.
        List<Object[]> pendingItems = new ArrayList<>(16);
        for (DynamicObject pushBill : pushBills) {
            DynamicObjectCollection entryCollection = pushBill.getDynamicObjectCollection(targetEntryKey);
            for (DynamicObject entry : entryCollection) {
                DynamicObjectCollection linkCollection = entry.getDynamicObjectCollection(linkTypeKey);
                for (DynamicObject linkData : linkCollection) {
                    String srcId = StringUtils.defaultString(linkData.getString(linkSrcBillIdKey));
                    String srcEntryId = StringUtils.defaultString(linkData.getString(linkSrcEntryIdKey));
                    // A link row with no source bill id can't be matched to any request, so it is
                    // skipped with a warning.
                    if (srcId.isEmpty()) {
                        log.warn("groupBySourceEntry：目标单 {} 分录 {} 的关联源单 id 为空，该行已跳过",
                            pushBill.getPkValue(), entry.getPkValue());
                        continue;
                    }
                    // When the source entry id equals the bill id, the key is the bill id alone,
                    // matching buildGroupKey with no entry key. For example, sbillid 10 with sid
                    // 10 gives "10", and sid 1 gives "10_1".
                    String key = srcId.equals(srcEntryId) ? srcId : (srcId + "_" + srcEntryId);
                    pendingItems.add(new Object[]{key, pushBill, entry});
                }
            }
        }
        // 批量生成全局 ID，作为每个平铺行的唯一标识
        if (!pendingItems.isEmpty()) {
            // One id is made per link row, so a target entry with two link rows becomes two tiles
            // under different keys with different ids.
            long[] globalIds = DB.genGlobalLongIds(pendingItems.size());
            for (int i = 0; i < pendingItems.size(); i++) {
                Object[] item = pendingItems.get(i);
                String key = (String) item[0];
                DynamicObject pushBill = (DynamicObject) item[1];
                DynamicObject entry = (DynamicObject) item[2];
                result.computeIfAbsent(key, k -> new ArrayList<>(8))
                        .add(new TileDynamicObject(pushBill, entry, globalIds[i]));
            }
        }

        return result;
    }

    /**
     * 将单个 request 的目标单列表按 tarbillassign 拆分赋值：
     * <ul>
     *   <li>遍历目标单列表，按 qty 累减拆分</li>
     *   <li>通过 copySplitRow 逐分录赋值</li>
     *   <li>对拆分赋值的行批量按数量重算价格算法</li>
     * </ul>
     */
    private List<TileDynamicObject> splitAndAssign(List<TileDynamicObject> tarBillList,
                                               Map<String, Object> tarbillassign,
                                               CommonBotpPushConfig config,
                                               CommonBotpFieldResolverUtil fieldResolver) {
        // With nothing to assign, the pushed rows are returned as they are, with no split and no
        // price recalculation.
        if (ObjectUtils.isEmpty(tarbillassign)) {
            log.info("tarbillassign 为空，跳过拆分赋值，直接返回目标单列表");
            return tarBillList;
        }

        String qtyField = config.getMasterQtyField();
        // 按目标单行单位换算 api 数量
        Map<String, Object> assignCopy = new HashMap<>(tarbillassign);
        if (!tarBillList.isEmpty()) {
            // The first row's unit and material decide the conversion for the whole list; the
            // plain copy made above is replaced by the converted one.
            assignCopy = unitConvert(tarBillList.get(0), tarbillassign, config, fieldResolver);
        }

        // 清除单位字段的赋值，避免覆盖目标单行原有单位
        if (StringUtils.isNotEmpty(config.getUnitField())) {
            String unitPrefix = config.getUnitField();
            // Keys equal to the unit field or starting with it plus "." are removed, for example
            // "unit" and "unit.number", so the assignment keeps each row's own unit.
            assignCopy.keySet().removeIf(key -> key.equals(unitPrefix) || key.startsWith(unitPrefix + "."));
        }

        // The quantity is read after conversion, so the split below works in the target row's
        // unit.
        BigDecimal tarAssignQty = ObjectConverter.convert(assignCopy.get(qtyField), BigDecimal.class, true);
        if (tarAssignQty == null) {
            // With no quantity to split, each row is copied with its own quantity. These rows are
            // not passed to the price recalculation.
            log.info("tarbillassign 中 qty 字段（{}）为空，无需拆分，直接对目标单赋值", qtyField);
            // tarAssignQty 为 null 时无需拆分，以各行原数量赋值（避免将全量 qty 复制到每行）
            List<TileDynamicObject> assignedList = new ArrayList<>(tarBillList.size());
            for (TileDynamicObject tarObj : tarBillList) {
                BigDecimal originalQty = ObjectConverter.convert(tarObj.getPropValue(qtyField), BigDecimal.class, true);
                TileDynamicObject assignedRow = fieldResolver.copySplitRow(tarObj, originalQty, assignCopy, qtyField);
                assignedList.add(assignedRow);
            }
            return assignedList;
        }

        // Rows are taken from the front in the order collected from the request's source rows.
        // Rows not reached before the quantity runs out are left out of the result.
        Deque<TileDynamicObject> tarQueue = new LinkedList<>(tarBillList);
        List<TileDynamicObject> splitResult = new ArrayList<>();
        // 记录需要重算价格算法的目标单行（仅经过拆分赋值的行）
        List<TileDynamicObject> needCalAlgorithmList = new ArrayList<>();
        BigDecimal apiQty = tarAssignQty;

        while (apiQty.compareTo(BigDecimal.ZERO) != 0 && !tarQueue.isEmpty()) {
            TileDynamicObject tarObj = tarQueue.peekFirst();
            BigDecimal tarQty = ObjectConverter.convert(tarObj.getPropValue(qtyField), BigDecimal.class, true);

            // A row with no quantity can't take any amount and is dropped from the result.
            if (tarQty == null) {
                tarQueue.pollFirst();
                continue;
            }

            // Absolute values are compared, so negative quantities split the same way as positive
            // ones.
            int compare = tarQty.abs().compareTo(apiQty.abs());

            // For example, with row quantity 10 and api quantity 4, the split row gets 4 and a
            // remainder copy with 6 is put back at the front. The api quantity then becomes zero,
            // so the loop ends and the remainder is not returned.
            if (compare > 0) {
                // 目标单剩余量 > api 需求量：拆分当前行，剩余部分放回队首
                TileDynamicObject splitRow = fieldResolver.copySplitRow(tarObj, apiQty, assignCopy, qtyField);
                TileDynamicObject remainderRow = tarObj.copy(false);
                remainderRow.setPropValue(qtyField, tarQty.subtract(apiQty));
                tarQueue.pollFirst();
                tarQueue.addFirst(remainderRow);
                splitResult.add(splitRow);
                needCalAlgorithmList.add(splitRow);
                apiQty = BigDecimal.ZERO;
            } else if (compare == 0) {
                // 目标单剩余量 == api 需求量：整行赋值
                TileDynamicObject newRow = fieldResolver.copySplitRow(tarObj, apiQty, assignCopy, qtyField);
                tarQueue.pollFirst();
                splitResult.add(newRow);
                needCalAlgorithmList.add(newRow);
                apiQty = BigDecimal.ZERO;
            } else {
                // 目标单剩余量 < api 需求量：整行赋值，余量转下一轮
                TileDynamicObject newRow = fieldResolver.copySplitRow(tarObj, tarQty, assignCopy, qtyField);
                tarQueue.pollFirst();
                splitResult.add(newRow);
                needCalAlgorithmList.add(newRow);
                apiQty = apiQty.subtract(tarQty);
            }
        }

        // Quantity left over once all rows are used is only logged and does not stop the push.
        if (apiQty.compareTo(BigDecimal.ZERO) != 0) {
            // api 数量超出目标单行可分配数量，仅做预警
            log.warn("splitAndAssign 超发预警：字段({}) api 剩余数量 {} 超出目标单行可分配范围", qtyField, apiQty);
        }

        // 批量按数量重算价格算法（仅对经过拆分赋值的行）
        if (!needCalAlgorithmList.isEmpty()) {
            // Prices are recalculated from the new quantity on split rows only; pushed rows that
            // no request assigned are left as they were.
            PriceAlgorithmHelper.batchCalcAlgorithmWithQty(needCalAlgorithmList, qtyField);
        }
        return splitResult;
    }

    /**
     * 针对配置了单位字段的场景：
     * api 传入的单位与目标单行单位不一致时，将 api 数量换算为目标单行单位下的数量，确保拆分逻辑使用的是同一单位的数量
     * @param tileObj 单据行信息
     * @param tarbillassign api传入的值
     * @param config 配置类
     * @param fieldResolver 字段解析工具
     * @return 转换后数量的tarbillassign
     */
    private Map<String, Object> unitConvert(TileDynamicObject tileObj, Map<String, Object> tarbillassign, CommonBotpPushConfig config, CommonBotpFieldResolverUtil fieldResolver) {
        // 1. 获取目标单行单位与tarbillassign的单位和数量
        Map<String, Object> assignCopy = new HashMap<>(tarbillassign);
        // 没有单位字段直接退出
        if (config.getUnitField() == null || config.getMaterialField() == null) {
            // Both the unit field and the material field must be configured; otherwise the
            // quantity passes through unchanged.
            return assignCopy;
        }
        String unitField = config.getUnitField();
        // 目标单行单位，从平铺行中读取
        DynamicObject tarRowUnit = (DynamicObject) tileObj.getPropValue(unitField);
        // api 传入的单位：优先按 id 取，取不到再按编码查找
        Long apiUnitId = ObjectConverter.convert(tarbillassign.get(unitField), Long.class, true);
        if (apiUnitId == null) {
            Object numberVal = tarbillassign.get(unitField + ".number");
            if (numberVal != null) {
                // 复用已构建的字段解析工具缓存
                MainEntityType tarType = MetadataServiceHelper.getDataEntityType(config.getTarBillType());
                IDataEntityProperty unitProp = RowDataModel.findProperty(tarType, unitField);
                String unitEntityId = CommonBotpFieldResolverUtil.resolveBasedataEntityId(unitProp);
                if (unitEntityId != null) {
                    String number = ObjectConverter.convert(numberVal, String.class, true);
                    DynamicObject unitRefObj = fieldResolver.lookupByNumber(unitEntityId, number);
                    if (unitRefObj != null) {
                        apiUnitId = (Long) unitRefObj.getPkValue();
                    } else {
                        log.warn("unitConvert：单位编码 '{}' 在缓存中未找到（实体={}），跳过换算", number, unitEntityId);
                    }
                }
            }
        }
        // The material is needed because the unit conversion rate is read per material.
        DynamicObject material = fieldResolver.resolveMaterial(tileObj, config.getMaterialField());
        BigDecimal tarAssignQty = ObjectConverter.convert(tarbillassign.get(config.getMasterQtyField()), BigDecimal.class, true);
        // With no quantity given there is nothing to convert, and the copy is returned as is.
        if (tarAssignQty == null) {
            return assignCopy;
        }
        BigDecimal splitQty = tarAssignQty;
        // 2. 目标单行和api中传入的单位不一致，进行单位换算
        if (tarRowUnit != null && apiUnitId != null && !tarRowUnit.getPkValue().equals(apiUnitId) && material != null) {
            DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long)material.getPkValue(),
                    apiUnitId, (Long)tarRowUnit.getPkValue());
            // A missing rate, or a zero numerator or denominator, would give no usable result, so
            // the original quantity is kept and a warning logged.
            if (muConv == null || muConv.getInt("numerator") == 0 || muConv.getInt("denominator") == 0) {
                log.warn("物料{}的单位{}→{}换算关系不存在，将使用原始数量进行拆分", material.getPkValue(), apiUnitId, tarRowUnit.getPkValue());
            } else {
                int precision = tarRowUnit.getInt("precision");
                int precisionAccount = tarRowUnit.getInt("precisionaccount");
                if (precision == 0) {
                    log.warn("unitConvert：计量单位 {} 的 precision=0，换算结果将截断为整数", tarRowUnit.getPkValue());
                }
                // The quantity is multiplied by the numerator and divided by the denominator at
                // the target unit's precision. For example, 2 × 12 / 1 at precision 2 gives 24.00,
                // and precision 0 would drop all decimals.
                splitQty = tarAssignQty.multiply(new BigDecimal(muConv.getInt("numerator")))
                        .divide(new BigDecimal(muConv.getInt("denominator")), precision,
                                resolvePrecisionMode(precisionAccount));
            }
        }
        // The quantity is always written back, converted or not, so the caller's split reads this
        // value.
        assignCopy.put(config.getMasterQtyField(), splitQty);
        return assignCopy;
    }

    /**
     * 执行目标操作：save / submit / audit
     * 若任意节点失败则立即抛异常，不继续执行后续操作
     */
    private List<CommonBotpPushResult> executeOp(
            List<TileDynamicObject> splitTiles,
            String targetAction,
            CommonBotpPushConfig config
    ) {
        // The split tiles are turned back into target bills, and their references are reloaded
        // before save because the split assigned new field values.
        List<DynamicObject> bills = TileDynamicObject.convert2DynamicObject(splitTiles);
        // 重新加载引用数据
        BusinessDataReader.loadRefence(
            bills.toArray(), MetadataServiceHelper.getDataEntityType(config.getTarBillType())
        );
        // One option object is shared by save, submit and audit, so the same flags apply to all
        // three steps.
        OperateOption option = buildOperateOption();
        // 1. 保存
        OperationResult saveResult = OperationServiceHelper.executeOperate(
                "save", config.getTarBillType(), bills.toArray(new DynamicObject[0]), option);
        if (!saveResult.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString(
                    "保存操作失败，无法继续执行后续操作。{0}",
                    "BotpPushService_0",
                    "mpscmm-msbd-scmcapi",
                    buildOperateErrMsg(saveResult)));
        }
        // Only bills that saved go on to submit, and only bills that submitted go on to audit.
        List<Object> succeedIds = saveResult.getSuccessPkIds();
        // 2. 提交（当 targetAction 为 submit 或 audit 时执行）
        if ("submit".equals(targetAction) || "audit".equals(targetAction)) {
            OperationResult submitResult = OperationServiceHelper.executeOperate(
                    "submit", config.getTarBillType(), succeedIds.toArray(), option);
            if (!submitResult.isSuccess()) {
                throw new KDBizException(ResManager.loadKDString(
                        "提交操作失败。{0}",
                        "BotpPushService_1",
                        "mpscmm-msbd-scmcapi",
                        buildOperateErrMsg(submitResult)));
            }
            succeedIds = submitResult.getSuccessPkIds();
        }

        // 3. 审核（仅 targetAction 为 audit 时执行）
        if ("audit".equals(targetAction)) {
            OperationResult auditResult = OperationServiceHelper.executeOperate(
                    "audit", config.getTarBillType(), succeedIds.toArray(), option);
            if (!auditResult.isSuccess()) {
                throw new KDBizException(ResManager.loadKDString(
                        "审核操作失败，审核未成功。{0}",
                        "BotpPushService_10",
                        "mpscmm-msbd-scmcapi",
                        buildOperateErrMsg(auditResult)));
            }
            succeedIds = auditResult.getSuccessPkIds();
            // A null audit id list is treated as empty, so the empty check below doesn't fail.
            if (succeedIds == null) {
                succeedIds = Collections.emptyList();
            }
        }

        // When no bill got through, the bill numbers are not queried.
        if (succeedIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Bill numbers are read back after the operations, since they may be set during save.
        DynamicObjectCollection savedBills = QueryServiceHelper.query(
                config.getTarBillType(),
                "id,billno",
                new QFilter("id", "in", succeedIds.toArray()).toArray()
        );
        Map<Long, String> billnoMap = new HashMap<>(savedBills.size());
        for (DynamicObject savedBill : savedBills) {
            billnoMap.put(savedBill.getLong("id"), savedBill.getString("billno"));
        }
        // Results follow the order of the last successful id list; billno is null for an id the
        // query didn't return.
        return succeedIds.stream()
                .map(id -> {
                    Long billId = ObjectConverter.convert(id, Long.class, true);
                    return new CommonBotpPushResult(billId, billnoMap.get(billId));
                })
                .collect(Collectors.toList());
    }

    /**
     * 从操作结果中提取完整错误信息：按单据主键汇总每条明细的具体原因，合并为一条消息。
     * 格式：原始消息\n[pk]\n  明细消息...
     */
    private String buildOperateErrMsg(OperationResult result) {
        // For example, message "failed" with errors on pk 100 ("A", "B") and on a null pk ("C")
        // gives "failed\n[100]\n  A\n  B\n\n  C". LinkedHashMap keeps primary keys in first-seen
        // order.
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        String msg = result.getMessage();
        if (errors == null || errors.isEmpty()) {
            return msg != null ? msg : "";
        }
        Map<Object, List<String>> grouped = new LinkedHashMap<>();
        for (IOperateInfo info : errors) {
            Object pk = info.getPkValue();
            grouped.computeIfAbsent(pk, k -> new ArrayList<>()).add(info.getMessage());
        }
        StringBuilder sb = new StringBuilder();
        sb.append(msg != null ? msg : "");
        for (Map.Entry<Object, List<String>> entry : grouped.entrySet()) {
            Object pk = entry.getKey();
            List<String> msgs = entry.getValue();
            sb.append('\n');
            if (pk != null) {
                sb.append('[').append(pk).append(']');
            }
            for (String m : msgs) {
                sb.append("\n  ").append(m);
            }
        }
        return sb.toString();
    }

    /**
     * 构建单据操作参数
     */
    private OperateOption buildOperateOption() {
        // The WF flag is set through the class constant; the other flags go in as literal variable
        // names.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue(OPERATE_WF_KEY, "false");
        option.setVariableValue("ignoreValidation", "true");
        option.setVariableValue("billrelupdate", "1");
        return option;
    }

    /**
     * Only these four fields are required; the source entry key, unit field and material field are
     * optional and are checked where they are used.
     */
    private void validateConfig(CommonBotpPushConfig config) {
        if (config == null) {
            throw new KDBizException(ResManager.loadKDString(
                "BotpPushConfig 不能为空。",
                "BotpPushService_4",
                "mpscmm-msbd-scmcapi"
            ));
        }
        if (StringUtils.isBlank(config.getSrcBillType())
            || StringUtils.isBlank(config.getTarBillType())
            || StringUtils.isBlank(config.getTarEntryKey())
            || StringUtils.isBlank(config.getMasterQtyField())) {
            throw new KDBizException(ResManager.loadKDString(
                "BotpPushConfig 核心字段（srcBillType/tarBillType/tarEntryKey/masterQtyField）不能为空。",
                "BotpPushService_5",
                "mpscmm-msbd-scmcapi"
            ));
        }
    }

    private void validateRequests(List<CommonBotpPushRequest> requests, CommonBotpPushConfig config) {
        if (ObjectUtils.isEmpty(requests)) {
            throw new KDBizException(ResManager.loadKDString(
                "下推请求参数列表不能为空。",
                "BotpPushService_6",
                "mpscmm-msbd-scmcapi"
            ));
        }
        // The target type is loaded lazily, once, and only when some request carries
        // tarbillassign.
        MainEntityType tarType = null;
        for (int i = 0; i < requests.size(); i++) {
            CommonBotpPushRequest req = requests.get(i);
            if (req == null) {
                throw new KDBizException(ResManager.loadKDString(
                    "第{0}条请求不能为 null。",
                    "BotpPushService_8",
                    "mpscmm-msbd-scmcapi",
                    i + 1
                ));
            }
            if (ObjectUtils.isEmpty(req.getMatchsrc())) {
                throw new KDBizException(ResManager.loadKDString(
                    "第{0}条请求的匹配源单参数（matchsrc）不能为空。",
                    "BotpPushService_7",
                    "mpscmm-msbd-scmcapi",
                    i + 1
                ));
            }
            // 校验多类别基础资料字段的类型字段存在性
            if (!ObjectUtils.isEmpty(req.getTarbillassign())) {
                Map<String, Object> tarbillassign = req.getTarbillassign();
                for (String field : tarbillassign.keySet()) {
                    // A ".number" key is checked as its base field, so "supplier.number" is looked
                    // up as "supplier".
                    String actualField = field.endsWith(".number") ? field.substring(0, field.lastIndexOf(".")) : field;
                    if (tarType == null) {
                        tarType = MetadataServiceHelper.getDataEntityType(config.getTarBillType());
                    }
                    IDataEntityProperty prop = RowDataModel.findProperty(tarType, actualField);
                    // For a multi-class base data field, the type field it names must also be in
                    // the same tarbillassign with a non-empty value; otherwise the request number
                    // and both field names are reported.
                    if (prop instanceof ItemClassProp) {
                        String typePropName = ((ItemClassProp) prop).getTypePropName();
                        Object typeVal = tarbillassign.get(typePropName);
                        if (ObjectUtils.isEmpty(typeVal)) {
                            throw new KDBizException(ResManager.loadKDString(
                                    "第{0}条请求的tarbillassign中，多类别基础资料字段「{1}」缺少必填的基础资料类型字段「{2}」，请补充传入。",
                                    "BotpPushService_9",
                                    "mpscmm-msbd-scmcapi",
                                    i + 1, actualField, typePropName
                            ));
                        }
                    }
                }
            }
        }
    }

    /**
     * 精度处理方式转换为 BigDecimal 舍入模式
     * 2 -> ROUND_DOWN，3 -> ROUND_UP，其余 -> ROUND_HALF_UP
     */
    private int resolvePrecisionMode(int precisionAccount) {
        // These are the legacy int constants used by BigDecimal.divide with a scale. For example,
        // 1.001 at scale 2 gives 1.00 under mode 2, 1.01 under mode 3 and 1.00 otherwise.
        switch (precisionAccount) {
            case 2:
                return BigDecimal.ROUND_DOWN;
            case 3:
                return BigDecimal.ROUND_UP;
            default:
                return BigDecimal.ROUND_HALF_UP;

        }
    }

    /**
     * 将无前缀的单字段补充分录前缀，使其构成有效的全限定字段名供 QueryServiceHelper 正常 join 查询。
     * 例：material → entityentry.material（分录字段用 分录名.字段名）
     * 子分录字段用 分录名.子分录名.字段名
     *
     * @param fieldKey 用户传入的字段键（fname 或 fname.number）
     * @param srcType  源单实体类型
     * @return 可用于 QFilter 的全限定字段名
     */
    private String resolveQualifiedFieldKey(String fieldKey, MainEntityType srcType) {
        // The ".number" suffix is removed before the property lookup and added back at the end.
        boolean hasNumberSuffix = fieldKey.endsWith(".number");
        String baseKey = hasNumberSuffix ? fieldKey.substring(0, fieldKey.lastIndexOf(".")) : fieldKey;
        IDataEntityProperty prop = RowDataModel.findProperty(srcType, baseKey);
        // A key with no known property is returned unchanged, so the query decides how to treat
        // it.
        if (prop == null) {
            return fieldKey;
        }
        String qualifiedBase;
        IDataEntityType parent = prop.getParent();
        // A subentry field gets both the entry name and the subentry name as a prefix, and the
        // prefix check stops a key that already has it from getting it twice.
        if (parent instanceof SubEntryType) {
            String subEntryKey = parent.getName();
            String entryKey = parent.getParent().getName();
            String prefix = entryKey + "." + subEntryKey + ".";
            qualifiedBase = baseKey.startsWith(prefix) ? baseKey : (prefix + baseKey);
        } else if (parent instanceof EntryType) {
            // An entry field named "material" in entry "entryentity" becomes
            // "entryentity.material", and "material.number" becomes "entryentity.material.number".
            String prefix = parent.getName() + ".";
            qualifiedBase = baseKey.startsWith(prefix) ? baseKey : (prefix + baseKey);
        } else {
            // Header fields need no prefix and are kept as given.
            qualifiedBase = baseKey;
        }
        return hasNumberSuffix ? qualifiedBase + ".number" : qualifiedBase;
    }
}
