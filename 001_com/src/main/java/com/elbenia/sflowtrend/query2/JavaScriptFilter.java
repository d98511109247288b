/*
 * Evaluates a user script as a boolean filter over each key and its counter cursor. The
 * constructor builds a scripting session with a class shutter and terminator and publishes a
 * Document under the name "document". Each matchesWithValue call points the field adapter at the
 * current key and value, compiles the script on first use, runs it and flushes any text it wrote,
 * then turns the result or a Rhino failure into a boolean or a query exception.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.javascript.Document;
import com.elbenia.sflowtrend.javascript.JSFieldAdapter;
import com.elbenia.sflowtrend.javascript.JSInterruptedException;
import com.elbenia.sflowtrend.javascript.JSTerminator;
import com.elbenia.sflowtrend.javascript.Session;
import com.elbenia.sflowtrend.javascript.SimpleClassShutter;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;

public class JavaScriptFilter extends AbstractFilter<ValueSource, Cursor> {
	private static final String DOCUMENT_VAR = "document";
	private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.database.query");

	private String script;
	private Session session;
	private Document document;
    private Script compiledScript = null;
    private JSFieldAdapter fieldAdapter;
    private Locale locale;

	public JavaScriptFilter(AggregatorSpec aggregatorSpec, String script, JSTerminator terminator,
			Locale locale, Set<SFlowField> filterFields, Set<ValueField> filterValues) {
		this.script = script;
		this.locale = locale;
		this.session = new Session(new SimpleClassShutter(), terminator, locale);

		// The adapter is created with the session, locale and the given filter fields and values;
		// matchesWithValue hands it each key and cursor before the script runs.
		this.fieldAdapter = new JSFieldAdapter(aggregatorSpec, session, locale, filterFields, filterValues);

		try {
			session.addClass(Document.class);
			document = (Document) session.newObject("Document");
			session.addObject(DOCUMENT_VAR, document);
		} catch (InvocationTargetException e) {
			LOG.severe("Exception adding document to scope when creating JSFilter: " + e);
		} catch (IllegalAccessException e) {
			LOG.severe("Exception adding document to scope when creating JSFilter: " + e);
		} catch (InstantiationException e) {
			LOG.severe("Exception adding document to scope when creating JSFilter: " + e);
		}
	}

	@Override
	public boolean matchesWithValue(ValueSource key, Cursor counterReader) throws QueryException {
        // Must run before the script so that field reads inside the script see this key and
        // counter rather than the previous ones.
        fieldAdapter.setKeyAndValue(key, counterReader);
		try {
            // Compiled once and cached; later calls reuse the compiled script.
            if(compiledScript == null) {
                compiledScript = session.compile(script, ServerResource.queryCustomFilterName.formatFor(locale));
            }
            Object value = session.runScript(compiledScript);
			String jsOutput = document.getText();
			// Text the script wrote to the document is printed to standard output, then
			// document.open() is called before the next row.
			if (jsOutput.length() > 0) {
				System.out.print("JavaScript output:\n" + jsOutput);
				document.open();
			}
			if (value instanceof Boolean)
				return ((Boolean) value).booleanValue();
			// A non-Boolean result is reported as a Rhino runtime error instead of being read as
			// true or false.
			Context.reportRuntimeError("\"" + value + "\" is not a boolean");
			return false;
		} catch (JSInterruptedException e) {
			throw new InterruptedQueryException("JSFilter.matches");
		} catch (RhinoException e) {
			String msg = (e.getCause() != null ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage());
			throw new QueryException("JSFilter.matches", ServerResource.queryJavaScriptFilterError, 
					script, msg);
		}
	}

}
