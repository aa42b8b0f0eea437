// Stand-in for the host platform's database: global ids and one in-memory table per entity number.
package kd.bos.db;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.incrementAndGet();
        }
        return ids;
    }

    // The rows of one entity, id -> object, in the order they were stored.
    public static Map<Object, DynamicObject> table(String entityNumber) {
        return TABLES.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>());
    }
}
