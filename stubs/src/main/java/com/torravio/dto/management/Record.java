package com.torravio.dto.management;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's record: one numbered row of a table, with its fields.
 */
public class Record {

    private final Integer number;

    final Map<String, Field> fields = new LinkedHashMap<String, Field>();

    public Record(Integer number) {
        this.number = number;
    }

    public Integer getNumber() {
        return number;
    }

    public Field findFieldByNameCreate(String name) {
        Field field = fields.get(name);
        if (field == null) {
            field = new Field(name);
            fields.put(name, field);
        }
        return field;
    }
}
