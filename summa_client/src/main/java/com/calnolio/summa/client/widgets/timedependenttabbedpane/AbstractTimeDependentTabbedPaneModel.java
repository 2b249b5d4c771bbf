package com.calnolio.summa.client.widgets.timedependenttabbedpane;

import com.calnolio.lisa.time.MonthRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Common base class for implementations of {@link TimeDependentTabbedPaneModel}.
 * 
 */
public abstract class AbstractTimeDependentTabbedPaneModel implements TimeDependentTabbedPaneModel
{

  /**
   * TreeMap keeps the ranges sorted, so iteration, index lookup and tab order all follow
   * MonthRange ordering. Without a comparator, keys must be Comparable.
   */
  private final Map<MonthRange, TimeDependentPanel> panels = new TreeMap<>();
  private final List<TimeDependentTabbedPaneModelListener> modelListeners = new ArrayList<>();
  
  @Override
  public final int getMonthRangeCount()
  {
    return panels.size();
  }

  @Override
  public final Iterator<MonthRange> iterator()
  {
    return panels.keySet().iterator();
  }
  
  @Override
  public final MonthRange getMonthRangeAtIndex(int index)
  {
    if (index < 0)
    {
      throw new IndexOutOfBoundsException("index : " + index);
    }
    int i = 0;
    // Linear walk over the sorted keys. An index at or past the size falls through to the
    // exception below.
    for (MonthRange range : panels.keySet())
    {
      if (i++ == index)
      {
        return range;
      }
    }
    throw new IndexOutOfBoundsException("index : " + index);
  }

  @Override
  public final TimeDependentPanel getTimeDependentPanelFor(MonthRange range)
  {
    return panels.get(range);
  }

  @Override
  public void addModelListener(TimeDependentTabbedPaneModelListener listener)
  {
    modelListeners.add(listener);
  }

  @Override
  public void removeModelListener(TimeDependentTabbedPaneModelListener listener)
  {
    modelListeners.remove(listener);
  }

  
  // protected template methods and utility methods

  /**
   * Creates a new TimeDependentPanel for the specified MonthRange.
   * 
   * @param range the new MonthRange a new TimeDependentPanel has to be created for 
   * @param referenceRange a reference to an already existing MonthRange
   * @return a new TimeDependentPanel for {@code range}
   */
  protected abstract TimeDependentPanel createNewTimeDependentPanelFor(MonthRange range, MonthRange referenceRange);
  
  /**
   * Returns the live map, not a copy. Subclasses change the panels through it and must then call
   * fireTimeDependentPanelMapChanged.
   */
  protected final Map<MonthRange, TimeDependentPanel> getTimeDependentPanelMap()
  {
    return panels;
  }
  
  protected void fireTimeDependentPanelMapChanged()
  {
    // Listeners must not add or remove listeners from inside modelChanged, or the ArrayList
    // iterator fails.
    for (TimeDependentTabbedPaneModelListener modelListener : modelListeners)
    {
      modelListener.modelChanged();
    }
  }
  
  /**
   * Every panel is deactivated before the map is emptied. No change event is fired here; the
   * caller must fire it.
   */
  protected void clearPanels()
  {
    for (TimeDependentPanel panel : panels.values())
    {
      panel.deactivate();
    }
    panels.clear();
  }

}
