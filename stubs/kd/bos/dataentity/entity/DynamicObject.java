// Stand-in for the host platform's data object: an in-memory value map of one entity type.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject {

    private final IDataEntityType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Long value = ObjectConverter.convert(get(name), Long.class, true);
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        Integer value = ObjectConverter.convert(get(name), Integer.class, true);
        return value == null ? 0 : value;
    }

    /**
     * Always reads the field named id, whereas the platform reads whichever property the type
     * declares as its primary key.
     */
    public Object getPkValue() {
        return get("id");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    // Deep copy: rows of collections are copied, referenced base data objects are shared.
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(dataEntityType);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
                value = rows;
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    // Visits this object and every row of its collections, depth first.
    public void walk(Consumer<DynamicObject> action) {
        action.accept(this);
        for (Object value : values.values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    row.walk(action);
                }
            }
        }
    }
}
