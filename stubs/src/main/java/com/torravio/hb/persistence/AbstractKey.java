package com.torravio.hb.persistence;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Stand-in for the platform's entity keys: two keys are equal when all their fields are.
 */
public abstract class AbstractKey implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
