/*
 * Stacks a container's components top to bottom. Each component gets its preferred height and the
 * full width inside the insets. Preferred and minimum sizes share one helper that sums heights and
 * takes the widest component. Add and remove keep no state because the children are read from the
 * container each time.
 */
package com.elbenia.sflowtrend.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the components top to bottom, each at its preferred height and the container's full width.
 */
public class VerticalLayout implements LayoutManager {

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int y = in.top;
        // Every component is stretched to this width, whatever its own preferred width.
        int width = parent.getWidth() - in.left - in.right;
        for (Component c : parent.getComponents()) {
            // Heights are not shrunk to fit, so components past the container's bottom edge are
            // clipped.
            int height = c.getPreferredSize().height;
            c.setBounds(in.left, y, width, height);
            y += height;
        }
    }

    private static Dimension size(Container parent, boolean preferred) {
        Insets in = parent.getInsets();
        // Height starts at the vertical insets and grows by each child; width is the widest child
        // plus horizontal insets. For example, children of 100x20 and 80x30 with insets of 5 give
        // 110x60.
        Dimension result = new Dimension(0, in.top + in.bottom);
        for (Component c : parent.getComponents()) {
            Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
            result.width = Math.max(result.width, d.width);
            result.height += d.height;
        }
        result.width += in.left + in.right;
        return result;
    }
}
