/*
 * Checks split rows against the pushed rows they came from and settles rounding tails. Originals
 * are indexed by entry primary key, and splits are grouped by the same key in first-seen order;
 * groups with no original are skipped. A group whose quantities exceed the original aborts with a
 * business exception. A group that uses exactly the original's quantity has its last row take each
 * amount field minus the earlier splits, so the totals equal the original.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.CommonBotpPushConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;

/**
 * 下推行与拆分行的金额校验与尾差调整工具。
 */
public class CommonBotpAmountAdjusterUtil {

    private static final String[] AMOUNT_FIELDS = {"amount", "taxamount", "amountandtax"};

    /**
     * 拆分行按分录主键对应下推行：拆分数量超过下推行数量时报错；恰好用完时由最后一条拆分行承担金额尾差。
     */
    public static void checkAndAmountAdjust(List<TileDynamicObject> originalRows, List<TileDynamicObject> splitRows,
                                            CommonBotpPushConfig config) {
        String qtyField = config.getMasterQtyField();
        Map<Object, TileDynamicObject> originals = new HashMap<>();
        for (TileDynamicObject row : originalRows) {
            // When two originals share a key, the first one wins.
            originals.putIfAbsent(row.getEntry().getPkValue(), row);
        }
        Map<Object, List<TileDynamicObject>> splitsByEntry = splitRows.stream().collect(Collectors.groupingBy(
                row -> row.getEntry().getPkValue(), LinkedHashMap::new, Collectors.toList()));
        for (Map.Entry<Object, List<TileDynamicObject>> group : splitsByEntry.entrySet()) {
            TileDynamicObject original = originals.get(group.getKey());
            if (original == null) {
                continue;
            }
            List<TileDynamicObject> splits = group.getValue();
            // Quantities compare by absolute value, so negative rows are checked the same way as
            // positive ones.
            BigDecimal originalQty = sum(Collections.singletonList(original), qtyField).abs();
            BigDecimal splitQty = sum(splits, qtyField).abs();
            int compare = splitQty.compareTo(originalQty);
            // e.g. splits of 2 and 2 against a 3-pc row give 4 > 3 and stop the whole push with
            // this message.
            if (compare > 0) {
                throw new KDBizException(ResManager.loadKDString(
                        "拆分数量合计 {0} 超过目标单行可分配数量 {1}，请检查请求数量。",
                        "CommonBotpAmountAdjusterUtil_0",
                        "mpscmm-msbd-scmcapi",
                        splitQty.toPlainString(), originalQty.toPlainString()));
            }
            // e.g. a 3-pc row with amount 10.00 split as 1 and 2: the first keeps 3.33 from price
            // × qty and the last gets 10.00 − 3.33 = 6.67, tax 1.30 − 0.43 = 0.87 and total 11.30
            // − 3.76 = 7.54; splits that use less than the whole row are left unadjusted.
            if (compare == 0) {
                TileDynamicObject last = splits.get(splits.size() - 1);
                for (String field : AMOUNT_FIELDS) {
                    BigDecimal total = ObjectConverter.convert(original.getPropValue(field), BigDecimal.class, true);
                    // Amount fields missing on the original keep their computed values on the last
                    // split.
                    if (total != null) {
                        last.setPropValue(field, total.subtract(sum(splits.subList(0, splits.size() - 1), field)));
                    }
                }
            }
        }
    }

    /**
     * Null values are dropped, so an empty list or all-null values sum to zero.
     */
    private static BigDecimal sum(List<TileDynamicObject> rows, String field) {
        return rows.stream()
                .map(row -> ObjectConverter.convert(row.getPropValue(field), BigDecimal.class, true))
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
