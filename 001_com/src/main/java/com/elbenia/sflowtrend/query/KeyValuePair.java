/*
 * Holds one key/value entry of a table period and renders it as two indented text lines.
 */
package com.elbenia.sflowtrend.query;

/**
 * One entry of a table period: a key and its value.
 */
public class KeyValuePair<KeyType, ValueType> {

    private final KeyType key;
    private final ValueType value;

    public KeyValuePair(KeyType key, ValueType value) {
        this.key = key;
        this.value = value;
    }

    public final KeyType getKey() {
        return key;
    }

    public final ValueType getValue() {
        return value;
    }

    /**
     * Key after three spaces, then a line of six spaces and "= " before the value, each ending in
     * a newline.
     */
    public StringBuilder appendTo(StringBuilder sb) {
        return sb.append("   ").append(key).append("\n      = ").append(value).append('\n');
    }

    @Override
    public String toString() {
        return appendTo(new StringBuilder()).toString();
    }
}
