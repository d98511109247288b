package com.elbenia.sflowtrend.report;

import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.database.query.function.AbstractTimeFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Enum representing the different chart and table types of a report section.
 */
public enum ChartType {
	/** A bar chart. */
	bar("barChart", false),
	/** A stacked bar chart. */
	stackedBar("stackedBarChart", false),
	/** A line chart. */
	line("lineChart", true),
	/** An area chart. */
	area("areaChart", true),
	/** A stacked area chart. */
	stackedArea("stackedAreaChart", true),
	/** A table. */
	table("table", false),
	/** A table trended over time. */
	tableTrend("table", true);

	/** The name of the chart type. */
	private final String label;

	/** Flag to signal whether the data should be trended over time. */
	private final boolean trended;

	/**
	 * Instantiates a chart type.
	 * 
	 * @param label
	 *            the name of the chart type
	 * @param trended
	 *            true if the data is trended over time
	 */
	private ChartType(String label, boolean trended) {
		this.label = label;
		this.trended= trended;
	}

	/**
	 * Gets the label.
	 *
	 * @return the label
	 */
	String getLabel() {
		// table and tableTrend share the label "table", so use isTrended to tell them apart.
		return label;
	}

	/**
	 * Trended chart types get time series then trend series, in that order; tableTrend gets only
	 * the trend series; bar, stackedBar and table get an empty list. A new list is built on each
	 * call, so the caller may change it.
	 */
	public List<MetricDimension> buildSeries(AbstractTimeFunction timeSeries, AbstractTimeFunction trendSeries) {
		List<MetricDimension> series= new ArrayList<>();
		switch (this) {
		case tableTrend:
			series.add(trendSeries);
			break;

		case line:
		case area:
		case stackedArea:
			series.add(timeSeries);
			series.add(trendSeries);
			break;

		case bar:
		case stackedBar:
		case table:
		default:
			break;
		}
		return series;
	}

	/**
	 * Test whether the chart or table to be created is trended over time.
	 * 
	 * @return true, if the chart or table is trended over time
	 */
	public boolean isTrended() {
		return trended;
	}

	/**
	 * Includes any column that is a summary, an aggregate or a cumulative.
	 */
	static String joinAllLabels(MetricDimension[] columns) {
		return joinLabels(columns, true, true, true);
	}

	/**
	 * Returns "" for trended types, so exactly one of this and joinTrendedLabels yields the
	 * summary labels for a given type.
	 */
	String joinNonTrendedLabels(MetricDimension[] columns) {
		if (!this.trended) {
			return joinLabels(columns, true, false, false);
		} else {
			return "";
		}
	}

	String joinTrendedLabels(MetricDimension[] columns) {
		if (this.trended) {
			return joinLabels(columns, true, false, false);
		} else {
			return "";
		}
	}

	/**
	 * Only aggregate columns count here, so grouping labels never include summaries or
	 * cumulatives.
	 */
	public static String joinGroupLabels(MetricDimension[] columns) {
		return joinLabels(columns, false, true, false);
	}

	/**
	 * A column is kept if it matches any requested flag. A null array or null entries are skipped.
	 * Kept labels use the default locale and are joined by ", ". For example, summaries A and B
	 * give "A, B", and no match gives "".
	 */
	private static String joinLabels(MetricDimension[] columns, boolean summariesOfInterest, boolean aggregatesOfInterest, boolean cumulativesOfInterest) {
		StringBuilder builder= new StringBuilder();
		if (columns != null) {
			boolean first= true;
			for (MetricDimension column : columns) {
				if (column != null && ((summariesOfInterest && column.isSummary()) || (aggregatesOfInterest && column.isAggregate())
								|| (cumulativesOfInterest && column.isCumulative()))) {
					if (first) {
						first= false;
					} else {
						builder.append(", ");
					}
					builder.append(column.getLabel(Locale.getDefault()));
				}
			}
		}
		return builder.toString();
	}
}
