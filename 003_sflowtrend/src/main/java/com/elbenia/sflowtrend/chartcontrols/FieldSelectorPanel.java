/*
 * Keeps two list models, the available fields and the chosen ones, so that each field sits in at
 * most one of them. The arrow buttons move the selected items from one list to the other, and the
 * up and down buttons reorder the chosen list. The constructor builds the lists and buttons and
 * then calls loadFields before setFields; that order matters because loadFields clears the
 * available list. Listeners added through addListDataListener2 hear every change to the chosen
 * list, including moves, shifts and setFields.
 */
package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.query.MetricDimension;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataListener;

/**
 * Picks fields: the available ones on the left, the chosen ones, in order, on the right. At most
 * max fields are chosen (max -1: no limit); with ordered, the chosen ones can be moved up and down.
 */
public class FieldSelectorPanel<T extends MetricDimension> extends JPanel {

    private static final long serialVersionUID = 1L;

    private final DefaultListModel<T> available = new DefaultListModel<>();
    private final DefaultListModel<T> chosen = new DefaultListModel<>();
    private final JList<T> availableList = new JList<>(available);
    private final JList<T> chosenList = new JList<>(chosen);
    /**
     * Upper bound on the chosen count, applied only in move; a negative value means no limit. It
     * is set by loadFields, so it changes each time the fields are reloaded.
     */
    private int max;

    public FieldSelectorPanel(List<T> items, List<T> selected, int min, int max, boolean functions, boolean ordered,
            Component owner) {
        super(new BorderLayout(5, 5));
        // Both lists share this renderer, which shows each field's label in the default locale
        // rather than its toString.
        DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                return super.getListCellRendererComponent(list, ((MetricDimension) value).getLabel(Locale.getDefault()),
                        index, sel, focus);
            }
        };
        availableList.setCellRenderer(renderer);
        chosenList.setCellRenderer(renderer);
        JPanel buttons = new JPanel(new GridLayout(0, 1, 2, 2));
        buttons.add(button(">", () -> move(availableList, available, chosen)));
        buttons.add(button("<", () -> move(chosenList, chosen, available)));
        if (ordered) {
            buttons.add(button("\u2191", () -> shift(-1)));
            buttons.add(button("\u2193", () -> shift(1)));
        }
        JPanel centre = new JPanel(new BorderLayout());
        centre.add(buttons, BorderLayout.NORTH);
        add(new JScrollPane(availableList), BorderLayout.WEST);
        add(centre, BorderLayout.CENTER);
        add(new JScrollPane(chosenList), BorderLayout.EAST);
        loadFields(items, min, max);
        setFields(selected);
    }

    private static JButton button(String text, Runnable action) {
        JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        return b;
    }

    private void move(JList<T> from, DefaultListModel<T> source, DefaultListModel<T> target) {
        for (T item : from.getSelectedValuesList()) {
            // The limit is checked before each item, so a multi-selection is cut short. For
            // example, with max 3 and 2 already chosen, selecting three fields moves only the
            // first one. Moving back to available is never limited.
            if (target == chosen && max >= 0 && chosen.size() >= max) {
                break;
            }
            source.removeElement(item);
            target.addElement(item);
        }
    }

    private void shift(int by) {
        int i = chosenList.getSelectedIndex();
        if (i >= 0 && i + by >= 0 && i + by < chosen.size()) {
            // The item is removed and then put back at the new index. Reselecting it lets repeated
            // presses keep moving the same field; at either end the bounds check makes the press
            // do nothing.
            chosen.add(i + by, chosen.remove(i));
            chosenList.setSelectedIndex(i + by);
        }
    }

    /** The fields to choose from; those already chosen stay chosen. */
    public void loadFields(Collection<? extends T> items, int min, int max) {
        // Only available is rebuilt. Fields already chosen are skipped using equals, so they stay
        // chosen even if they are missing from the new items.
        this.max = max;
        available.clear();
        for (T item : items) {
            if (!chosen.contains(item)) available.addElement(item);
        }
    }

    public void setFields(T[] fields) {
        setFields(Arrays.asList(fields));
    }

    public void setFields(Collection<? extends T> fields) {
        // Walking from the end keeps the remaining indices valid while removing. The old choices
        // are appended to available in reverse order.
        for (int i = chosen.size() - 1; i >= 0; i--) {
            available.addElement(chosen.remove(i));
        }
        for (T field : fields) {
            // A field that is not in available is still added to chosen. The max limit is not
            // applied here.
            available.removeElement(field);
            chosen.addElement(field);
        }
    }

    public ArrayList<T> getFields() {
        // Returns a new list, so changing it leaves the panel unchanged.
        return new ArrayList<>(Collections.list(chosen.elements()));
    }

    public ArrayList<T> getFunctionFields() {
        return getFields();
    }

    public void addListDataListener2(ListDataListener listener) {
        chosen.addListDataListener(listener);
    }
}
