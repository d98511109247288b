// Standard report script: runs the query that reportVars describe and adds its table or chart
// to the report. reportVars holds strings only (see ScriptedQuerySection); an interval of -1
// (or none) means results that are not split over time.
var query = new Query(reportVars.table, reportVars.view, reportVars.select, reportVars.filter,
    reportVars.period, reportVars.interval > 0 ? reportVars.interval : "", reportVars.sort, reportVars.descending == "true",
    reportVars.sortPerInterval == "true", parseInt(reportVars.n));
var result = query.run();
if (!reportVars.chart || reportVars.chart == "table")
  report.table(result);
else if (reportVars.timeChart == "true")
  report.timeChart(reportVars.chart, result, reportVars.series, reportVars.seriesFormat, reportVars.values);
else
  report.chart(reportVars.chart, result, reportVars.categories, reportVars.categoriesFormat,
      reportVars.series, reportVars.seriesFormat, reportVars.values);
