package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.TablePeriod;
import com.elbenia.sflowtrend.query.TimeField;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Format time values as strings. This extends the time manipulator since these
 * both operate on time values, however its purpose is to always generate a
 * text label from the table timestamp.
 */
public class FormatTimeFunction extends AbstractTimeFunction {
    /**
     * Operator name for the function.
     */
    private static final String formatName = "format";
        
    /**
     * Names for the optional parameters the function may have.
     */
    private static final String[] paramNames = { "todayFormat", "otherDaysFormat" };
    
    /**
     * The format string for every day except the current day.
     */
    private String otherDaysPattern = null;
    
    /**
     * The date/time formatter for every day except the current day.
     */
    private DateFormat otherDaysFormatter = null;
    
    /**
     * The format string for the current day.
     */
    private String todayPattern = null;
    
    /**
     * The date/time formatter for the current day. If this is null then all
     * times are formatted with the other days formatter.
     */
    private DateFormat todayFormatter = null;
    
    /**
     * We cache the last time we formatted, and the string we formatted it to.
     */
    private Date lastDate = null;
    /**
     * The cache holds one entry; it pays off when consecutive rows share a timestamp, and the
     * synchronized computeAt keeps the date and result pair consistent.
     */
    private String lastResult = null;

    /**
     * True if we have not been bound to a specific field.
     */
    private boolean nameOnly;
    
    /**
     * Create a prototype instance of the function.
     */
    FormatTimeFunction() {
        super(null, paramNames);
        // Marks the prototype so that getLabel prints the signature instead of reading an unbound
        // time field.
        nameOnly = true;
    }
    
    /**
     * Create a function to reformat times using the default format.
     * @param displayName   The descriptive name for the function.
     * @param timeField     The time field the function works on.
     */
    public FormatTimeFunction(final LocalisedString displayName, final TimeField timeField) {
        super(displayName, timeField, paramNames);
        nameOnly = false;
        otherDaysFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // With defaults, rows at or after the end date show only a short time and earlier rows
        // show a short date and time.
        todayFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
    }
    
    /**
     * Create a function that reformats all times to the same format.
     * @param displayName   The descriptive name for the function.
     * @param timeField     The time field the function works on.
     * @param pattern       The format pattern for all times.
     * @throws IllegalParameterException 
     */
    public FormatTimeFunction(final LocalisedString displayName, final TimeField timeField, final String pattern) throws IllegalParameterException {
        super(displayName, timeField, paramNames);
        nameOnly = false;
        otherDaysPattern = pattern;
        try {
            // SimpleDateFormat rejects a bad pattern with IllegalArgumentException, which is
            // turned into a query parameter error naming the pattern.
            otherDaysFormatter = new SimpleDateFormat(pattern);
        } catch (IllegalArgumentException iaex) {
            throwInvalidFormat("FormatTime", pattern);
        }
    }
    
    /**
     * Create a function that formats all times the same way other than times
     * for the current day.
     * @param displayName           The descriptive name for the function.
     * @param timeField             The time field the function works on.
     * @param todayPattern          The format for today only.
     * @param otherDaysPattern      The format for days other than today.
     * @throws IllegalParameterException 
     */
    public FormatTimeFunction(final LocalisedString displayName, final TimeField timeField, final String todayPattern, final String otherDaysPattern) throws IllegalParameterException {
        // The second pattern is for other days, so the delegation passes it as the single-pattern
        // argument, while the first argument is the today pattern.
        this(displayName, timeField, otherDaysPattern);
        this.todayPattern = todayPattern;
        try {
            this.todayFormatter = new SimpleDateFormat(todayPattern);
        } catch(IllegalArgumentException iaex) {
            throwInvalidFormat("FormatTime", todayPattern);
        }
    }
    
    /**
     * {@inheritDoc}
     * @param displayName   {@inheritDoc}
     * @param timeField     {@inheritDoc}
     * @param args          {@inheritDoc}
     */
    @Override
    protected AbstractTimeFunction createTimed(final LocalisedString displayName, final TimeField timeField, final List<Object> args) throws IllegalParameterException {
        // Zero, one or two string arguments choose default formatting, one pattern for all days,
        // or separate today and other-days patterns.
        if (args.size() == 0) return new FormatTimeFunction(displayName, timeField);
        if (args.size() == 1) return new FormatTimeFunction(displayName, timeField, parseStringArg(args, 0));
        if (args.size() == 2) return new FormatTimeFunction(displayName, timeField, parseStringArg(args, 0), parseStringArg(args, 1)); 
        throwArgCount("createTimeFn");
        return null;
    }

    /**
     * Extract a string from the query parameters.
     * @param args  The list of query parameters.
     * @param index The index of the parameter to retrieve.
     * @return  The parameter as a string.
     * @throws IllegalParameterException Thrown if the parameter is not a simple string.
     */
    private String parseStringArg(final List<Object> args, final int index) throws IllegalParameterException {
        Object obj = args.get(index);
        if (obj instanceof String) return (String) obj;
        throwNotString("getStringParam", obj);
        return null;
    }

    /**
     * Format the time relative to an end time (the end time controls whether
     * we format for "today" or other days).
     * @param aggregator        The query we are evaluating the function for.
     * @param endDate           The end date (incoming dates that are not
     *                          before this are formatted as today).
     * @return          The incoming time formatted to the appropriate string.
     * @throws QueryUnknownFieldException Thrown if the value of the time parameter
     *                                    is not available.
     */
    @Override
    public synchronized Object computeAt(final TablePeriod<?, ?> aggregator, final Date endDate) throws QueryUnknownFieldException {
        Date inputDate = aggregator.getTimeField(timeParam);
        
        // The cache is keyed only on the input date, so a changed end date alone does not trigger
        // reformatting of the same input date.
        if (lastDate == null || !lastDate.equals(inputDate)) {

            // With no today formatter every time uses the other-days formatter; otherwise only
            // times strictly before the end date do.
            if (todayFormatter == null || inputDate.before(endDate)) {
                lastResult = otherDaysFormatter.format(inputDate);
            } else {
                lastResult = todayFormatter.format(inputDate);
            }
            
            lastDate = inputDate;
        }
        
        return lastResult;
    }
    
    /**
     * Throw an illegal parameter exception when a date/time pattern is not 
     * recognised as valid.
     * @param fname                 The function name.
     * @param pattern               The offending pattern.
     * @throws IllegalParameterException 
     */
    private void throwInvalidFormat(final String fname, final String pattern) throws IllegalParameterException {
        throw new IllegalParameterException(getName2() + "." + fname, ServerResource.queryInvalidTimeFormat, getName2(), pattern);
    }
    
    /**
     * Get the operator name for the function.
     * @return  The function's operator name.
     */
    @Override
    public String getName2() {
        return formatName;
    }
    
    /**
     * Render the function as a string for display to the user.
     * @param locale    The user's locale.
     * @return  The string representing the function.
     */
    @Override
    public String getLabel(final Locale locale) {
        if (nameOnly) return describeSignature();
        StringBuilder sb = new StringBuilder(getName2());
        sb.append('(');
        appendLabel(locale, sb).append(timeParam.getLabel(locale));
        // Each pattern is quoted after the field, for example format(time, "HH:mm", "dd MMM").
        if (todayPattern != null) sb.append(", \"").append(todayPattern).append('"');
        if (otherDaysPattern != null) sb.append(", \"").append(otherDaysPattern).append('"');
        sb.append(')');
        return sb.toString();
    }
    
    /**
     * Get a hash code for the function.
     * @return  A hash code.
     */
    @Override
    public int hashCode() {
        // XOR with 0 for a missing pattern leaves the base hash unchanged, consistent with equals
        // treating two nulls as equal.
        return super.hashCode() ^ (otherDaysPattern != null ? otherDaysPattern.hashCode() : 0) ^ (todayPattern != null ? todayPattern.hashCode() : 0);
    }
    
    /**
     * Compare this object to another object.
     * @param obj   The other object.
     * @return  True if the other object is the same as us.
     */
    @Override
    public boolean equals(final Object obj) {
        if (super.equals(obj)) {
            // The cast relies on the superclass equals accepting only matching function types; any
            // other type that passes it would throw here.
            FormatTimeFunction other = (FormatTimeFunction) obj;
            return equalsNullSafe(this.otherDaysPattern, other.otherDaysPattern) &&
                    equalsNullSafe(todayPattern, other.todayPattern);
        }
        return false;
    }
}
