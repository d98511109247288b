/*
 * Builds a field selector over the first four SFlowField values with the fourth already chosen. It
 * selects three entries in the available list and presses the first button of the nested button
 * panel, then checks that only the first selected entry was added after the existing one.
 */
package com.elbenia.sflowtrend.chartcontrols;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elbenia.sflowtrend.query.SFlowField;

import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

/** The custom top-N key picker: the chosen fields keep their order and stop at the limit. */
class FieldSelectorPanelTest {

    @Test
    void choosingStopsAtTheLimit() {
        List<SFlowField> all = Arrays.asList(SFlowField.values()).subList(0, 4);
        FieldSelectorPanel<SFlowField> panel = new FieldSelectorPanel<>(all, List.of(all.get(3)), 0, 2, false, false, null);
        assertEquals(List.of(all.get(3)), panel.getFields());

        @SuppressWarnings("unchecked")
        JList<SFlowField> available = (JList<SFlowField>) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
        // Three entries are selected, but one field is already chosen and the result holds two, so
        // only the first selected entry is added.
        available.setSelectionInterval(0, 2);
        ((JButton) ((JPanel) ((JPanel) panel.getComponent(1)).getComponent(0)).getComponent(0)).doClick();
        assertEquals(List.of(all.get(3), all.get(0)), panel.getFields());
    }
}
