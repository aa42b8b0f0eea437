/*
 * Recomputes each tile's entry amounts from its quantity: amount from price and amountandtax from
 * priceandtax, both rounded to two places half-up, and taxamount as their difference only when
 * both exist.
 */
package kd.mpscmm.msbd.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;

/**
 * 价格算法工具。
 */
public class PriceAlgorithmHelper {

    /**
     * 按各行数量重算金额、价税合计与税额，行上没有单价的金额保持不变。
     */
    public static void batchCalcAlgorithmWithQty(List<TileDynamicObject> tiles, String qtyField) {
        for (TileDynamicObject tile : tiles) {
            BigDecimal qty = ObjectConverter.convert(tile.getPropValue(qtyField), BigDecimal.class, true);
            // Rows with no quantity keep all their amounts.
            if (qty == null) {
                continue;
            }
            DynamicObject row = tile.getEntry();
            BigDecimal amount = multiply(row, "price", qty);
            BigDecimal amountAndTax = multiply(row, "priceandtax", qty);
            if (amount != null) {
                row.set("amount", amount);
            }
            if (amountAndTax != null) {
                row.set("amountandtax", amountAndTax);
            }
            // e.g. qty 1, price 3.33 and priceandtax 3.76 give amount 3.33, amountandtax 3.76 and
            // taxamount 0.43.
            if (amount != null && amountAndTax != null) {
                row.set("taxamount", amountAndTax.subtract(amount));
            }
        }
    }

    private static BigDecimal multiply(DynamicObject row, String priceField, BigDecimal qty) {
        BigDecimal price = ObjectConverter.convert(row.get(priceField), BigDecimal.class, true);
        // A missing price yields null, so the caller leaves that amount as it was.
        return price == null ? null : price.multiply(qty).setScale(2, RoundingMode.HALF_UP);
    }
}
