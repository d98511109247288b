/*
 * Formats the chosen time field of a table period with LocalServer.formatDate; createTimed builds
 * a keyed instance from the prototype, and getLabel shows it as iso8601(field).
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.TablePeriod;
import com.elbenia.sflowtrend.query.TimeField;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The time of a period in ISO 8601 form, as written by LocalServer.formatDate.
 */
public class Iso8601Function extends AbstractTimeFunction {
    private static final String ISO8601_NAME = "iso8601";

    Iso8601Function() {
        super(null);
    }

    public Iso8601Function(LocalisedString displayName, TimeField timeField) {
        super(displayName, timeField);
    }

    @Override
    protected AbstractTimeFunction createTimed(LocalisedString displayName, TimeField timeField, List<Object> args)
            throws IllegalParameterException {
        // The time field is the only argument; any extra argument is reported through
        // throwArgCount.
        if (!args.isEmpty()) {
            throwArgCount("createTimed");
        }
        return new Iso8601Function(displayName, timeField);
    }

    @Override
    public Object computeAt(TablePeriod<?, ?> period, Date now) throws QueryUnknownFieldException {
        // The current time is not used; the result depends only on the period and the chosen time
        // field.
        return LocalServer.formatDate(period.getTimeField(timeParam));
    }

    @Override
    public String getName2() {
        return ISO8601_NAME;
    }

    @Override
    public String getLabel(Locale locale) {
        // The prototype has no time field, so it shows its signature instead of a call.
        if (timeParam == null) {
            return describeSignature();
        }
        StringBuilder sb = new StringBuilder(getName2()).append('(');
        return appendLabel(locale, sb).append(timeParam.getLabel(locale)).append(')').toString();
    }
}
