package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.agent.ProgressTracker;
import com.elbenia.sflowtrend.core.IllegalNodeException;
import com.elbenia.sflowtrend.core.XmlUtil;
import com.elbenia.sflowtrend.database.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A report.
 *
 */
public class Report implements ReportNode, Cloneable {

    /**
     * Constant "Report".
     */
    public static final String TAG_NAME = "Report";

    /**
     * Constant "name".
     */
    private static final String NAME_KEY = "name";

    /**
     * Constant "sections".
     */
    private static final String SECTIONS_KEY = "sections";

    /**
     * Constant "description".
     */
    private static final String DESCRIPTION_KEY = "description";

    /**
     * Constant "path".
     */
    private static final String PATH_KEY = "path";

    /**
     * Constant "id".
     */
    private static final String ID_KEY = "id";

    /**
     * Report name.
     * @serial
     */
    @JsonProperty("name") private String name;

    /**
     * Report id.
     * @serial
     */
    @JsonProperty("id") private String id;

    /**
     * Report path.
     * @serial
     */
    @JsonProperty("path") private String path;

    /**
     * An optional free-text description.
     * @serial
     */
    @JsonProperty("description") private String description;

    /**
     * Sections.
     * @serial
     */
    @JsonProperty("sections") private List<Section> sections;

    /**
     * Initialize the report.
     * @param name the report name
     * @param path the report path
     * @param description description, or null
     */
    public Report(String name, String path, String description) {
        // Leaves the id and the section list null, so getSections returns null for a report built
        // this way.
        this(null, name, path, description, null);
    }

    /**
     * Initialize the report.
     * @param id report id
     * @param name the report name
     * @param path the report path
     * @param description description, or null
     */
    Report(String id, String name, String path, String description) {
        // Starts with an empty, mutable section list.
        this(id, name, path, description, new ArrayList<Section>());
    }

    /**
     * Initialize the report from JSON.
     * @param id report id
     * @param name the report name
     * @param path the report path
     * @param description description, or null
     * @param sections report sections
     */
    @JsonCreator
    private Report(
            @JsonProperty(ID_KEY) String id,
            @JsonProperty(NAME_KEY) String name,
            @JsonProperty(PATH_KEY) String path,
            @JsonProperty(DESCRIPTION_KEY) String description,
            @JsonProperty(SECTIONS_KEY) ArrayList<Section> sections) {
        // The section list is stored as given, not copied. Later add, insert and remove calls
        // change that same list.
        this.id = id;
        this.name = name;
        this.path = path;
        this.description = description;
        this.sections = sections;
    }

    /**
     * Initialise the report from XML source.
     * @param elem DOM element storing the report details
     * @param ns namespace for this XML
     * @throws IllegalNodeException if invalid markup
     */
    Report(Element elem, Namespace ns) throws IllegalNodeException {
        // The list must exist before the loop below, because addSection appends to it.
        this.sections = new ArrayList<>();
        // name, description and path are optional children. id and sections are required, though a
        // sections element with no children is accepted.
        if (XmlUtil.isElement(elem, TAG_NAME, ns)) {
            Element nameEl = elem.getChild(NAME_KEY, ns);
            if (nameEl != null) {
                this.name = nameEl.getText();
            }
            Element descriptionEl = elem.getChild(DESCRIPTION_KEY, ns);
            if (descriptionEl != null) {
                this.description = descriptionEl.getText();
            }
            Element pathEl = elem.getChild(PATH_KEY, ns);
            if (pathEl != null) {
                this.path = pathEl.getText();
            }
            Element idEl = elem.getChild(ID_KEY, ns);
            if (idEl != null) {
                this.id = idEl.getText();
            }
            else
                throw new IllegalNodeException(TAG_NAME, TAG_NAME,
                  elem.getQualifiedName(), "id not specified");
            Element sectionsEl = elem.getChild(SECTIONS_KEY, ns);
            if (sectionsEl != null) {
                for (Element sectionEl : sectionsEl.getChildren()) {
                    // Sections are appended in document order, which is the order they render in.
                    addSection(Section.parseSection(sectionEl, ns));
                }
            }
            else
                throw new IllegalNodeException(TAG_NAME,
                  TAG_NAME,
                  elem.getQualifiedName(),
                  "sections not found");
        }
        else
            throw new IllegalNodeException(TAG_NAME, TAG_NAME,
                elem.getQualifiedName(),
                "illegal top-level element in constructor");
    }

    /**
     * Get report name.
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Set report name
     * @param name new name
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get optional free-text description.
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set optional free-text description.
     * @param description new description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get report id.
     * @return report id
     */
    public final String getId() {
        return id;
    }

    /**
     * Get report path.
     * @return report path
     */
    public final String getPath() {
        return path;
    }

    /**
     * Set report path.
     * @param path new path
     */
    public final void setPath(String path) {
        this.path = path;
    }

    /**
     * Add a section to the report.
     * @param section the section to be added.
     */
    public void addSection(Section section) {
        sections.add(section);
    }

    /**
     * Insert a new section to the report before a given slot.
     * @param index insertion point
     * @param section new section
     */
    public void insertSection(int index, Section section) {
        sections.add(index, section);
    }

    /**
     * Replace a section in a given slot.
     * @param index target slot
     * @param section new section.
     * @return the replaced section
     */
    public Section replaceSection(int index, Section section) {
        return sections.set(index, section);
    }

    /**
     * Remove a section.
     * @param section the section to remove
     * @return true if the section was removed
     */
    public boolean removeSection(Section section) {
        return sections.remove(section);
    }

    /**
     * Get sections defined in the report.
     * @return sections
     */
    public List<Section> getSections() {
        // A read-only view, not a copy. Later add or remove calls show through it.
        return sections != null
            ? Collections.unmodifiableList(sections)
            : null;
    }

    /**
     * Render fixed report section for cancellation.
     * @param id component id
     * @param locale output locale
     * @return fixed report section for cancellation
     */
    @SuppressWarnings("StringBufferMayBeStringBuilder")
    private static HtmlComponent errorSection(String id, Locale locale) {
        // Fixed markup: the localized cancellation message between two horizontal rules.
        StringBuilder insertion = new StringBuilder()
          .append("<hr></hr>\n<p>")
          .append(ServerResource.reportsErrorCancelled.formatFor(locale))
          .append("</p>\n")
          .append("<hr></hr>");
        return new HtmlComponent(id, insertion.toString());
    }

    /**
     * Render the report sections.
     * @param db database reader
     * @param progress progress tracker
     * @param locale output locale
     * @param output use with ReportOutput.add to create the report
     */
    public void renderSections(Database db, ProgressTracker progress,
          Locale locale, ReportOutput output) {
        // Share progress among the data-driven sections.
        int dataDataTables = 0;
        // Only data-driven sections get a share of the progress range.
        for (Section s : sections) {
            if (s.isDataDriven())
                ++dataDataTables;
        }
        // 100/dataDataTables is integer division, so 3 data-driven sections get 33.0 each. With
        // none, 0.0 is used, which avoids dividing by zero.
        double dataProgress = dataDataTables > 0 ? 100/dataDataTables : 0.0;
        // Render sections, checking for cancellation before each one.
        int sectionIndex = 0;
        // sectionIndex counts data-driven sections only, so the first one gets 0 even if HTML
        // sections come before it. Other sections always get index 0 and no progress share.
        for (Section s : sections) {
            // A null tracker means the report is never cancelled. Cancellation is checked only
            // between sections, not during one.
            if (progress == null || !progress.isTerminated()) {
                if (s.isDataDriven())
                    s.render(output, db, progress, locale, sectionIndex++,
                      dataProgress);
                else
                    s.render(output, db, progress, locale, 0, 0.0);
            }
            else
                break;
        }
        // If termination flag is set, add a fixed "cancelled" section.
        if (progress != null && progress.isTerminated())
            output.add(errorSection(output.nextId(), locale));
    }

    /**
     * Report id hash value.
     * @return id hash value
     */
    @Override
    public int hashCode() {
        // Hashes the id only, to stay consistent with equals. A null id makes both methods throw.
        return id.hashCode();
    }

    /**
     * Compare by id.
     * @param obj object to compare with
     * @return true if ids are equal
     */
    @Override
    public boolean equals(Object obj) {
        // Compared by id alone: reports with equal ids are equal even if names, paths or sections
        // differ.
        if (obj instanceof Report)
            return id.equals(((Report)obj).id);
        return false;
    }

    /**
     * Create a shallow copy.
     * @return a copy
     */
    @Override
    public Report clone() {
        // Shallow copy: the clone shares the section list with the original, so adding or removing
        // sections on either affects both.
        Report clone = null;
        try {
            clone = (Report)super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Report implements Cloneable, so this path cannot run. If it did, null would be
            // returned after reporting.
            Debugger.reportInternalError("Report.clone", e);
        }
        return clone;
    }
}
