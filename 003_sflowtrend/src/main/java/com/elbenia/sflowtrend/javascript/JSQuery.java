package com.elbenia.sflowtrend.javascript;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.Query;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.QueryParseException;
import com.elbenia.sflowtrend.query2.ReportFields;
import com.elbenia.sflowtrend.server.ReportJob;

import java.lang.reflect.Method;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ScriptableObject;

public class JSQuery extends ScriptableObject {

  private static final long serialVersionUID = 1L;
  private static final String CLASS_NAME = "Query";
  
  private Session session;
  private AggregatorSpec source;
  private ReportJob tableContext;
  private Query<ValueSource, Cursor> queryResult;
  private int startIndex;
  private int endPosition;
  private int endIndex;
  
  /**
   * Define the Query() class in the scope of the given session.
   * @param session the session whose scope receives the class.
   * @param source the source to execute the query on.
   * @param context the progress reporter/listener.
   */
  public static void defineClass(Session session, AggregatorSpec source, ReportJob context, int workpiece, double agentSize){
    ScriptableObject scope = session.getScope();
    JSQuery prototype = new JSQuery(session, source, context, workpiece, agentSize);
    prototype.setPrototype(ScriptableObject.getObjectPrototype(scope));

    Method constructorMethod = Session.findMethod(JSQuery.class, 
        "jsConstructor");
    FunctionObject constructorFunction = new FunctionObject(CLASS_NAME, constructorMethod, scope);
    // Binds the constructor to this prototype, so script instances find run and the copied
    // settings through it.
    constructorFunction.addAsConstructor(scope, prototype);

    // Add the functions to the prototype. These names must match methods of the class.
    prototype.defineFunctionProperties(new String[]{
          "run",
        }, JSQuery.class, ScriptableObject.DONTENUM);
  }

  /** For prototype - not functional as constructor. */
  public JSQuery(){
    super();
  }
  
  /**
   * Create a query prototype.
   */
  private JSQuery(Session session, AggregatorSpec source, ReportJob context, int workpiece, double agentSize){
    super();
    this.session = session;
    this.source = source;
    this.tableContext = context;
    // The progress range for this workpiece; e.g. workpiece 2 with agentSize 10.5 gives start 21
    // and end 30.
    this.startIndex = (int)(workpiece * agentSize);
    this.endIndex = (int)((workpiece + 1) * agentSize) - 1; 
  }

  /** Script constructor; copies the prototype's settings and prepares the query. */
  public JSQuery jsConstructor(
      String start, String end, String metricFils, String symbols, String rowFilter, String interval, 
      String rowFil, boolean percent, boolean includeOther, int limit) throws QueryParseException{
    // The prototype object carries the session and source set by defineClass; the script instance
    // copies them since script construction passes no Java context.
    JSQuery prototype = (JSQuery) getPrototype();
    this.session = prototype.session;
    this.source = prototype.source;
    this.tableContext = prototype.tableContext;
    this.startIndex = prototype.startIndex;
    this.endIndex = prototype.endIndex;

    Integer timeSpan = null;
    // A blank or missing interval leaves timeSpan null; a non-integer one is reported as an
    // illegal interval.
    if(interval != null && !interval.trim().isEmpty()){
      try {
        timeSpan = Integer.valueOf(interval);
      } catch(NumberFormatException ex){
        throw new QueryParseException("QueryParser.parsePeriod",
            ServerResource.queryIllegalInterval, interval); 
      }
    }
    
    // The arguments are, in order, the reportVars table, view, select, filter, period, interval,
    // sort, descending, sortPerInterval and n of the standard report script.
    TableName table;
    try {
      table = TableName.valueOf(start);
    } catch(IllegalArgumentException | NullPointerException ex) {
      throw new QueryParseException("JSQuery.jsConstructor", ServerResource.queryIllegalTable, start);
    }
    queryResult = ReportFields.createQuery(
        source, source.getTable(table), ReportFields.parseFields(metricFils), ReportFields.parseView(end), null,
        session.getLocale(), symbols, rowFilter, timeSpan, null,
        rowFil == null || rowFil.trim().isEmpty() ? null : ReportFields.parseField(rowFil),
        percent, includeOther, limit, null, null, false, tableContext);

    // Leave part of the progress range for formatting the results, when progress is tracked.
    if(queryResult.isTrackProgress())
      endPosition = (int)((endIndex - startIndex) * 0.7) + startIndex;
    else
      endPosition = endIndex;

    return this;
  }

  /**
   * Execute the query. Returns a reference to the resulting JSTable.
   * 
   * @throws QueryException if the table creation fails.
   */
  public JSTable run() throws QueryException {
    // The table receives the remaining progress range from endPosition to endIndex.
    return new JSTable(session,
        queryResult.execute(startIndex, endPosition), 
        tableContext, endPosition, endIndex,
        queryResult.getFrom(), queryResult.getTo());
  }

  /* (non-Javadoc)
   * @see org.mozilla.javascript.ScriptableObject#getClassName()
   */
  @Override public String getClassName(){
    return CLASS_NAME;
  }

}
