/*
 * Runs submitted tasks one at a time, in submission order, on the wrapped executor. Each task is
 * wrapped so that when it finishes, even by throwing, it hands off to the next queued task. The
 * field active holds the task now handed to the executor, or null when idle.
 */
package com.elbenia.sflowtrend.support;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    protected final Queue<Runnable> queue = new ArrayDeque<>();
    protected final Executor executor;
    protected Runnable active;
    
    public SerialExecutor( Executor executor ) {
        this.executor = executor;
    }
    
    @Override
    public synchronized void execute(final Runnable command ) {
        queue.offer( new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        runNext();
                    }
                }
            });
        // A chain is started only when idle; otherwise the running task's finally block starts
        // this one.
        if ( active == null ) runNext();
    }
    
    protected synchronized void runNext() {
        if ((active = queue.poll()) != null) {
            executor.execute( active );
        }
    }
}
