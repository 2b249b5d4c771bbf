package com.calnolio.summa.client.widgets.timedependenttabbedpane;

import com.calnolio.lisa.time.MonthRange;

/**
 * The data model for the {@link TimeDependentTabbedPane}. It manages a list of MonthRange
 * instances, each with a specific {@link TimeDependentPanel}, and notifies its {@link TimeDependentTabbedPaneModelListener}s
 * of any changes to the managed time-dependent panels.
 * 
 */
public interface TimeDependentTabbedPaneModel extends Iterable<MonthRange>
{

  /**
   * Returns the TimeDependentPanel that is managed in this model for a specific MonthRange.
   * @param range the MonthRange to return the TimeDependentPanel for
   * @return the TimeDependentPanel that is associated with {@code range}
   */
  TimeDependentPanel getTimeDependentPanelFor(MonthRange range);
  
  /**
   * Returns the MonthRange that spans the MonthRanges specified by the model. 
   * @param widenLastDay flag selecting the variant of the total MonthRange to return
   * @return a MonthRange spanning the MonthRanges specified by this model
   */
  MonthRange getTotalMonthRange(boolean widenLastDay);
  
  /**
   * Returns the MonthRange at position {@code index} in a list of MonthRanges derived over the managed MonthRanges.
   * @param index the index to return a MonthRange for
   * @return a MonthRange at {@code index} in a managed list of MonthRanges
   */
  MonthRange getMonthRangeAtIndex(int index);

  /**
   * Indicates the number of MonthRanges managed in this model.
   * @return the size of this model
   */
  int getMonthRangeCount();
  
  /**
   * Adds a new MonthRange to this model, possibly depending on the {@code referenceRange}.
   * @param newRange the MonthRange to add to this model
   * @param referenceRange a MonthRange that references one of the already in this model managed MonthRanges 
   */
  void insertMonthRange(MonthRange newRange, MonthRange referenceRange);

  /**
   * Removes the specified MonthRange from this model.
   * @param toRemove the MonthRange to be removed
   */
  void removeMonthRange(MonthRange toRemove);

  /**
   * Adds the specified model listener so that it receives notifications on changes to the model.
   * @param listener a modelListener to notify about model changes
   */
  void addModelListener(TimeDependentTabbedPaneModelListener listener);
  
  /**
   * Removes the specified model listener so that it no longer receives notifications on changes to the model.
   * @param listener a modelListener to remove from this model
   */
  void removeModelListener(TimeDependentTabbedPaneModelListener listener);

}
