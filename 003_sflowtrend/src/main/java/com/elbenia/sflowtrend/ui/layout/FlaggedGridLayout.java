package com.elbenia.sflowtrend.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;

/**
 * Grid layout whose columns and rows can be flagged to keep their preferred
 * size when the grid has to shrink to fit its container.
 */
public class FlaggedGridLayout extends GridLayout {

    private static final long serialVersionUID = 1L;
    private boolean[] columnStretch;
    private boolean[] rowStretch;

    /**
     * Initialize a single row grid with no vertical or horizontal gap between
     * elements.
     */
    public FlaggedGridLayout() {
        this(1, 0, 0, 0);
    }

    /**
     * Initialize a grid with the specified number of rows and columns. No
     * horizontal or vertical gap is specified, and no columns or rows are
     * flagged.
     * 
     * @param rows number of rows in the grid (at least one or zero)
     * @param cols number of columns in the grid (at least one if rows is zero)
     */
    public FlaggedGridLayout(int rows, int cols) {
        this(rows, cols, 0, 0);
    }

    /**
     * Initialize a grid with the specified number of rows and columns and the
     * specified horizontal and vertical gap size. No columns or rows are
     * flagged.
     * 
     * @param rows number of rows in the grid (at least one or zero)
     * @param cols number of columns in the grid (at least one if rows is zero)
     * @param hgap number of pixels to offset elements in the horizontal axis
     * @param vgap number of pixels to offset elements in the vertical axis
     */
    public FlaggedGridLayout(int rows, int cols, int hgap, int vgap) {
        super(rows, cols, hgap, vgap);
        resetColumnFlags();
        resetRowFlags();
    }

    private void resetColumnFlags() {
        // GridLayout allows zero rows or columns, which gives an empty flag array; every lookup
        // below checks the array length first.
        columnStretch = new boolean[getColumns()];
        for (int i = 0; i < getColumns(); i++) {
            columnStretch[i] = false;
        }
    }

    private void resetRowFlags() {
        rowStretch = new boolean[getRows()];
        for (int i = 0; i < getRows(); i++) {
            rowStretch[i] = false;
        }
    }

    @Override
    public void setColumns(int cols) {
        super.setColumns(cols);
        // Changing the grid size drops all column flags, so flags must be set again after
        // setColumns or setRows.
        resetColumnFlags();
    }

    @Override
    public void setRows(int rows) {
        super.setRows(rows);
        resetRowFlags();
    }

    /**
     * Flag a column in the grid.
     * 
     * @param col column to flag
     * @param isStretched if <code>true</code> then this column keeps its
     *            preferred width when the grid is shrunk
     */
    public void setColumnStretch(int col, boolean isStretched) {
        columnStretch[col] = isStretched;
    }

    /**
     * Flag a row in the grid.
     * 
     * @param row row to flag
     * @param isStretched if <code>true</code> then this row keeps its
     *            preferred height when the grid is shrunk
     */
    public void setRowStretch(int row, boolean isStretched) {
        rowStretch[row] = isStretched;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            int nrows = getRows();
            int ncols = getColumns();
            if (nrows > 0) {
                // As in GridLayout, a nonzero row count wins and the column count is derived.
                // Example: 7 components in 2 rows gives 4 columns.
                ncols = (ncomponents + nrows - 1) / nrows;
            } else {
                // Reached only when rows is zero, and GridLayout then needs cols above zero, so
                // the division is safe.
                nrows = (ncomponents + ncols - 1) / ncols;
            }
            int[] w = new int[ncols];
            int[] h = new int[nrows];
            for (int i = 0; i < ncomponents; i++) {
                int r = i / ncols;
                int c = i % ncols;
                Component comp = parent.getComponent(i);
                Dimension d = comp.getPreferredSize();
                if (w[c] < d.width) {
                    w[c] = d.width;
                }
                if (h[r] < d.height) {
                    h[r] = d.height;
                }
            }
            int nw = 0;
            for (int j = 0; j < ncols; j++) {
                nw += w[j];
            }
            int nh = 0;
            for (int i = 0; i < nrows; i++) {
                nh += h[i];
            }
            // No ncomponents check here, so an empty container with nrows above zero gives ncols 0
            // and an inset-only size minus one gap.
            return new Dimension(insets.left + insets.right + nw + (ncols - 1) * getHgap(),
                    insets.top + insets.bottom + nh + (nrows - 1) * getVgap());
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            int nrows = getRows();
            int ncols = getColumns();
            if (nrows > 0) {
                ncols = (ncomponents + nrows - 1) / nrows;
            } else {
                nrows = (ncomponents + ncols - 1) / ncols;
            }
            int[] w = new int[ncols];
            int[] h = new int[nrows];
            for (int i = 0; i < ncomponents; i++) {
                int r = i / ncols;
                int c = i % ncols;
                Component comp = parent.getComponent(i);
                Dimension d = comp.getMinimumSize();
                if (w[c] < d.width) {
                    w[c] = d.width;
                }
                if (h[r] < d.height) {
                    h[r] = d.height;
                }
            }
            int nw = 0;
            for (int j = 0; j < ncols; j++) {
                nw += w[j];
            }
            int nh = 0;
            for (int i = 0; i < nrows; i++) {
                nh += h[i];
            }
            return new Dimension(insets.left + insets.right + nw + (ncols - 1) * getHgap(),
                    insets.top + insets.bottom + nh + (nrows - 1) * getVgap());
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            int nrows = getRows();
            int ncols = getColumns();
            // Returns early, before the grid is derived, so an empty container never makes a
            // zero-width grid.
            if (ncomponents == 0) {
                return;
            }
            if (nrows > 0) {
                ncols = (ncomponents + nrows - 1) / nrows;
            } else {
                nrows = (ncomponents + ncols - 1) / ncols;
            }
            int hgap = getHgap();
            int vgap = getVgap();

            // When the preferred grid is larger than the container, the
            // flagged columns and rows keep their preferred size and the
            // others are scaled down so that the grid fits the container.
            Dimension currentSize = preferredLayoutSize(parent);
            // Computed separately per axis, so only an axis that overflows is scaled.
            boolean clampWidth = currentSize.width > parent.getWidth();
            boolean clampHeight = currentSize.height > parent.getHeight();
            // Width and height taken by flagged columns and rows, plus gaps and insets; only the
            // rest of the space is shared out by scaling.
            Dimension componentSize = computeStretchedSize(parent, nrows, ncols);
            // Fraction of the unflagged preferred size that fits. Example: parent 500 wide,
            // preferred 700, flagged part 300 gives 200/400 = 0.5. If every column is flagged the
            // divisor is zero and the result is infinite, but it is then never applied.
            double xExpansion = (1.0 * parent.getWidth() - componentSize.width) / (currentSize.width - componentSize.width);
            double yExpansion = (1.0 * parent.getHeight() - componentSize.height) / (currentSize.height - componentSize.height);
            int[] w = new int[ncols];
            int[] h = new int[nrows];
            for (int i = 0; i < ncomponents; i++) {
                int r = i / ncols;
                int c = i % ncols;
                Dimension size = parent.getComponent(i).getPreferredSize();
                // The compound assignment multiplies as a double and then truncates back to int.
                size.width *= ((!clampWidth || c < columnStretch.length && columnStretch[c]) ? 1 : xExpansion);
                size.height *= ((!clampHeight || r < rowStretch.length && rowStretch[r]) ? 1 : yExpansion);
                if (w[c] < size.width) {
                    w[c] = size.width;
                }
                if (h[r] < size.height) {
                    h[r] = size.height;
                }
            }
            // Fills column by column, but the index r * ncols + c keeps row-major order, matching
            // GridLayout.
            for (int c = 0, x = insets.left; c < ncols; c++) {
                for (int r = 0, y = insets.top; r < nrows; r++) {
                    int i = r * ncols + c;
                    if (i < ncomponents) {
                        parent.getComponent(i).setBounds(x, y, w[c], h[r]);
                    }
                    y += h[r] + vgap;
                }
                x += w[c] + hgap;
            }
        }
    }

    private Dimension computeStretchedSize(Container parent, int nrows, int ncols) {
        Insets insets = parent.getInsets();
        int ncomponents = parent.getComponentCount();
        int[] w = new int[ncols];
        int[] h = new int[nrows];
        for (int i = 0; i < ncomponents; i++) {
            int r = i / ncols;
            int c = i % ncols;
            Component comp = parent.getComponent(i);
            Dimension d = comp.getPreferredSize();
            if (c < columnStretch.length && columnStretch[c]) {
                if (w[c] < d.width) {
                    w[c] = d.width;
                }
            } else {
                // Unflagged entries are zeroed, not maximised, so they count nothing toward the
                // fixed part.
                w[c] = 0;
            }
            if (r < rowStretch.length && rowStretch[r]) {
                if (h[r] < d.height) {
                    h[r] = d.height;
                }
            } else {
                h[r] = 0;
            }
        }
        int nw = 0;
        for (int j = 0; j < ncols; j++) {
            nw += w[j];
        }
        int nh = 0;
        for (int i = 0; i < nrows; i++) {
            nh += h[i];
        }

        if (nrows > 0) {
            nh += (nrows - 1) * getVgap();
        }
        if (ncols > 0) {
            nw += (ncols - 1) * getHgap();
        }
        return new Dimension(nw + insets.left + insets.right, nh + insets.top + insets.bottom);
    }
}
