/*
 * Lets a user edit the HTML text of a report section in a plain text area and keeps the bound
 * ReportNode current while they type. bindSettings must run first, because it stores the node and
 * the baseline section that the document listener methods read. Each insert, remove or change in
 * the text area replaces the node's user object with a new ReportHtmlSection built from the
 * baseline's name and the current text. It then recomputes the modified flag by comparing the
 * node's content with the baseline's HTML.
 */
package com.elbenia.sflowtrend.ui.advancedquery;

import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.report.ReportHtmlSection;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.reports.ReportNode;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A settings panel for HTML report sections
 *
 */
public class HtmlSettingsPane extends BaseSettingsPanel<ReportHtmlSection> implements DocumentListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The pane registers itself as listener on this area's document in the constructor, so every
	 * setText call here also runs applyTextToNode.
	 */
	private JTextArea htmlArea = new JTextArea(50, 50);
	/**
	 * Baseline that the node's content is compared with to decide whether the pane is modified; it
	 * also supplies the name for each section written to the node.
	 */
	private ReportHtmlSection editedHtmlReport;
	private ReportNode settingsNode;

    public HtmlSettingsPane () {
    	
    	JPanel editPanel = new JPanel ();
    	editPanel.setLayout(new BoxLayout(editPanel, BoxLayout.Y_AXIS));
        TextAreaPanel htmlCX = new TextAreaPanel (Localisation.getText ("reports.html"));
        htmlCX.setLineWrap (false);
        htmlCX.setOpaque (false);
        editPanel.add(htmlCX);
        editPanel.add(Box.createVerticalStrut(10));
        htmlArea.setFont (UIManager.getFont ("TextField.font"));
        htmlArea.getDocument ().addDocumentListener (this);
        editPanel.add(htmlArea);
        editPanel.setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));

        add (editPanel, BorderLayout.LINE_START);
    }

	@Override
	public void refreshTexts() {
		super.refreshTexts();
        OnlineHelp.setHelpId(this, "reports.edit.html");
	}

    @Override
	public ReportNode getSettingsNode() {
		return settingsNode;
	}

	/* (non-Javadoc)
	 * @see com.elbenia.sflowtrend.ui.advancedquery.BaseSettingsPanel#getEditedReport()
	 */
	@Override
	public ReportHtmlSection getEditedReport() {
		return editedHtmlReport;
	}

	/**
	 * Load the default settings for the editor
	 * @param htmlReport Node containing the current HTML text
	 * @param lastEditedReport Previously edited HTML reports for this node
	 */
	@Override
	public void bindSettings(ReportNode htmlReport, ReportHtmlSection lastEditedReport) {
		// Both fields are assigned before setText below, because setText fires the document
		// listener, which reads settingsNode and editedHtmlReport.
		settingsNode = htmlReport;
		ReportHtmlSection databaseHtmlReport = (ReportHtmlSection) settingsNode.getContent();
		if (lastEditedReport == null) {
			this.editedHtmlReport = databaseHtmlReport;
		}
		else {
			this.editedHtmlReport = lastEditedReport;
		}
        // The area shows the node's HTML even when lastEditedReport is given; any difference
        // between the two is what setModified then reports.
        htmlArea.setText (databaseHtmlReport.getHtml());
		int textLen = htmlArea.getText().length();
		// Puts the caret just before the last character: 10 characters give position 9, and an
		// empty text gives 0 rather than -1.
		htmlArea.setCaretPosition (textLen - (textLen > 0 ? 1 : 0));
        
        htmlArea.requestFocusInWindow();
        setModified (isHtmlModified ());
	}

	/* (non-Javadoc)
	 * @see com.elbenia.sflowtrend.ui.advancedquery.BaseSettingsPanel#restoreSettings()
	 */
	@Override
	protected void restoreSettings() {
        // Putting the baseline HTML back into the area fires the document listener, which writes
        // it to the node and recomputes the modified flag.
        htmlArea.setText (editedHtmlReport.getHtml());
	}

	/* (non-Javadoc)
	 * @see com.elbenia.sflowtrend.ui.advancedquery.BaseSettingsPanel#captureSettings()
	 */
	@Override
	protected void captureSettings() {
		// Takes the node's current content as the new baseline, so a following isHtmlModified
		// compares that content with itself and returns false.
		editedHtmlReport = (ReportHtmlSection) settingsNode.getContent();
	}

	/* (non-Javadoc)
	 * @see com.elbenia.sflowtrend.ui.advancedquery.BaseSettingsPanel#validateSettings()
	 */
	@Override
	protected boolean validateSettings() {
		// The HTML text is accepted as it is; nothing is checked.
		return true;
	}

    private boolean isHtmlModified () {
        // Strings are compared with equals, so any difference, whitespace included, counts as a
        // modification.
        return !((ReportHtmlSection) settingsNode.getContent()).getHtml().equals(editedHtmlReport.getHtml());
    }

    private void applyTextToNode () {
    	// A new section is built on every change instead of altering an existing one, so this
    	// method never alters the section held in editedHtmlReport.
    	ReportHtmlSection htmlSection = new ReportHtmlSection(editedHtmlReport.getName(), htmlArea.getText());
    	settingsNode.setUserObject(htmlSection);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void changedUpdate(DocumentEvent event) {
        applyTextToNode ();
        setModified (isHtmlModified ());
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void insertUpdate(DocumentEvent event) {
        // Runs on each typed or pasted insertion; the node ends up holding the area's full current
        // text.
        applyTextToNode ();
        setModified (isHtmlModified ());
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void removeUpdate(DocumentEvent event) {
        applyTextToNode ();
        setModified (isHtmlModified ());
	}
}
