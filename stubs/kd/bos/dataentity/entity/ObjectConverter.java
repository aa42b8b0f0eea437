// Stand-in for the host platform's value converter: String, Long, Integer, BigDecimal and Boolean.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public class ObjectConverter {

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean nullable) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        String text = String.valueOf(value).trim();
        try {
            if (type == String.class) {
                return (T) text;
            } else if (type == Long.class) {
                return (T) Long.valueOf(new BigDecimal(text).longValueExact());
            } else if (type == Integer.class) {
                return (T) Integer.valueOf(new BigDecimal(text).intValueExact());
            } else if (type == BigDecimal.class) {
                return (T) new BigDecimal(text);
            } else if (type == Boolean.class && ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))) {
                return (T) Boolean.valueOf(text);
            }
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
        return null;
    }
}
