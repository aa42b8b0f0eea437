/*
 * Drives CommonBotpPushService.execute end to end on the in-memory data from
 * CommonBotpPushExample.seed, loaded once for the class. Requests are written as single-quoted
 * JSON and pushed with a fixed config from demo_order billentry to demo_receipt billentry; saved
 * receipts are reloaded from the table to check quantities, amounts, statuses and base data.
 * Failures are checked through the message of the thrown KDBizException. Saved receipts pile up in
 * the shared tables, so each test checks only the results it gets back.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.CommonBotpPushConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.CommonBotpPushRequest;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.CommonBotpPushResult;

class CommonBotpPushServiceTest {

    /**
     * Picks only SO-001's first row (3 pcs of mat01, amount 10.00) through the lot number on its
     * subentry.
     */
    private static final String L1_ROW = "'matchsrc':{'billno':'SO-001','lotno':'L1'}";

    @BeforeAll
    static void seed() {
        CommonBotpPushExample.seed();
    }

    @Test
    void pushAndSaveFindsSourceRowsByHeaderEntrySubEntryNumberAndId() {
        // One plain request is expected to give one receipt, numbered with the target type as
        // prefix and saved with status A.
        List<CommonBotpPushResult> results = run("{" + L1_ROW + "}");
        assertEquals(1, results.size());
        assertTrue(results.get(0).getBillNo().startsWith("demo_receipt-"));
        assertEquals("A", bill(results.get(0)).getString("billstatus"));
        assertEquals(Arrays.asList("3"), qtys(results));
        // Header billno plus an entry material id selects SO-001's 10-pc mat02 row.
        assertEquals(Arrays.asList("10"), qtys(run("{'matchsrc':{'billno':'SO-001','material':" + id("bd_material", "mat02") + "}}")));
        // material.number mat01 matches SO-001's 3-pc row and SO-002's 48-pc row, but nothing in
        // SO-003.
        assertEquals(Arrays.asList("3", "48"), qtys(run("{'matchsrc':{'material.number':'mat01'}}")));
        // Matching on the entry quantity 48 selects SO-002 only.
        assertEquals(Arrays.asList("48"), qtys(run("{'matchsrc':{'qty':48}}")));
    }

    @Test
    void submitAndAuditMoveTheSavedBills() {
        // Submit and audit are expected to move their receipts to B and C; sorted as strings, "3C"
        // comes before "48B".
        List<CommonBotpPushResult> results = run("{'targetAction':'submit','matchsrc':{'billno':'SO-002'}}",
                "{'targetAction':'audit'," + L1_ROW + "}");
        List<String> statuses = results.stream().map(r -> rows(r).get(0).getString("qty") + bill(r).getString("billstatus"))
                .sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("3C", "48B"), statuses);
    }

    @Test
    void splitAndAssignSetsQuantityFieldsAndPrices() {
        // qty 1 splits the 3-pc row; note, material by id and partner by number are assigned,
        // nosuchfield is skipped, and amounts follow price 3.33 and priceandtax 3.76 times 1, so
        // tax is 0.43.
        List<CommonBotpPushResult> results = run("{" + L1_ROW + ",'tarbillassign':{'qty':1,'note':'n1','nosuchfield':1,"
                + "'material':" + id("bd_material", "mat02") + ",'partnertype':'bd_supplier','partner.number':'sup01'}}");
        DynamicObject row = rows(results.get(0)).get(0);
        assertEquals("1 n1 mat02 3.33 0.43 3.76", row.getString("qty") + " " + row.getString("note") + " "
                + ((DynamicObject) row.get("material")).getString("number") + " " + row.getString("amount") + " "
                + row.getString("taxamount") + " " + row.getString("amountandtax"));
        // partner is a header field, so it is checked on the bill rather than the row.
        assertEquals("sup01", ((DynamicObject) bill(results.get(0)).get("partner")).getString("number"));
    }

    @Test
    void unitConversionTurnsBoxesByNumberOrIdIntoPieces() {
        // 2 box and 1 box of mat01 become 24.00 and 12.00 pcs at 12 pcs per box, and the row's
        // unit becomes pcs.
        List<CommonBotpPushResult> results = run("{'matchsrc':{'billno':'SO-002'},'tarbillassign':{'qty':2,'unit.number':'box'}}",
                "{'matchsrc':{'billno':'SO-002'},'tarbillassign':{'qty':1,'unit':" + id("bd_unit", "box") + "}}");
        assertEquals(Arrays.asList("12.00", "24.00"), qtys(results));
        assertEquals("pcs", ((DynamicObject) rows(results.get(0)).get(0).get("unit")).getString("number"));
    }

    @Test
    void amountAdjustmentGivesTheTailToTheLastSplitRow() {
        // Splits of 1 and 2 use the 3-pc row exactly and are expected in one receipt; the last row
        // takes the tail 10.00 − 3.33 = 6.67, 0.87 and 7.54.
        List<CommonBotpPushResult> results = run("{" + L1_ROW + ",'tarbillassign':{'qty':1}}",
                "{" + L1_ROW + ",'tarbillassign':{'qty':2}}");
        List<String> amounts = rows(results.get(0)).stream().map(r -> r.getString("amount") + "/"
                + r.getString("taxamount") + "/" + r.getString("amountandtax")).collect(Collectors.toList());
        assertEquals(Arrays.asList("3.33/0.43/3.76", "6.67/0.87/7.54"), amounts);
    }

    @Test
    void inputChecksRejectBadConfigAndRequests() {
        List<CommonBotpPushRequest> valid = requests("{" + L1_ROW + "}");
        assertEquals("BotpPushConfig 不能为空。", error(() -> new CommonBotpPushService().execute(valid, null)));
        CommonBotpPushConfig noQty = config();
        // A blank master quantity field is expected to fail with a message naming the 核心字段.
        noQty.setMasterQtyField(" ");
        assertTrue(error(() -> new CommonBotpPushService().execute(valid, noQty)).contains("核心字段"));
        assertEquals("下推请求参数列表不能为空。", error(() -> run()));
        List<CommonBotpPushRequest> withNull = new ArrayList<>(valid);
        withNull.add(null);
        // The null sits at index 1 and is reported as the 2nd request, so numbering is 1-based.
        assertEquals("第2条请求不能为 null。", error(() -> new CommonBotpPushService().execute(withNull, config())));
        assertTrue(error(() -> run("{'matchsrc':{}}")).contains("第1条请求的匹配源单参数（matchsrc）不能为空"));
        // partner.number without partnertype is expected to be rejected before any push.
        assertTrue(error(() -> run("{" + L1_ROW + ",'tarbillassign':{'partner.number':'sup01'}}"))
                .contains("「partner」缺少必填的基础资料类型字段「partnertype」"));
    }

    @Test
    void failuresReportWhyNothingWasSaved() {
        assertTrue(error(() -> run("{'matchsrc':{'billno':'SO-999'}}")).startsWith("根据匹配源单参数查询不到单据"));
        // SO-003 is not audited, so its conversion is expected to fail with that bill's line in
        // the message.
        String convert = error(() -> run("{'matchsrc':{'billno':'SO-003'}}"));
        assertTrue(convert.startsWith("单据转换失败") && convert.contains("单据 SO-003：源单不存在或未审核"), convert);
        CommonBotpPushConfig noLink = config();
        noLink.setTarEntryKey("nosuchentry");
        assertTrue(error(() -> new CommonBotpPushService().execute(requests("{" + L1_ROW + "}"), noLink))
                .startsWith("找不到目标单demo_receipt分录nosuchentry对应的关联实体"));
        // An unmatched material.number leaves the mandatory material empty on two rows; the
        // expected message lists each row id in brackets with its error.
        String save = error(() -> run("{" + L1_ROW + ",'tarbillassign':{'material.number':'nomat'}}",
                "{'matchsrc':{'billno':'SO-002'},'tarbillassign':{'material.number':'nomat'}}"));
        assertTrue(save.matches("(?s)保存操作失败.*\\n\\[\\d+]\\n  字段 material 必须录入。\\n\\[\\d+]\\n  字段 material 必须录入。"), save);
    }

    @Test
    void splitTakesEqualSmallerAndLargerRowsAndOnlyWarnsOverIssue() {
        // Taking the whole 3-pc row keeps amount 10.00 through the tail adjustment instead of 3 ×
        // 3.33 = 9.99.
        List<CommonBotpPushResult> equal = run("{" + L1_ROW + ",'tarbillassign':{'qty':3}}");
        assertEquals("3 10.00", rows(equal.get(0)).get(0).getString("qty") + " " + rows(equal.get(0)).get(0).getString("amount"));
        // qty 10 over the two mat01 rows takes all 3 from SO-001 and the remaining 7 from SO-002's
        // 48.
        assertEquals(Arrays.asList("3", "7"), qtys(run("{'matchsrc':{'material.number':'mat01'},'tarbillassign':{'qty':10}}")));
        // qty 60 exceeds the 51 available; the push still succeeds and the rows keep 3 and 48.
        assertEquals(Arrays.asList("3", "48"), qtys(run("{'matchsrc':{'material.number':'mat01'},'tarbillassign':{'qty':60}}")));
    }

    @Test
    void nullActionAndSaveShareOnePush() {
        // A null action and an explicit save on two SO-001 rows are expected in one receipt with
        // two rows.
        List<CommonBotpPushResult> results = run("{" + L1_ROW + ",'tarbillassign':{'qty':1}}",
                "{'targetAction':'save','matchsrc':{'billno':'SO-001','material.number':'mat02'},'tarbillassign':{'qty':1}}");
        assertEquals(1, results.size());
        assertEquals(2, rows(results.get(0)).size());
    }

    @Test
    void splitsTakingMoreThanTheRowHoldsAreRefused() {
        // Two 2-pc splits of the 3-pc row total 4 and are refused.
        assertTrue(error(() -> run("{" + L1_ROW + ",'tarbillassign':{'qty':2}}", "{" + L1_ROW + ",'tarbillassign':{'qty':2}}"))
                .startsWith("拆分数量合计 4 超过目标单行可分配数量 3"));
    }

    private static CommonBotpPushConfig config() {
        // Both bill types share the qty, unit and material field names, so one config serves
        // source and target.
        return JSON.parseObject("{'srcBillType':'demo_order','tarBillType':'demo_receipt','srcEntryKey':'billentry',"
                + "'tarEntryKey':'billentry','masterQtyField':'qty','unitField':'unit','materialField':'material'}",
                CommonBotpPushConfig.class);
    }

    private static List<CommonBotpPushRequest> requests(String... requests) {
        return Arrays.stream(requests).map(r -> JSON.parseObject(r, CommonBotpPushRequest.class)).collect(Collectors.toList());
    }

    private static List<CommonBotpPushResult> run(String... requests) {
        return new CommonBotpPushService().execute(requests(requests), config());
    }

    private static String error(Executable executable) {
        // Fails the test unless a KDBizException is thrown, and returns its message.
        return assertThrows(KDBizException.class, executable).getMessage();
    }

    private static DynamicObject bill(CommonBotpPushResult result) {
        return DB.table("demo_receipt").get(result.getBillId());
    }

    private static List<DynamicObject> rows(CommonBotpPushResult result) {
        return bill(result).getDynamicObjectCollection("billentry");
    }

    private static List<String> qtys(List<CommonBotpPushResult> results) {
        // Quantities from every row of every result are sorted as strings, e.g. "12.00" before
        // "24.00" and "3" before "48".
        return results.stream().flatMap(r -> rows(r).stream()).map(r -> r.getString("qty")).sorted().collect(Collectors.toList());
    }

    private static Object id(String entity, String number) {
        // Looks up a seeded record's id by its number, or null if none has that number.
        return DB.table(entity).values().stream().filter(o -> number.equals(o.getString("number")))
                .findFirst().map(DynamicObject::getPkValue).orElse(null);
    }
}
