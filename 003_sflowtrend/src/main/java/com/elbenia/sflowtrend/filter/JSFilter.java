/*
 * Evaluates a user-supplied JavaScript expression against each flow key and metric using the Rhino
 * engine. The constructor builds a Session and a JSFieldAdapter limited to the allowed attributes
 * and counters. It also publishes a Document object to scripts under the name 'document'.
 * matchesWithValue binds the current key and value into the adapter, compiles the script on its
 * first call and reuses it afterwards. It then runs the script, prints any document output and
 * turns the result into a match decision.
 */
package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.database.CounterType;
import com.elbenia.sflowtrend.database.Database;
import com.elbenia.sflowtrend.database.FlowKey;
import com.elbenia.sflowtrend.database.Metric;
import com.elbenia.sflowtrend.javascript.Document;
import com.elbenia.sflowtrend.javascript.JSFieldAdapter;
import com.elbenia.sflowtrend.javascript.JSInterruptedException;
import com.elbenia.sflowtrend.javascript.JSTerminator;
import com.elbenia.sflowtrend.javascript.Session;
import com.elbenia.sflowtrend.javascript.SimpleClassShutter;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;

/**
 * A JavaScript filter. The script is compiled on first use and run
 * for each key and value; a result that is not a boolean is reported
 * as an error and does not match.
 */

public class JSFilter extends AbstractFilter<FlowKey,Metric> {

    private static final String customFilterNameKey = "query.customFilterName";
    private static final String documentName = "document";
    private String expression;
    /**
     * Null until the first matchesWithValue call; it is then compiled once and reused for every
     * later key.
     */
    private Script compiledScript = null;
    private Session session;
    private Document document;
    private JSFieldAdapter fieldAdapter;

    private static final Logger log = Logger.getLogger("com.elbenia.sflowtrend.database.query");

    public JSFilter(
        Database database,
        String expression,
        JSTerminator terminator,
        Locale locale,
        Set<Attribute2> allowedAttributes,
        Set<CounterType> allowedCounters
        )
    {
        this.expression = expression;
        session = new Session(new SimpleClassShutter(),terminator,locale);
        fieldAdapter = new JSFieldAdapter(database,session,allowedAttributes,allowedCounters);
        // Each reflection failure is only logged at severe level, and the constructor still
        // completes.
        try {
            session.addClass(Document.class);
            document = (Document) session.newObject("Document");
            session.addObject(documentName,document);
        } catch (InvocationTargetException ex) {
            log.severe("Exception adding document to scope when creating JSFilter: "+ex);
        } catch (IllegalAccessException ex) {
            log.severe("Exception adding document to scope when creating JSFilter: "+ex);
        } catch (InstantiationException ex) {
            log.severe("Exception adding document to scope when creating JSFilter: "+ex);
        }
    }

    @Override
    public boolean matchesWithValue(FlowKey key, Metric value) throws QueryException {

        // Done before running so the script reads the fields of this key and value; the adapter is
        // instance state overwritten on every call.
        fieldAdapter.setKeyAndValue(key,value);
        try {
            if (compiledScript == null) {
                compiledScript = session.compile(expression,Localisation.getText(customFilterNameKey));
            }
            Object result = session.runScript(compiledScript);
            // Text the script wrote through 'document' is printed to standard output, and
            // document.open() is called before the next evaluation.
            String output = document.getText();
            if (output.length() > 0) {
                System.out.print("JavaScript output:\n" + output);
                document.open();
            }
            if (result instanceof Boolean) {
                return ((Boolean)result).booleanValue();
            }
            // Rhino's reportRuntimeError throws an EvaluatorException, which is a RhinoException,
            // so a non-boolean result ends in the QueryException below that names the expression.
            Context.reportRuntimeError(
                new StringBuilder().append("\"").append(result).append("\" is not a boolean").toString()
                );
        } catch (JSInterruptedException e) {
            // An interruption is reported as FilterInterruptedException, kept separate from script
            // errors.
            throw new FilterInterruptedException("JSFilter.matches");
        } catch (RhinoException e) {
            // Other script failures, at compile or run time, carry the expression and Rhino's
            // localized message.
            throw new QueryException(
                "JSFilter.matches",
                ServerResource.queryJavaScriptFilterError,
                expression,
                e.getLocalizedMessage()
                );
        }
        return false;
    }

}
