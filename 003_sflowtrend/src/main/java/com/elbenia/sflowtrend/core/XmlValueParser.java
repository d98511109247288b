package com.elbenia.sflowtrend.core;

import com.elbenia.sflowtrend.support.IllegalNodeException;
import org.jdom2.Element;
import org.jdom2.Namespace;

//
// Interface for specialised XML value parsers.
//

public interface XmlValueParser<T> {

    //
    // Return the parser name.
    //

    String getName();


    //
    // Parse a value from the given node, with respect to the given namespace.
    //

    T parse(Element node, Namespace namespace) throws IllegalNodeException;

}
