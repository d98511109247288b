/*
 * Defines the shared base for query functions and a static registry of one prototype per function
 * name. Parsing starts in createFromXml: enum field elements map straight to sFlow, value or time
 * fields, while a Function element's first child names a prototype. The prototype's
 * createFromElement reads the child elements into a label and an argument list, recursing through
 * createArgFromXml for nested functions, and hands them to the subclass's create. parseField
 * resolves a plain name against the registry before the field enums. The protected throw helpers
 * give subclasses uniform argument errors keyed by getName2().
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.MetadataField;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.TimeField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.LocalisedString;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * The abstract base class for database functions.
 */
public abstract class AbstractFunction implements MetricDimension
	{
	/**
	 * XML element names: functionTag wraps a call, doubleTag and stringTag mark literal arguments,
	 * and labelTag carries the optional display label, which is kept out of the argument list.
	 */
	protected static final String functionTag = "Function";

	protected static final String doubleTag = "Double";
	protected static final String stringTag = "String";
	protected static final String labelTag = "label";

	private static final Logger logger = Logger
			.getLogger("com.elbenia.sflowtrend.database.query.function");

	/**
	 * Maps getName2() to a prototype instance. It is filled by the static block below and then
	 * read by createFromXml, parseField and all; parseField hands out the prototype itself, not a
	 * copy.
	 */
	private static Map<String, AbstractFunction> registry = new HashMap<String, AbstractFunction>();

	/**
	 * Each prototype is keyed by getName2(), so two functions sharing a name leave only the
	 * last one registered.
	 */
	static
		{
		// These calls run when the class is first initialised, so every prototype is present
		// before any XML parsing or name lookup reaches the registry.
		register(new CountFunction());
		register(new CountryCodeFunction());
		register(new CountryNameFunction());
		register(new FormatTimeFunction());
		register(new HostnameFunction());
		register(new IfAliasFunction());
		register(new InterfaceNameResolver());
		register(new IfNameFunction());
		register(new InterfaceNameFunction());
		register(new Iso8601Function());
		register(new LocateFunction());
		register(new LocateSwitchFunction());
		register(new MacAddressFunction());
		register(new VendorFunction());
		register(new MaxFunction());
		register(new MinFunction());
		register(new ParentFunction());
		register(new PercentFunction());
		register(new RateFunction());
		register(new ResolveFunction());
		register(new AgentResolver());
		register(new ResolveAgentInterface());
		register(new ResolveMessageFunction());
		register(new ScaleFunction());
		register(new SubnetFunction());
		register(new SumFunction());
		register(new TimestampFunction());
		register(new UuidFunction());
		register(new VmNameFunction());
		}

	/**
	 * Null means no custom label, in which case getShortLabel falls back to the full generated
	 * label.
	 */
	protected LocalisedString label;
	/**
	 * Used only for getArgCount, getArgNames and describeSignature; argument checking itself is
	 * done by each subclass's create.
	 */
	private String[] argNames;
	private boolean variadic;

	protected AbstractFunction(LocalisedString label, boolean variadic, String...argNames)
		{
		this.label = label;
		this.argNames = argNames;
		this.variadic = variadic;
		}

	private static void register(AbstractFunction fn)
		{
		// The key is the same name that createFromXml matches against the child element name and
		// parseField matches against a plain string.
		registry.put(fn.getName2(), fn);
		}

	public static Collection<AbstractFunction> all()
		{
		// A live view of the registry's values in HashMap order, which is unspecified.
		return registry.values();
		}

	@Override
	public final boolean isFunction()
		{
		return true;
		}

	@Override
	public boolean isRate()
		{
		return false;
		}

	/**
	 * Create an AbstractFunction from its XML representation.
	 * @param e the XML element
	 * @param fn the namespace
	 * @return a MetricDimension
	 * @throws IllegalNodeException
	 */
	public static MetricDimension createFromXml(Element e, Namespace fn)
			throws IllegalNodeException
		{
		try
			{
			// valueOf on these enums throws IllegalArgumentException for unknown text, which the
			// catch below turns into an IllegalNodeException.
			if (XmlUtil.isNamed(e, "KeyField", fn))
				return SFlowField.valueOf(e.getText());

			if (XmlUtil.isNamed(e, "ValueField", fn))
				return ValueField.valueOf(e.getText());

			if (XmlUtil.isNamed(e, "TimeField", fn))
				return TimeField.valueOf(e.getText());

			if (!XmlUtil.isNamed(e, functionTag, fn))
				throw new IllegalNodeException(
						"AbstractFunction",
						"createFromXML",
						e.getQualifiedName(),
						"could not create function from element");

			// The call's name is the first child's element name; for example a Function element
			// whose first child is a percent element selects the percent prototype.
			Element child = XmlUtil.firstChild(e);

			// The lookup uses the child's local name only; createFromElement then checks the name
			// again together with the namespace.
			AbstractFunction f = registry.get(child.getName());
			
			if (f == null)
				throw new IllegalNodeException(
						"AbstractFunction",
						"createFromXML",
						child.getQualifiedName(),
						"unknown function");

			// The prototype builds a new configured function from the child element.
			return f.createFromElement(child, fn);
			}
		catch (IllegalArgumentException ex)
			{
			throw new IllegalNodeException(
					"AbstractFunction",
					"createFromXML",
					e.getQualifiedName(),
					"illegal field: " + ex);
			}
		}

	private static Object createArgFromXml(Element e, Namespace fn)
			throws IllegalNodeException
		{
		try
			{
			// Tried in order: a Double literal, a trimmed String literal, an address element, a
			// UUID, and otherwise a field or nested Function parsed recursively, so arguments can
			// nest to any depth.
			if (XmlUtil.isNamed(e, doubleTag, fn))
				{
				// For example the text 1.5 becomes 1.5; unparsable text raises
				// NumberFormatException, reported as an illegal double.
				return Double.valueOf(e.getText());
				}
			else if (XmlUtil.isNamed(e, stringTag, fn))
				{
				return e.getText().trim();
				}
			else if (AbstractAddress.isAddressElement(e, fn))
				return AbstractAddress.fromXML(e, fn);
			else if (XmlUtil.isNamed(e, "UUID", fn))
				return XmlUtil.parseUuid(e, fn);
			else
				return createFromXml(e, fn);
			}
		catch (NumberFormatException ex)
			{
			throw new IllegalNodeException(
					"AbstractFunction",
					"createArgFromXML",
					e.getQualifiedName(),
					"illegal double " + e.getText() + ": " + ex);
			}
		}
	
	public static MetricDimension parseField(String name)
		{
		// Tried in order: function prototypes, sFlow field keys, value field wire names, time
		// field names, then metadata keys, so a function name hides any field with the same name.
		MetricDimension field = registry.get(name);
		if (field == null)
			{
			field = SFlowField.findByKey(name);
			if (field == null)
				{
				field = ValueField.fromWireName(name);
				if (field == null)
					{
					field = TimeField.fromName(name);
					if (field == null)
						field = MetadataField.fromKey(name);
					}
				}
			}
		
		return field;
		}


	/**
	 * Turns a function element into a configured instance of the same function by collecting its
	 * children and passing them to create.
	 */
	private AbstractFunction createFromElement(Element e, Namespace fn)
			throws IllegalNodeException
		{
		try
			{
			if (XmlUtil.isNamed(e, getName2(), fn))
				{
				List<Element> children = e.getChildren();
				List<Object> args = new ArrayList<Object>(children.size());
				// This local shadows the label field, so the prototype's own label is never used
				// for the new function.
				LocalisedString label = null;

				for (Element child : children)
					{
					// A label element may appear anywhere among the children and the last one
					// wins; all others become arguments in document order.
					if (XmlUtil.isNamed(child, labelTag, fn))
						label = new LocalisedString(child.getText());
					else
						args.add(createArgFromXml(child, fn));
					}

				return create(label, args);
				}
			}
		catch (IllegalParameterException e1)
			{
			// The failure is only logged here and then falls through to the IllegalNodeException
			// below, which is also thrown when the element name does not match this function.
			logger.warning("AbstractFunction.create: exception creating function: "
					+ e1);
			}

		throw new IllegalNodeException(
				getName2(),
				"create",
				e.getQualifiedName(),
				"illegal element in create");
		}


	public int getArgCount()
		{
		return argNames.length;
		}

	public boolean isVariadic()
		{
		return variadic;
		}

	public abstract String getName2();

	public String[] getArgNames()
		{
		return argNames;
		}

	/**
	 * Builds a usage string from the name and argument names; for example name scale with
	 * arguments value and factor gives scale(<value>, <factor>), and a variadic function gets ...
	 * before the closing parenthesis.
	 */
	public String describeSignature()
		{
		StringBuilder b = new StringBuilder(getName2());
		b.append('(');
		boolean first = true;
		for (String name : argNames)
			{
			if (first)
				first = false;
			else
				b.append(", ");
			b.append('<').append(name).append('>');
			}
		if (variadic)
			b.append("...");
		b.append(')');
		return b.toString();
		}

	@Override
	public String getName()
		{
		// A null locale is passed, so the name is whatever getLabel produces for the default
		// localisation.
		return getLabel(null);
		}

	@Override
	public String getShortLabel(Locale l)
		{
		// A custom label wins; otherwise the generated long label is used.
		return (label != null) ? label.getLocalisedString(l) : getLabel(l);
		}

	/**
	 * Create a new function of the same class (initially empty) with a
	 * new label.
	 * @param label the localised string with which to label the value.
	 * @param argList a list of additional arguments
	 * @return a function, typically of the same class.
	 */
	public abstract AbstractFunction create(LocalisedString label, List<Object> argList)
			throws IllegalParameterException;

	/**
	 * Create an instance of this same function with a different
	 * list of function arguments.
	 * Label is included in the argument list as a string argument
	 * @param argList a list of additional arguments
	 * @return a function of the same type with modified argument list
	 */
	public abstract AbstractFunction withArgs(List<Object> argList)
			throws IllegalParameterException;

	/**
	 * Each throw helper always throws, so code that follows a call to one of them in a subclass is
	 * never reached.
	 */
	protected void throwArgCount(String method)
			throws IllegalParameterException
		{
		throw new IllegalParameterException(
				getName2() + '.' + method,
				ServerResource.queryIncorrectNumArgs,
				getName2());
		}

	protected void throwNotKey(String method, Object arg)
			throws IllegalParameterException
		{
		// A dimension argument is shown by its name so the message names the field rather than its
		// object form.
		String s = (arg instanceof MetricDimension) ? ((MetricDimension) arg).getName() : arg.toString();
		throw new IllegalParameterException(
				getName2() + '.' + method,
				ServerResource.queryNotAKeyParam,
				getName2(),
				s);
		}

	protected void throwNotKeyOrAddress(String method, Object arg)
			throws IllegalParameterException
		{
		String s = (arg instanceof MetricDimension) ? ((MetricDimension) arg).getName() : arg.toString();
		throw new IllegalParameterException(
				getName2() + '.' + method,
				ServerResource.queryNotAKeyOrAddressParam,
				getName2(),
				s);
		}

	protected void throwNotKeyOrHost(String method, Object arg)
			throws IllegalParameterException
		{
		String s = (arg instanceof MetricDimension) ? ((MetricDimension) arg).getName() : arg.toString();
		throw new IllegalParameterException(
				getName2() + '.' + method,
				ServerResource.queryNotAKeyOrHostParam,
				getName2(),
				s);
		}

	protected void throwNotDouble(String method, Object arg)
			throws IllegalParameterException
		{
		throw new IllegalParameterException(
				getName2() + '.' + method,
				ServerResource.queryNotADoubleParam,
				getName2(),
				arg.toString());
		}

	protected void throwNotString(String method, Object arg)
			throws IllegalParameterException
		{
		throw new IllegalParameterException(
				getName2() + '.' + method,
				ServerResource.queryNotAStringParam,
				getName2(),
				arg.toString());
		}

	protected void throwNotValid(String method, Object arg, String valid)
			throws IllegalParameterException
		{
		throw new IllegalParameterException(
				getName2() + '.' + method,
				ServerResource.queryNotAValidParam,
				getName2(),
				arg.toString(),
				valid);
		}

	protected static boolean equalsNullSafe(Object o1, Object o2)
		{
		// Two nulls compare equal; one null against a non-null compares unequal.
		return (o1 != null) ? o1.equals(o2) : (o2 == null);
		}

	@Override
	public abstract int hashCode();

	@Override
	public abstract boolean equals(Object o);

	/**
	 * Writes the custom label, if any, followed by a comma separator, as the first item inside the
	 * parentheses; for example the label Top gives "Top", and a label containing a double quote is
	 * wrapped in single quotes instead.
	 */
	protected StringBuilder appendLabel(Locale l, StringBuilder b)
		{
		if (label != null)
			{
			String s = label.getLocalisedString(l);
			if (s.contains("\""))
				b.append('\'').append(s).append("', ");
			else
				b.append('\"').append(s).append("\", ");
			}
		return b;
		}

	@Override
	public final String toString()
		{
		// Final so that every function prints as its getName() result.
		return getName();
		}
	}
