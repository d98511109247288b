/*
 * Describes a reports tab by the ReportKey it shows; the key loads itself from and saves itself to
 * the Preferences node, so this class only wraps it and adds the default rule, the length check
 * and the labels.
 */
package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.reports.ReportKey;

import java.util.prefs.Preferences;

public class ReportsTabState extends TabState {

    public static final SFlowTrendUI.TabId reportsKind = SFlowTrendUI.TabId.reports;

    private static final String REPORTS_LABEL_PREFIX = "tab.state.reports.";

    private ReportKey report;

    public ReportsTabState(ReportKey report) {
        this.report = report;
    }
    
    public ReportsTabState(Preferences prefs) {
        this(new ReportKey(prefs));
    }
    
    // type of tab that will process
    public SFlowTrendUI.TabId getTabType() {
        return reportsKind;
    }

    // the report shown
    public ReportKey getReport() {
        return this.report;
    }
        
    // no target
    public Object getTarget() {
        return null;
    }

    public boolean isDefault() {
       // A report without an id counts as the default, so TabHistory.push drops it from the end
       // when a non-default reports state follows.
       return this.report.getId() == null; 
    }
    
    public String getSaveError() {
        // The id is checked before the name, so only the first field over 8192 characters is
        // reported; null means the state can be saved.
        if (report.getId() != null && report.getId().length() > 8192) {
            return Localisation.getText("tab.state." + getTabType().name() + ".saveError.id", 8192);
        } else if (report.getName() != null &&  report.getName().length() > 8192) {
            return Localisation.getText("tab.state." + getTabType().name() + ".saveError.name", 8192);
        }
        return null;
    }
    
    protected void writeState(Preferences prefs) {
        this.report.save(prefs);
    }

    public String describe() {
        return new StringBuilder(" tab state: ").append(getTabType()).append(", ").append(this.report.describe()).toString();
    }
    
    // to string
    public String toString() {
        // Without a report name a fixed noName label is used; otherwise the key is built from the
        // tab type name, giving tab.state.reports.
        String appName = report.getName();
        if (appName == null) {
            return Localisation.getText(REPORTS_LABEL_PREFIX + "noName");
        } else {
            return Localisation.getText("tab.state." + getTabType().name(), appName);
        }
    }
}
