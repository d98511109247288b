/*
 * Lets the user pick a database function from a sorted, filterable list, choose its column
 * arguments and extra parameters, and optionally type a literal label, then builds a
 * ComputedField2 instance from that input. A settled selection change on functionList reloads the
 * argument panel, swaps the ParameterPanel card and rebuilds the read-only signature text. Later
 * argument changes and parameter text edits also rebuild the signature. showDialog wraps the panel
 * in a modal JOptionPane dialog whose OK button calls buildFunction. When buildFunction throws
 * QueryFieldException, an error is shown and the dialog stays open. The result field holds the
 * built function; showDialog and buildFunction clear it, and only a successful createInstance sets
 * it.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.chartcontrols.FieldSelectorPanel;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.core.LocalisedString;
import com.elbenia.sflowtrend.database.Localizable;
import com.elbenia.sflowtrend.database.QueryResults.Functions.ComputedField2;
import com.elbenia.sflowtrend.database.QueryResults.Functions.FormatTimeField;
import com.elbenia.sflowtrend.database.QueryResults.Functions.KeyedCounter;
import com.elbenia.sflowtrend.database.QueryResults.Functions.QueryFieldException;
import com.elbenia.sflowtrend.database.QueryResults.Functions.ScaledCounter;
import com.elbenia.sflowtrend.database.FunctionExpression;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.layout.FilterList;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog to allow selection/configuration of a function used
 * in database queries.
 */
public class FunctionDialog extends JPanel implements ListDataListener {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Prefix of most localisation keys used here, e.g. KEY_PREFIX+"title"; ParameterPanel spells
	 * its "editFunction.literal..." keys out in full.
	 */
	private static final String KEY_PREFIX = "editFunction.";
	
	private FilterList<ComputedField2> functionList;
	private FieldSelectorPanel argumentPanel;
	private ParameterPanel parameterPanel;
	private JTextField literalField;
	private Box literalRow;
	private JTextField signatureField;
	/**
	 * Every candidate column; columnsFor filters this list by the kind of the selected function.
	 */
	private ArrayList<Localizable> columns;
	private static String title() {
		return Localisation.getText(KEY_PREFIX+"title", SFlowTrendUI.getHomeName());
	}

	/**
	 * Null until buildFunction completes createInstance without an exception.
	 */
	private ComputedField2 result = null;

	/**
	 * Creates a function selection/configuration dialog with the specified columns
	 * @param columns The data columns to be used as function arguments
	 * @param includeAll If true, functions that return an aggregated result from the
	 * query as a whole may be selected. If false, only per-record functions may be
	 * selected.
	 */
	public FunctionDialog (ArrayList<Localizable> columns, boolean includeAll) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Get the full list of functions and filter out ones we don't want
		ArrayList<ComputedField2> fSrc = new ArrayList<ComputedField2>(ComputedField2.getAllFunctions());
		ArrayList<ComputedField2> fList = new ArrayList<ComputedField2>();
		// && binds before ||, so when includeAll is true every function is kept whatever its kind.
		for (ComputedField2 f: fSrc) {
			// Without includeAll, only per-record functions
			// that are not KeyedCounters remain.
			if (includeAll || f.isPerRecord() && !(f instanceof KeyedCounter))
				fList.add(f);
		}
		// Ordered by getName ignoring case, while the cell renderer shows getDisplayName, so the
		// visible order follows the names rather than the displayed text.
		Collections.sort(fList, new Comparator<ComputedField2>() {
			public int compare(ComputedField2 o1, ComputedField2 o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}});
		// Build a filterable list of functions
		ComputedField2[] functionArray = new ComputedField2[fList.size()];
		// functionArray is sized to fList, so toArray fills and returns that same array.
		functionList = new FilterList<ComputedField2>(fList.toArray(functionArray), new FunctionDialog.FunctionCellRenderer());
		functionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Create a panel for specification of arguments
		this.columns = columns;
		// If the list starts with no selection this is null, so columnsFor gives an empty list and
		// argumentCount gives -1.
		ComputedField2 fInit = functionList.getSelectedValue();
		argumentPanel = new FieldSelectorPanel(columnsFor(fInit), new ArrayList<Localizable>(), 0, argumentCount(fInit), true, false, null);
		// Each change to the chosen argument columns reaches contentsChanged, intervalAdded or
		// intervalRemoved, which rebuild the signature.
		argumentPanel.addListDataListener2(this);
		argumentPanel.setBorder(BorderFactory.createTitledBorder(Localisation.getText(KEY_PREFIX+"fields.title")));
		// Create an update handler for the function list
		functionList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent ev) {
				// Reacts only once the selection settles. refreshParameters runs first so that
				// updateSignature reads the freshly loaded argument fields.
				if (!ev.getValueIsAdjusting()) {
					refreshParameters();
					updateSignature();
				}
			}
		});
		// Get the function list into a scroll pane and make sure it doesn't swamp the dialog
		JScrollPane flsp = new JScrollPane(functionList);
		// Keeps the natural width but caps the height at 100 pixels. The maximum size is set too,
		// because BoxLayout would otherwise stretch the list.
		Dimension sz = new Dimension(flsp.getPreferredSize().width, 100);
		flsp.setPreferredSize(sz);
		flsp.setMaximumSize(sz);
		flsp.setAlignmentX(LEFT_ALIGNMENT);
		JTextField filterField = functionList.getFilterField();
		// Limits the filter field to the list's width so the vertical box does not widen it.
		filterField.setMaximumSize(new Dimension(sz.width, filterField.getPreferredSize().height));
		filterField.setAlignmentX(LEFT_ALIGNMENT);
		// Setup an enter key handler for the filter text field to shift the focus to the list
		filterField.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ev) {
				// Pressing Enter in the filter field moves focus to the filtered list so the user
				// can pick from it.
				functionList.requestFocusInWindow();
			}
		});

		// Create an editor for function parameters that follows the list selection
		parameterPanel = new ParameterPanel(functionList.getSelectedValue());
		// Besides the listener above, the parameter panel follows the selection itself to switch
		// its card.
		functionList.addListSelectionListener(parameterPanel);
		// Create a panel for a literal argument
		final int gap = 5;
		literalField = new JTextField(20);
		// A fixed maximum size stops BoxLayout stretching the field; the trailing glue absorbs
		// spare width.
		literalField.setMaximumSize(literalField.getPreferredSize());
		JLabel literalLabel = new JLabel(Localisation.getText(KEY_PREFIX+"label"));
		literalLabel.setLabelFor(literalField);
		literalRow = Box.createHorizontalBox();
		literalRow.add(literalLabel);
		literalRow.add(Box.createHorizontalStrut(gap));
		literalRow.add(literalField);
		literalRow.add(Box.createHorizontalGlue());
		// Create a read only field for function signature
		signatureField = new JTextField();
		signatureField.setEditable(false);
		// The background matches the panel and focus is disabled, so the field reads as a label
		// while still showing long signatures.
		signatureField.setBackground(getBackground());
		signatureField.setFocusable(false);
		// Runs only now, because updateSignature reads both parameterPanel and signatureField and
		// would fail on either being null.
		updateSignature();
		// Add all of the above to the panel
		Box fBox = Box.createVerticalBox();
		fBox.add(filterField);
		fBox.add(Box.createVerticalStrut(gap));
		fBox.add(flsp);
		Box sBox = Box.createHorizontalBox();
		sBox.add(fBox);
		sBox.add(Box.createHorizontalGlue());
		sBox.setBorder(BorderFactory.createTitledBorder(Localisation.getText(KEY_PREFIX+"function.title")));
		add(sBox);
		add(Box.createVerticalStrut(gap));
		add(argumentPanel);
		add(Box.createVerticalStrut(gap));
		add(parameterPanel);
		add(Box.createVerticalStrut(gap));
		add(literalRow);
		add(Box.createVerticalStrut(gap));
		add(signatureField);
		// Insert an online help reference
		OnlineHelp.setHelpId(this, "reference.databaseFns");
	}

	/**
	 * Creates a function object based on user input so it can be retrieved via {@link #getResult()}
	 * @throws QueryFieldException If user input is incorrect
	 */
	public void buildFunction() throws QueryFieldException {
		// Cleared first so that an exception from createInstance leaves result null rather than a
		// stale function.
		result = null;
		ComputedField2 f = functionList.getSelectedValue();
		if (f != null) {
			List<Localizable> argColumns = argumentPanel.getFields();
			// Column arguments come first and parameter values follow, e.g. a scaled counter gets
			// [column, 2.5] when the scale field holds "2.5".
			List allArgs = new ArrayList<Object>(argColumns.size());
			allArgs.addAll(argColumns);
			allArgs.addAll(parameterPanel.getValues());
			String text = literalField.getText();
			// An empty literal field passes null as the label; any other text is wrapped in a
			// LocalisedString.
			result = f.createInstance(text.length()>0?new LocalisedString(text):null, allArgs);
		}
	}

	/**
	 * @return A function object based on user input (null until {@link #buildFunction()}
	 * has succeeded, for example from {@link #showDialog(Window)})
	 */
	public ComputedField2 getResult() {
		return result;
	}

	/**
	 * Shows a modal dialog to get function selection from the user
	 * @param owner The frame or dialog used as the dialog owner
	 * @return A function object based on user input (or null if dialog was cancelled)
	 */
	public ComputedField2 showDialog(Window owner) {
		// Resets state for each showing: no result, arguments reloaded for the current selection,
		// literal cleared.
		result = null;
		refreshParameters();
		updateSignature();
		literalField.setText(null);
		// The literal row is hidden when the owner is itself a JDialog.
		literalRow.setVisible(!(owner instanceof JDialog));
		// Each call creates a new dialog and re-adds this same panel as the option pane's message.
		final JDialog dialog = new JDialog(owner, title());
		dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setLocationRelativeTo(owner);
		dialog.setResizable(false);
		final JOptionPane optionPane = new JOptionPane(this);
		optionPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();
				// isVisible here is this panel's, because the listener has no such method of its
				// own.
				if (!isVisible() || (e.getSource() != optionPane)) {
					return;
				}
				// Value changes are handled only while the dialog has focus.
				if (prop.equals(JOptionPane.VALUE_PROPERTY) && dialog.isFocused()) {
					// OK builds the function and hides the dialog on success; any other value,
					// such as Cancel or closing, hides it with result still null.
					if (e.getNewValue().equals(JOptionPane.OK_OPTION)) {
						try {
							buildFunction();
							dialog.setVisible(false);
						} catch(QueryFieldException ex) {
							JOptionPane.showMessageDialog(dialog, ex.getLocalizedMessage(), title(), JOptionPane.ERROR_MESSAGE);
							// JOptionPane fires a property change only when the value differs.
							// Resetting to UNINITIALIZED_VALUE lets a second OK press fire again
							// after the error.
							optionPane.setValue (JOptionPane.UNINITIALIZED_VALUE);
						}
					} else dialog.setVisible(false);
				}
			}
		});
		dialog.setContentPane(optionPane);
		dialog.pack();
		argumentPanel.setOwner(dialog);
		// The dialog is modal, so this blocks until one of the handlers above hides it.
		dialog.setVisible(true);
		return getResult();
	}

	/**
	 * Picks the columns that may be arguments. KeyedCounter and aggregate functions take editable
	 * columns, time functions only FunctionExpression.time, and other per-record functions
	 * sortable columns. The checks run in that order, so a KeyedCounter never reaches the time
	 * test. Null or an unmatched function gives an empty list.
	 */
	private ArrayList<Localizable> columnsFor (ComputedField2 f) {
		ArrayList<Localizable> fArgCols = new ArrayList<Localizable>();
		if (f != null) {
			if (f instanceof KeyedCounter) {
				for (Localizable c: columns) {
					if (c.isEditable()) fArgCols.add(c);
				}
			} else if (f.isTimeFunction ()) {
				fArgCols.add(FunctionExpression.time);
			} else if (f.isAggregate()) {
				for (Localizable c: columns) {
					if (c.isEditable()) fArgCols.add(c);
				}
			} else if (f.isPerRecord()) {
				for (Localizable c: columns) {
					if (c.isSortable()) fArgCols.add(c);
				}
			}
		}
		return fArgCols;
	}

	/**
	 * Returns 1 for time functions and ScaledCounter, the function's own count for fixed-arity
	 * functions, and -1 for variadic functions or null.
	 */
	private static int argumentCount(ComputedField2 f) {
		int argCount = -1;
		if (f != null) {
			if (f.isTimeFunction() || f instanceof ScaledCounter) {
				argCount = 1;
			} else {
				argCount = f.isVariadic()?argCount:f.getArgumentCount();
			}
		}
		return argCount;
	}

	private void refreshParameters() {
		ComputedField2 f = functionList.getSelectedValue();
		ArrayList<Localizable> allowed = columnsFor(f);
		// Loads the argument panel with 0 as the minimum and argumentCount as the maximum.
		argumentPanel.loadFields(allowed, 0, argumentCount(f));
		// A single allowed column, e.g. FunctionExpression.time for a time function, is
		// preselected and the panel is locked.
		if (allowed.size() == 1) {
			Localizable[] fal = new Localizable[1];
			fal[0] = allowed.get(0);
			argumentPanel.setFields(fal);
			argumentPanel.setEnabled(false);
		} else {
			argumentPanel.setEnabled(true);
		}
		// The function button is enabled only for per-record functions that are not KeyedCounters.
		argumentPanel.setFunctionButtonEnabled (f != null && f.isPerRecord() && !(f instanceof KeyedCounter));
	}

	/**
	 * Builds "name(...)". Chosen column names come first, then <param> placeholders for parameter
	 * names not covered by column names or by the ParameterPanel values, then the ParameterPanel
	 * strings, then ",..." if the function is variadic. For example, a ScaledCounter with names
	 * {p0,p1}, no column and a blank scale gives "f(<p0>,<p1>)"; choosing column "bytes" gives
	 * "f(bytes,<p1>)".
	 */
	private void updateSignature() {
		ComputedField2 f = functionList.getSelectedValue();
		if (f == null) signatureField.setText("");
		else {
			ArrayList<Localizable> args = argumentPanel.getFields();
			String[] pNames = f.getParameterNames();
			int argCount = args.size();
			StringBuilder s = new StringBuilder(f.getName()).append('(');
			int pos = pNames.length;
			boolean first = true;
			// For a variadic function every chosen column is listed. For a fixed-arity function,
			// columns beyond the parameter count are not shown.
			if (argCount < pos || f.isVariadic()) pos = argCount;
			String[] aValues = parameterPanel.getArguments();
			for (int i=0; i<pos; i++) {
				if (first) first = false;
				else s.append(',');
				s.append(args.get(i).getName());
			}
			for (int i=pos; i<pNames.length-aValues.length; i++) {
				if (first) first = false;
				else s.append(',');
				s.append('<').append(pNames[i]).append('>');
			}
			for (int i=0; i<aValues.length; i++) {
				if (first) first = false;
				else s.append(',');
				s.append(aValues[i]);
			}
			if (f.isVariadic()) s.append(",...");
			s.append(')');
			signatureField.setText(s.toString());
		}
	}

	/**
	 * All three list-change callbacks simply rebuild the signature.
	 */
	public void contentsChanged(ListDataEvent ev) {
		updateSignature();
	}

	public void intervalAdded(ListDataEvent ev) {
		updateSignature();
	}

	public void intervalRemoved(ListDataEvent ev) {
		updateSignature();
	}
	
	/**
	 * Shows getDisplayName for functions and toString for anything else, and copies the list's
	 * selection or normal colours; setOpaque(true) makes the background colour visible.
	 */
	private static class FunctionCellRenderer extends JLabel implements ListCellRenderer {
		private static final long serialVersionUID = 1L;

		FunctionCellRenderer() {
			setOpaque(true);
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			setText(value instanceof ComputedField2?((ComputedField2)value).getDisplayName():value.toString());
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			return this;
		}

	}
	
	/**
	 * Uses a CardLayout with three cards: an empty box, two date-format fields for FormatTimeField
	 * and a scale field for ScaledCounter. showFor picks the card and clears its fields, and edits
	 * in any field rebuild the outer signature.
	 */
	private class ParameterPanel extends JPanel implements ListSelectionListener, DocumentListener {
		
		private static final long serialVersionUID = 1L;
		private static final String MODE_NONE = "no";
		private static final String MODE_FORMAT = "format";
		private static final String MODE_SCALE = "scale";
		
		private CardLayout cards;
		private JTextField todayField;
		private JTextField otherDaysField;
		private JTextField scaleField;
		/**
		 * Compared with == against the MODE_ constants, which works because mode is only ever
		 * assigned those constants.
		 */
		private String mode;
		private ComputedField2 function;

		ParameterPanel(ComputedField2 f) {
			cards = new CardLayout();
			setLayout(cards);
			add (Box.createHorizontalBox(), MODE_NONE);
			todayField = new JTextField (20);
			todayField.setMaximumSize(todayField.getPreferredSize());
			todayField.getDocument().addDocumentListener(this);
			JLabel lbl = new JLabel(Localisation.getText("editFunction.literal.todayFormat"));
			lbl.setLabelFor(todayField);
			Box box = Box.createHorizontalBox();
			box.add(lbl);
			box.add(Box.createHorizontalStrut(5));
			box.add(todayField);
			box.add(Box.createHorizontalGlue());
			Box formatBox = Box.createVerticalBox();
			formatBox.add(box);
			otherDaysField = new JTextField (20);
			// Sized from todayField, which has the same column count, so the two rows line up.
			otherDaysField.setMaximumSize(todayField.getPreferredSize());
			otherDaysField.getDocument().addDocumentListener(this);
			JLabel lbl2 = new JLabel(Localisation.getText("editFunction.literal.otherDaysFormat"));
			lbl2.setLabelFor(otherDaysField);
			box = Box.createHorizontalBox();
			box.add(lbl2);
			box.add(Box.createHorizontalStrut(5));
			box.add(otherDaysField);
			box.add(Box.createHorizontalGlue());
			formatBox.add(Box.createVerticalStrut(5));
			formatBox.add(box);
			add(formatBox, MODE_FORMAT);
			scaleField = new JTextField(10);
			scaleField.setMaximumSize(scaleField.getPreferredSize());
			scaleField.setAlignmentX(LEFT_ALIGNMENT);
			scaleField.getDocument().addDocumentListener(this);
			lbl = new JLabel(Localisation.getText("editFunction.literal.scale"));
			lbl.setLabelFor(scaleField);
			lbl.setAlignmentX(LEFT_ALIGNMENT);
			box = Box.createHorizontalBox();
			box.add(lbl);
			box.add(Box.createHorizontalStrut(5));
			box.add(scaleField);
			box.add(Box.createHorizontalGlue());
			Box scaleBox = Box.createVerticalBox();
			scaleBox.add(box);
			scaleBox.add(Box.createVerticalGlue());
			add(scaleBox, MODE_SCALE);
			showFor(f);
		}

		private void showFor(ComputedField2 fnc) {
			function = fnc;
			if (fnc != null) {
				if (fnc instanceof ScaledCounter) {
					mode = MODE_SCALE;
					scaleField.setText("");
				} else if (fnc instanceof FormatTimeField) {
					mode = MODE_FORMAT;
					todayField.setText("");
					otherDaysField.setText("");
				} else mode = MODE_NONE;
			} else mode = MODE_NONE;
			cards.show(this, mode);
		}

		/**
		 * Returns display strings for the signature: none for MODE_NONE, and for empty fields a
		 * placeholder from parameter name 1 (scale) or names 1 and 2 (formats). Scale text is
		 * trimmed, format text is not.
		 */
		String[] getArguments() {
			String[] ret;
			if (mode == MODE_NONE) ret = new String[0];
			else if (mode == MODE_SCALE) {
				ret = new String[1];
				String val = scaleField.getText();
				if (val == null || val.trim().length()==0) val = '<'+function.getParameterNames()[1] + '>';
				ret[0] = val.trim();
			} else if (mode == MODE_FORMAT) {
				ret = new String[2];
				String[] names = function.getParameterNames();
				String text = todayField.getText();
				if (text == null || text.trim().length() == 0) text = '<' + names[1] + '>';
				ret[0] = text;
				text = otherDaysField.getText();
				if (text == null || text.trim().length() == 0) text = '<' + names[2] + '>';
				ret[1] = text;
			} else ret = new String[0];
			return ret;
		}

		/**
		 * Returns the typed values passed to createInstance. The scale is parsed as a Double, and
		 * non-numeric text is added as the String itself. For formats, both values are added when
		 * other-days is non-blank, even if today is blank; only today is added when other-days is
		 * blank; nothing is added when both are blank.
		 */
		ArrayList<Object> getValues() {
			ArrayList<Object> ret = new ArrayList<Object>();
			if (mode != MODE_NONE) {
				if (mode == MODE_SCALE) {
					try {
						ret.add(Double.valueOf(scaleField.getText()));
					} catch (NumberFormatException ex) {
						ret.add(scaleField.getText());
					}
				} else if (mode == MODE_FORMAT) {
					String tft = todayField.getText();
					String od = otherDaysField.getText();
					if (od == null || od.trim().length() == 0) {
						if (tft != null && tft.trim().length() > 0) {
							ret.add(tft);
						}
					} else {
						ret.add(tft); ret.add(od);
					}
				}
			}
			return ret;
		}

		/**
		 * Switches the card only after the list selection settles.
		 */
		public void valueChanged(ListSelectionEvent ev) {
			if (!ev.getValueIsAdjusting()) {
				showFor(functionList.getSelectedValue());
			}
		}

		/**
		 * Every text edit in the three fields rebuilds the signature.
		 */
		public void changedUpdate(DocumentEvent arg0) {
			updateSignature();
		}

		public void insertUpdate(DocumentEvent arg0) {
			updateSignature();
		}

		public void removeUpdate(DocumentEvent arg0) {
			updateSignature();
		}
		
	}

}
