/*
 * Turns flow keys and metrics into grouped result entries and table rows for a query made of key
 * columns, numeric columns and period columns. The constructor sorts the given fields into key
 * attributes, the attribute set handed to key filtering, numeric fields, and the computed fields
 * stored per entry. select runs selectInto once with the top-level flag false, and a second time
 * with it true only when some attribute needs a second pass. Each accepted key becomes a
 * SelectEntry whose hash and equality come from the key attributes plus the computed values.
 * addFields and removeFields change those attribute sets at run time and bump a version that
 * invalidates cached entry hashes.
 */
package com.elbenia.sflowtrend.filter;

import static java.util.EnumSet.noneOf;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.database.Accumulator;
import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.database.Collector;
import com.elbenia.sflowtrend.database.Database;
import com.elbenia.sflowtrend.database.Direction;
import com.elbenia.sflowtrend.database.FlowKey;
import com.elbenia.sflowtrend.database.FunctionExpression;
import com.elbenia.sflowtrend.database.Localizable;
import com.elbenia.sflowtrend.database.Metric;
import com.elbenia.sflowtrend.database.PeriodStore;
import com.elbenia.sflowtrend.database.UnknownFieldException;
import com.elbenia.sflowtrend.database.filter.columns.Column;
import com.elbenia.sflowtrend.database.filter.columns.ComputedField;
import com.elbenia.sflowtrend.database.filter.columns.DataField;
import com.elbenia.sflowtrend.database.filter.columns.DerivedField;
import com.elbenia.sflowtrend.database.filter.columns.Grouping;
import com.elbenia.sflowtrend.database.filter.columns.NumericField;
import com.elbenia.sflowtrend.decode.types.TableId;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Select {

	/**
	 * Cell value used for a numeric column when a row has no metric at all.
	 */
	protected static final Double ZERO = new Double(0.0);

	protected Database source;
	protected Localizable[]fields;
	/**
	 * Attributes that identify a result entry: SelectEntry hashes and compares on them, and its
	 * filter rejects any request for attributes outside this set.
	 */
	private Set<Attribute2>neededFields;
	/**
	 * Ordered by the positions in computedIndex, so SelectEntry.values[i] always holds the result
	 * of computedFields[i].
	 */
	private ComputedField[]computedFields;
	protected Map<ComputedField, Integer>computedIndex;
	/**
	 * Attribute set passed to FlowKey.filter in selectInto; it also holds attributes of numeric
	 * and period fields, not only key attributes.
	 */
	private Set<Attribute2>allFields;
	/**
	 * These two sets hold only attributes that addFields introduced, so removeFields takes back
	 * exactly those and never one present from construction.
	 */
	private Set<Attribute2>addedFields;
	private Set<Attribute2>addedToAllFields;
	private Set<NumericField>numericFields;
	private Set<Direction>orderFields;
	private Set<Grouping>groupFields;
	private AgentScoped context;
	protected double minValue;
	protected boolean hasMinValue;
	private boolean needsSecondPass;
	private IntervalCellRenderer evaluator;
	/**
	 * Bumped by addFields and removeFields; each SelectEntry caches its hash against this value.
	 */
	private int version;

	/**
	 * Set-up takes one pass over the fields, setting computed ones aside and letting the others
	 * add their attributes. A computed field gets a storage slot only if some attribute it needs
	 * is not a key attribute; if a computed field needs {A, B} and both are key attributes, it
	 * gets no slot.
	 */
	public Select(Database source, AgentScoped context, Double minValue, Localizable...fields) {

		this.neededFields = noneOf(Attribute2.class);
		this.computedIndex = new HashMap<>();
		this.allFields = noneOf(Attribute2.class);
		this.addedFields = noneOf(Attribute2.class);
		this.addedToAllFields = noneOf(Attribute2.class);
		this.numericFields = new HashSet<>();
		this.orderFields = noneOf(Direction.class);
		this.groupFields = new HashSet<>();
		this.needsSecondPass = false;
		this.version = 1;
		this.fields = fields;

		Set<ComputedField>computed = new HashSet<ComputedField>();
		for (Localizable field : fields) {
			if (field instanceof DerivedField && ((DerivedField) field).isComputed()) {
				computed.add((ComputedField) field);
			} else {
				Set<Attribute2> fieldAttrs = field.getAttributes();
				for (Attribute2 attr : fieldAttrs) {
					this.allFields.add(attr);
					this.needsSecondPass |= attr.requiresSecondPass();
				}
				if (field.isEditable()) {
					this.neededFields.addAll(fieldAttrs);
				} else if (field.isSortable()) {
					// A sortable field that is not editable must be a NumericField, or this cast
					// throws ClassCastException.
					NumericField nft = (NumericField) field;
					this.numericFields.add(nft);
					this.orderFields.addAll(nft.getDirections());
					this.groupFields.addAll(nft.getGroupings());
				}
			}
		}

		int nc = 0;
		for (ComputedField cf : computed) {
			Set<Attribute2> reqs = cf.getAttributes();
			if (!this.neededFields.containsAll(reqs)) {
				this.computedIndex.put(cf, nc++);
				for (Attribute2 attr : reqs)
					this.needsSecondPass |= attr.requiresSecondPass();
			}
		}
		// Slots run 0..n-1 with no gaps because nc rises by one per put, so every array cell is
		// filled.
		this.computedFields = new ComputedField[this.computedIndex.keySet().size()];
		for (Map.Entry<ComputedField, Integer> entry : this.computedIndex.entrySet()) {
			this.computedFields[entry.getValue()] = (ComputedField) entry.getKey();
		}
		this.source = source;
		this.context = context;
		if (minValue != null) {
			this.minValue = minValue.doubleValue();
			this.hasMinValue = true;
		} else {
			this.hasMinValue = false;
		}
		
		this.evaluator = new IntervalCellRenderer(this.orderFields, this.groupFields, context);
	}

	/**
	 * Used by project: the given sets are stored as passed, so allFields, numericFields and the
	 * order and group sets are shared with the Select that called project. Added-field tracking
	 * starts empty and version restarts at 1.
	 */
	protected Select (Database source,
			Localizable[] fields,
			Set<Attribute2> neededFields,
			Map<ComputedField, Integer> computedIndex,
			Set<Attribute2> allFields, 
			Set<NumericField> numericFields,
			Set<Direction> orderFields,
			Set<Grouping> groupFields,
			AgentScoped context,
			Double minValue,
			boolean needsSecondPass,
			IntervalCellRenderer evaluator) {
		this.addedFields = noneOf(Attribute2.class);
		this.addedToAllFields = noneOf(Attribute2.class);
		this.version = 1;
		this.source = source;
		this.fields = fields;
		this.neededFields = neededFields;
		this.computedIndex = computedIndex;
		this.computedFields = new ComputedField[computedIndex.keySet().size()];
		for (Map.Entry<ComputedField, Integer> entry : computedIndex.entrySet()) {
			this.computedFields[entry.getValue()] = (ComputedField) entry.getKey();
		}
		this.allFields = allFields;
		this.numericFields = numericFields;
		this.orderFields = orderFields;
		this.groupFields = groupFields;
		this.context = context;
		if (minValue != null) {
			this.minValue = minValue.doubleValue();
			this.hasMinValue = true;
		} else {
			this.hasMinValue = false;
		}
		this.needsSecondPass = needsSecondPass;
		this.evaluator = evaluator;
	}

	/**
	 * Narrows the key attributes to those named in proj and renumbers the kept computed fields
	 * from 0. Each derived column in proj whose attributes are still not covered then either gets
	 * a new computed slot or adds its attributes to the key attributes.
	 */
	@SuppressWarnings("unused")
	public Select project(Set<Column>proj) {
		Set<Attribute2> needed = EnumSet.copyOf(neededFields);
		needed.retainAll(proj);
		Map<ComputedField,Integer> cp = new HashMap<ComputedField, Integer>();
		int nc = 0;
		for (Map.Entry<ComputedField, Integer> entry : computedIndex.entrySet()) {
			if (proj.contains(entry.getKey()))
				cp.put(entry.getKey(), nc++);
		}
		for (Column col : proj) {
			if (!(col instanceof DerivedField))
				continue;
			Set<Attribute2>reqs = col.getAttributes();
			if (!needed.containsAll(reqs) && !cp.containsKey(col)) {
				if (((DerivedField)col).isComputed()) {
					ComputedField cf = (ComputedField)col;
					cp.put(cf, nc++);
				} else
					needed.addAll(reqs);
			}
		}
		return new ProjectedSelect(source, fields, needed, cp, allFields, 
				numericFields, orderFields, groupFields, context, 
				this.hasMinValue?this.minValue:null, needsSecondPass, evaluator, proj);
	}

	public Localizable[] getFields() {
		return fields;
	}

	/**
	 * Only attributes not already present are recorded as added. With key attributes {A}, a call
	 * with {A, B} records just B, so a later removeFields({A, B}) drops B and keeps A.
	 */
	public void addFields(Set<Attribute2>requiredForColumn) {
		Set<Attribute2>addedForCol = EnumSet.copyOf(requiredForColumn);
		addedForCol.removeAll(this.neededFields);
		this.addedFields.addAll(addedForCol);
		this.neededFields.addAll(addedForCol);

		Set<Attribute2>toAdd = EnumSet.copyOf(requiredForColumn);
		toAdd.removeAll(this.allFields);
		this.addedToAllFields.addAll(toAdd);
		this.allFields.addAll(toAdd);
		this.version++;
	}

	public void removeFields(Set<Attribute2>requiredForColumn) {

		Set<Attribute2>toAdd = EnumSet.copyOf(requiredForColumn);
		toAdd.retainAll(this.addedFields);
		this.neededFields.removeAll(toAdd);
		this.addedFields.removeAll(toAdd);

		toAdd = EnumSet.copyOf(requiredForColumn);
		toAdd.retainAll(this.addedToAllFields);
		this.allFields.removeAll(toAdd);
		this.addedToAllFields.removeAll(toAdd);
		this.version++;
	}

	/**
	 * Clears the evaluator's accumulated state; the Select's own field sets are left unchanged.
	 */
	void reset() {
		this.evaluator.reset();
	}

	public void select(Collector result, FlowKey key, Metric entry, boolean reversed)
			throws QueryException {

		// First pass always runs with the top-level flag false; the second pass repeats the same
		// key and metric with it true.
		boolean atTopLevel = true;
		this.selectInto(result, key, entry, !atTopLevel, reversed);
		if (this.needsSecondPass)
			this.selectInto(result, key, entry,atTopLevel, reversed);
	}

	@SuppressWarnings("unused")
	public void selectInto(Collector result, FlowKey key, Metric entry, 
			boolean atTopLevel, boolean reversed) throws QueryException {

		// A null filtered key means the key does not fit the select's attributes, so nothing is
		// added.
		FlowKey singleKey = null;
		singleKey = key.filter(this.allFields, this.context, atTopLevel);
		if (singleKey == null) 
			return;


		Accumulator accumulator = null;
		try {
			// With a second pass the evaluator is told which level it is accumulating for;
			// otherwise one accumulation covers the entry.
			if (this.needsSecondPass)
				accumulator = this.evaluator.accumulateAtLevel(entry, key, atTopLevel, reversed);
			else 
				accumulator = this.evaluator.accumulate(entry, key, reversed);

			// Building the SelectEntry computes its computed fields at this point. An
			// UnknownFieldException from the evaluator or from that computation skips the entry
			// without adding it.
			if (accumulator != null) {
				result.add(new SelectEntry(singleKey), accumulator);
			}
		} catch (UnknownFieldException ex) {
		}
	}

	/**
	 * Computed values are evaluated here too, so an UnknownFieldException from a computed field
	 * reaches the caller.
	 */
	public FlowKey wrap(FlowKey k) throws UnknownFieldException {
		return new SelectEntry(k);
	}

	/**
	 * Builds at most one DataRow. Editable columns take key values, sortable columns take scaled
	 * accumulator values, and filterable columns take values from the period. The row is added
	 * only if it passes the minimum-value check.
	 */
	public void selectFields(PeriodStore<?, ?> period,
			FlowKey key, Metric value, DataQuery result, 
			QueryResult qresult, Date startPeriod) {

		DataQuery.DataRow row = result.new DataRow();
		// With no minimum set, every row passes.
		boolean exceedsLimits = !hasMinValue;
		@SuppressWarnings("unused")
		boolean sortable = false;
		try {
			for (Localizable col : fields) {
				if (col.isEditable()) {
					// Without a key, only default columns that need no attributes can be
					// evaluated; every other key column gets null.
					if (key == null) {
						if (col.isDefault() && col.getAttributes().isEmpty())
							row.add(((DerivedField)col).evaluate(source, qresult, key, value));
						else
							row.add(null);
					} else {
						if (col.isDefault() && !this.computedIndex.containsKey(col))
							row.add(((DerivedField)col).evaluate(source, qresult, key, value));
						else {
							row.add(key.getValue((Column)col));
						}
					}
				} else if (col.isSortable()) {
					sortable = true;
					// A missing metric gives a zero cell, and the row is kept regardless of the
					// minimum.
					if (value == null) {
						exceedsLimits = true;
						row.add(Select.ZERO);
						continue;
					} 
					// Throwing here abandons the whole row; the catch below logs it and no row is
					// added.
					if (!(value instanceof Accumulator))
						throw new UnknownFieldException("Select", "selectFields", col);
					long accvalue = ((Accumulator)value).getFieldValue((NumericField)col);
					int exp = ((NumericField)col).getScale();
					if (exp == 0) {
						row.add(accvalue);
						exceedsLimits |= (accvalue >= minValue);
					} else {
						// Scale is a power-of-ten exponent: accvalue 12345 with scale 2 gives
						// 123.45, which passes a minimum of 100.
						double dval = (double)accvalue / Math.pow(10.0, exp); 
						row.add(dval);
						exceedsLimits |= (dval >= minValue);
					}
				} else if (col.isFilterable()) {
					if (col.isDefault())
						row.add(((DataField)col).getPeriodValue(period, startPeriod));
					else
						row.add(period.evaluate((FunctionExpression)col));
				}
			}
			// Add the row unless it has numeric columns that all fall below the minimum value
			if (exceedsLimits || !sortable) {
				result.addRow(row);
			}
		} catch (UnknownFieldException e) {
			Debugger.logException("Select.selectFields", e);
		}
	}

	/**
	 * True when there is no minimum or no entry. Otherwise it returns true at the first numeric
	 * field whose scaled value reaches the minimum, so 5000 with scale 3 is 5.0. Fields whose
	 * value is unknown are logged and skipped.
	 */
	public boolean exceedsMinValue(Accumulator entry) {
		if (!this.hasMinValue || entry == null)
			return true;
		for (NumericField nft : this.numericFields) {
			try {
				long fieldValue = entry.getFieldValue(nft); 
				int exp = nft.getScale();
				if (exp == 0) {
					if (fieldValue >= this.minValue)
						return true;
				} else {
					double dval = (double)fieldValue / Math.pow(10.0, exp); 
					if (dval >= this.minValue)
						return true;
				}
			} catch (UnknownFieldException e) {
				Debugger.logException("Select.valueExceedsMin", e);
			}
		}
		return false;
	}

	/**
	 * Collects the non-null table ids of the derived fields; duplicates collapse in the set.
	 */
	public Set<TableId> getTableIds() {
		Set<TableId>ids = new HashSet<TableId>();
		for (Localizable field : fields) {
			if (field instanceof DerivedField) {
				TableId tid = ((DerivedField)field).getTableId();
				if (tid != null)
					ids.add(tid);
			}
		}
		return ids;
	}

	public Set<Attribute2>getSourceFields() {
		// This local set hides the fields array, so the loop reads the array through this.fields.
		Set<Attribute2>fields = EnumSet.noneOf(Attribute2.class);
		for (Localizable field : this.fields) {
			if (field instanceof DerivedField) {
				Attribute2 req = ((DerivedField)field).getSourceAttribute();
				if (req != null)
					fields.add(req);
			}
		}
		return fields;
	}

	public QueryResult createResult(Set<TableId>sources, PeriodStore<?, ?> period) 
	throws QueryException, UnknownFieldException {
		// The result covers the period's start and end times.
		return new QueryResult(this.source, sources, period.getStart(), period.getEnd());
	}

	@Override
	public String toString() {
		return "Select" + Arrays.toString(this.fields);
	}

	/**
	 * Wraps a filtered key and adds the precomputed computed-field values. Its identity is the
	 * values of the select's key attributes plus those computed values.
	 */
	private class SelectEntry implements FlowKey {

		private FlowKey inner;
		private Object[]values;
		private int hash;
		private int hashVers;

		public SelectEntry(FlowKey inner) throws UnknownFieldException {
			this.values = null;
			this.hash = 0;
			this.hashVers = 0;
			this.inner = inner;
			// values is allocated exactly when there are computed fields, which toString relies
			// on. Each compute call receives this entry while the array is still being filled in
			// index order.
			if (Select.this.computedFields.length > 0) {
				this.values = new Object[Select.this.computedFields.length];
				for (int i = 0; i < Select.this.computedFields.length; i++) {
					values[i] = computedFields[i].compute(source, this);
				}
			} 	
		}

		@Override
		public Set<Attribute2> getFieldSet() {
			return neededFields;
		}

		@Override
		public Object getField(Attribute2 field) throws UnknownFieldException {
			return inner.getField(field);
		}

		@Override
		public Object getValue(Column field) throws UnknownFieldException {
			if (field instanceof Attribute2)
				return inner.getValue(field);
			// A computed field without a slot, because all its attributes are key attributes, ends
			// up at the exception below.
			Integer nc = computedIndex.get(field);
			if (nc != null)
				return values[nc];
			throw new UnknownFieldException("Select.SelectEntry", "getField", field);
		}

		@Override
		public FlowKey filter(Set<Attribute2> fields, AgentScoped context,
				boolean reversed) {

			// Accepts only requests whose attributes are all key attributes, then delegates to the
			// wrapped key.
			Set<Attribute2> difference = EnumSet.copyOf(fields);
			difference.removeAll(Select.this.neededFields);
			if (difference.isEmpty())
				return inner.filter(fields, context, reversed);
			return null;
		}

		@Override
		public Direction.Kind getTypeFor(AgentScoped instance) {
			return inner.getTypeFor(instance);
		}

		@Override
		public Direction.Kind getKeyTypes() {
			return inner.getKeyTypes();
		}

		/**
		 * Folds each non-null key-attribute hash into a long, shifting 8 bits first: hashes h1
		 * then h2 give (h1 << 8) ^ h2. The long is then folded to an int and XORed with the hash
		 * of the computed values. After an exception, the part folded so far is still used.
		 */
		private int computeHashCode() {
			long kval = 0;
			try {
				for (Attribute2 attr : neededFields) {
					Object value = inner.getField(attr);
					if (value == null)
						continue;
					kval <<= 8;
					kval ^= value.hashCode();
				}
			} catch (UnknownFieldException e) {
				Debugger.logException("Select.SelectEntry.computeHashCode", e);
			}
			if (values != null) {
				return Arrays.hashCode(values) ^ (int)(kval ^ (kval >>> 32));
			} else
				return (int)(kval ^ (kval >>> 32));
		}

		@Override
		public int hashCode() {			
			// recompute once the field sets of the select have changed
			if (this.hashVers != version) {
				this.hash = this.computeHashCode();
				this.hashVers = version;
			}
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof SelectEntry))
				return false;
			SelectEntry sother = (SelectEntry)other;
			try {
				if (neededFields != sother.getFieldSet())
					return false;
				// Null values count as equal only to null; an UnknownFieldException makes the
				// entries unequal.
				for (Attribute2 attr : neededFields) {
					Object value = inner.getField(attr);; 
					if (value != null) {
						if (!value.equals(sother.getField(attr)))
							return false;
					} else if (sother.getField(attr) != null) {
						return false;
					}
				}
				if (this.values != null) {
					return Arrays.equals(this.values, sother.values);
				}
				return sother.values == null;
			} catch (UnknownFieldException e) {
				Debugger.logException("Select.SelectEntry.equals", e);
				return false;
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("SelectEntry(");
			boolean first = true;

			// Lists key attributes first, then computed fields with their stored values.
			for (Attribute2 attr : neededFields) {
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				try {
					sb.append(attr).append(" = ").append(inner.getField(attr));
				} catch (UnknownFieldException e) {
					sb.append("<UnknownField>");
				}
			}
			for (int i = 0; i < computedFields.length; i++) {
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append(computedFields[i]).append(" = ").append(values[i]);
			}

			sb.append(')');
			return sb.toString();
		}

	}    

}
