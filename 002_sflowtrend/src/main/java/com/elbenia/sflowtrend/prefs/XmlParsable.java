/*
 * Contract for types that name their XML tag and build a value from a JDOM element within a
 * namespace.
 */
package com.elbenia.sflowtrend.prefs;

import com.elbenia.sflowtrend.support.IllegalNodeException;
import org.jdom2.Element;
import org.jdom2.Namespace;

public interface XmlParsable<T> {
	public String		getTagName();
	public T			parse(Element parent, Namespace namespace) throws IllegalNodeException;
}
