// Stand-in for the host platform's conversion engine: copies same-named fields and writes link rows.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ConvertServiceHelper {

    private static final List<String> NOT_COPIED = Arrays.asList("id", "billno", "billstatus");

    // One target bill per selected source bill, one row in its first entry per selected source row.
    public static ConvertOperationResult push(PushArgs args) {
        // No conversion rule is read here: the rule id, right check and report flags set on the
        // arguments are ignored, whereas the platform's push maps fields and rows as its
        // configured conversion rule says.
        MainEntityType srcType = MetadataServiceHelper.getDataEntityType(args.getSourceEntityNumber());
        MainEntityType tarType = MetadataServiceHelper.getDataEntityType(args.getTargetEntityNumber());
        EntityType tarEntry = firstEntry(tarType);
        EntityType link = tarType.getAllEntities().values().stream()
                .filter(e -> e instanceof LinkEntryType && e.getParent() == tarEntry).findFirst().orElse(null);
        Map<Object, List<ListSelectedRow>> bySource = args.getSelectedRows().stream().collect(
                Collectors.groupingBy(ListSelectedRow::getPrimaryKeyValue, LinkedHashMap::new, Collectors.toList()));
        List<DynamicObject> targets = new ArrayList<>();
        List<SourceBillReport> reports = new ArrayList<>();
        for (Map.Entry<Object, List<ListSelectedRow>> selection : bySource.entrySet()) {
            DynamicObject source = DB.table(args.getSourceEntityNumber()).get(selection.getKey());
            if (source == null || !"C".equals(source.getString("billstatus"))) {
                reports.add(new SourceBillReport(source == null ? String.valueOf(selection.getKey())
                        : source.getString("billno"), "源单不存在或未审核，不能下推。"));
                continue;
            }
            String entryKey = selection.getValue().get(0).getEntryEntityKey();
            boolean byEntry = StringUtils.isNotEmpty(entryKey);
            Set<Object> entryIds = selection.getValue().stream()
                    .map(ListSelectedRow::getEntryPrimaryKeyValue).collect(Collectors.toSet());
            DynamicObject target = copyFields(source, tarType);
            for (DynamicObject sourceRow : source.getDynamicObjectCollection(
                    byEntry ? entryKey : firstEntry(srcType).getName())) {
                if (byEntry && !entryIds.contains(sourceRow.getPkValue())) {
                    continue;
                }
                DynamicObject row = copyFields(sourceRow, tarEntry);
                if (link != null) {
                    DynamicObject linkRow = new DynamicObject(link);
                    linkRow.set(link.getName() + "_sbillid", source.getPkValue());
                    linkRow.set(link.getName() + "_sid", byEntry ? sourceRow.getPkValue() : source.getPkValue());
                    row.getDynamicObjectCollection(link.getName()).add(linkRow);
                }
                target.getDynamicObjectCollection(tarEntry.getName()).add(row);
            }
            targets.add(target);
        }
        return new ConvertOperationResult(targets, reports);
    }

    private static EntityType firstEntry(MainEntityType type) {
        return type.getAllEntities().values().stream().filter(e -> e.getParent() == type).findFirst().orElse(null);
    }

    private static DynamicObject copyFields(DynamicObject source, EntityType type) {
        DynamicObject copy = new DynamicObject(type);
        copy.set("id", DB.genGlobalLongIds(1)[0]);
        for (String name : type.getProperties().keySet()) {
            if (!NOT_COPIED.contains(name) && source.get(name) != null) {
                copy.set(name, source.get(name));
            }
        }
        return copy;
    }
}
