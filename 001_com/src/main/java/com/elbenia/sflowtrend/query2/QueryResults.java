/*
 * Holds a query result table: an ordered array of display fields and a list of rows whose values
 * line up with those fields by position. Results can be built empty and filled with addRow,
 * created as an error with no rows, read back from JSON through the Jackson creator, or parsed
 * from XML; they are written out as XML rows, JSON arrays or CSV. Row is an inner class, so every
 * row uses its enclosing results' fields for sizing and for the lazily built map from dimension to
 * column index.
 */
package com.elbenia.sflowtrend.query2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.elbenia.sflowtrend.database.query.function.AbstractFunction;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 *
 * Description: The query results returned by a server
 *
 */
public class QueryResults implements Iterable<QueryResults.Row> {

    /**
     * Starting capacity of the row list for results built with the empty-results constructor.
     */
    private static final int INITIAL_ROW_CAPACITY = 1000;

    public final static String ROOT_ELEMENT = "QueryResults";
    private final static String VERSION_ATTRIBUTE = "version";
    private final static String ROW_ELEMENT = "Row";
    private final static String FIELDS_ELEMENT = "Fields";
    private final static String RESULTS_ELEMENT = "Results";

    private static final String FIELDS_KEY = "fields";
    private static final String DATA_KEY = "data";
    private static final String ERROR_KEY = "error";
    private static final String FIELD_METADATA_KEY = "fieldMetadata";
    private static final String QUERY_METADATA_KEY = "queryMetadata";

    // capture pipe-separated values, including quoted values
    private static final Pattern QUOTED_FIELD_PATTERN = Pattern.compile("\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"|([^|]+)");
    /**
     * Used only for the unversioned row format, which is a plain comma split.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    /**
     * Rows are parsed with the quoted, pipe-separated parser only when the XML version attribute
     * equals this value.
     */
    private static final String ROW_FORMAT_VERSION = "2";

    /**
     * Values are stored in field order; rows built in code hold typed values, while rows parsed
     * from XML hold Strings or nulls, which the getters convert.
     */
    public class Row implements Comparable<Row>, Iterable<Object> {

        private static final int BUILDER_CAPACITY = 128;
        private static final char FIELD_SEPARATOR = '|';
        private Object[] values;

        /**
         * Next slot for addValue; it starts at the end for rows built from an existing array, so
         * those rows cannot be appended to.
         */
        private transient int nextIndex = 0;

        /**
         * Create a Row with empty values that can be added to with the
         * {@link #addValue(java.lang.Object) addValue()} method.
         */
        public Row() {
            // Sized from the enclosing results' fields, so addValue accepts exactly one value per
            // field and throws ArrayIndexOutOfBoundsException on the next.
            values = new Object[fields.length];
        }

        Row(Object[] values) {
            // The array is used as given, without checking its length against the fields.
            this.values = values;
            nextIndex = values.length;
        }

        Row(Element rowElement, Namespace namespace, String version) throws IllegalNodeException {
            if(XmlUtil.isNamed(rowElement, ROW_ELEMENT, namespace)) {

                if(version == null) { // old version with comma-separated values
                    // The limit -1 keeps trailing empty strings, so "a,b," yields three values;
                    // empty fields here become empty strings, not nulls.
                    values = COMMA_PATTERN.split(rowElement.getText(), -1);
                }
                else if(!version.equals(ROW_FORMAT_VERSION)) {
                    throw new IllegalNodeException("QueryResults.Row", "QueryResults.Row", rowElement.getQualifiedName(),
                            "incorrect number of fields values (" + fields.length + " expected, " + values.length + " found");
                }
                else {
                    values = parseValues(rowElement.getText());
                }

                // Example: with three fields, a row text of "a|b" parses to two values and is
                // rejected.
                if(values.length != fields.length) {
                    throw new IllegalNodeException("QueryResults.Row", "QueryResults.Row", rowElement.getQualifiedName(),
                            "incorrect number of fields values (" + fields.length + " expected, " + values.length + " found");
                }
            }
            else {
                throw new IllegalNodeException("QueryResults.Row", "QueryResults.Row", rowElement.getQualifiedName(),
                        "illegal top-level element in constructor");
            }
        }

        /**
         * Walks the matches of QUOTED_FIELD_PATTERN, adding a quoted field's inner text or an
         * unquoted run, and pads gaps between matches with nulls, one per skipped character.
         * Example: in "a||b", a ends at 1 so end becomes 2, b starts at 3, and one null is padded,
         * giving [a, null, b].
         */
        private final Object[] parseValues(String line) {
            // Implementation note: the list must contain Objects, because a field value
            // may be a double, long, String or whatever.
            ArrayList<Object> valueList = new ArrayList<Object>();
            Matcher m = QUOTED_FIELD_PATTERN.matcher(line);
            int end = 0; // end of the last regex match, used to pad empty values with nulls.
            while(m.find()) {
                for(int paddingNulls = end; paddingNulls < m.start(); paddingNulls++) {
                    valueList.add(null);
                }
                String value = m.group(1);
                if(value != null) { // matched quoted string
                    valueList.add(value);
                } else {
                    valueList.add(m.group(2));
                }
                // The +1 steps past the separator after the match, so adjacent fields add no
                // padding.
                end = m.end() + 1; // skip the delimiter.
            }
            // Pads trailing empty fields; starting at end - 1 undoes the +1 above. For "a|", end
            // is 2 and the loop runs for index 1 only, adding one null; an empty line yields a
            // single null.
            for(int paddingNulls = end - 1; paddingNulls < line.length(); paddingNulls++) {
                valueList.add(null);
            }
            return valueList.toArray();
        }

        /*
         * Add a value to the row. Usable only with the empty constructor.
         *
         */
        public void addValue(Object value) throws ArrayIndexOutOfBoundsException {
            values[nextIndex++] = value;
        }

        public String getString(MetricDimension dimension) throws QueryUnknownFieldException {
            Object value = values[getFieldPosition(dimension)];
            // A null value reads as the empty string.
            return (value != null ? value.toString() : "");
        }

        /**
         * Numbers are widened; Strings, as produced by XML parsing, go through Double.parseDouble;
         * null or any other type raises NumberFormatException.
         */
        public double getDouble(ValueExpression field) throws QueryUnknownFieldException, NumberFormatException {
            Object value = values[getFieldPosition(field)];
            if(value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            else if(value instanceof String) {
                return Double.parseDouble((String) value);
            }
            else {
                throw new NumberFormatException("QueryResults.Row.getValue: value of field " + field + " is not a double");
            }
        }

        /**
         * A flag such as isOther; rows read back from text hold it as the string "true".
         */
        public boolean getBool(MetricDimension dimension) throws QueryUnknownFieldException {
            Object value = values[getFieldPosition(dimension)];
            // A stored Boolean is used directly; anything else goes through its string form, so
            // null and any text other than "true" in any case give false.
            return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
        }

        public Object getObject(MetricDimension dimension) throws QueryUnknownFieldException {
            return values[getFieldPosition(dimension)];
        }

        @Override
        public Iterator<Object> iterator() {
            // Iterates over a list view backed by the values array, in field order.
            return Arrays.asList(values).iterator();
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(values);
        }

        /**
         * Compare 2 rows. If the row's data matches, it doesn't matter how the values
         * were obtained.
         *
         * @param other the other row.
         * @return true if the row's data matches, else false
         */
        @Override
        public boolean equals(Object other) {
            if(other instanceof Row) {
                // Equality and hashCode both depend only on the values array, element by element.
                return Arrays.equals(values, ((Row) other).values);
            }
            return false;
        }

        /**
         * The comparison is textual on the comma form, so numbers order by their digits: a row
         * "10" sorts before "9".
         */
        @Override
        public int compareTo(Row other) {
            // rows are compared by their string form.
            return toString().compareTo(other.toString());
        }

        public Element toElement(Namespace namespace) {
            // XML rows use the pipe separator, which parseValues reads back when the version is
            // ROW_FORMAT_VERSION.
            return new Element(ROW_ELEMENT, namespace).setText(formatRow(FIELD_SEPARATOR));
        }

        /**
         * Jackson writes a row as its bare array of values, matching the List<Object[]> that the
         * JSON creator reads back.
         */
        @JsonValue
        private Object[] asArray() {
            return values;
        }

        /**
         * Joins values with the separator, writing a null as nothing between separators and
         * wrapping a value that contains the separator in double quotes. Example with '|': [a,
         * null, x|y] becomes a||"x|y".
         */
        private String formatRow(char separator) {
            StringBuilder rowBuilder = new StringBuilder(BUILDER_CAPACITY);
            for(int i = 0; i < values.length; ++i) {
                if(i > 0) {
                    rowBuilder.append(separator);
                }
                if(values[i] != null) {
                    String string = values[i].toString();
                    if(string.indexOf('"') >= 0) {
                        string.replaceAll("\"", "\\\"");
                    }
                    boolean quoteString = string.indexOf(separator) >= 0;
                    if(quoteString) {
                        rowBuilder.append('"');
                    }
                    rowBuilder.append(string);
                    if(quoteString) {
                        rowBuilder.append('"');
                    }
                }
            }
            return rowBuilder.toString();
        }

        @Override
        public String toString() {
            return formatRow(',');
        }
    }

    /**
     * Column definitions; a row's value at index i belongs to fields[i].
     */
    @JsonProperty(FIELDS_KEY)
    private DisplayField[] fields;
    /**
     * Null for error results, otherwise the rows in insertion order.
     */
    @JsonProperty(DATA_KEY)
    private List<Row> rows;
    @JsonProperty(ERROR_KEY)
    private String error;
    @JsonProperty(FIELD_METADATA_KEY)
    private FieldMetadata fieldMetadata;
    @JsonProperty(QUERY_METADATA_KEY)
    private QueryMetadata queryMetadata;
    /**
     * Filled only by buildFieldPositions on the first lookup; no constructor sets it.
     */
    private transient Map<MetricDimension,Integer> fieldPositions = null;

    /**
     * Create an empty QueryResults instance that rows can be added to.
     *
     * @param fields the fields of the rows
     * @param fieldMetadata the field metadata
     * @param queryMetadata the query metadata
     */
    public QueryResults(MetricDimension[] fields, FieldMetadata fieldMetadata, QueryMetadata queryMetadata) {
        this.fields = DisplayField.fromFields(fields);
        this.rows = new ArrayList<Row>(INITIAL_ROW_CAPACITY);
        this.error = null;
        this.fieldMetadata = fieldMetadata;
        this.queryMetadata = queryMetadata;
    }

    /**
     * Create a QueryResults instance for an exception.
     * It cannot be added to.
     *
     * @param error the error message
     * @param fields the fields of the expected rows.
     */
    public QueryResults(String error, MetricDimension[] fields, FieldMetadata fieldMetadata, QueryMetadata queryMetadata) {
        // A null row list marks an error result, so addRow cannot be used on it; it iterates as empty.
        this.rows = null;
        this.error = error;
        this.fields = DisplayField.fromFields(fields);
        this.fieldMetadata = fieldMetadata;
        this.queryMetadata = queryMetadata;
    }

    @JsonCreator
    private QueryResults(
            @JsonProperty(FIELDS_KEY) DisplayField[] fields,
            @JsonProperty(FIELD_METADATA_KEY) FieldMetadata fieldMetadata,
            @JsonProperty(QUERY_METADATA_KEY) QueryMetadata queryMetadata,
            @JsonProperty(DATA_KEY) List<Object[]> rows,
            @JsonProperty(ERROR_KEY) String error
    ) {
        // Fields are assigned before rows are wrapped; each JSON array becomes a Row as is, and a
        // missing data list leaves rows null as for an error result.
        this.fields = fields;
        this.fieldMetadata = fieldMetadata;
        this.queryMetadata = queryMetadata;
        if(rows != null) {
            this.rows = new ArrayList<Row>(rows.size());
            for(Object[] rowValues : rows) {
                this.addRow(new Row(rowValues));
            }
        }
        else {
            this.rows = null;
        }
        this.error = error;
    }

    /**
     * Construct a QueryResults from XML.
     *
     * @param resultsElement the top-level element
     * @param namespace the namespace.
     * @throws IllegalNodeException If the element given isn't an element named QueryResults, or if the Field or Row elements
     * can't be instantiated.
     */
    @SuppressWarnings("unchecked")
    public QueryResults(Element resultsElement, Namespace namespace) throws IllegalNodeException {
        // Fields are read before rows because each Row constructor checks its value count against
        // fields.length.
        if(XmlUtil.isNamed(resultsElement, ROOT_ELEMENT, namespace)) {
            // An absent version selects comma splitting in Row, "2" selects pipe parsing, and any
            // other value makes row construction fail.
            String version = resultsElement.getAttributeValue(VERSION_ATTRIBUTE); // will be null pre-version
            Element fieldsElement = resultsElement.getChild(FIELDS_ELEMENT, namespace);
            if(fieldsElement != null) {
                List<DisplayField> fieldList = new ArrayList<DisplayField>();
                for(Element fieldElement : fieldsElement.getChildren()) {
                    // Each child of Fields is decoded by AbstractFunction.createFromXml and
                    // wrapped as a DisplayField, and document order defines the column positions.
                    fieldList.add(new DisplayField(AbstractFunction.createFromXml(fieldElement, namespace)));
                }
                fields = fieldList.toArray(new DisplayField[fieldList.size()]);
            }
            else {
                throw new IllegalNodeException(ROOT_ELEMENT, ROOT_ELEMENT, resultsElement.getQualifiedName(), "no fields node found");
            }
            Element resultsDataElement = resultsElement.getChild(RESULTS_ELEMENT, namespace);
            if(resultsDataElement != null) {
                // Only Row children are read; other children of Results are ignored.
                List<Element> rowElements = resultsDataElement.getChildren(ROW_ELEMENT, namespace);
                rows = new ArrayList<Row>(rowElements.size());
                for(Element rowElement : rowElements) {
                    rows.add(new Row(rowElement, namespace, version));
                }
            }
            else {
                throw new IllegalNodeException(ROOT_ELEMENT, ROOT_ELEMENT, resultsElement.getQualifiedName(), "no data node found");
            }
        }
        else {
            throw new IllegalNodeException(ROOT_ELEMENT, ROOT_ELEMENT, resultsElement.getQualifiedName(), "illegal top-level element in constructor");
        }
    }

    public DisplayField[] getFields() {
        return fields;
    }

    /**
     * Maps each field's dimension to its index; if a dimension appears twice the later index wins,
     * so fields [A, B, A] map A to 2.
     */
    private void buildFieldPositions() {
        fieldPositions = new HashMap<MetricDimension,Integer>();
        int position = 0;
        for(DisplayField field : fields) {
            fieldPositions.put(field.getField(), position);
            ++position;
        }
    }

    /**
     * Builds the map on first use, then throws QueryUnknownFieldException for a dimension not
     * among the fields, which the Row getters pass on to their callers.
     */
    private int getFieldPosition(MetricDimension field) throws QueryUnknownFieldException {
        if(fieldPositions == null) {
            buildFieldPositions();
        }
        Integer pos = fieldPositions.get(field);
        if(pos != null) {
            return pos;
        }
        else {
            throw new QueryUnknownFieldException("QueryResults", "getFieldPosition", field);
        }
    }

    public boolean hasField(MetricDimension field) {
        if(fieldPositions == null) {
            buildFieldPositions();
        }
        return fieldPositions.get(field) != null;
    }


    public QueryMetadata getQueryMetadata() { return queryMetadata; }
    public FieldMetadata getFieldMetadata() { return fieldMetadata; }

    public void addRow(Row row) {
        rows.add(row);
    }

    public String getError() {
        return error;
    }

    @Override
    public Iterator<Row> iterator() {
        // Error results iterate as empty, so the loops in writeCsv, equals and appendDescription
        // need no null check.
        return rows != null ? rows.iterator() : Collections.<Row>emptyIterator();
    }

    /**
     * One short label per field in the given locale, comma separated and quoted when it contains a
     * comma; no line separator is written here.
     */
    private void writeHeader(PrintWriter csvWriter, Locale locale) {
        boolean first = true;
        for(DisplayField twodim : fields) {
            if(!first) {
                csvWriter.append(',');
            }
            else {
                first = false;
            }
            String title = twodim.getField().getShortLabel(locale);
            boolean quoteString = title.indexOf(',') >= 0;
            if(quoteString) {
                csvWriter.append('"');
            }
            csvWriter.append(title);
            if(quoteString) {
                csvWriter.append('"');
            }
        }
    }

    public static final String LINE_SEPARATOR = "\r\n";

    /**
     * Writes the header, then each row in comma form, every line ended with CRLF; an error result
     * yields only the header line.
     */
    public void writeCsv(PrintWriter csvWriter, Locale locale) {
        writeHeader(csvWriter, locale);
        csvWriter.append(LINE_SEPARATOR);
        for(Row row : this)
        {
            csvWriter.append(row.formatRow(',')).append(LINE_SEPARATOR);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(rows);
    }

    @Override
    public boolean equals(Object other) {
        // Walks both row sequences in step; results are equal when they hold the same rows in the
        // same order, whatever their fields or error.
        if(other instanceof QueryResults) {
            Iterator<Row> matchRows = ((QueryResults) other).iterator();
            for(Row r : this) {
                if(!(matchRows.hasNext() && matchRows.next().equals(r))) {
                    return false;
                }
            }
            return !matchRows.hasNext(); // if all the rows matched, then they should both be at end.
        }
        return false;
    }

    /**
     * Append the description to the builder and return the finished object. This lets subclasses build on top of the string builder.
     *
     * @param builder the builder
     * @return the string builder
     */
    public StringBuilder appendDescription(StringBuilder builder) {
        // Writes the fields on one line, then one comma-formatted row per line.
        builder.append("Fields: ").append(Arrays.toString(fields)).append('\n');
        for(Row row : this) {
            builder.append(row.toString()).append('\n');
        }
        return builder;
    }

    @Override
    public String toString() {
        return appendDescription(new StringBuilder()).toString();
    }

}
