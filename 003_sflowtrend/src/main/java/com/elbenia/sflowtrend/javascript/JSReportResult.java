package com.elbenia.sflowtrend.javascript;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.database.Localizable;
import com.elbenia.sflowtrend.filter.QueryException2;
import com.elbenia.sflowtrend.filter.TimeSpans;
import com.elbenia.sflowtrend.database.filter.fields.NumericField;
import com.elbenia.sflowtrend.report.AreaChart;
import com.elbenia.sflowtrend.report.BarChart;
import com.elbenia.sflowtrend.report.Chart;
import com.elbenia.sflowtrend.report.HtmlComponent;
import com.elbenia.sflowtrend.report.LineChartSection;
import com.elbenia.sflowtrend.report.ReportOutput;
import com.elbenia.sflowtrend.report.ReportTitle;
import com.elbenia.sflowtrend.report.StackedAreaChart;
import com.elbenia.sflowtrend.report.StackedBarChartSection;
import com.elbenia.sflowtrend.report.TableSection;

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
  
  private ReportOutput report;
  
  /** For prototype - not functional as constructor. */
  public JSReportResult(){
    super();
  }

  /**
   * Create a report for the prototype chain.
   */
  public JSReportResult(ReportOutput report){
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
      // The text is inserted as-is between paragraph tags, so any markup in it becomes part of the
      // HTML.
      HtmlComponent paragraph = new HtmlComponent(report.getName(), "<p>" + text + "</p>\n");
      report.addSection(paragraph);
    }
  }

  /**
   * Parses a list of fields. A blank string yields an empty array.
   * @param str the string to parse.
   * @return the result.
   * @throws QueryException2 if a field cannot be parsed.
   */
  private static Localizable[] parseFieldArray(String str) throws QueryException2{
    Localizable[] fields = new Localizable[0];
    // Blank strings skip parsing and yield an empty array; str must not be null.
    if(str.trim().length() > 0)
      fields = TimeSpans.parseFields(str).toArray(new Localizable[0]);
    return fields;
  }

  /**
   * Parses a list of numeric value fields (or functions). Other fields cause an exception.
   * @param str the list of value fields.
   * @return the field list.
   * @throws QueryException2 if a value field cannot be parsed.
   */
  private static NumericField[] parseValueFields(String str) throws QueryException2{
    List<Localizable> valueFields = TimeSpans.parseFields(str);
    NumericField[] result = new NumericField[valueFields.size()];
    int index = 0;
    for(Localizable field : valueFields){
      // The first non-numeric field aborts parsing, naming that field in the error.
      if(!(field instanceof NumericField)){
        throw new QueryException2("JSReportResult.parseValueFields",
            ServerResource.reportsValueFieldOrFnExpected, field.getName());
      }
      result[index++] = (NumericField) field;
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
  private static final ReportTitle resolveTableSpec(Object tableTitle, JSTable table){
    // Null or the script undefined value means no title was passed, so one is built from the
    // table's dates and interval.
    if(tableTitle == null || tableTitle.equals(UNDEFINED))
      return new ReportTitle(table.getStartDate(), table.getEndDate(), table.getIntervalMillis());
    return new ReportTitle(tableTitle.toString());
  }
  

  /**
   * Adds a table section to the report.
   */
  public void jsFunction_table(JSTable table, Object tableTitle) throws InterruptedException{
    if(report != null){
      ReportTitle title = resolveTableSpec(tableTitle, table);
      TableSection tableSection = 
          new TableSection(report.getName(), table.load(), title);
      report.addSection(tableSection);
    }
  }
  

  /**
   * Adds a chart section of the given type to the report.
   */
  public JSChart jsFunction_chart(String data, JSTable table, String range, String title, String aggregates, 
      String domain, String symbols, Object tableTitle) throws QueryException2, InterruptedException{
    if(report != null){
      Chart chartObject;
      String reportName = report.getName();
      Localizable[] localizedAggregates = parseFieldArray(aggregates);
      // Unlike aggregates, the range is parsed without the blank check, so it goes straight to the
      // parser.
      Localizable[] localizedRange = TimeSpans.parseFields(range).toArray( new Localizable[0]);
      NumericField[] valueFields = parseValueFields(symbols);
      ReportTitle tableSpec = null;
      
      // Each type loads the table separately, so every chart builds a fresh query over the data.
      if(data.equals("barChart")){
        chartObject = new BarChart(reportName, table.load(), localizedRange, title,
            localizedAggregates, domain, valueFields, 
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("stackedBarChart")){
        chartObject = new StackedBarChartSection(reportName, 
            table.load(), localizedRange, title,
            localizedAggregates, domain, valueFields,
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("areaChart")){
        chartObject = new AreaChart(reportName, table.load(), localizedRange, title,
            localizedAggregates, domain, valueFields, 
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("stackedAreaChart")){
        chartObject = new StackedAreaChart(reportName, 
            table.load(), localizedRange, title,
            localizedAggregates, domain, valueFields,
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("lineChart")){
        chartObject = new LineChartSection(reportName,
            table.load(), localizedRange, title,
            localizedAggregates, domain, valueFields,
            resolveTableSpec(tableTitle, table));
      } else {
        // Unknown chart types throw; the fields have been parsed already, so parse errors are
        // reported first.
        throw new QueryException2("JSReportResult.jsFunction_chart",
            ServerResource.reportsIllegalChartType, data);
      }
      
      report.addSection(chartObject);
      return new JSChart(chartObject);
    }
    
    return null;
  }


  /**
   * Adds a time chart section of the given type to the report.
   * @throws QueryException2 if a field cannot be parsed or the chart type is unknown.
   * @throws InterruptedException 
   */
  public JSChart jsFunction_timeChart(String data, JSTable table, String metricfield, String title, 
      String symbols, Object tableTitle) throws QueryException2, NumberFormatException, InterruptedException{
    if(report != null){
      Chart chartObject;
      String reportName = report.getName();
      Localizable[] localizedDomain = parseFieldArray(metricfield);
      NumericField[] valueFields = parseValueFields(symbols);
      ReportTitle tableSpec = null;

      // Same type names as jsFunction_chart, but without a range, aggregates or domain; the error
      // names jsFunction_chart too.
      if(data.equals("barChart")){
        chartObject = new BarChart(reportName, table.load(), localizedDomain,
            title, valueFields,
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("stackedBarChart")){
        chartObject = new StackedBarChartSection(reportName, 
            table.load(), localizedDomain, title,
            valueFields, 
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("areaChart")){
        chartObject = new AreaChart(reportName, table.load(), localizedDomain, title, 
            valueFields,
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("stackedAreaChart")){
        chartObject = new StackedAreaChart(reportName, 
            table.load(), localizedDomain, title,
            valueFields,
            resolveTableSpec(tableTitle, table));
      } else if(data.equals("lineChart")){
        chartObject = new LineChartSection(reportName,
            table.load(), localizedDomain, title, 
            valueFields,
            resolveTableSpec(tableTitle, table));
      } else {
        throw new QueryException2("JSReportResult.jsFunction_chart",
            ServerResource.reportsIllegalChartType, data);
      }
      
      report.addSection(chartObject);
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
