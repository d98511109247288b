package com.elbenia.sflowtrend.event;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.AgentInterfaceFormatter;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The asynchronous processor for processing {@link Event}s.
 *
 * incoming {@link Event}s are added via enqueue and are processed asynchronously to
 * check they match any of the {@link EventCriteria} for the configured {@link EventAction}s;
 * the actions of matching entries are queued for processing.
 *
 * the actions are then processed asynchronously by {@link Action#execute}. each action is
 * rate limited: once the number of its pending executions reaches its limit, further events
 * for that action are discarded until all its pending executions have completed.
 */
public class ActionDispatcher {

    private static final String CREATE_EVENT_THREAD = "createEventAction";
    private static final String PROCESS_EVENT_THREAD = "processEventAction";

    /**
     * dispatches from a list of event-action pairs the correct actions
     */
    private class CriteriaMatcher extends Thread {

        private List<EventAction> actions;

        CriteriaMatcher(List<EventAction> actions) {
            super(CREATE_EVENT_THREAD);
            this.actions = actions;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    Event event = pendingEvents.take();
                    // Holds this matcher's lock so setActions cannot swap the list halfway through
                    // matching one event.
                    synchronized (this) {
                        for (EventAction action : actions) {
                            if (action.matches(event)) {
                                // The Action object is the rate limiter key, so equal actions from
                                // different EventActions share one limit.
                                Action actionClean = action.getAction();

                                // Both threads touch the limiter map, so all reads and writes of
                                // it are guarded by this lock.
                                synchronized (rateLimiters) {
                                    RateLimiter limiter = rateLimiters.get(actionClean);
                                    if (limiter == null) {
                                        limiter = new RateLimiter(actionClean.getRateLimit());
                                        rateLimiters.put(actionClean, limiter);
                                    }
                                    // Once limited, an action's events are dropped silently until
                                    // its pending runs drain; only the first overflow is logged.
                                    if (!limiter.isLimited()) {
                                        // tryAcquire returns true when the limit is reached, so
                                        // the negation queues the action while there is room.
                                        if (!limiter.tryAcquire()) {
                                            pendingActions.add(new Pair<Action, Event>(actionClean, event));
                                        }else{
                                            // reached max rate limit for this action
                                            sink.logEventDetail(false, Severity.critical, ServerResource.eventActionRateLimit, actionClean.toString());
                                        }
                                    }
                                }
                            }
                        }
                    }

                } catch (InterruptedException ex) { }
            }
        }

        synchronized void setActions(List<EventAction> actions) {
            this.actions = actions;
        }
    }

    private class ActionRunner extends Thread {
        ActionRunner() {
            super(PROCESS_EVENT_THREAD);
        }

        @Override
        public void run() {
            while (running) {
                try {
                    Pair<Action, Event> actionEvent = pendingActions.take();
                    // Actions run one at a time on this thread, so a slow action delays every
                    // action queued after it.
                    actionEvent.getFirst().execute(sink, context, actionEvent.getSecond());
                    synchronized (rateLimiters) {
                        // The limiter always exists here, because the matcher created it before
                        // queuing the pair.
                        rateLimiters.get(actionEvent.getFirst()).release();
                    }
                } catch (InterruptedException ex) {
                }
            }
        }
    }
    
    private class RateLimiter{
        private int count = 0;
        private int limit;
        private boolean limited = false;
        
        RateLimiter(int limit){
            this.limit = limit;
        }
        
        /**
         * try to acquire a count
         * @return true if the limit has been reached
         */
        boolean tryAcquire(){
            if(!limited){
                // A limit of zero or below never limits. With limit 3, the fourth acquire while
                // three are pending sets limited.
                limited = limit >0 && count >= limit;
                
                if(!limited){
                    count ++;
                }
            }
                                       
            return limited;
        }
        
        void release(){
            // Limited stays set until the count falls back to zero, not just below the limit.
            count --;
            if(count == 0){
                limited = false;
            }            
        }
        boolean isLimited(){
            return limited;
        }
    }
    
    private LocalServer sink;
    private AgentInterfaceFormatter context;

    private LinkedBlockingQueue<Event> pendingEvents = new LinkedBlockingQueue<Event>();

    private LinkedBlockingQueue<Pair<Action, Event>> pendingActions = new LinkedBlockingQueue<Pair<Action, Event>>();

    // one rate limiter per action
    private Map<Action, RateLimiter> rateLimiters = new HashMap<Action, RateLimiter>();

    private  CriteriaMatcher matcher;
    private ActionRunner runner;

    /**
     * Read by both worker threads without synchronisation; stop also interrupts them so a blocked
     * take notices the change.
     */
    private boolean running = true;

    /**
     * create an action dispatcher
     * @param sink    the sink for the event dispatcher
     * @param context an address formatter to be supplied to every actions. for extracting
     *                useful context information
     * @param actions the actions to process
     */
    ActionDispatcher(LocalServer sink, AgentInterfaceFormatter context, List<EventAction> actions) {
        this.sink = sink;
        this.context = context;

        matcher = new CriteriaMatcher(actions);
        runner = new ActionRunner();

        matcher.start();
        runner.start();
    }

    /**
     * enqueue an event to be processed
     * @param e event to process
     */
    void enqueue(Event e) {
        pendingEvents.add(e);
    }

    /**
     * replace the current registered actions
     * @param actions
     */
    void updateActions(List<EventAction> actions) {
        // Copied so later changes to the caller's list cannot affect matching in progress.
        this.matcher.setActions(new ArrayList<EventAction>(actions));
    }

    /**
     * stop all processing of actions stop any current action if possible
     */
    void stop(){
        running = false;
        matcher.interrupt();
        runner.interrupt();
    }

}
