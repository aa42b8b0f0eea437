// Stand-in for the host platform's query filter: "=" or "in" on a field path, joined with and.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    // Holds when any value found under the path matches, and every filter joined to it holds.
    public boolean test(Function<String, List<Object>> valuesOf) {
        List<Object> wanted = "in".equals(cp) ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        boolean match = valuesOf.apply(property).stream().anyMatch(v -> wanted.stream().anyMatch(w -> same(v, w)));
        return match && ands.stream().allMatch(filter -> filter.test(valuesOf));
    }

    // A base data value compares by its id, numbers by value.
    private static boolean same(Object stored, Object wanted) {
        Object actual = stored instanceof DynamicObject ? ((DynamicObject) stored).getPkValue() : stored;
        if (actual instanceof Number && wanted instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(wanted.toString())) == 0;
        }
        return Objects.equals(actual, wanted);
    }
}
