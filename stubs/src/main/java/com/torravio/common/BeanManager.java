package com.torravio.common;

import com.torravio.common.exception.TorravioException;

/**
 * Stand-in for the platform's value conversion: String and Integer targets are made from the
 * value's text.
 */
public final class BeanManager {

    private BeanManager() {
    }

    public static Object convertObject(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Integer.class) {
            return Integer.valueOf(value.toString().trim());
        }
        throw new TorravioException("BEAN001", "NO SE PUEDE CONVERTIR {0} A {1}", new Object[] { value, type.getName() });
    }
}
