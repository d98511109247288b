/*
 * Base for work run by QueryRunner: execute runs on a worker thread and may throw, then finish
 * receives the error message or null.
 */
package com.elbenia.sflowtrend.ui.query;

import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.connection.ClientQueryController;

import java.util.Date;

public abstract class QueryTask {
	protected abstract void execute(ClientQueryController tracker) throws QueryException, ConnectionException;
    protected abstract void finish(String message);
    /**
     * The default null resets QueryRunner's last query date after the run.
     */
    protected Date getLastDate() { return null; }
}
