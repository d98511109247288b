package com.elbenia.sflowtrend.javascript;

import com.elbenia.sflowtrend.query.Counter;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.server.ReportJob;

import java.util.Date;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSTable extends ScriptableObject {

  private static final long serialVersionUID = 1L;
  private static final String CLASS_NAME = "Table";

  private static Scriptable prototype;
  
  private Session session;
  private Table<ValueSource, Counter> dataSource;
  private ReportJob tableSpec;
  private int startIndex;
  private int endIndex;
  private Date startDate;
  private Date endDate;
  
  
  /**
   * For prototype - not functional as constructor.
   */
  public JSTable(){
    super();
  }

  /**
   * Create a table object, based on the result of a query. Store the session, for creation of Date
   * objects.
   */
  JSTable(Session session,
      Table<ValueSource, Counter> result, ReportJob tableSpec,
      int startIndex, int endIndex,
      Date startDate, Date endDate){
    super();
    // Prototype comes from finishInit; instances created before it ran get none.
    setPrototype(JSTable.prototype);
    this.session = session;
    this.dataSource = result;
    this.tableSpec = tableSpec;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.startDate = startDate;
    this.endDate = endDate;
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

  /* (non-Javadoc)
   * @see org.mozilla.javascript.ScriptableObject#getClassName()
   */
  @Override public String getClassName(){
    return CLASS_NAME;
  }
  
  
  /**
   * Creates the query over the data of this table.
   * @return the query for the table's data.
   * @throws InterruptedException 
   */
  final QueryResults load() throws InterruptedException, QueryException{
    // The query reports progress over the range this table was given, from startIndex to endIndex.
    return dataSource.run(tableSpec, startIndex, endIndex, null);
  }


  /**
   * Returns a Date object with the start time of the query underlying the table. Returns
   * null if the table has no start time.
   * @return the start date of the query.
   */
  public Scriptable jsFunction_getStart(){
    // This reads the date from the data source, while getStartDate returns the date passed at
    // creation; the two can differ.
    Date result = dataSource.getStart();
    if(result != null)
      return session.newObject("Date", result.getTime());
    return null;
  }
  
  /**
   * Provides access to the date wrapped in {@link #jsFunction_getStart()}.
   * @return the start date argument of creation.
   */
  final Date getStartDate(){
    return startDate;
  }

  /**
   * Returns a Date object with the end time of the query underlying the table.
   * Returns null if the table has no end time.
   * @return the end date of the query.
   */
  public Scriptable jsFunction_getEnd(){
    Date result = dataSource.getEnd();
    if(result != null)
      return session.newObject("Date", result.getTime());
    return null;
  }
  
  /**
   * Provides access to the date wrapped in {@link #jsFunction_getEnd()}.
   * @return the end date argument of creation.
   */
  final Date getEndDate(){
    return endDate;
  }

  final long getIntervalMillis(){
    return dataSource.getInterval();
  }

  /**
   * Returns the measurement interval of the query underlying the table.
   * @return the interval of the query.
   */
  public int jsFunction_getInterval(){
    // The long interval is cast to int; values beyond the int range wrap around.
    return (int) dataSource.getInterval();
  }
  
}
