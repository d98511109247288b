package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.database.Localizable;
import com.elbenia.sflowtrend.filter.CounterSpec;
import com.elbenia.sflowtrend.database.filter.fields.Column;
import com.elbenia.sflowtrend.database.filter.fields.DataField;
import com.elbenia.sflowtrend.database.filter.fields.NumericField;

import java.util.ArrayList;
import java.util.Arrays;

public class ConfigSnapshot
{
    public static class LinkTriple
    {
        private NumericField first;
        private NumericField second;
        private NumericField third;

        public LinkTriple(NumericField first, NumericField second, NumericField third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        public final NumericField getFirst() { return second; }
        public final NumericField getSecond() { return third; }
        public final NumericField getThird() { return first; }

        public final Localizable[] getLinks() {
            return compact(first, second, third);
        }
    }

    public static class EntryValues extends Pair<Attribute2, Column[]> {
        public EntryValues(Attribute2 skipped, Column... values) {
            super(skipped,
                ((values.length == 1) && (values[0] == null)) ? null : (Column[])values);
        }

        public Attribute2 getKey()
        {
            return getFirst();
        }   // Return object of first class

        public Column[] getValues()
        {
            return getSecond();
        }   // Return object of second class

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append('(').append(getFirst()).append(',');
            builder.append((null == getSecond()) ? getSecond() : Arrays.toString(getSecond()));
            builder.append(')');
            return builder.toString();
        }
    }

    private final static Localizable[] compact(Localizable... column)
    {
        Localizable[] buffer = new Localizable[column.length];
        int i = 0;
        for(Localizable elt : column) {
            if(elt != null) buffer[i++] = elt;
        }
        return Arrays.copyOf(buffer, i);
    }

    public ConfigSnapshot(CounterSpec spec) {
        primary = spec.getPrimary();
        secondary = spec.getSecondary();

        CounterSpec.Entry[] specEntries = spec.getEntries();
        entries = new EntryValues[specEntries.length];
        for(int i = 0; i < specEntries.length; i++) {
            entries[i] = new EntryValues(specEntries[i].getKey(), specEntries[i].getValues());
        }

        CounterSpec.Link[] specLinks = spec.getLinks();
        groups = new LinkTriple[specLinks.length];
        for(int i = 0; i < specLinks.length; i++) {
            groups[i] = new LinkTriple(specLinks[i].getFirst(), specLinks[i].getSecond(), specLinks[i].getThird());
        }
    }

    private DataField primary;
    private DataField secondary;
    private EntryValues[] entries;
    private LinkTriple[] groups;

    public final DataField getPrimary() {
        return primary;
    }

    public final DataField getSecondary() {
        return secondary;
    }

    public final LinkTriple[] getGroups() {
        return groups;
    }

    public final EntryValues[] getEntries()
    {
        return entries;
    }

    public final Column[] collectTargets() {

        ArrayList<Object> output = new ArrayList<Object>();
        for(EntryValues entry : entries) {
            if(entry.getKey() != null) output.add(entry.getKey());
            if(entry.getValues() != null) {
                for(Column dataItem : entry.getValues()) {
                    if(dataItem != null) output.add(dataItem);
                }
            }
        }
        return (Column[])output.toArray(new Column[output.size()]);
    }

    // The %n$s indices follow the order of collectTargets()
    public final String buildFormat()
    {
        StringBuilder builder = new StringBuilder();
        int pos = 1;
        for(EntryValues entry : entries) {
            int keyPos = pos;
            boolean multiValues = false;
            if(entry.getKey() != null) pos++;
            if(null != entry.getValues()) {
                boolean firstField = true;
                for(Column dataItem : entry.getValues()) {
                    if(dataItem != null) {
                        if(firstField) {
                            firstField = false;
                            multiValues = true;
                        }
                        else {
                            builder.append(",");
                        }
                        builder.append('%').append(pos++).append("$s");
                    }
                }
            }
            if(entry.getKey() != null) {
                if(multiValues) {
                    builder.append('(');
                }
                builder.append('%').append(keyPos).append("$s");
                if(multiValues) {
                    builder.append(')');
                }
                builder.append(' ');
            }
            else if(null != entry.getValues() && entry.getValues().length > 0) {
                builder.append(' ');
            }
        }
        
        return builder.toString();
    }
}
