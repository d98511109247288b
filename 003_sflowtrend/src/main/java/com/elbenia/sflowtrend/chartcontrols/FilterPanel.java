package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

/**
 * Edits a filter expression over the fields of a query, e.g. {@code ipSource=10.0.0.1}. Choosing
 * a field name adds it to the expression; Enter (or the apply button) applies it.
 */
public class FilterPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private final JComboBox<String> names = new JComboBox<String>();
    private final JTextField text = new JTextField(40);
    private final EventListenerList listeners = new EventListenerList();

    /**
     * @param items the field names offered
     * @param selected the field name shown first, or null
     * @param withApply whether an apply button shows
     * @param applyListener told when the filter is applied, or null
     */
    public FilterPanel(List<String> items, String selected, boolean withApply, ActionListener applyListener) {
        super(new ComponentLayout());
        setItems(items);
        // Set before the item listener is added, so the first selection does not write "name="
        // into the text.
        if (selected != null) names.setSelectedItem(selected);
        names.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // Inserts at the caret, replacing any selected text. For example, choosing
                // ipSource with the caret after "a && " gives "a && ipSource=". Choosing the item
                // already selected fires no event.
                text.replaceSelection(e.getItem() + "=");
                text.requestFocusInWindow();
            }
        });
        add(names);
        add(Box.createHorizontalStrut(5));
        add(text);
        text.addActionListener(e -> fireApply());
        if (withApply) {
            // Uses the look and feel's OK text.
            JButton apply = new JButton(UIManager.getString("OptionPane.okButtonText"));
            apply.addActionListener(e -> fireApply());
            add(Box.createHorizontalStrut(5));
            add(apply);
        }
        if (applyListener != null) addApplyListener(applyListener);
    }

    private void fireApply() {
        // Listeners read the expression through getFilterText; the event only says it was applied.
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "apply");
        for (ActionListener l : listeners.getListeners(ActionListener.class)) l.actionPerformed(event);
    }

    public void addApplyListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    public void setItems(List<String> items) {
        names.setModel(new DefaultComboBoxModel<String>(new Vector<String>(items)));
    }

    /**
     * The filter that selects one chart item, e.g. {@code ipSource == "10.0.0.1" && ipDestination == "10.0.0.2"}.
     *
     * @param fields the item's key fields
     * @param values their values
     * @param quoted whether the values are quoted
     */
    public String buildFilter(MetricDimension[] fields, String[] values, boolean quoted) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fields.length && i < values.length; i++) {
            if (b.length() > 0) b.append(" && ");
            b.append(fields[i].getName()).append(" == ");
            b.append(quoted ? '"' + values[i] + '"' : values[i]);
        }
        return b.toString();
    }

    public String getFilterText() {
        // Leading and trailing spaces are not part of the filter.
        return text.getText().trim();
    }

    public void setFilterText(String filter) {
        // Null clears the text.
        text.setText(filter == null ? "" : filter);
    }
}
