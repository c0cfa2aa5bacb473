package com.torravio.dto.management;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the platform's table: numbered records and criteria, found by name or alias.
 */
public class Table {

    private final String name;

    private final String alias;

    final Map<Integer, Record> records = new TreeMap<Integer, Record>();

    private final List<Criterion> criteria = new ArrayList<Criterion>();

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Record findRecordByNumber(Integer number) {
        return records.get(number);
    }

    public void addRecord(Record record) {
        records.put(record.getNumber(), record);
    }

    public Criterion findCriterionByAlias(String alias, String name) {
        for (Criterion criterion : criteria) {
            if (criterion.getAlias().equals(alias) && criterion.getName().equals(name)) {
                return criterion;
            }
        }
        return null;
    }

    public void addCriterion(Criterion criterion) {
        criteria.add(criterion);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Record record : records.values()) {
            for (Field field : record.fields.values()) {
                text.append(alias).append(".r").append(record.getNumber()).append('.').append(field).append('\n');
            }
        }
        for (Criterion criterion : criteria) {
            text.append(criterion).append('\n');
        }
        return text.toString();
    }
}
