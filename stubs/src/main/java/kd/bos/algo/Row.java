// Stand-in of the platform's data set row: reads a flat query row.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        return values.get(field) == null ? null : values.getLong(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return values.getBigDecimal(field);
    }
}
