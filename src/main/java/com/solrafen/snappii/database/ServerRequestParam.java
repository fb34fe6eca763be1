/*
 * Holds one named request parameter whose name and required flag are fixed, while its value source
 * and resolved value can be set later. Equality and hash code cover all four fields, so setting a
 * value changes the hash code of an object already kept in a hash-based collection.
 */
package com.solrafen.snappii.database;

import com.google.common.base.Objects;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * A request parameter of a web service select: its value source (may hold tags to resolve)
 * and the value resolved from it.
 */
public class ServerRequestParam implements Serializable {
    private static final long serialVersionUID = -4781620736193541782L;

    private final String name;
    private String valueSource;
    private String value;
    private final boolean required;

    public ServerRequestParam(String name, String valueSource, boolean required) {
        this.name = name;
        this.valueSource = valueSource;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Optional parameters are always ready; a required one is ready only when its value is neither
     * null nor "", e.g. required with value "" gives false.
     */
    public boolean isReady() {
        return !required || StringUtils.isNotEmpty(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerRequestParam)) return false;
        ServerRequestParam that = (ServerRequestParam) o;
        // Two parameters differing only in their resolved value are not equal.
        return required == that.required && Objects.equal(name, that.name)
                && Objects.equal(valueSource, that.valueSource) && Objects.equal(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, valueSource, value, required);
    }
}
