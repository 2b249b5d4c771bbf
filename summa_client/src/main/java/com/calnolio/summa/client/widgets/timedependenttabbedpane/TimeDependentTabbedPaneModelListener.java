package com.calnolio.summa.client.widgets.timedependenttabbedpane;

/**
 * Interface for classes that want to be notified about {@link TimeDependentTabbedPaneModel} changes.
 * 
 */
public interface TimeDependentTabbedPaneModelListener
{

  /**
   * The callback to be notified by a model of any model changes.
   */
  void modelChanged();
  
}
