package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.TablePeriod;
import com.elbenia.sflowtrend.query.TimeField;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The time of a period as milliseconds since the epoch.
 */
public class TimestampFunction extends AbstractTimeFunction {
    private static final String TIMESTAMP_NAME = "timestamp";

    /**
     * The prototype has no time field, so getLabel shows the signature instead.
     */
    TimestampFunction() {
        super(null);
    }

    public TimestampFunction(LocalisedString displayName, TimeField timeField) {
        super(displayName, timeField);
    }

    @Override
    protected AbstractTimeFunction createTimed(LocalisedString displayName, TimeField timeField, List<Object> args)
            throws IllegalParameterException {
        // The time field is the only argument; any extra argument is rejected.
        if (!args.isEmpty()) {
            throwArgCount("createTimed");
        }
        return new TimestampFunction(displayName, timeField);
    }

    @Override
    public Object computeAt(TablePeriod<?, ?> period, Date now) throws QueryUnknownFieldException {
        // Milliseconds since the epoch, returned as a Long; Iso8601Function gives the same instant
        // as a string.
        return period.getTimeField(timeParam).getTime();
    }

    @Override
    public String getName2() {
        return TIMESTAMP_NAME;
    }

    @Override
    public String getLabel(Locale locale) {
        // Only the prototype has no time field, so its label is the signature.
        if (timeParam == null) {
            return describeSignature();
        }
        StringBuilder sb = new StringBuilder(getName2()).append('(');
        return appendLabel(locale, sb).append(timeParam.getLabel(locale)).append(')').toString();
    }
}
