package com.elbenia.sflowtrend.chartcontrols;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Class TextAreaPanel
 * 
 * Panel containing text area forced to look like a label.
 */

public class TextAreaPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private final JTextArea textArea;

	public TextAreaPanel() {
		// A null text with rows and columns of 0 leaves the size to the text and the layout.
		this(null, 0, 0);
	}
	
	public TextAreaPanel(final String text) {
		this(text, 0, 0);
	}
	
	public TextAreaPanel(final int rows, final int cols) {
		this(null, rows, cols);
	}
	
	public TextAreaPanel(final String text, final int rows, final int cols) {
		super();
		
		textArea = new JTextArea(text, rows, cols);
		textArea.setEditable(false);
		textArea.setFocusable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
        textArea.setFont(UIManager.getFont("Label.font"));
        // The background is fully transparent, with the area and panel not opaque, so the parent
        // shows through as it would behind a label.
        textArea.setBackground(new Color(0, 0, 0, 0));
        textArea.setBorder(null);
		
        this.setLayout(new BorderLayout());
        this.add(textArea, BorderLayout.CENTER);
        
        // The 2-pixel empty border keeps the text off the panel's edges.
        this.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        this.setOpaque(false);
        textArea.setOpaque(false);
	}
	
	/**
	 * Get text from text area.
	 * @return text
	 */
	public String getText() {
		return textArea.getText();
	}
	
	/**
	 * Set text for text area,
	 * @param string - text to set.
	 */
	public void setText(final String string) {
		textArea.setText(string);
	}

	public void setEditable(final boolean editable) {
		textArea.setEditable(editable);
	}
	
	/**
	 * Get line wrap from text area.
	 * @return boolean
	 */
	public boolean isLineWrap() {
		return textArea.getLineWrap();
	}
	
	/**
	 * Set line wrap for text area,
	 * @param wrap - line wrap value to set.
	 */
	public void setLineWrap(final boolean wrap) {
		textArea.setLineWrap(wrap);
	}
	
	/**
	 * Get word wrap from text area.
	 * @return boolean
	 */
	public boolean isWrapStyleWord() {
		return textArea.getWrapStyleWord();
	}
	
	/**
	 * Set word wrap for text area,
	 * @param wrapStyle - word wrap style to set.
	 */
	public void setWrapStyleWord(final boolean wrapStyle) {
		textArea.setWrapStyleWord(wrapStyle);
	}
	
	/**
	 * Set font for text area,
	 * @param font - font to set.
	 */
	public void setTextFont(final Font font) {
		textArea.setFont(font);
	}
	
	/**
	 * Get font from text area.
	 * @return Font
	 */
	public Font getTextFont() {
		return textArea.getFont();
	}

	@Override
	protected void paintComponent(final Graphics g) {
		// Only the background colour is painted; the default panel painting is skipped. With the
		// transparent colour nothing visible is drawn.
		if (this.isAncestorOf(textArea)) {
			g.setColor(textArea.getBackground());
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}
	}
}
