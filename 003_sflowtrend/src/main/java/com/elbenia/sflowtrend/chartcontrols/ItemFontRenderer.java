/*
 * Decorates another list cell renderer. The wrapped renderer builds the cell component, then this
 * class sets that component's font to the list's font: italic for a ClientSFlowAgent whose
 * isEnabled is not TRUE, plain otherwise.
 */
package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.ui.ClientSFlowAgent;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/** Wraps a list renderer, showing agents that are not enabled in italics. */
public class ItemFontRenderer<T> implements ListCellRenderer<T> {

    private final ListCellRenderer<? super T> renderer;

    public ItemFontRenderer(ListCellRenderer<? super T> renderer) {
        this.renderer = renderer;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
            boolean isSelected, boolean cellHasFocus) {
        Component c = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // A null enabled flag counts as disabled, just as false does.
        boolean disabled = value instanceof ClientSFlowAgent && !Boolean.TRUE.equals(((ClientSFlowAgent) value).isEnabled());
        // Plain is set explicitly because the wrapped renderer may reuse one component across
        // cells.
        c.setFont(list.getFont().deriveFont(disabled ? Font.ITALIC : Font.PLAIN));
        return c;
    }
}
