package com.elbenia.sflowtrend.javascript;

import com.elbenia.sflowtrend.report.AbstractChartComponent;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSChart extends ScriptableObject {

  private static final long serialVersionUID = 1L;
  private static final String CLASS_NAME = "Chart";
  
  private static Scriptable chartPrototype;
  
  private AbstractChartComponent chart;
  
  
  /**
   * Create a chart object.
   */
  JSChart(AbstractChartComponent chart){
    super();
    // Set the prototype pointer, so the object does not have to manage all properties itself.
    setPrototype(chartPrototype);
    this.chart = chart;
  }

  /** Constructor for prototype & constructor building. */
  public JSChart(){
    super();
  }

  /**
   * Javascript constructor.
   */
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
   *		referenced by objects created with the constructor.
   */
  public static void finishInit(
      Scriptable scope, FunctionObject constructor, Scriptable java_protptype) {
    // Remember the prototype; instances use it to look up properties they do not define.
    chartPrototype = java_protptype;
  }


  /* (non-Javadoc)
   * @see org.mozilla.javascript.ScriptableObject#getClassName()
   */
  @Override public String getClassName(){
    return CLASS_NAME;
  }

  /**
   * Script interface for setting the chart width.
   * @param width the desired width in pixels.
   */
  public void jsFunction_setWidth(
      int width){
    // Chart instances built with the no-argument constructor hold no chart, and these calls throw
    // NullPointerException.
    chart.setImageWidth(width);
  }
  
  /**
   * Script interface for setting the chart height in pixels.
   * @param height the desired height in pixels.
   */
  public void jsFunction_setHeight(
      int height){
    chart.setImageHeight(height);
  }
  
}
