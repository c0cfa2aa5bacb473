package com.torravio.dto.management;

/**
 * Stand-in for the platform's criterion: a named value of a table, outside its records.
 */
public class Criterion {

    private final String alias;

    private final String name;

    private Object value;

    public Criterion(String alias, String name, Object value) {
        this.alias = alias;
        this.name = name;
        this.value = value;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return alias + "." + name + "=" + value;
    }
}
