package com.elbenia.sflowtrend.circles;

import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.core.Localisation;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A toolbar with pan and zoom functionality for a GraphPanel.
 */
public class PanZoomToolBar extends JToolBar implements ActionListener,
        ChangeListener, ChartListener {
  
  private static final long serialVersionUID = 1L;
  
  private static final String PAN_UP			= "panUp";
  private static final String PAN_DOWN			= "panDown";
  private static final String PAN_LEFT			= "panLeft";
  private static final String PAN_RIGHT			= "panRight";
  private static final String FIT				= "fit";
  private static final String ZOOM_IN			= "zoomIn";
  private static final String ZOOM_OUT			= "zoomOut";

  private static final int ZOOM_STEP			= 10;
  
  private static final String TOOLTIP_PREFIX	= "tooltip.";
  
  private final GraphPanel.Canvas graph;
  private final int maxZoom;
  private int zoomLevel;
  
  private JSlider zoomSlider;
  private JButton zoomInButton;
  private JButton zoomOutButton;
  
  /**
   * Creates a toolbar button showing the icon if available, and the caption otherwise.
   * @return the generated button. The action command is set, but no listener is attached.
   */
  private static JButton createToolButton(String caption, ImageIcon icon, String actionCommand) {
    JButton result = new JButton();
    // Falls back to the caption text when no icon is available.
    if(icon == null)
      result.setText(caption);
    else
      result.setIcon(icon);
    result.setActionCommand(actionCommand);
    
    // Use the size of the item as precomputed:
    result.setMaximumSize(result.getPreferredSize());
    
    // Create a plain button, but with rollover effects:
    result.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
    result.setRolloverEnabled(true);
    result.setContentAreaFilled(false);
    result.setFocusable(false);
    result.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    
    return result;
  }
  
  
	/**
	 * Creates a toolbar with panning and zooming controls.
	 * @param graph the graph to control.
	 */
  PanZoomToolBar(GraphPanel.Canvas graph){
    super();
    
    this.graph = graph;
		    // The initial zoom level is read from the canvas's Y offset and the maximum from its X
		    // offset; the slider below is built from both, so they must be set before
		    // createZoomPanel runs.
		    zoomLevel = graph.getOffsetY();
		    maxZoom = graph.getOffsetX();
    
    setOrientation(SwingConstants.VERTICAL);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    
    // Create the pan panel, consisting of the navigation buttons.
		    JPanel panPanel = createPanPanel();
		    add(panPanel);
    add(Box.createVerticalStrut(5));
    
    // The zoom consists of a slider, flanked by explicit zoom in and zoom out buttons.
    JPanel zoomPanel = createZoomPanel();
    add(zoomPanel);
    
  	add(Box.createVerticalGlue());
    // Fixes the toolbar at its preferred size so the box layout does not stretch it.
    setMaximumSize(getPreferredSize());
  }
  
  
  /**
   * Creates a panel with panning controls. The panel consists of four navigation buttons,
   * plus a reset button in the middle.
   * @return the created panel, listening to this toolbar.
   */
  private JPanel createPanPanel(){
    JPanel panPanel = new JPanel(new GridBagLayout());
    panPanel.setOpaque(false);
    
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    
    // Create four buttons to pan the view up, down, left and right. Every click results
    // in a pan step.
    
    JButton upButton = createToolButton("U", Icons.navigateUp, PAN_UP);
	      upButton.addActionListener(this);
	      upButton.setToolTipText(Localisation.getText(TOOLTIP_PREFIX + "pan.up"));
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    panPanel.add(upButton, gridBagConstraints);
    
    JButton downButton = createToolButton("D", Icons.navigateDown,PAN_DOWN);
	      downButton.addActionListener(this);
	      downButton.setToolTipText(
	          Localisation.getText(TOOLTIP_PREFIX + "pan.down"));
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    panPanel.add(downButton, gridBagConstraints);
    
    JButton leftButton = createToolButton("L", Icons.navigateLeft, PAN_LEFT);
	      leftButton.addActionListener(this);
	      leftButton.setToolTipText(
	          Localisation.getText(TOOLTIP_PREFIX + "pan.left"));
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    panPanel.add(leftButton, gridBagConstraints);
    
    JButton rightButton = createToolButton("R", Icons.navigateRight, PAN_RIGHT);
	      rightButton.addActionListener(this);
	      rightButton.setToolTipText(
	          Localisation.getText(TOOLTIP_PREFIX + "pan.right"));
    gridBagConstraints.gridx = 2;
    panPanel.add(rightButton,gridBagConstraints);
    
    JButton resetButton = createToolButton("F", Icons.fit, FIT);
	      resetButton.addActionListener(this);
	      resetButton.setToolTipText(
	          Localisation.getText(TOOLTIP_PREFIX + "pan.reset"));
    gridBagConstraints.gridx = 1;
    panPanel.add(resetButton,gridBagConstraints);
    
    // The panel will not grow past preferred size - which basically just fits the buttons.
    panPanel.setMaximumSize(panPanel.getPreferredSize());
    return panPanel;
  }
  
  /**
   * Creates a panel with zooming functionality. The panel consists of a vertical slider,
   * with zoom in and zoom out buttons on either side.
   * @return the created panel, listening to this toolbar.
   */
  private JPanel createZoomPanel(){
    JPanel zoomPanel = new JPanel();
    zoomPanel.setLayout(new BoxLayout(zoomPanel, BoxLayout.Y_AXIS));
    zoomPanel.setOpaque(false);
    
    // The slider range starts at 1 and ends at maxZoom; JSlider throws if the initial zoomLevel
    // lies outside that range.
    zoomSlider = new JSlider(SwingConstants.VERTICAL, 1, maxZoom, zoomLevel);
    zoomSlider.addChangeListener(this);
    zoomSlider.setMaximumSize(zoomSlider.getPreferredSize());
    zoomSlider.setOpaque(false);
    
    zoomInButton = new JButton("+");
    zoomInButton.setContentAreaFilled(false);
    zoomInButton.setFocusable(false);
    zoomInButton.setBorder(BorderFactory.createEmptyBorder());
    zoomInButton.setActionCommand(ZOOM_IN);
    zoomInButton.setToolTipText(
        Localisation.getText(TOOLTIP_PREFIX + "zoom.in"));
    zoomInButton.addActionListener(this);
    zoomInButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    zoomInButton.setVerticalTextPosition(SwingConstants.BOTTOM);
    
    zoomOutButton = new JButton("-");
    zoomOutButton.setActionCommand(ZOOM_OUT);
    zoomOutButton.addActionListener(this);
    zoomOutButton.setToolTipText(
        Localisation.getText(TOOLTIP_PREFIX + "zoom.out"));
    zoomOutButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    zoomOutButton.setVerticalTextPosition(SwingConstants.TOP);
    zoomOutButton.setContentAreaFilled(false);
    zoomOutButton.setFocusable(false);
    zoomOutButton.setBorder(BorderFactory.createEmptyBorder());

    zoomPanel.add(zoomInButton);
    zoomPanel.add(zoomSlider);
    zoomPanel.add(zoomOutButton);
    // Runs after both buttons and the slider exist; calling it earlier would throw a
    // NullPointerException.
    updateZoomButtons();
    
    zoomPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
    return zoomPanel;
  }
  
  /**
   * Tells the graph to zoom by the given number of steps, and moves the slider to the
   * resulting zoom level. Updates the enabled states of the zoom buttons.
   * @param steps the number of steps to zoom by.
   */
  private void zoomBy(int steps){
    // The flag stops stateChanged from zooming the graph a second time when setValue below fires a
    // change event.
    updatingSlider = true;
    // The graph decides the resulting level, which may differ from the requested step at the
    // limits, so the slider follows the returned value.
    zoomLevel = graph.zoom(steps);
    zoomSlider.setValue(zoomLevel);
    updateZoomButtons();
    updatingSlider = false;
  }
  
  /**
   * Checks if the zoom level at its limits. Disables zoom buttons if they cannot 
   * take effect. Assumes that {@link #zoomLevel} is equal to the slider value.
   */
  private void updateZoomButtons(){
    // Compares against the slider's own bounds, so zoomLevel must already match the slider value
    // when this runs.
    zoomInButton.setEnabled(zoomLevel < zoomSlider.getMaximum());
    zoomOutButton.setEnabled(zoomLevel > zoomSlider.getMinimum());
  }


  /* (non-Javadoc)
	 * @see  java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)  */
	@Override public void actionPerformed(ActionEvent event){
    String actionCommand = event.getActionCommand();
    
    // Pan steps reuse ZOOM_STEP as the distance; up is negative Y and down positive Y, as in
    // screen coordinates.
    if(PAN_RIGHT.equals(actionCommand))
      graph.pan(ZOOM_STEP, 0);
    else if(PAN_LEFT.equals(actionCommand))
      graph.pan(-ZOOM_STEP, 0);
    else if(PAN_UP.equals(actionCommand))
      graph.pan(0, -ZOOM_STEP);
    else if(PAN_DOWN.equals(actionCommand))
      graph.pan(0, ZOOM_STEP);
    else if(FIT.equals(actionCommand)){
      // Same guarded sequence as zoomBy, so resetting the view does not feed back into a
      // slider-driven zoom.
      updatingSlider = true;
      zoomLevel = graph.resetView();
      zoomSlider.setValue(zoomLevel);
      updateZoomButtons();
      updatingSlider = false;
    } else if(ZOOM_IN.equals(actionCommand))
      zoomBy(1);
    else if(ZOOM_OUT.equals(actionCommand))
      zoomBy(-1);    
  }
  
  /**
   * Keeps track of whether this value change of the slider was caused by a slider adjust,
   * or a change in model (ie by one of the zoom buttons).
   */
  private boolean updatingSlider = false;

  /* (non-Javadoc)
	 * @see  javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)  */
	@Override public void stateChanged(ChangeEvent e){
	  // Only react if the slider value is not being set by this toolbar. Also, if the user is
	  // still adjusting, we wait with updating the graph until he is done modifying.
	  if(!zoomSlider.getValueIsAdjusting() & !updatingSlider){
	    // The graph takes a relative step count, so the delta from the last known level is passed;
	    // for example moving from 3 to 7 zooms by 4.
	    int now = zoomSlider.getValue();
	    // The non-short-circuit & evaluates both sides, which has no side effects here; while
	    // adjusting, changes are ignored until the drag ends.
	    zoomLevel = graph.zoom(now - zoomLevel);
	    updateZoomButtons();
	  }
	}


  /* (non-Javadoc)
	 * @see  com.elbenia.sflowtrend.circles.ChartListener#onChartEvent(com.elbenia.sflowtrend.circles.ChartEvent)  */
	@Override public void onChartEvent(ChartEvent event){
	  // The event index becomes the new level; the flag keeps the setValue echo from zooming the
	  // graph back.
	  updatingSlider = true;
	  zoomLevel = event.getIndex();
	  zoomSlider.setValue(zoomLevel);
	  updateZoomButtons();
	  updatingSlider = false;	  
	}


}
