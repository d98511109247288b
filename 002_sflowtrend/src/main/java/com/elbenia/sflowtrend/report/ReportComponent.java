/*
 * Common contract for the sections that make up a report. Each section can be parsed from XML,
 * identified by id, written as text into a larger document, written as a whole HTTP response, or
 * drawn onto a Graphics2D. Jackson picks the implementing class from the "subclass" property,
 * using the names listed in the annotation.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.elbenia.sflowtrend.web.MimeType;
import com.elbenia.sflowtrend.prefs.XmlParsable;
import com.elbenia.sflowtrend.servlet.SFTServletException;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

/**
 * A JSON object must carry a "subclass" value that names one of these entries; for example,
 * "BarChart" yields BarChartComponent and "LineChart" yields FlowSection. With default Jackson
 * settings, an unknown or missing name fails deserialization.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property = "subclass")
@JsonSubTypes({
    @JsonSubTypes.Type(value = HtmlComponent.class, name="Html"),
	@JsonSubTypes.Type(value = TableSection.class, name="HtmlTable"),
	@JsonSubTypes.Type(value = ChartSection.class, name="AreaChart"),
	@JsonSubTypes.Type(value = BarChartComponent.class, name="BarChart"),
	@JsonSubTypes.Type(value = FlowSection.class, name="LineChart"),
	@JsonSubTypes.Type(value = StackedAreaChartComponent.class, name="StackedAreaChart"),
	@JsonSubTypes.Type(value = StackedBarChartComponent.class, name="StackedBarChart")
})
public interface ReportComponent extends XmlParsable<ReportComponent> {
	// Key names shared by implementations for JSON and XML; HtmlComponent, for example, reads and
	// writes its id under ID_KEY.
	public static final String COMPONENT_ID_KEY = "componentId";
	public static final String ID_KEY = "id";
	public static final String TITLE_KEY = "title";
	public static final String QUERY_RESULTS_KEY = "queryResults";

    public String getId();

    public void writeText (PrintWriter out, String baseURL, 
                           Locale locale, MimeType mimeType, boolean includeTitle,
                           ReportResult results);

    public void writeResponse (HttpServletResponse response, 
                               Locale locale, MimeType mimeType, 
                               boolean includeTitle, ReportResult results)
        throws IOException, SFTServletException;

    public void render (Graphics2D graphics, Locale locale);

}
