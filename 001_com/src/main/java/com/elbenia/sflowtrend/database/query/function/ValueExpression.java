package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueUnit;

import java.util.Set;

/**
 * ValueExpressions represent expressions that produce integer or floating point values, and as such can be combined
 * with arithmetic functions.
 *
 */

public interface ValueExpression extends MetricDimension {

  /**
   * Number of decimal places the long value carries; binary functions align operands to the larger
   * scale.
   */
  public int getScale();

  public ValueUnit getUnit();

  public Set<ValueField> getFlags();

  public boolean isLongValued();

  /**
   * Accumulators this expression reads from, used to merge the sources of combined expressions.
   */
  public Set<AccumulatorFunction> getSources();

}
