/*
 * Supplies the common behaviour for functions whose single argument is an sFlow field key. create
 * checks that exactly one argument arrives and that it is an SFlowField, then asks the subclass
 * for a copy through copyWith. withArgs accepts an optional leading string that becomes a
 * resource-backed label. Equality and the cached hash depend only on the function name and the
 * key, never on the label.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Base class for functions that take a single sFlow field key.
 */

public abstract class AbstractKeyedFunction extends BaseResolver
	{
	/**
	 * Null in the registry prototype and set for every instance built through create.
	 */
	protected SFlowField key;
	/**
	 * Computed once in the constructors because name and key never change afterwards.
	 */
	private int hash;

	protected AbstractKeyedFunction(LocalisedString label, String argName)
		{
		super(label, false, argName);
		// getName2 is called during construction, which works because subclasses return a
		// constant.
		hash = getName2().hashCode();
		}

	public AbstractKeyedFunction(LocalisedString label, SFlowField key, String argName)
		{
		this(label, argName);
		this.key = key;
		// Replaces the name-only hash set by the delegated constructor so the key takes part.
		hash = getName2().hashCode() ^ key.hashCode();
		}

	@Override
	public AbstractFunction create(LocalisedString label, List<Object> argList)
			throws IllegalParameterException
		{
		// Exactly one argument is accepted; zero or two arguments, or a non-key argument such as a
		// Double, raise IllegalParameterException.
		if (argList.size() == 1)
			{
			Object o = argList.get(0);
			if (o instanceof SFlowField)
				return copyWith(label, (SFlowField) o);
			else
				throwNotKey("create", o);
			}
		else
			throwArgCount("create");

		// Reached only in form, since both throw helpers above always throw.
		return null;
		}

	@Override
	public AbstractFunction withArgs(List<Object> argList)
			throws IllegalParameterException
		{
		// For example the list ("Uplink", key) gives a function labelled by the resource text for
		// Uplink, while a list holding just the key gets no label.
		if ((argList.size() == 2) && (argList.get(0) instanceof String))
			return create(new LocalisedString(ServerResource.class, (String) argList.get(0)), argList.subList(1, argList.size()));
		else
			return create(null, argList);
		}

	protected abstract AbstractKeyedFunction copyWith(LocalisedString label, SFlowField key);

	@Override
	public String getLabel(Locale l)
		{
		// For example an ifName function with label Uplink renders as ifName("Uplink", followed by
		// the key's label and a closing parenthesis; the prototype, which has no key, renders its
		// signature instead.
		if (key != null)
			{
			StringBuilder b = new StringBuilder(getName2());
			b.append('(');
			appendLabel(l, b).append(key.getLabel(l));
			b.append(')');
			return b.toString();
			}
		else
			return describeSignature();
		}

	@Override
	public Set<SFlowField> getKeys()
		{
		// The result holds just the one key this function reads from each sample.
		return EnumSet.of(key);
		}

	@Override
	public int hashCode()
		{
		return hash;
		}

	@Override
	public boolean equals(Object o)
		{
		if (o instanceof AbstractKeyedFunction)
			{
			AbstractKeyedFunction f = (AbstractKeyedFunction) o;
			// The key is an enum constant, so identity comparison is enough; the label is ignored,
			// which keeps equals consistent with the cached hash.
			return getName2().equals(f.getName2()) &&  key == f.key;
			}

		return false;
		}
	}
