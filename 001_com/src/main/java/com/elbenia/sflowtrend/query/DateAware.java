/*
 * Lets a query component be handed a timestamp through one setter.
 */
package com.elbenia.sflowtrend.query;

import java.util.Date;

public interface DateAware {
    public void setDate(Date timestamp);
}
