/*
 * Abstract base for report sections, which can be rebuilt from storage in two ways. Jackson
 * chooses one of four subtypes from the "subclass" property, while the legacy XML path hands an
 * element to a registry of prototype instances filled once at class load. Identity rests on the
 * name alone. Subclasses supply rendering into a ReportResult, a content check and copying.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.server.ReportJob;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlObjectFactory;
import com.elbenia.sflowtrend.support.XmlReadable;

import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A section of a report.
 */

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "subclass")
@JsonSubTypes({
	@JsonSubTypes.Type(value = ReportHtmlSection.class, name = "Html"),
	@JsonSubTypes.Type(value = ScriptedQuerySection.class, name = "ScriptedQuery"),
	@JsonSubTypes.Type(value = AdvancedQuerySection.class, name = "AdvancedQuery"),
	@JsonSubTypes.Type(value = BasicQuerySection.class, name = "BasicQuery"),
})
public abstract class ReportSection implements Named, XmlReadable<ReportSection> {	

	private static XmlObjectFactory<ReportSection> registry = new XmlObjectFactory<ReportSection>();
	
	static {
    	// Prototypes built with no-argument constructors have no name and serve only the registry.
    	// They are registered during class initialization, before parse4 can run.
    	registry.register(new ReportHtmlSection());
    	registry.register(new ScriptedQuerySection());
    	registry.register(new AdvancedQuerySection());
    	registry.register(new BasicQuerySection());
	}
	
	/**
	 * Convert a JDOM element to a report section.
	 */
	
	static ReportSection parse4(Element elt, Namespace ns) throws IllegalNodeException {
		// Any IllegalNodeException from the registry propagates to the caller.
		return registry.create(elt, ns);
	}
    
    @JsonProperty("name")
    private String name;
    
    protected static final String nameKey = "name";
    protected static final String sectionNameKey = "sectionName";
    
    protected ReportSection() {
    }
    
    protected ReportSection(String name) {
        this.name = name;
    }

    /**
     * Return true if another object is a ReportSection with the same
     * name.
     */
    
    @Override
    public boolean equals (Object o) {
        // Compares names only, whatever the subclass, so an Html section and a BasicQuery section
        // both named "a" are equal. A section whose name is null throws NullPointerException here.
        return o instanceof ReportSection ? this.name.equals(((ReportSection)o).name) :
                                            false;
    }

    @Override
    public int hashCode () {
        // Consistent with equals. Because setName changes the hash, a section must not be renamed
        // while it sits in a hash-based collection.
        return this.name.hashCode();
    }

    /**
     * Return the name of this section.
     */
    
    @Override
    public String getName () {
        return name;
    }

    /**
     * Rename this section.
     */
    
    @Override
    public void setName (String name) {
        this.name = name;
    }

    /**
     * Render the section into a report result.
     */
    
    public abstract void render (ReportResult result, AggregatorSpec dataSource, ReportJob context,
	                             Locale locale, int reportId, double width);
    
    public abstract boolean hasContent();
    
    public abstract ReportSection copy();
}
