/*
 * Base for functions whose first argument is a TimeField. The constructors prepend the time field
 * to the declared argument names. create checks that first argument and hands it, with the
 * remaining arguments, to the subclass factory createTimed, and withArgs can strip a leading
 * description key first. Instances report themselves as cumulative, non-aggregate and non-summary,
 * use no sFlow keys, and are compared by name and time parameter.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.TablePeriod;
import com.elbenia.sflowtrend.query.TimeField;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for functions that provide information about a time period.
 * TimeFunctions are cumulative over all dimensions.
 *
 */
public abstract class AbstractTimeFunction extends AbstractFunction {

    /**
     * Name given to the implicit first argument in every subclass's argument list.
     */
    private static final String timeFieldName = "timeField";

    /** the time parameter given as the first argument */
    protected TimeField timeParam;

    /**
     * The field initializer runs before any constructor body, so an instance built without a time
     * parameter hashes on its name alone; the TimeField constructor overwrites this.
     */
    private int cachedHash = getName2().hashCode();

    protected AbstractTimeFunction(LocalisedString description, String... argNames) {
        // Example: argNames {"offset"} become {"timeField", "offset"}.
        super(description, false, withTimeField(argNames));
    }

    protected AbstractTimeFunction(LocalisedString description, TimeField timeParam, String... argNames) {
        this(description, argNames);

        this.timeParam = timeParam;

        this.cachedHash = getName2().hashCode() ^ timeParam.hashCode();
    }

    @Override
    public AbstractFunction create(LocalisedString description, List<Object> args) throws IllegalParameterException {
        if (args.size() <= 0) {
            throwArgCount("create");
            return null;
        }

        Object tp = args.get(0);

        if (!(tp instanceof TimeField)) {
            // Reports the non-TimeField argument by its dimension name when it has one, otherwise
            // by its toString.
            rejectArgument("create", tp);
        }

        // The TimeField is removed here; createTimed receives only the arguments after it.
        return createTimed(description, (TimeField) tp, args.subList(1, args.size()));
    }

    @Override
    public AbstractFunction withArgs(List<Object> args) throws IllegalParameterException {
        // The size check stops get(0) from failing on an empty list; an empty list goes on to
        // create, which reports the argument count.
        if (args.size() == 0 || !(args.get(0) instanceof String)) {
            return create(null, args);
        }

        return create(
            new LocalisedString(ServerResource.class, (String) args.get(0)),
            args.subList(1, args.size()));
    }

    /**
     * Builds a new array one longer than argNames, with timeFieldName in slot 0 and argNames
     * shifted one place to the right.
     */
    private static String[] withTimeField(String... argNames) {
        String[] x = new String[argNames.length + 1];

        x[0] = timeFieldName;
        System.arraycopy(argNames, 0, x, 1, argNames.length);

        return x;
    }


    protected abstract AbstractTimeFunction createTimed(LocalisedString description, TimeField timeParam, List<Object> args) throws IllegalParameterException ;

    /**
     * Compute a value over a time period
     */
    public abstract Object computeAt(TablePeriod<?, ?> accumulator, Date now) throws QueryUnknownFieldException;

    @Override public boolean isSummary() {
        return false;
    }

    @Override public boolean isAggregate() {
        return false;
    }

    @Override public boolean isCumulative() {
        return true;
    }

    @Override public Set<SFlowField> getKeys() {
        return EnumSet.noneOf(SFlowField.class);
    }

    private void rejectArgument(String forMethod, Object arg) throws IllegalParameterException {
        String nameOfArgument;

        if (arg instanceof MetricDimension) {
            nameOfArgument = ((MetricDimension) arg).getName();
        } else {
            nameOfArgument = arg.toString();
        }

        throw new IllegalParameterException(
            getName2() + "." + forMethod,
            ServerResource.queryNotATimeParam,
            getName2(),
            nameOfArgument);
    }

    @Override public int hashCode() {
        return cachedHash;
    }

    @Override public boolean equals(Object o) {
        if (o instanceof AbstractTimeFunction) {
            AbstractTimeFunction tf = (AbstractTimeFunction) o;

            // The time parameter is compared by identity, not with equals.
            return getName2().equals(tf.getName2()) && this.timeParam == tf.timeParam;
        }

        return false;
    }

}
