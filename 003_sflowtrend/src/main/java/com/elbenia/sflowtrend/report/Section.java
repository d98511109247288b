/*
 * Defines the abstract base of every report section: each section has a name and can render, copy
 * itself and report whether it is data driven. JSON picks the subclass from the "subclass"
 * property, using one of four registered names. XML parsing goes through a registry filled with
 * one prototype per section class, and parse2 delegates to it. Equality and hashing use the name
 * alone.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.elbenia.sflowtrend.agent.ProgressTracker;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.core.SubtypeRegistry;
import com.elbenia.sflowtrend.core.XmlValueParser;
import com.elbenia.sflowtrend.database.Database;

import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.Namespace;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="subclass")
@JsonSubTypes({@JsonSubTypes.Type(value=ReportHtmlSection.class, name="Html"),
               @JsonSubTypes.Type(value=QuerySection.class, name="ScriptedQuery"),
               @JsonSubTypes.Type(value=AdvancedQuerySection.class, name="AdvancedQuery"),
               @JsonSubTypes.Type(value=BasicQuerySection.class, name="BasicQuery")})
public abstract class Section implements ReportNode, XmlValueParser<Section> {

    // Filled once by the static block with prototype instances; parse2 asks this registry to build
    // a section from an element.
    private static SubtypeRegistry<Section> sectionFactory = new SubtypeRegistry<Section>();

    static {
        sectionFactory.register(new ReportHtmlSection());
        sectionFactory.register(new QuerySection());
        sectionFactory.register(new AdvancedQuerySection());
        sectionFactory.register(new BasicQuerySection());
    }

    protected static final String NAME_KEY = "name";
    protected static final String SECTION_NAME_KEY = "sectionName";

    @JsonProperty(NAME_KEY)
    private String name;

    protected Section() { }

    protected Section(String name) {
        this.name = name;
    }

    static Section parse2(Element node, Namespace namespace) throws IllegalNodeException {
        return sectionFactory.create(node, namespace);
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof Section)
            return this.name.equals(((Section)other).name);
        
        return false;
    }
    
    @Override
    public int hashCode() {
        return this.name.hashCode();
    }
    
    @Override
    public String getName2() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public abstract void render(ReportOutput out, Database db, ProgressTracker progress, Locale locale, int maxRows, double timeInSeconds);

    public abstract boolean isDataDriven();

    public abstract Section copy();
}
