package com.elbenia.sflowtrend.javascript;

/**
 * Tells a running script whether its job has been stopped.
 */
public interface JSTerminator {
    /**
     * Session polls this about every 10000 script instructions; true stops the script.
     */
    boolean isTerminated();
}
