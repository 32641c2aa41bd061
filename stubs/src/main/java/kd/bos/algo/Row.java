/*
 * Stand-in for the host platform's Row: one row of a DataSet, its values read by column name
 * whatever the case of the name. A null value stays null.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Row {

    private final Map<String, Object> values = new HashMap<>();

    public Row(Map<String, Object> values) {
        values.forEach((name, value) -> this.values.put(name.toLowerCase(Locale.ROOT), value));
    }

    Object get(String name) {
        return values.get(name.toLowerCase(Locale.ROOT));
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) get(name);
    }
}
