package com.torravio.dto.management;

import com.torravio.common.BeanManager;

/**
 * Stand-in for the platform's field: a name and the value it holds.
 */
public class Field {

    private final String name;

    private Object value;

    public Field(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getStringValue() {
        return (String) BeanManager.convertObject(value, String.class);
    }

    public Integer getIntegerValue() {
        return (Integer) BeanManager.convertObject(value, Integer.class);
    }

    @Override
    public String toString() {
        return name + "=" + (value instanceof byte[] ? "(" + ((byte[]) value).length + " bytes)" : value);
    }
}
