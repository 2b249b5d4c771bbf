package com.calnolio.summa.client.widgets.timedependenttabbedpane;

import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.Usable;

/**
 * This interface represents a form panel that may be managed by {@link TimeDependentTabbedPane}. 
 * 
 */
public interface TimeDependentPanel extends Usable
{

  /**
   * Returns the default form panel, used when the model holds more than one MonthRange.
   * @return the panel to add to the TimeDependentTabbedPane
   */
  InnerFormPanel getDefaultFormPanel();
  
  /**
   * Returns the form panel used when the model holds exactly one MonthRange.
   * @return the form panel for a single MonthRange
   */
  InnerFormPanel getFormPanelForSingleMonthRange();
  
  /**
   * Activates the panel.
   */
  void activate();

  /**
   * Deactivates the panel.
   */
  void deactivate();
  
}
