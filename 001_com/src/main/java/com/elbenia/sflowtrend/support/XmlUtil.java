package com.elbenia.sflowtrend.support;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Helpers for reading the legacy XML (JDOM) forms of the stored objects.
 */
public class XmlUtil {

    /**
     * Whether the element has the given local name in the given namespace.
     */
    public static boolean isNamed(Element element, String name, Namespace namespace) {
        // A null element is never named; both the local name and the namespace must match.
        return element != null && name.equals(element.getName()) && namespace.equals(element.getNamespace());
    }

    /**
     * The first child element, or null if the element has none.
     */
    public static Element firstChild(Element element) {
        // Only child elements count; text and other content are ignored.
        List<Element> children = element.getChildren();
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * The trimmed texts of the children with the given name, in document order.
     */
    public static List<String> readChildTexts(Element element, String name, Namespace namespace) {
        List<String> texts = new ArrayList<>();
        for (Element child : element.getChildren(name, namespace)) {
            // An empty child gives "", not null.
            texts.add(child.getTextTrim());
        }
        return texts;
    }

    /**
     * The UUID written as the text of a UUID element, or null if there is no element.
     *
     * @throws IllegalNodeException if the text is not a UUID
     */
    public static UUID parseUuid(Element element, Namespace namespace) throws IllegalNodeException {
        // Only a missing element gives null; empty text fails to parse and throws.
        if (element == null) return null;
        try {
            return UUID.fromString(element.getTextTrim());
        } catch (IllegalArgumentException e) {
            // The error names the qualified element name and the parse message.
            throw new IllegalNodeException("XmlUtil", "parseUuid", element.getQualifiedName(), e.getMessage());
        }
    }
}
