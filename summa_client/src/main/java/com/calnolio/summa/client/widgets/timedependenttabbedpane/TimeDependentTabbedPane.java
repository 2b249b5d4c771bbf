/*
 * Shows one tab per MonthRange of a TimeDependentTabbedPaneModel, with "add" and "remove"
 * hyperlinks in a column to the right of the tabs. The pane never edits its tabs directly: the
 * links ask the model to insert or remove a range, and the model's change notification rebuilds
 * every tab and recomputes link and panel usability. Adding opens a dialog, built by the nested
 * MonthRangeChooser, where the user picks a from and to month inside the model's total range.
 * setUsable reads the model, so setModelAndContext has to be called first.
 */
package com.calnolio.summa.client.widgets.timedependenttabbedpane;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;
import ln.ui_x.XComponent;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

/**
 * A tabbed pane managed by a {@link TimeDependentTabbedPaneModel}. The model specifies a number of
 * MonthRanges including form panels for those MonthRanges. Each of these panels is represented by an individual tab in
 * this pane.
 * 
 */
public final class TimeDependentTabbedPane extends InnerFormPanel implements Usable
{

  /**
   * Both links share buttonListener, which tells them apart by event source.
   */
  private final LNHyperlink addLink = new LNHyperlink(UIText.DE("Hinzufügen"));
  private final LNHyperlink removeLink = new LNHyperlink(UIText.DE("Löschen"));

  private final DefaultLNTabbedPaneModel tabModel;
  private TimeDependentTabbedPaneModel model;
  private UIContext uiContext;

  /**
   * Starts false, so links and panels stay disabled until setUsable(true) is called.
   */
  private boolean usable = false;

  /**
   * The current tab index is used as an index into the model's ranges; this works because
   * refreshTabs adds tabs in the model's iteration order. Neither branch touches tabModel; the
   * tabs change only through the model listener.
   */
  private ActionListener buttonListener = new ActionListener()
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      int currentTabIndex = tabModel.indexOf(tabModel.getCurrentTab());
      if (e.getSource() == addLink)
      {
        MonthRangeChooser.MonthRangeDialogResult result = showRangeChooser();
        // A canceled dialog leaves the model untouched.
        if (!result.wasDialogCanceled())
        {
          MonthRange newRange = result.getRange(); 
          // The new range is inserted relative to the range of the tab that was selected when the
          // link was clicked.
          MonthRange referenceRange = model.getMonthRangeAtIndex(currentTabIndex);
          model.insertMonthRange(newRange, referenceRange);
        }
      }
      else if (e.getSource() == removeLink)
      {
        MonthRange toRemove = model.getMonthRangeAtIndex(currentTabIndex);
        model.removeMonthRange(toRemove);
      }
    }
  };

  private TimeDependentTabbedPaneModelListener modelListener = new TimeDependentTabbedPaneModelListener()
  {
    @Override
    public void modelChanged()
    {
      // refreshTabs must run first, because updateButtonStates enables the remove link from the
      // rebuilt tab count.
      refreshTabs();
      updateButtonStates();
    }
  };

  public TimeDependentTabbedPane()
  {
    tabModel = new DefaultLNTabbedPaneModel();
    layoutControls();
  }
  
  public void setModelAndContext(TimeDependentTabbedPaneModel model, UIContext uiContext)
  {
    // Only the first call attaches buttonListener to the links; later calls just move the model
    // listener, so the links never get a second listener.
    if (this.model != null)
    {
      this.model.removeModelListener(modelListener);
    }
    else
    {
      addLink.addActionListener(buttonListener);
      removeLink.addActionListener(buttonListener);
    }
    this.model = model;
    this.uiContext = uiContext;
    model.addModelListener(modelListener);
    // Forces an immediate rebuild so the tabs reflect the new model without waiting for a change
    // event.
    modelListener.modelChanged();
  }
  
  @Override
  public void setUsable(boolean usable)
  {
    this.usable = usable;
    updateButtonStates();
  }

  @Override
  public boolean isUsable()
  {
    return usable;
  }
  
  // private implementation

  private void layoutControls()
  {
    // The tab pane fills the first column; the links sit top-left in a second column, with a minor
    // gap between them.
    InnerFormPanel buttonPanel = new InnerFormPanel();
    VerticalFormFlowLayout buttonLayout = VerticalFormFlowLayout.createEmbeddedDefault(buttonPanel);
    buttonLayout.addRow(addLink, FormAlignment.NORTHWEST);
    buttonLayout.addRow(removeLink, FormAlignment.NORTHWEST);
    buttonLayout.setVerticalGapBefore(removeLink, FormGap.MINOR_GAP);
    HorizontalFormFlowLayout layout = HorizontalFormFlowLayout.createEmbeddedDefault(this);
    layout.addColumn(LNTabbedPane.createEmbedded(tabModel, 1));
    layout.addColumn(buttonPanel, FormAlignment.NORTHWEST);
  }

  private MonthRangeChooser.MonthRangeDialogResult showRangeChooser()
  {
    // Builds the dialog's proposed range from the current tab's range, clipped to the total range.
    int tabIndex = tabModel.indexOf(tabModel.getCurrentTab());
    MonthRange currentMonthRange = model.getMonthRangeAtIndex(tabIndex);
    MonthRange totalMonthRange = model.getTotalMonthRange(true);
    MonthRange defaultRange = totalMonthRange.getInterSection(currentMonthRange);
    Month month = defaultRange.getFirstMonth().createMonth(1);
    // When the derived start falls after the total range's last month, the proposal restarts at
    // the total range's first month.
    if (month.after(totalMonthRange.getLastMonth()))
    {
      month = totalMonthRange.getFirstMonth();
    }
    
    MonthRange range;
    Month lastMonth = defaultRange.getLastMonth();
    // For a short tab whose derived start already lies past its last month, the proposal runs from
    // that start to the end of the total range instead of being empty or reversed.
    if (lastMonth.before(month))
    {
      range = PeriodFactory.createMonthRange(month, model.getTotalMonthRange(true).getLastMonth());
    }
    else
    {
      range = PeriodFactory.createMonthRange(month, lastMonth);
    }
    
    return MonthRangeChooser.showDialog(this, uiContext, UIText.DE("Neue Konfiguration"),
        model.getTotalMonthRange(true), range);
  }

  private void refreshTabs()
  {
    // Must be read before removeAllTabs, which loses the selection. The month comes from the
    // model's new range at the old tab index, clamped to the new count. For example, removing the
    // third of three tabs (index 2) clamps to index 1 and selects the new last tab.
    Month currentMonth = currentMonth();
    tabModel.removeAllTabs();
    for (MonthRange range : model)
    {
      TimeDependentPanel timeDependentPanel = model.getTimeDependentPanelFor(range);
      InnerFormPanel formPanel;
      // A model with exactly one range uses that panel's single-range form instead of its default
      // form.
      if (model.getMonthRangeCount() != 1)
      {
        formPanel = timeDependentPanel.getDefaultFormPanel();
      }
      else
      {
        formPanel = timeDependentPanel.getFormPanelForSingleMonthRange();
      }
      tabModel.addTab(formPanel, tabTitleFor(range));
      // Reselects the tab whose range starts at the remembered month; if none matches, the tab
      // model keeps its own default selection.
      if (currentMonth != null && range.getFirstMonth().equals(currentMonth))
      {
        tabModel.setCurrentTab(formPanel);
      }
    }
  }

  private Month currentMonth()
  {
    int currentIndex = tabModel.indexOf(tabModel.getCurrentTab());
    // A negative index means no tab is selected, for example on the first refresh, so index 0 is
    // used.
    if (currentIndex < 0)
    {
      currentIndex = 0;
    }
    else if (currentIndex >= model.getMonthRangeCount())
    {
      currentIndex = model.getMonthRangeCount() - 1;
    }
    MonthRange currentRange = model.getMonthRangeAtIndex(currentIndex);
    return currentRange.getFirstMonth();
  }

  /**
   * Builds the tab title for a MonthRange, relative to the model's total MonthRange.
   */
  @NotNull
  private Data tabTitleFor(MonthRange range)
  {
    // The order of checks decides the title. With a total range of Jan–Dec: Jan–Dec gets the
    // whole-period text; Jan–Mar gets "bis" March; May–May shows May; Sep–Dec gets "ab" September;
    // Apr–Jun gets April "bis" June. Jan–Jan fails the second check because its first and last
    // months are equal, so it shows Jan. Dec–Dec reaches the single-month branch before the "ab"
    // branch, so it shows Dec.
    if (Util.equals(range, model.getTotalMonthRange(false)))
    {
      return UIText.DE("Gesamter Zeitraum");
    }
    else if (Util.equals(range.getFirstMonth(), model.getTotalMonthRange(false).getFirstMonth())
        && !Util.equals(range.getFirstMonth(), range.getLastMonth()))
    {
      return UIText.textGlobal("%1 %2")
          .param("%1", UIText.DE("bis"))
          .param("%2", range.getLastMonth().getNameData())
          .build();
    }
    else if (Util.equals(range.getFirstMonth(), range.getLastMonth()))
    {
      return range.getFirstMonth().toData();
    }
    else if (Util.equals(range.getLastMonth(), model.getTotalMonthRange(false).getLastMonth()))
    {
      return UIText.textGlobal("%1 %2")
          .param("%1", UIText.DE("ab"))
          .param("%2", range.getFirstMonth().getNameData())
          .build();
    }
    else
    {
      return UIText.textGlobal("%1 %2 %3")
          .param("%1", range.getFirstMonth().getNameData())
          .param("%2", UIText.DE("bis"))
          .param("%3", range.getLastMonth().getNameData())
          .build();
    }
  }

  private void updateButtonStates()
  {
    // Adding needs a total range of more than one month. Removing needs more than one tab, so the
    // last remaining range cannot be removed from here.
    addLink.setUsable(usable && model.getTotalMonthRange(true).getMonthCount() > 1);
    removeLink.setUsable(usable && tabModel.getTabCount() > 1);
    // Every panel gets the same usability as the pane.
    for (MonthRange range : model)
    {
      TimeDependentPanel timeDependentPanel = model.getTimeDependentPanelFor(range);
      timeDependentPanel.setUsable(usable);
    }
  }

  /**
   * A modal form with two combo boxes, each listing every month of the total range; a shared
   * listener keeps "from" no later than "to".
   */
  private static final class MonthRangeChooser
  {

    private final ListSelectionField fromField;
    private final ListSelectionField toField;

    private final FormPanel formPanel = new FormPanel(true);

    private final DefaultLNComboBoxModel fromModel = new DefaultLNComboBoxModel();
    private final DefaultLNComboBoxModel toModel = new DefaultLNComboBoxModel();

    private final MonthRange totalRange;

    /**
     * The box that changed wins: if "from" ends up after "to", the other box is moved to match.
     * Example: from Mar, to May, then the user picks from Jul, so "to" becomes Jul. That change
     * fires this listener again, but from now equals to, so nothing further happens. If either box
     * has no Month selected, nothing is adjusted.
     */
    private PropertyChangeListener selectionListener = new PropertyChangeListener()
    {

      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        Month from = selectedMonth(fromModel);
        Month to = selectedMonth(toModel);
        if (from == null || to == null)
        {
          return;
        }
        if (evt.getSource() == fromModel)
        {
          if (from.after(to))
          {
            toModel.setSelectedItem(fromModel.getSelectedItem());
          }
        }
        else if (evt.getSource() == toModel)
        {
          if (from.after(to))
          {
            fromModel.setSelectedItem(toModel.getSelectedItem());
          }
        }
      }

    };

    public static MonthRangeDialogResult showDialog(@NotNull XComponent parent, UIContext uiContext, @NotNull Data title,
        MonthRange totalRange, MonthRange selectedRange)
    {
      MonthRangeChooser chooser = new MonthRangeChooser(totalRange, selectedRange);
      XOKCancelDialog dialog = DialogBuilder.forOKCancel(uiContext)
          .owner(parent.getXWindow())
          .title(title)
          .content(chooser.formPanel)
          .create();
      dialog.show();
      // The range is read even when the dialog was canceled, so callers must check
      // wasDialogCanceled before using it.
      return new MonthRangeDialogResult(dialog.isCanceled(), chooser.getSelectedRange());
    }

    MonthRangeChooser(MonthRange totalRange, MonthRange initialRange)
    {
      this.totalRange = totalRange;
      fromField = new ListSelectionField(fromModel);
      toField = new ListSelectionField(toModel);
      // The lists are filled before setSelection so the initial months exist as items. The
      // listener is attached last, in buildForm, so the initial selection triggers no adjustment.
      populateLists();
      setSelection(initialRange);
      buildForm();
    }

    MonthRange getSelectedRange()
    {
      // A box without a Month selected falls back to the total range's first or last month, so a
      // range is always returned.
      Object selection = fromModel.getSelectedItem();
      Month fromMonth = totalRange.getFirstMonth();
      if (selection instanceof Month)
      {
        fromMonth = (Month) selection;
      }

      Month toMonth = totalRange.getLastMonth();
      selection = toModel.getSelectedItem();
      if (selection instanceof Month)
      {
        toMonth = (Month) selection;
      }

      return PeriodFactory.createMonthRange(fromMonth, toMonth);
    }

    private void setSelection(Period period)
    {
      fromModel.setSelectedItem(period.getFirstMonth());
      toModel.setSelectedItem(period.getLastMonth());
    }

    private void buildForm()
    {
      formPanel.add(0, 0, 4, 1,
          LNLabel.createText(UIText.DE("Für welchen Zeitraum soll die neue Konfiguration gelten?")),
          FormPanel.HORIZONTAL_FILL);
      formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Zeitraum:")), FormPanel.LABEL_WEST);
      formPanel.add(1, 1, fromField, FormPanel.NORTHWEST);
      formPanel.add(2, 1, LNLabel.createText(UIText.DE("bis")), FormPanel.LABEL_WEST);
      formPanel.add(3, 1, toField, FormPanel.NORTHWEST);

      fromModel.getPropertyChangeFacade().addPropertyChangeListener(selectionListener);
      toModel.getPropertyChangeFacade().addPropertyChangeListener(selectionListener);
    }

    private void populateLists()
    {
      fillFromList();
      fillToList();
    }

    private Month selectedMonth(DefaultLNComboBoxModel model)
    {
      Object selection = model.getSelectedItem();
      if (selection instanceof Month)
      {
        return (Month) selection;
      }
      else
      {
        return null;
      }
    }

    private void fillFromList()
    {
      ArrayList<Object> items = new ArrayList<>();
      // Each list holds every month from the total range's first to its last month, in the order
      // of range.toArray().
      MonthRange monthRange = PeriodFactory.createMonthRange(totalRange.getFirstMonth(), totalRange.getLastMonth());
      addRangeItems(items, monthRange);
      fromModel.setItemList(items);
    }

    private void fillToList()
    {
      ArrayList<Object> choices = new ArrayList<>();
      MonthRange monthRange = PeriodFactory.createMonthRange(totalRange.getFirstMonth(), totalRange.getLastMonth());
      addRangeItems(choices, monthRange);
      toModel.setItemList(choices);
    }

    private void addRangeItems(List<Object> target, MonthRange range)
    {
      target.addAll(Arrays.asList(range.toArray()));
    }

    /**
     * Adds the chosen range to the canceled flag kept by DialogResult.
     */
    static class MonthRangeDialogResult extends DialogResult
    {

      MonthRange range;

      MonthRangeDialogResult(boolean canceled, MonthRange range)
      {
        super(canceled);
        this.range = range;
      }

      MonthRange getRange()
      {
        return range;
      }

    }

  }

}
