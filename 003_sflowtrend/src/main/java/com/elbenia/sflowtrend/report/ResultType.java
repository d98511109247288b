package com.elbenia.sflowtrend.report;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.database.Localizable;
import com.elbenia.sflowtrend.database.filter.field.DataField;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Describes the different filter data results types.
 *
 */
public enum ResultType {

    /**
     * Typically a simple bar chart, so the columns of interest are:
     * <nl>
     * <li>top-level fields (e.g. interface indices) (serieses)</li>
     * <li>values (categories)</li>
     * </nl>.
     */
    bar("barChart", false),

    /**
     * Stacked bar chart with categories for total and different series
     * for the top-level fields.
     */
    stackedBar("stackedBarChart", false),

    /**
     * Different series showing different top-level fields (e.g. interfaces)
     * over a number of timestamps.
     */
    line("lineChart", true),
    /**
     * Filled area chart showing different top-level fields (e.g. interfaces)
     * over a number of timestamps.
     */
    area("areaChart", true),

    /**
     * Stacked area chart showing different top-level fields (e.g. interfaces)
     * over a number of timestamps.
     */
    stackedArea("stackedAreaChart", true),

    /**
     * Table showing one column per field of interest.
     */
    table("table", false),

    /**
     * Series showing different fields over a number of timestamps.
     */
    tableTrend("table", true);

    /**
     * Prefix "reports.resultType.".
     */
    private static final String PREFIX = "reports.resultType.";

    /**
     * Name used by Chart.
     */
    private final String chartTypeName;

    /**
     * <code>true</code> for time series.
     */
    private final boolean timeSeries;

    /**
     * Create enum value.
     * @param chartTypeName name used by Chart
     * @param timeSeries <code>true</code> for time series
     */
    ResultType(String chartTypeName, boolean timeSeries) {
        // tableTrend shares the chart name "table" with table; the two differ only in the
        // time-series flag.
        this.chartTypeName = chartTypeName;
        this.timeSeries = timeSeries;
    }

    /**
     * Get name used by Chart.
     * @return Chart name
     */
    String getChartTypeName() {
        return chartTypeName;
    }

    /**
     * Set appropriate series columns for a result type.
     * @param topLevelField the top-level field of interest (e.g. interface)
     * @param valueField the value field of interest (e.g. bps)
     * @return the series of interest
     */
    public List<Localizable> selectSeries(
            DataField topLevelField, DataField valueField) {
        List<Localizable> series = new ArrayList<>();
        // tableTrend gets the value field only. line, area and stackedArea get the top-level
        // field, then the value field. bar, stackedBar and table get an empty list.
        switch (this) {
            case tableTrend:
                series.add(valueField);
                break;

            case line:
            case area:
            case stackedArea:
                series.add(topLevelField);
                series.add(valueField);
                break;

            // All other cases have no series.
            default:
                break;
        }
        return series;
    }


    /**
     * Describe columns appropriate to a result type.
     * @param model legal fields
     * @return appropriate categories
     */
    public String describeColumns(Localizable[] model) {
        StringBuilder columns = new StringBuilder();
        // For joinNames, input selects editable fields, sort selects sortable ones and filter
        // selects filterable ones. A field matching several flags is listed once per line. A field
        // that is both editable and sortable appears in both lines of the bar and series cases.
        switch (this) {
            case table:
                columns.append(Localisation.getText(
                  PREFIX + "column",
                  joinNames(model, true, true, false) // input, sort
                ));
                break;

            case bar:
            case stackedBar:
                columns.append(Localisation.getText(
                  PREFIX + "category",
                  joinNames(model, true, false, false)
                ));
                columns.append('\n');
                columns.append(Localisation.getText(
                  PREFIX + "value",
                  joinNames(model, false, true, false)
                ));
                break;

            case tableTrend:
                // Same as table, but filterable fields are included as well.
                columns.append(Localisation.getText(
                  PREFIX + "column",
                  joinNames(model, true, true, true) // input, sort, filter
                ));
                break;

            case line:
            case area:
            case stackedArea:
                columns.append(Localisation.getText(
                  PREFIX + "series",
                  joinNames(model, true, false, false)
                ));
                columns.append('\n');
                columns.append(Localisation.getText(
                  PREFIX + "value",
                  joinNames(model, false, true, false)
                ));
                break;

            default:
                break;
        }
        return columns.toString();
    }

    /**
     * Does this result type support time series?
     * @return answer
     */
    public boolean isTimeSeries() {
        return timeSeries;
    }

    /**
     * Select all fields.
     * @param model model
     * @return all fields
     */
    static String allFields(Localizable[] model) {
        // Every field that is editable, sortable or filterable. Fields with none of these flags
        // are left out.
        return joinNames(model, true, true, true);
    }

    /**
     * Select category columns for rendering.
     * @param model model
     * @return category columns
     */
    String categoryLabels(Localizable[] model) {
        // Exactly one of categoryLabels and seriesLabels is non-empty for a given type: categories
        // for non-time-series types, series for time-series types.
        return !timeSeries
          ? joinNames(model, true, false, false) // input
          : "";
    }

    /**
     * Select series columns for rendering.
     * @param model model
     * @return series columns
     */
    String seriesLabels(Localizable[] model) {
        return timeSeries
          ? joinNames(model, true, false, false) // input
          : "";
    }

    /**
     * Select the value columns for rendering.
     * @param model model
     * @return value columns
     */
    public static String valueLabels(Localizable[] model) {
        // Sortable fields only, whatever the result type.
        return joinNames(model, false, true, false); // sort
    }

    /**
     * Join the labels for selected columns.
     * @param model model
     * @param input whether to consider input fields
     * @param sort whether to consider sortable fields
     * @param filter whether to consider filterable fields
     * @return joined labels
     */
    private static String joinNames(Localizable[] model,
            boolean input, boolean sort, boolean filter) {
        StringBuilder allCodes = new StringBuilder();
        // A null model, or no matching field, gives an empty string. Null entries are skipped.
        if (model != null) {
            boolean first = true;
            for (Localizable localizable : model) {
                if (localizable != null) { // safety invariant
                    // A field is kept if any requested flag matches. Labels keep model order and
                    // are joined with ", ", e.g. "a, b".
                    if ((input && localizable.isEditable())
                      || (sort && localizable.isSortable())
                      || (filter && localizable.isFilterable())) {
                        if (!first) {
                            allCodes.append(", ");
                        }
                        else
                            first = false;
                        // Labels use the JVM default locale, not the report's output locale.
                        allCodes.append(localizable.getLabel(
                          Locale.getDefault()
                        ));
                    }
                }
            }
        }
        return allCodes.toString();
    }

    /**
     * Get the enum value as a full localized string.
     * @return full text name
     */
    @Override
    public String toString() {
        // Resource key is the prefix plus the constant name, e.g. "reports.resultType.bar".
        return Localisation.getText(PREFIX + name());
    }
}
