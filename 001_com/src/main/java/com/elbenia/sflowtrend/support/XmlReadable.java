/*
 * Contract for types that name an XML element and parse it, signalling bad nodes with
 * IllegalNodeException.
 */
package com.elbenia.sflowtrend.support;

import org.jdom2.Element;
import org.jdom2.Namespace;

public interface XmlReadable<T> {
    String name();
    T parse(Element element, Namespace namespace) throws IllegalNodeException;
}
