/*
 * A report section whose content comes from running a JavaScript program in a Rhino session. A
 * section is built from JSON, from an XML element holding variable entries and a script element,
 * or by copy. At render time the session gets the query, table, chart and report-result classes,
 * the report object bound as report and the string variables bound as reportVars; it then compiles
 * and runs the script. Script failures and interruptions become an HTML error component added to
 * the report instead of propagating.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.javascript.JSChart;
import com.elbenia.sflowtrend.javascript.JSInterruptedException;
import com.elbenia.sflowtrend.javascript.JSQuery;
import com.elbenia.sflowtrend.javascript.JSReportResult;
import com.elbenia.sflowtrend.javascript.JSTable;
import com.elbenia.sflowtrend.javascript.Session;
import com.elbenia.sflowtrend.javascript.SimpleClassShutter;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.server.ReportJob;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlEscaper;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public class ScriptedQuerySection extends ReportSection {
	protected static final String VARIABLES_TAG = "variables";
	protected static final String SCRIPT_KEY = "script";
	private static final String SECTION_NAME = "ScriptedQuerySection";
	private static final String VARIABLE_TAG = "variable";
	private static final String NAME_ATTR = "name";
	private static final String VALUE_ATTR = "value";
	private static final String SCRIPT_ELEMENT = "script";
	private static final String REPORT_KEY = "report";
	private static final String REPORT_VARS_KEY = "reportVars";

	private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.report");

	@JsonProperty("variables")
	private Map<String,String> variables;
	@JsonProperty("script")
	private String script;

	ScriptedQuerySection() {}


	@JsonCreator
	public ScriptedQuerySection(@JsonProperty("name") String sectionName, @JsonProperty("variables") Map<String,String> variables, @JsonProperty("script") String script) {
		super(sectionName);
		this.variables = variables;
		// A newline is appended to any script passed here, including the stored script that copy()
		// passes back in.
		this.script = script + "\n";
	}

	/**
	 * The element must carry sectionType's name in ns. Each variable child needs a non-empty name
	 * and a value attribute, and the script child is mandatory. Any miss throws
	 * IllegalNodeException. If a variable name repeats, the later value wins.
	 */
	protected ScriptedQuerySection(String sectionType, Element element, Namespace ns) throws IllegalNodeException {
		if (XmlUtil.isNamed(element, sectionType, ns)) {
			setName(element.getAttributeValue("sectionName"));

			variables = new HashMap<String,String>();
			List children = element.getChildren(VARIABLE_TAG, ns);
			for (Object o : children) {
				Element child = (Element)o;
				String name = child.getAttributeValue(NAME_ATTR);
				String value = child.getAttributeValue(VALUE_ATTR);
				if (name == null || name.length() <= 0 || value == null)
					throw new IllegalNodeException(SECTION_NAME, SECTION_NAME, child.getQualifiedName(), "variable name or value attribute not found");
				variables.put(name, value);
			}
			Element scriptElement = element.getChild(SCRIPT_ELEMENT, ns);
			if (scriptElement != null)
				script = scriptElement.getText();
			else
				throw new IllegalNodeException(SECTION_NAME, SECTION_NAME, element.getQualifiedName(), "script element not found");
		}
		else
			throw new IllegalNodeException(SECTION_NAME, SECTION_NAME, element.getQualifiedName(), "Expected " + sectionType);
	}

	public String getScript() {
		return script;
	}

	public Map<String, String> getVariables() {
		// This is a read-only view rather than a copy, so later changes to the field's map show
		// through it.
		return Collections.unmodifiableMap(variables);
	}

	@Override
	public ReportSection parse(Element e, Namespace ns) throws IllegalNodeException {
		return new ScriptedQuerySection(SECTION_NAME, e, ns);
	}

	@Override
	public ScriptedQuerySection copy() {
		// The variables go into a new HashMap, so the copy and the original do not share a mutable
		// map.
		return new ScriptedQuerySection(getName(), new HashMap<String,String>(variables), script);
	}

	public boolean isSameAs(ScriptedQuerySection s) {
		// The comparison covers only variables and script text; the section name is ignored.
		return variables.equals(s.variables) && script.equals(s.script);
	}

	@Override
	public void render(ReportResult result, AggregatorSpec queryDef, ReportJob job, Locale locale, int width, double aspect) {
		Session s = new Session(new SimpleClassShutter(), job, locale);
		try {
			// The classes and objects must be registered before the script is compiled so that it
			// can refer to them. Reflection failures while registering are caught by the outer
			// handlers and logged as severe, and the section then adds nothing to the report.
			JSQuery.defineClass(s, queryDef, job, width, aspect);
			s.addClass(JSTable.class);
			s.addClass(JSReportResult.class);
			s.addClass(JSChart.class);
			s.addObject(REPORT_KEY, new JSReportResult(result));
			// Each variable becomes a string property of a fresh script object exposed as
			// reportVars. For example, limit=10 lets the script read reportVars.limit as "10".
			Scriptable reportVars = s.newObject();
			for (Map.Entry<String,String> variable : variables.entrySet()) {
				reportVars.put(variable.getKey(), reportVars, variable.getValue());
			}
			s.addObject(REPORT_VARS_KEY, reportVars);
			// A script error or interruption does not abort the report. Each is logged and turned
			// into an error component that uses the next free component id.
			try {
				Script script = s.compile(this.script, ServerResource.reportsScriptedQueryName.formatFor(locale));
				s.runScript(script);
			}
			catch (RhinoException e) {
				LOG.info("ScriptedQuerySection.run: exception running section: " + e);
				// The combined Java and JavaScript stack traces are built only when FINE logging
				// is enabled, which avoids the cost otherwise.
				if (LOG.isLoggable(Level.FINE)) {
					StringBuilder builder = new StringBuilder(512);
					Debugger.appendStackTrace(builder, e, 0);
					LOG.fine("ScriptedQuerySection.run: exception:\n" + builder + "\nJavaScript:\n" + e.getScriptStackTrace());
				}
				result.addComponent(errorSection(result.nextComponentId(), e, locale));
			}
			catch (JSInterruptedException e) {
				LOG.info("ScriptedQuerySection.run: exception running section: " + e);
				result.addComponent(errorSection(result.nextComponentId(), e, locale));
			}
		} catch (InvocationTargetException e) {
			LOG.severe("ScriptedQuerySection.run: exception adding report to scope when creating ScriptedQuerySection: " + e);
		} catch (IllegalAccessException e) {
			LOG.severe("ScriptedQuerySection.run: exception adding report to scope when creating ScriptedQuerySection: " + e);
		} catch (InstantiationException e) {
			LOG.severe("ScriptedQuerySection.run: exception adding report to scope when creating ScriptedQuerySection: " + e);
		}
	}

	@Override
	public boolean hasContent() {
		return true;
	}

	/**
	 * Walks to the innermost cause so that a wrapped interruption is still recognised. An
	 * InterruptedException root yields the interrupted heading and text. Anything else yields the
	 * error heading with the root cause's message, or its toString when it has no message. The
	 * block is framed by horizontal rules.
	 */
	static String buildErrorHtml(Throwable e, String name, Locale locale) {
		Throwable rootCause = e;
		while (rootCause.getCause() != null)
			rootCause = rootCause.getCause();
		StringBuilder builder = new StringBuilder("<hr></hr>");
		if (rootCause instanceof InterruptedException) {
			builder.append("<h1>").append(ServerResource.reportsErrorScriptInterruptedHeading.formatFor(locale, name)).append("</h1>\n");
			builder.append("<p>").append(ServerResource.reportsErrorScriptInterrupted.formatFor(locale)).append("</p>\n");
		}
		else {
			builder.append("<h1>").append(ServerResource.reportsErrorScriptErrorHeading.formatFor(locale, name)).append("</h1>\n");
			// The message is escaped because it lands inside HTML markup.
			builder.append("<p>").append(ServerResource.reportsErrorScriptError.formatFor(locale, XmlEscaper.escape(rootCause.getLocalizedMessage() != null ? rootCause.getLocalizedMessage() : rootCause.toString()))).append("</p>\n");
		}
		builder.append("<hr></hr>");
		return builder.toString();
	}

	/**
	 * Wraps the error markup in an HtmlComponent under the given component id, ready to be added
	 * to the report.
	 */
	private HtmlComponent errorSection(String prefix, Throwable e, Locale locale) {
		String html = buildErrorHtml(e, getName(), locale);
		return new HtmlComponent(prefix, html);
	}

	@Override
	public String name() { return SECTION_NAME; }
}
