package com.elbenia.sflowtrend.event;

import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.NullValue;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.server.LocalizedErrorMessages;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * <p>
 * Main entry point for managing events including storing and retrieving historical events
 * as well as managing event actions (configuration only).
 * </p>
 * <p>
 * When the event manager receives events for posting it will first store them locally.
 * </p>
 */
public class EventManager
{

    private static final NullValue errorPolicy = new NullValue();

    private static final String EVENT_NODE = "event";
    
    private static final String LAST_EVENT_ID_KEY = "lastEventID";
    private static final String LAST_EVENT_ACTION_ID_KEY = "lastEventActionID";

    // event action definitions
    private static final Namespace NAMESPACE
            = Namespace.getNamespace("http://www.elbenia.com/sflowtrend/eventActions");
    private static final String ROOT_ELEMENT = "eventActions";

    private static final Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend.event");
    
    private static final TypeReference<List<EventAction>> LIST_TYPE = new TypeReference<>() {};

    private static final String BACKUP_SUFFIX = ".backup";


    /**
     * Creates an instance for managing the supplied event store.
     * 
     * @param owner access to events and server presence
     * @param preferences for persisting event identities
     * @param eventStore for persisting events and event statuses
     * @param actionsStore for persisting event actions definitions
     * @param oldActionsStore optional because migration (old name of file)
     * @param pendingEvents previous known events to post
     */
    public EventManager(LocalServer owner,
                        AggregatorSpec eventStore,
                        File actionsStore,
                        File oldActionsStore,
                        Preferences preferences,
                        List<Event> pendingEvents)
    {
        super();
        this.owner = owner;
        this.sink = eventStore;
        this.file = actionsStore;
        this.preferences = preferences.node(EVENT_NODE);
        this.store = eventStore.getEventTable();

        // Ids continue from the last value saved in preferences, so they keep increasing across
        // restarts; 0 means none has been issued yet.
        this.lastEventId = this.preferences.getLong(LAST_EVENT_ID_KEY, 0);
        this.lastEventActionId = this.preferences.getLong(LAST_EVENT_ACTION_ID_KEY, 0);
        // Actions must be loaded before the dispatcher is built, because the dispatcher receives
        // the eventActions list itself.
        this.load(oldActionsStore);
        
        // start the notification action queue
        this.actionDispatcher = new ActionDispatcher(owner,
                                                     new LocalizedErrorMessages(eventStore, Locale.getDefault()),
                                                     eventActions);
        
        // post last known events which are already logged
        synchronized (pendingEvents)
        {
            // Synchronized on the list so it cannot change while it is iterated.
            this.postAll(pendingEvents);
        }
    }

    /**
     * Posts an event, notifies the server of the change and
     * optionally dispatches the event actions locally.
     *
     * @param event the event to post
     * @param local whether to dispatch the event actions
     */
    public void post(Event event, boolean local)
    {
        postEvent(event, true, local);
    }

    /*
     * Assigns an identity to the event and stores it, optionally notifying
     * the server and dispatching the event actions.
     */
    private synchronized void postEvent(Event event, boolean toPool, boolean locally)
    {
        // Every event gets a new id even if it was posted before, such as the pending events; the
        // counter is saved right away so a restart does not reuse an id.
        event.setId(++this.lastEventId);
        this.preferences.putLong(LAST_EVENT_ID_KEY, this.lastEventId);
        
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.fine("EventManager.postEvent: posted " + event);
        
        // Each event is stored with the current time, not the time it carries.
        this.sink.add(this.store, new Date(), event, errorPolicy);

        if (toPool == true)
            this.owner.sendServerStatusChanged();

        if (locally == true)
            this.dispatch(event);
    }

    /*
     * Posts a collection of events and notifies the server once.
     */
    public void postAll(List<Event> events)
    {
        // An empty list sends no status notification; a non-empty one sends a single notification
        // instead of one per event.
        if(!events.isEmpty())
        {
            for (Event event: events)
                this.postEvent(event, false, true);

            // done, inform server that we have a new update
            this.owner.sendServerStatusChanged();
        }
    }

    private void dispatch(Event event)
    {
        this.actionDispatcher.enqueue(event);
    }

    /**
     * Returns all event actions, i.e. actions that will be executed
     * when an event occurs
     * 
     * @return a copy of all defined event actions, which can be
     *    modified without affecting the set of actions defined.
     */
    public synchronized List<EventAction> getEventActions()
    {
        return new LinkedList<EventAction>(this.eventActions);
    }

    /**
     * Adds a notification action to the set of actions that will be
     * executed when an event occurs. If the action already exists,
     * it is replaced.
     * 
     * @param eventAction the new action; an identity is assigned if it has none
     * @see EventAction#getId()
     */
    public synchronized void addEventAction(EventAction eventAction)
    {
        // if we don't have an ID yet then generate one
        if (eventAction.getId() == 0)
        {
            eventAction.setId(++this.lastEventActionId);
            this.preferences.putLong(LAST_EVENT_ACTION_ID_KEY, this.lastEventActionId);
        }
        else
            this.removeEventAction(eventAction.getId());
        
        this.eventActions.add(eventAction);
        this.saveEventActions();
    }

    /**
     * Removes an event action. If the action does not exist,
     * then this method does nothing.
     * 
     * @param actionID the identity of the action to remove
     * @return true if the action has been removed, else false.
     */
    public synchronized boolean removeEventAction(long actionID)
    {
        boolean removed = false;

        // Ids of 0 or less are never assigned, so the search is skipped for them.
        if (actionID > 0)
        {
            // Stops after the first match; ids are unique because addEventAction removes an
            // existing id before adding.
            for (Iterator<EventAction> index = this.eventActions.iterator(); 
                 index.hasNext() && !removed; )
            {
                EventAction entry = index.next();
                if (entry.getId() == actionID)
                {
                    index.remove();
                    removed = true;
                }
            }
        }

        if (removed == true)
            saveEventActions();
        
        return removed;
    }

    /*
     * Loads event definitions, If no file is found then an empty set of 
     * definitions is used. JSON definitions are tried before the older
     * XML ones.
     */
    private synchronized void load(File oldDefinitions)
    {
        // first see if we have JSON definitions
        if (this.file.canRead() == true)
            this.loadJsonEventActions();
        else if (oldDefinitions.canRead() == true)
            this.loadXmlEventActions(oldDefinitions);
    }

    /*
     * Loads definitions from XML, along with backup file.
     * 
     * @param oldDefinitions file containing XML event actions definitions
     */
    private synchronized void loadXmlEventActions(File oldDefinitions)
    {
        // An error partway through the file leaves any actions parsed so far in the list.
        eventActions.clear();
        
        try (InputStream stream = new FileInputStream(oldDefinitions))
        {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = builder.build(stream);

            Element rootElement = document.getRootElement();
            if (XmlUtil.isNamed(rootElement, ROOT_ELEMENT, NAMESPACE) == true)
            {
                for (Element child : rootElement.getChildren())
                {
                    try
                    {
                        // Invalid children are logged and skipped, so one bad action does not stop
                        // the rest from loading.
                        eventActions.add(new EventAction(child, NAMESPACE));
                    }
                    catch (IllegalNodeException error)
                    {
                        LOGGER.warning("EventManager.loadXMLEventActions: illegal node found: " + error);
                    }
                }
                // save for next time
                this.saveEventActions();
                // keep record of what we migrated for reference
                oldDefinitions.renameTo(new File(oldDefinitions.getCanonicalPath() + BACKUP_SUFFIX));
            }
            else
                LOGGER.warning("EventManager.loadXMLEventActions: illegal top-level node: " + rootElement.getQualifiedName());
        }
        catch (IOException ioError)
        {
            LOGGER.warning("EventManager.loadXMLEventActions: I/O error loading event actions: " + ioError);
        }
        catch (JDOMException jdomError)
        {
            LOGGER.warning("EventManager.loadXMLEventActions: XML error loading event actions: " + jdomError);
        }
    }

    private synchronized void loadJsonEventActions()
    {
        try
        {
            // This replaces the whole list object; on failure, the earlier empty list is kept.
            this.eventActions = this.mapper.readValue(file, LIST_TYPE);
        }
        catch (JacksonException jsonError)
        {
            LOGGER.warning("EventManager.loadJSONEventActions: I/O error loading event actions: " + jsonError);
            // keep the unreadable definitions aside so a later save does not overwrite them
            this.file.renameTo(new File(this.file.getPath() + BACKUP_SUFFIX));
        }
    }

    /*
     * Saves notification action definitions to disk when they are
     * changed.
     */
    private synchronized void saveEventActions()
    {
        try
        {
            this.mapper.writeValue(this.file, this.eventActions);
        }
        catch (JacksonException ioError)
        {
            LOGGER.severe("EventManager.saveEventActions: error saving event actions: " + ioError);
        }
        
        // Null during construction, when XML migration saves the actions before the dispatcher
        // exists.
        if (this.actionDispatcher != null)
            this.actionDispatcher.updateActions(this.eventActions);
    }

    /**
     * Stops the action dispatcher.
     */
    public void flush()
    {
        // Must not be called before construction has finished; the dispatcher is created in the
        // constructor.
        this.actionDispatcher.stop();
    }

    private AggregatorSpec sink;
    private Table<Event, NullValue> store;

    /**
     * Guarded by this object's monitor; getEventActions returns a copy, not this list.
     */
    private List<EventAction> eventActions = new LinkedList<EventAction>();
    
    private ActionDispatcher actionDispatcher;

    private LocalServer owner;

    private File file;
    private ObjectMapper mapper = SFlowTrend.createObjectMapper(null, false, true);

    private Preferences preferences;
    private long lastEventId;
    private long lastEventActionId;
}
