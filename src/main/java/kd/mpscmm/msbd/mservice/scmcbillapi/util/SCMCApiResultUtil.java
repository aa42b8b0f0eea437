/*
 * Joins the conversion result's own message and one localized line per source bill report with a
 * failure message, giving that bill's number and reason, separated by \n; with nothing to report
 * the result is an empty string.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;

/**
 * 供应链接口结果工具。
 */
public class SCMCApiResultUtil {

    /**
     * 单据转换失败信息：结果消息及每张失败源单的编号与原因，每条一行。
     */
    public static String getConvertErrorMsg(ConvertOperationResult result) {
        List<String> lines = new ArrayList<>();
        if (StringUtils.isNotEmpty(result.getMessage())) {
            lines.add(result.getMessage());
        }
        // e.g. the test pushing SO-003 expects the line 单据 SO-003：源单不存在或未审核.
        for (SourceBillReport report : result.getBillReports()) {
            if (StringUtils.isNotEmpty(report.getFailMessage())) {
                lines.add(ResManager.loadKDString("单据 {0}：{1}", "SCMCApiResultUtil_0", "mpscmm-msbd-scmcapi",
                        report.getBillNo(), report.getFailMessage()));
            }
        }
        return String.join("\n", lines);
    }
}
