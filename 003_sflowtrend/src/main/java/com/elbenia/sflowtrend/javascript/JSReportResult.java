package com.elbenia.sflowtrend.javascript;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.QueryParseException;
import com.elbenia.sflowtrend.query2.ReportFields;
import com.elbenia.sflowtrend.report.AbstractChartComponent;
import com.elbenia.sflowtrend.report.AreaChartSection;
import com.elbenia.sflowtrend.report.BarChart;
import com.elbenia.sflowtrend.report.HtmlComponent;
import com.elbenia.sflowtrend.report.HtmlTableComponent;
import com.elbenia.sflowtrend.report.LineChartComponent;
import com.elbenia.sflowtrend.report.ReportResult;
import com.elbenia.sflowtrend.report.ReportTimeRange;
import com.elbenia.sflowtrend.report.StackedAreaChart;
import com.elbenia.sflowtrend.report.StackedBarChartComponent;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSReportResult extends ScriptableObject {

  private static final long serialVersionUID = 1L;
  private static final String CLASS_NAME = "Report";
  
  private static final Object UNDEFINED = Context.getUndefinedValue();

  private static Scriptable prototype;
  
  private ReportResult report;
  
  /** For prototype - not functional as constructor. */
  public JSReportResult(){
    super();
  }

  /**
   * Create a report for the prototype chain.
   */
  public JSReportResult(ReportResult report){
    super();
    // The static prototype must have been recorded by finishInit before this runs, or instances
    // have no prototype.
    setPrototype(JSReportResult.prototype);
    this.report = report;
  }

  /** Java script function API. */
  public void jsConstructor(){
    // Not Implemented.
  }


  /**
   * Defines the properties of the prototype for the ECMA object. Remember the prototype, so
   * that instances' lookup required for unimplemented properties happens correctly.
   *
   * @param scope the current JavaScript execution scope.
   * @param constructor the constructor function for the object being defined.
   * @param java_protptype the extracted prototype reference from the constructor. This is the prototype
   *    referenced by objects created with the constructor.
   */
  public static void finishInit(
      Scriptable scope, FunctionObject constructor, Scriptable java_protptype) {
    // Remember the prototype; instances use it to look up properties they do not define.
    prototype = java_protptype;
  }

  /**
   * Adds a paragraph with the given text to the report.
   */
  public void jsFunction_paragraph(String text){
    // A report built for the prototype chain has no output; every adding function then does
    // nothing and chart functions return null.
    if(report != null){  
      // The text is inserted between paragraph tags with HTML special characters escaped, so it
      // is shown as plain text.
      HtmlComponent paragraph = new HtmlComponent(report.nextComponentId(), "<p>" + escapeHtml(text) + "</p>\n");
      report.addComponent(paragraph);
    }
  }

  /**
   * Escapes HTML special characters so that the text is shown literally.
   */
  private static String escapeHtml(String text){
    if(text == null)
      return null;
    StringBuilder sb = new StringBuilder(text.length());
    for(int i = 0; i < text.length(); i++){
      char c = text.charAt(i);
      switch(c){
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Parses a list of fields. A blank string yields an empty array.
   * @param str the string to parse.
   * @return the result.
   * @throws QueryParseException if a field cannot be parsed.
   */
  private static MetricDimension[] parseFieldArray(String str) throws QueryParseException{
    MetricDimension[] fields = new MetricDimension[0];
    // Blank strings skip parsing and yield an empty array; str must not be null.
    if(str.trim().length() > 0)
      fields = ReportFields.parseFields(str).toArray(new MetricDimension[0]);
    return fields;
  }

  /**
   * Parses a list of numeric value fields (or functions). Other fields cause an exception.
   * @param str the list of value fields.
   * @return the field list.
   * @throws QueryParseException if a value field cannot be parsed.
   */
  private static ValueExpression[] parseValueFields(String str) throws QueryParseException{
    List<MetricDimension> valueFields = ReportFields.parseFields(str);
    ValueExpression[] result = new ValueExpression[valueFields.size()];
    int index = 0;
    for(MetricDimension field : valueFields){
      // The first non-numeric field aborts parsing, naming that field in the error.
      if(!(field instanceof ValueExpression)){
        throw new QueryParseException("JSReportResult.parseValueFields",
            ServerResource.reportsValueFieldOrFnExpected, field.getName());
      }
      result[index++] = (ValueExpression) field;
    }
    
    return result;
  }

  /**
   * The table function takes a title string argument. This method decides which title to use in the
   * report. If no title string is given, the title is made from the table's start and end times
   * and interval.
   * @param tableTitle the provided title, possibly null or undefined.
   * @param table the table containing the data.
   * @return the title argument, or a created title matching the start and end time.
   */
  private static final ReportTimeRange resolveTableSpec(Object tableTitle, JSTable table){
    // Null or the script undefined value means no title was passed, so one is built from the
    // table's dates and interval.
    if(tableTitle == null || tableTitle.equals(UNDEFINED))
      return new ReportTimeRange(table.getStartDate(), table.getEndDate(), table.getIntervalMillis());
    return new ReportTimeRange(tableTitle.toString());
  }
  

  /**
   * Adds a table section to the report.
   */
  public void jsFunction_table(JSTable table, Object tableTitle) throws InterruptedException, QueryException{
    if(report != null){
      ReportTimeRange title = resolveTableSpec(tableTitle, table);
      HtmlTableComponent tableSection = 
          new HtmlTableComponent(report.nextComponentId(), table.load(), title);
      report.addComponent(tableSection);
    }
  }
  

  /**
   * Adds a chart section of the given type to the report.
   */
  public JSChart jsFunction_chart(String data, JSTable table, String range, String title, String aggregates, 
      String domain, String symbols, Object tableTitle) throws QueryParseException, QueryException, InterruptedException{
    if(report != null){
      AbstractChartComponent chartObject;
      String reportName = report.nextComponentId();
      MetricDimension[] localizedAggregates = parseFieldArray(aggregates);
      // Unlike aggregates, the range is parsed without the blank check, so it goes straight to the
      // parser.
      MetricDimension[] localizedRange = ReportFields.parseFields(range).toArray( new MetricDimension[0]);
      ValueExpression[] valueFields = parseValueFields(symbols);
      ReportTimeRange tableSpec = null;
      
      // Each type loads the table separately, so every chart builds a fresh query over the data.
      if(data.equals("barChart")){
        chartObject = new BarChart(reportName, table.load(), localizedRange, title,
            localizedAggregates, domain, valueFields, 
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("stackedBarChart")){
        chartObject = new StackedBarChartComponent(reportName, 
            table.load(), localizedRange, title,
            localizedAggregates, domain, valueFields,
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("areaChart")){
        chartObject = new AreaChartSection(reportName, table.load(), localizedRange, title,
            localizedAggregates, domain, valueFields, 
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("stackedAreaChart")){
        chartObject = new StackedAreaChart(reportName, 
            table.load(), localizedRange, title,
            localizedAggregates, domain, valueFields,
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("lineChart")){
        chartObject = new LineChartComponent(reportName,
            table.load(), localizedRange, title,
            localizedAggregates, domain, valueFields,
            resolveTableSpec(tableTitle, table));
      } else {
        // Unknown chart types throw; the fields have been parsed already, so parse errors are
        // reported first.
        throw new QueryParseException("JSReportResult.jsFunction_chart",
            ServerResource.reportsIllegalChartType, data);
      }
      
      report.addComponent(chartObject);
      return new JSChart(chartObject);
    }
    
    return null;
  }


  /**
   * Adds a time chart section of the given type to the report.
   * @throws QueryParseException if a field cannot be parsed or the chart type is unknown.
   * @throws InterruptedException 
   */
  public JSChart jsFunction_timeChart(String data, JSTable table, String metricfield, String title, 
      String symbols, Object tableTitle) throws QueryParseException, QueryException, NumberFormatException, InterruptedException{
    if(report != null){
      AbstractChartComponent chartObject;
      String reportName = report.nextComponentId();
      MetricDimension[] localizedDomain = parseFieldArray(metricfield);
      ValueExpression[] valueFields = parseValueFields(symbols);
      ReportTimeRange tableSpec = null;

      // Same type names as jsFunction_chart, but without a range, aggregates or domain; the error
      // names jsFunction_chart too.
      if(data.equals("barChart")){
        chartObject = new BarChart(reportName, table.load(), localizedDomain,
            title, valueFields,
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("stackedBarChart")){
        chartObject = new StackedBarChartComponent(reportName, 
            table.load(), localizedDomain, title,
            valueFields, 
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("areaChart")){
        chartObject = new AreaChartSection(reportName, table.load(), localizedDomain, title, 
            valueFields,
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("stackedAreaChart")){
        chartObject = new StackedAreaChart(reportName, 
            table.load(), localizedDomain, title,
            valueFields,
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("lineChart")){
        chartObject = new LineChartComponent(reportName,
            table.load(), localizedDomain, title, 
            valueFields,
            resolveTableSpec(tableTitle, table));
      } else {
        throw new QueryParseException("JSReportResult.jsFunction_chart",
            ServerResource.reportsIllegalChartType, data);
      }
      
      report.addComponent(chartObject);
      return new JSChart(chartObject);
    }
    
    return null;
  }

  /* (non-Javadoc)
   * @see org.mozilla.javascript.ScriptableObject#getClassName()
   */
  @Override public String getClassName(){
    return CLASS_NAME;
  }
}
