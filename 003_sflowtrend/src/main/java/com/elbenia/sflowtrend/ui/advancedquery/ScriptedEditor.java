/*
 * Shows a section's script in a monospaced text area, and every insertion or removal of text asks
 * the base panel to refresh. buildReport makes a new section from the script text, keeping the
 * name and variables of the section last loaded. The query, span and output hooks return empty
 * values because a scripted section has no chart settings to read from the form.
 */
package com.elbenia.sflowtrend.ui.advancedquery;

import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.report.ReportSection;
import com.elbenia.sflowtrend.report.ScriptedQuerySection;
import com.elbenia.sflowtrend.ui.Query;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Edits the script of a scripted query section; it also opens basic and advanced sections as scripts. */
public class ScriptedEditor extends AbstractReportPanel {

    private static final long serialVersionUID = 1L;
    private final JTextArea scriptArea = new JTextArea(20, 60);

    public ScriptedEditor() {
        scriptArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, scriptArea.getFont().getSize()));
        scriptArea.getDocument().addDocumentListener(new DocumentListener() {
            // Insertions and removals cover all typing and setText calls; changedUpdate only
            // reports attribute changes, which a plain text area does not make.
            @Override public void insertUpdate(DocumentEvent e) { scheduleRefresh(null); }
            @Override public void removeUpdate(DocumentEvent e) { scheduleRefresh(null); }
            @Override public void changedUpdate(DocumentEvent e) { }
        });
        add(new JScrollPane(scriptArea), BorderLayout.CENTER);
    }

    /** A new scripted section with an empty script. */
    public static ReportSection createDefaultSection(String name) {
        // Starts with no variables and an empty script text.
        return new ScriptedQuerySection(name, new HashMap<String, String>(), "");
    }

    @Override
    protected boolean isConfirmRequired() {
        return false;
    }

    @Override
    protected Query currentQuery() {
        return null;
    }

    @Override
    protected long getSpanMillis() {
        return 0;
    }

    @Override
    protected ScriptedQuerySection buildReport() {
        ScriptedQuerySection section = getEditedReport();
        // The variables go into a new map, so the built section does not share its map with the
        // section being edited.
        return new ScriptedQuerySection(section.getName(), new HashMap<String, String>(section.getVariables()), scriptArea.getText());
    }

    @Override
    protected boolean accepts(ReportSection section) {
        return section instanceof ScriptedQuerySection;
    }

    @Override
    protected void populateFields(ReportSection section) {
        scriptArea.setText(((ScriptedQuerySection) section).getScript());
        // setText leaves the caret at the end of the text, so it is moved back to the start and
        // the view opens at the first line.
        scriptArea.setCaretPosition(0);
    }

    @Override
    protected MetricDimension[] getSelectedOutputs() {
        return new MetricDimension[0];
    }

    @Override
    protected boolean validateSettings() {
        // Any script text passes here, including an empty one.
        return true;
    }
}
