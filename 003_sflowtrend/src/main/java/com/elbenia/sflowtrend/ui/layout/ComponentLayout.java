/*
 * Lays out a container's components by passing every sizing, alignment and layout call to one
 * BoxLayout on the line axis. The BoxLayout is built on the first call, for the container that
 * made that call. BoxLayout rejects any other target, so one instance serves one container only.
 * Adding and removing are no-ops because BoxLayout reads the container's children each time.
 */
package com.elbenia.sflowtrend.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

import javax.swing.BoxLayout;

/** Lays out a row of components left to right, as a horizontal box (struts and glue work). */
public class ComponentLayout implements LayoutManager2 {

    private BoxLayout box;

    private BoxLayout box(Container target) {
        // Built lazily because the target container is first known when a layout call passes it
        // in.
        if (box == null) box = new BoxLayout(target, BoxLayout.LINE_AXIS);
        return box;
    }

    /**
     * Nothing is tracked per component: the delegate lays out whatever the container holds at call
     * time.
     */
    @Override public void addLayoutComponent(String name, Component comp) { }
    @Override public void addLayoutComponent(Component comp, Object constraints) { }
    @Override public void removeLayoutComponent(Component comp) { }
    @Override public Dimension preferredLayoutSize(Container c) { return box(c).preferredLayoutSize(c); }
    @Override public Dimension minimumLayoutSize(Container c) { return box(c).minimumLayoutSize(c); }
    @Override public Dimension maximumLayoutSize(Container c) { return box(c).maximumLayoutSize(c); }
    @Override public float getLayoutAlignmentX(Container c) { return box(c).getLayoutAlignmentX(c); }
    @Override public float getLayoutAlignmentY(Container c) { return box(c).getLayoutAlignmentY(c); }
    @Override public void invalidateLayout(Container c) { box(c).invalidateLayout(c); }
    @Override public void layoutContainer(Container c) { box(c).layoutContainer(c); }
}
