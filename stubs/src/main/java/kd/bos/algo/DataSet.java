/*
 * Stand-in for the host platform's DataSet: the rows of one query, read into memory. It is walked
 * once, like a cursor: hasNext() and iteration share one position. copy() walks the rows not yet
 * read on its own, and groupBy(...).sum(...).finish() gives one row per group with the sums.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return rows.get(next++);
            }
        };
    }

    public DataSet copy() {
        return new DataSet(rows.subList(next, rows.size()));
    }

    public Grouping groupBy(String[] fields) {
        return new Grouping(fields);
    }

    @Override
    public void close() {
    }

    /** A grouping of this data set's rows by the given fields, with the sums asked for. */
    public class Grouping {

        private final String[] fields;

        /** Alias of each sum, to the field it adds up. */
        private final Map<String, String> sums = new LinkedHashMap<>();

        private Grouping(String[] fields) {
            this.fields = fields;
        }

        public Grouping sum(String field, String alias) {
            sums.put(alias, field);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Row row : DataSet.this) {
                List<Object> key = new ArrayList<>();
                for (String field : fields) {
                    key.add(row.get(field));
                }
                Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 0; i < fields.length; i++) {
                        values.put(fields[i], k.get(i));
                    }
                    sums.keySet().forEach(alias -> values.put(alias, BigDecimal.ZERO));
                    return values;
                });
                sums.forEach((alias, field) -> {
                    BigDecimal value = row.getBigDecimal(field);
                    if (value != null) {
                        group.put(alias, ((BigDecimal) group.get(alias)).add(value));
                    }
                });
            }
            List<Row> result = new ArrayList<>();
            groups.values().forEach(values -> result.add(new Row(values)));
            return new DataSet(result);
        }
    }
}
