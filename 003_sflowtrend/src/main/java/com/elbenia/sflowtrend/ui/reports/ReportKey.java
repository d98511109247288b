package com.elbenia.sflowtrend.ui.reports;

import java.util.prefs.Preferences;

/** Names a report and one of its sections (the report's own name for the report itself), for the tab history. */
public class ReportKey {

    private static final String ID_KEY = "reportId";
    private static final String NAME_KEY = "sectionName";

    private final String id;
    private final String name;

    public ReportKey(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public ReportKey(Preferences prefs) {
        // A missing key is read back as null.
        this(prefs.get(ID_KEY, null), prefs.get(NAME_KEY, null));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void save(Preferences prefs) {
        // A null field is not written, so any value already stored under that key stays in the
        // node.
        if (id != null) prefs.put(ID_KEY, id);
        if (name != null) prefs.put(NAME_KEY, name);
    }

    public String describe() {
        return "report " + id + ", section " + name;
    }
}
