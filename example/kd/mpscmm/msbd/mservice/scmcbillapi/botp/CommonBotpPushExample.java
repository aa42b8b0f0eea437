/*
 * Seeds an in-memory set of bill metadata, base data and three source orders, then reads a JSON
 * file, pushes its requests through CommonBotpPushService.execute and prints each saved target
 * bill with its rows. seed must run before any push, because the push looks up the registered bill
 * types and matches source orders and base data that only it creates. Saved bills are read back
 * from DB.table by the target bill type name, and base-data fields are printed through number().
 * The test class reuses seed as its fixture.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.botp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.CommonBotpPushConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.CommonBotpPushRequest;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.CommonBotpPushResult;

/**
 * 通用下推示例（宿主一侧）：初始化内存数据，读取请求文件，执行下推并打印保存的目标单。
 */
public class CommonBotpPushExample {

    /**
     * 读取 {"config": {...}, "requests": [...]} 文件，执行下推，打印结果与每条保存的目标单行。
     */
    public static void main(String[] args) throws IOException {
        // Seeding comes first so the bill types, base data and source orders exist before the
        // requests are parsed and executed.
        seed();
        // args[0] is the path of a UTF-8 JSON file whose top level holds a config object and a
        // requests array; with no argument this throws ArrayIndexOutOfBoundsException.
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        CommonBotpPushConfig config = input.getObject("config", CommonBotpPushConfig.class);
        List<CommonBotpPushRequest> requests = input.getJSONArray("requests").toJavaList(CommonBotpPushRequest.class);
        List<CommonBotpPushResult> results;
        try {
            // A business exception from the push prints only its message and exits with status 1;
            // the return after System.exit lets the compiler treat results as assigned below.
            results = new CommonBotpPushService().execute(requests, config);
        } catch (KDBizException e) {
            System.out.println(e.getMessage());
            System.exit(1);
            return;
        }
        for (CommonBotpPushResult result : results) {
            // Each bill is reloaded by its id from the target type's table, so the printout shows
            // the stored bill rather than the result object.
            DynamicObject bill = DB.table(config.getTarBillType()).get(result.getBillId());
            System.out.printf("%s (id %d) status %s partner %s%n", result.getBillNo(), result.getBillId(),
                    bill.getString("billstatus"), number(bill.get("partner")));
            // Rows come from the entry named by tarEntryKey, the same key the push fills.
            for (DynamicObject row : bill.getDynamicObjectCollection(config.getTarEntryKey())) {
                System.out.printf("  %s qty %s %s price %s amount %s taxamount %s amountandtax %s note %s%n",
                        number(row.get("material")), row.get("qty"), number(row.get("unit")), row.get("price"),
                        row.get("amount"), row.get("taxamount"), row.get("amountandtax"), row.get("note"));
            }
        }
    }

    /**
     * 初始化内存数据：单据元数据、组织、单位、物料、单位换算、供应商及源单 SO-001、SO-002（已审核）和 SO-003（未审核）。
     */
    public static void seed() {
        // demo_order is the source bill: header billno and org, a billentry with the shared row
        // fields, and a subentry under that row holding lotno.
        MainEntityType order = new MainEntityType("demo_order", "org");
        order.addProperties(new FieldProp("billno", String.class), new BasedataProp("org", "bos_org"));
        EntryType orderEntry = new EntryType("billentry", order);
        orderEntry.addProperties(rowFields());
        EntityType subEntry = new SubEntryType("subentry", orderEntry).addProperties(new FieldProp("lotno", String.class));
        // demo_receipt is the target: header org, a partnertype text field, and partner as an
        // item-class field typed by partnertype, so assigning partner.number also needs
        // partnertype.
        MainEntityType receipt = new MainEntityType("demo_receipt", "org");
        receipt.addProperties(new BasedataProp("org", "bos_org"), new FieldProp("partnertype", String.class),
                new ItemClassProp("partner", "partnertype"));
        EntryType receiptEntry = new EntryType("billentry", receipt);
        FieldProp[] receiptFields = rowFields();
        // Index 0 is the material field and is mandatory only on the receipt; an unmatched
        // material.number leaves it empty, and the failure test expects the save to report 字段
        // material 必须录入.
        receiptFields[0].setMustInput(true);
        receiptEntry.addProperties(receiptFields).addProperties(new FieldProp("note", String.class));
        // The receipt row entry gets its link entry here; the test that points tarEntryKey at a
        // missing entry expects an error about the missing link entity.
        new LinkEntryType("billentry_lk", receiptEntry);
        MetadataServiceHelper.register(order);
        MetadataServiceHelper.register(receipt);

        DynamicObject org = save("bos_org", "number", "org01", "name", "Demo org");
        DynamicObject pcs = save("bd_unit", "number", "pcs", "precision", 2, "createorg", org);
        DynamicObject box = save("bd_unit", "number", "box", "precision", 0, "createorg", org);
        DynamicObject mat01 = save("bd_material", "number", "mat01", "createorg", org);
        DynamicObject mat02 = save("bd_material", "number", "mat02", "createorg", org);
        // One box of mat01 is 12 pcs (numerator 12 over denominator 1); the conversion test
        // expects 2 box to become 24.00 pcs and 1 box 12.00.
        save("bd_unitconv", "material", mat01, "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1,
                "createorg", org);
        save("bd_supplier", "number", "sup01", "name", "Demo supplier", "createorg", org);

        // SO-001's first row: 3 pcs of mat01, price 3.33, priceandtax 3.76, amount 10.00 and
        // amountandtax 11.30 (tax 1.30); 3 × 3.33 = 9.99 differs from 10.00, which the
        // tail-adjustment tests rely on.
        DynamicObject lot = row(orderEntry, mat01, pcs, "3", "3.33", "3.76", "10.00", "11.30");
        // Lot L1 sits only on this row, so matching lotno L1 selects exactly this one source row.
        lot.getDynamicObjectCollection("subentry").add(fill(new DynamicObject(subEntry), "lotno", "L1"));
        bill(order, "SO-001", "C", org, lot, row(orderEntry, mat02, pcs, "10", "2.00", "2.26", "20.00", "22.60"));
        bill(order, "SO-002", "C", org, row(orderEntry, mat01, pcs, "48", "1.00", "1.13", "48.00", "54.24"));
        // SO-003 has status A; the failure test expects its conversion to be refused as not
        // audited.
        bill(order, "SO-003", "A", org, row(orderEntry, mat02, pcs, "5", "2.00", "2.26", "10.00", "11.30"));
    }

    /**
     * Returns a fresh array on each call so the receipt can make its material mandatory without
     * affecting the order; material must stay at index 0.
     */
    private static FieldProp[] rowFields() {
        return new FieldProp[]{new BasedataProp("material", "bd_material"), new BasedataProp("unit", "bd_unit"),
            new FieldProp("qty", BigDecimal.class), new FieldProp("price", BigDecimal.class),
            new FieldProp("priceandtax", BigDecimal.class), new FieldProp("amount", BigDecimal.class),
            new FieldProp("taxamount", BigDecimal.class), new FieldProp("amountandtax", BigDecimal.class)};
    }

    private static DynamicObject row(EntityType entry, DynamicObject material, DynamicObject unit, String qty,
                                     String price, String priceAndTax, String amount, String amountAndTax) {
        // taxamount is derived rather than passed: amountAndTax minus amount, e.g. 11.30 − 10.00 =
        // 1.30.
        return fill(new DynamicObject(entry), "material", material, "unit", unit, "qty", new BigDecimal(qty),
                "price", new BigDecimal(price), "priceandtax", new BigDecimal(priceAndTax),
                "amount", new BigDecimal(amount), "amountandtax", new BigDecimal(amountAndTax),
                "taxamount", new BigDecimal(amountAndTax).subtract(new BigDecimal(amount)));
    }

    /**
     * Sets the header, puts the given rows into billentry, and saves under the bill type's name.
     */
    private static void bill(MainEntityType type, String billNo, String status, DynamicObject org,
                             DynamicObject... rows) {
        DynamicObject bill = fill(new DynamicObject(type), "billno", billNo, "billstatus", status, "org", org);
        bill.getDynamicObjectCollection("billentry").addAll(Arrays.asList(rows));
        save(type.getName(), bill);
    }

    /**
     * Builds a base-data record on a MainEntityType created for the entity name, with createorg as
     * its second constructor argument; values are alternating field names and values.
     */
    private static DynamicObject save(String entity, Object... values) {
        return save(entity, fill(new DynamicObject(new MainEntityType(entity, "createorg")), values));
    }

    /**
     * The result of executeOperate is not examined; the same object is returned so callers can
     * link it as base data.
     */
    private static DynamicObject save(String entity, DynamicObject object) {
        OperationServiceHelper.executeOperate("save", entity, new Object[]{object}, OperateOption.create());
        return object;
    }

    /**
     * Reads values two at a time as name and value; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String name a ClassCastException.
     */
    private static DynamicObject fill(DynamicObject object, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    /**
     * Anything that is not a DynamicObject, null included, yields null, which printf shows as
     * "null".
     */
    private static String number(Object baseData) {
        return baseData instanceof DynamicObject ? ((DynamicObject) baseData).getString("number") : null;
    }
}
