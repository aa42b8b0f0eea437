// Stand-in for the host platform's query service: filters and joins the in-memory tables.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    // One row per bill, or one per entry row when a selected path starts with an entry name.
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        // Scans the in-memory table of the entity instead of querying the database, so only plain
        // fields, entry fields and dotted paths through stored objects are understood.
        String[] fields = selectFields.split(",");
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject bill : DB.table(entityName).values()) {
            String entry = null;
            for (String field : fields) {
                String head = field.trim().split("[. ]")[0];
                if (bill.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            String rowEntry = entry;
            List<DynamicObject> rows = entry == null ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                Function<String, List<Object>> valuesOf = path -> values(bill, rowEntry, row, path);
                if (!Arrays.stream(filters).allMatch(filter -> filter.test(valuesOf))) {
                    continue;
                }
                DynamicObject selected = new DynamicObject(null);
                for (String field : fields) {
                    String[] pathAndAlias = field.trim().split("\\s+as\\s+");
                    List<Object> values = valuesOf.apply(pathAndAlias[0]);
                    Object value = values.isEmpty() ? null : values.get(0);
                    selected.set(pathAndAlias[pathAndAlias.length - 1],
                            value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(selected);
            }
        }
        return result;
    }

    // Walks the path from the bill, or from the row when it starts with the row's entry, fanning out over collections.
    private static List<Object> values(DynamicObject bill, String entry, DynamicObject row, String path) {
        String[] segments = path.split("\\.");
        boolean fromRow = segments[0].equals(entry);
        List<Object> current = Collections.singletonList(fromRow ? row : bill);
        for (int i = fromRow ? 1 : 0; i < segments.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                Object child = value instanceof DynamicObject ? ((DynamicObject) value).get(segments[i]) : null;
                if (child instanceof Collection) {
                    next.addAll((Collection<?>) child);
                } else {
                    next.add(child);
                }
            }
            current = next;
        }
        return current;
    }
}
