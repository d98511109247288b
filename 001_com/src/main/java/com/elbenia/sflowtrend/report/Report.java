package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.server.ReportJob;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * The Class Report stores the definition of a report suitable for export.
 */
public class Report implements Named, Cloneable {
    public static final String REPORT_ELEMENT= "Report";

    private static final String NAME_KEY = "name";
    private static final String SECTIONS_KEY = "sections";
    private static final String DESCRIPTION_KEY = "description";
    private static final String PATH_KEY = "path";
    private static final String ID_KEY = "id";
    private static final String SCHEDULES_KEY = "schedules";

    /** The name of the report. */
    @JsonProperty(NAME_KEY) private String name;
    @JsonProperty(ID_KEY) private String id;

    /** Name of the path. */
    @JsonProperty(PATH_KEY) private String path;

    /** A description of the report. */
    @JsonProperty(DESCRIPTION_KEY) private String description;

    /** The sections that comprise the report. */
    @JsonProperty(SECTIONS_KEY) private List<ReportSection> sections;

    /** Specifies configurations for automatic report generation. */
    @JsonProperty(SCHEDULES_KEY) private List<ReportSchedule> schedules;

    /**
     * A report template with no id and no sections, as the client sends to create a report.
     */
    public Report(String name, String path, String description) {
        // id, sections and schedules are left null. getSections then returns null and addSection
        // cannot be used, and hashCode and equals need an id first.
        this(null, name, path, description, null, null);
    }

    /**
     * Instantiates a new report.
     *
     * @param name the name of the report
     */
    Report(String id, String name, String path, String description) {
        // Starts with an empty mutable section list so sections can be added, and with no
        // schedules.
        this(id, name, path, description, new ArrayList<ReportSection>(), null);
    }

    /**
     * Jackson entry point. The sections and schedules lists are stored as given, not copied, and
     * either may be null if absent from the JSON.
     */
    @JsonCreator
    private Report(@JsonProperty(ID_KEY) String id, @JsonProperty(NAME_KEY) String name, 
    			   @JsonProperty(PATH_KEY) String path, @JsonProperty(DESCRIPTION_KEY) String description, 
    			   @JsonProperty(SECTIONS_KEY) ArrayList<ReportSection> sections, @JsonProperty(SCHEDULES_KEY) List<ReportSchedule> schedules) {
		this.id= id;
		this.name= name;
		this.path= path;
		this.description= description;
		this.sections= sections;
		this.schedules= schedules;
	}

	/**
     * Create a report from its DOM.
     * 
     * @param element the report element
     * @param namespace the default namespace for the document
     * @throws IllegalNodeException the illegal node exception
     */
    Report(Element element, Namespace namespace) throws IllegalNodeException {
        // Created before validation so addSection works in the loop below. name, description and
        // path are optional; id and the sections element are required.
        sections= new ArrayList<ReportSection>();
        if (XmlUtil.isNamed(element, REPORT_ELEMENT, namespace)) {
            Element prop= element.getChild("name", namespace);
            if (prop != null) {
                name= prop.getText();
            }
            prop= element.getChild("description", namespace);
            if (prop != null) {
                description= prop.getText();
            }
            prop= element.getChild("path", namespace);
            if (prop != null) {
                path= prop.getText();
            }
            prop = element.getChild("id", namespace);
            if (prop != null) {
                id= prop.getText();
            } else {
                throw new IllegalNodeException(REPORT_ELEMENT, REPORT_ELEMENT, element.getQualifiedName(), "id not specified");
            }
            Element sectionsElement = element.getChild(SECTIONS_KEY, namespace);
            if (sectionsElement != null) {
                // Every child is taken regardless of name or namespace, in document order, which
                // becomes the section order.
                for (Element sectionElement : sectionsElement.getChildren()) {
                    addSection(ReportSection.parse4(sectionElement, namespace));
                }
            } else {
                throw new IllegalNodeException(REPORT_ELEMENT, REPORT_ELEMENT, element.getQualifiedName(), "sections not found");
            }
        } else {
            throw new IllegalNodeException(REPORT_ELEMENT, REPORT_ELEMENT, element.getQualifiedName(), "illegal top-level element in constructor");
        }
    }
    

    /**
     * Gets the name of the report.
     *
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the report.
     *
     * @param name the new name of the report
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the description of the report.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the report's description.
     *
     * @param description the new description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the report's id
     */
    public final String getId() {
        return id;
    }

    /**
     * @return the report's directory path
     */
    public final String getPath() {
        return path;
    }

    /**
     * Set the report's directory path.
     * 
     * @param path the new path
     */
    public final void setPath(String path) {
        this.path= path;
    }

    /**
     * Get any schedule definitions for this report.
     * 
     * @return the report's schedules, may be null;
     */
    final List<ReportSchedule> getSchedules() {
        return schedules;
    }

    /**
     * Adds a section.
     *
     * @param section the section
     */
    public void addSection(ReportSection section) {
        sections.add(section);
    }

    /**
     * Insert a section at the specified position.
     *
     * @param i the index of the position to use
     * @param section the section
     */
    public void insertSection(int i, ReportSection section) {
        // i must be in 0..size, or the list throws IndexOutOfBoundsException.
        sections.add(i, section);
    }

    /**
     * Replace an existing section with a new section.
     *
     * @param i the index of the position to use
     * @param section the section
     * @return the previous section at that position
     */
    public ReportSection replaceSection(int i, ReportSection section) {
        // i must be in 0..size-1.
        return sections.set(i, section);
    }

    /**
     * Removes the specified section.
     *
     * @param section the section
     * @return true, if successful
     */
    public boolean removeSection(ReportSection section) {
        // Removes the first section that equals the given one.
        return sections.remove(section);
    }

    /**
     * Gets the sections of the report.
     *
     * @return the sections
     */
    public List<ReportSection> getSections() {
        // A read-only view over the live list, so later add, insert, replace and remove calls show
        // through it.
        if (sections != null) {
            return Collections.unmodifiableList(sections);
        } else {
            return null;
        }
    }

    /**
     * The message is formatted for the given locale and framed by horizontal rules.
     */
    private static HtmlComponent buildSeparator(ServerResource errorMsg, String componentId, Locale locale) {
        StringBuilder builder= new StringBuilder("<hr></hr>\n<p>").append(errorMsg.formatFor(locale)).append("</p>\n")
                .append("<hr></hr>");
        return new HtmlComponent(componentId, builder.toString());
    }

    /**
     * Gather the results for all of the sections comprising this report.
     * 
     * @param aggregator the aggregator with the query results
     * @param job the parent job for this report
     * @param locale the locale to use for captions, etc.
     * @param result our accumulator for the translated data
     */
    public void renderSections(AggregatorSpec aggregator, ReportJob job, Locale locale, ReportResult result) {
        // Only content sections share the 100 percent. Integer division truncates, so 3 content
        // sections get 33.0 each, not 33.33, and zero content sections give 100.
        int contentSections= 0;
        for (ReportSection section: sections) {
            if (section.hasContent()) {
                contentSections++;
            }
        }
        double totalSeries= contentSections == 0 ? 100 : 100/contentSections;
        int seriesIndex= 0;
        for (ReportSection section: sections) {
            // Checked before each section, so a cancelled job stops at a section boundary. A null
            // job always runs to the end.
            if (job != null && job.isTerminated()) {
                break;
            }
            if (section.hasContent()) {
                // Content sections get consecutive indexes 0, 1, 2…; other sections get index 0
                // and 0 percent.
                section.render(result, aggregator, job, locale, seriesIndex++, totalSeries);
            } else {
                section.render(result, aggregator, job, locale, 0, 0);
            }
        }
        if (job != null && job.isTerminated()) {
            // Appended after any sections already rendered, so the output shows where the run was
            // cut off.
            result.addComponent(buildSeparator(job.getCancelError(), result.nextComponentId(), locale));
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Identity is the id alone, which must be non-null for hashCode and equals.
        return id.hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Report other) {
            return id.equals(other.id);
        }
        return false;
    }

    /* (non-Javadoc)
     * Returns a shallow copy of the report.
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Report clone() {
        // Shallow: the clone shares the sections and schedules lists with this report. The catch
        // cannot fire because Report implements Cloneable.
        Report clonedReport= null;
        try {
            clonedReport= (Report)super.clone();
        } catch (CloneNotSupportedException e) {
            Debugger.reportInternalError("Report.clone", e);
        }
        return clonedReport;
    }

}
