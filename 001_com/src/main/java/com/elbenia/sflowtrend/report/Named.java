/*
 * Interface for objects whose name can be both read and replaced.
 */
package com.elbenia.sflowtrend.report;

public interface Named {
    String getName();
    void setName(String newName);
}
