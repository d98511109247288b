/*
 * Looks up a constant's name by index. An index at or past the end yields the first constant's
 * name.
 */
package com.elbenia.sflowtrend.support;

public class EnumNames<T extends Enum<T>> {

    private Enum<T>[] values;

    public EnumNames(Enum<T>[] values) {
        this.values = values;
    }

    public String nameAt(int index) {
        if (index < values.length) {
            return values[index].name();
        } else {
            return values[0].name();
        }
    }
}
