package com.elbenia.sflowtrend.chartcontrols;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/** Wraps a list renderer, giving each cell its item's text as a tooltip, for items wider than the list. */
public class TooltipListCellRenderer<T> implements ListCellRenderer<T> {

    private final ListCellRenderer<? super T> renderer;

    public TooltipListCellRenderer(ListCellRenderer<? super T> renderer) {
        this.renderer = renderer;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
            boolean isSelected, boolean cellHasFocus) {
        Component c = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Set or cleared on every cell, since a shared component would keep the previous cell's
        // tooltip. Components that are not JComponents get none.
        if (c instanceof JComponent) ((JComponent) c).setToolTipText(value == null ? null : value.toString());
        return c;
    }
}
