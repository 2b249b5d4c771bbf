/*
 * Backs a five-column list editor of permission holders: column 0 holds the holder itself, and
 * columns 1 to 4 show the start and end of its validity interval, each split into date and time.
 * Rows come from a list-valued property of a PanelModel and are kept sorted, with user groups
 * first and then by name. Every edit made here is written back to that property as a fresh list by
 * the overridden fireModelChanged, while outside changes of the property make propertyChange
 * reload the list. Subclasses supply only the label, cell type and cell format of the name column.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.field.datafield.DataField;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.TimeOfDay;
import ln.base_data.time.point.UTC;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractPermissionHoldersListEditorPanelModel extends AbstractListEditorModel<PermissionHolderWrapper> implements PropertyChangeListener
{
  /**
   * Start and end date cells share one cell type and start and end time cells share the other,
   * whatever the row.
   */
  private static final LNTableCellType dateIntervalCellType = new LNTableCellType("DateIntervalCellType");
  private static final LNTableCellType timeIntervalCellType = new LNTableCellType("TimeIntervalCellType");

  /**
   * Column indices; getColumnLabel, getCellFormat, getCellType, getValue and setValue all switch
   * on them and reject any other index with an IllegalArgumentException.
   */
  private static final int COLUMN_NAME = 0;
  private static final int COLUMN_START_DATE = 1;
  private static final int COLUMN_START_TIME = 2;
  private static final int COLUMN_END_DATE = 3;
  private static final int COLUMN_END_TIME = 4;

  private final LNCellFormat dateCellFormat;
  private final LNCellFormat timeCellFormat;
  private final LNCellFormat openEndDateCellFormat;

  private final PanelModel panelModel;
  private final String propertyName;

  /**
   * Local sorted copy of the panel model's list; the editor's row indices are indices into it.
   */
  private final List<PermissionHolderWrapper> wrappers = new ArrayList<>();

  AbstractPermissionHoldersListEditorPanelModel(PanelModel panelModel, String propertyName, UIContext uiContext)
  {
    // 5 is the number of columns defined above.
    super(0, 5, null);

    // Each format gets its own editor below: a date field, a time field, and a date field with
    // editing switched off, used for the end-time cell of open-ended rows.
    this.dateCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    this.timeCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    this.openEndDateCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    this.panelModel = panelModel;
    this.propertyName = propertyName;

    DataField dateDataField1 = new DataField(uiContext, Date.TYPE);
    dateCellFormat.setCellEditor(dateDataField1);
    DataField dateDataField2 = new DataField(uiContext, Date.TYPE);
    dateDataField2.setUsable(false);

    DataField timeDataField = new DataField(uiContext, TimeOfDay.TYPE);
    timeCellFormat.setCellEditor(timeDataField);

    DataField openEndDateDataField = new DataField(uiContext, Date.TYPE);
    openEndDateDataField.setUsable(false); // Open end is not editable
    openEndDateCellFormat.setCellEditor(openEndDateDataField);

    // Rows are available as soon as the constructor returns; later changes of the property arrive
    // through propertyChange.
    reloadWrappers();

    panelModel.getPropertyChangeFacade().addPropertyChangeListener(propertyName, this);
  }


  @Override
  public int getColumnLabelCellSpanning(int column, int row)
    throws IllegalArgumentException
  {
    // Every column except the name column reports a span of 2, matching getColumnLabel, which
    // gives start date and start time one shared label and end date and end time another.
    return column == COLUMN_NAME ? 1 : 2;
  }


  @Override
  @NotNull
  public Data getColumnLabel(int column, int row)
    throws IllegalArgumentException
  {
    switch (column)
    {
      case COLUMN_NAME:
        return getMasterColumnLabel();
      case COLUMN_START_DATE:
      case COLUMN_START_TIME:
        return UIText.DE("Zugeordnet seit");
      case COLUMN_END_DATE:
      case COLUMN_END_TIME:
        return UIText.DE("Zugeordnet bis");
      default:
        throw new IllegalArgumentException("snh: Column index " + column + " not expected!");
    }
  }


  @Override
  public LNCellFormat getCellFormat(int row, int column)
    throws IllegalArgumentException
  {
    switch (column)
    {
      case COLUMN_NAME:
        return getMasterCellFormat();
      case COLUMN_START_DATE:
        return dateCellFormat;
      case COLUMN_START_TIME:
        return timeCellFormat;
      case COLUMN_END_DATE:
        return dateCellFormat;
      case COLUMN_END_TIME:
        // An end equal to UTC.LAST marks an open end; such rows get the non-editable format for
        // the end-time cell, while the end-date cell keeps the ordinary date format.
        if (wrappers.get(row).getInterval().getEnd().equals(UTC.LAST))
        {
          // Open end: the end time cell is not editable
          return openEndDateCellFormat;
        }
        else
          return timeCellFormat;
      default:
        throw new IllegalArgumentException("snh: Column index " + column + " not expected!");
    }
  }


  @Override
  public LNCellFormat getCellFormatForMasterColumnInEmptyRow()
  {
    return getMasterCellFormat();
  }


  @Override
  public LNTableCellType getCellType(int row, int column)
    throws IllegalArgumentException
  {
    switch (column)
    {
      case COLUMN_NAME:
        return getMasterCellType();
      case COLUMN_START_DATE:
      case COLUMN_END_DATE:
        return dateIntervalCellType;
      case COLUMN_START_TIME:
      case COLUMN_END_TIME:
        return timeIntervalCellType;
      default:
        throw new IllegalArgumentException("snh: Column index " + column + " not expected!");
    }
  }


  @Override
  public LNTableCellType getCellTypeForMasterColumnInEmptyRow()
  {
    return getMasterCellType();
  }


  @Override
  public Object getValue(int row, int column)
    throws IllegalArgumentException
  {
    PermissionHolderWrapper w = wrappers.get(row);
    switch (column)
    {
      case COLUMN_NAME:
        return w.getIdentifiableView();
      case COLUMN_START_DATE:
        // UTC.FIRST marks an open start, so both start cells then show null instead of a date or a
        // time.
        if (w.getInterval().getStart().equals(UTC.FIRST))
          return null;
        else
          return w.getInterval().getStart().toLocalDateTime().getDate();
      case COLUMN_START_TIME:
        if (w.getInterval().getStart().equals(UTC.FIRST))
          return null;
        else
          return w.getInterval().getStart().toLocalDateTime().getTimeOfDay();
      case COLUMN_END_DATE:
        // For an open end the date cell shows a text instead of a Date, and the time cell shows
        // null.
        if (w.getInterval().getEnd().equals(UTC.LAST))
          return UIText.DE("Unbegrenzt");
        else
          return w.getInterval().getEnd().toLocalDateTime().getDate();
      case COLUMN_END_TIME:
        if (w.getInterval().getEnd().equals(UTC.LAST))
          return null;
        else
          return w.getInterval().getEnd().toLocalDateTime().getTimeOfDay();
      default:
        throw new IllegalArgumentException("snh: Column index " + column + " not expected!");
    }
  }


  @Override
  public void setValue(int row, int column, @Nullable Object value)
    throws IllegalArgumentException
  {
    PermissionHolderWrapper w = wrappers.get(row);

    boolean modelChanged = false;
    switch (column)
    {
      case COLUMN_NAME:
        IdentifiableView identifiableView = (IdentifiableView)value;
        // A null value, or the holder already in this row, is ignored. Otherwise the row gets a
        // new wrapper whose interval runs from now to UTC.LAST, dropping the old interval, and
        // re-sorting may move the row.
        if ((identifiableView != null) && (!w.getIdentifiableView().equals(identifiableView)))
        {
          // Replace the permission holder by the new one
          PermissionHolderWrapper replacement = new PermissionHolderWrapper(identifiableView, UTC_Interval.valueOf(UTC.now(), UTC.LAST), false);
          wrappers.set(row, replacement);
          sortWrappers();
          modelChanged = true;
        }
        break;
      case COLUMN_START_DATE:
      case COLUMN_START_TIME:
        // The value returned by setInterval decides whether listeners are notified; the cast
        // requires the value to be a Data or null.
        modelChanged = w.setInterval(withStart(w.getInterval(), (Data)value));
        break;
      case COLUMN_END_DATE:
      case COLUMN_END_TIME:
        modelChanged = w.setInterval(withEnd(w.getInterval(), (Data)value));
        break;
      default:
        throw new IllegalArgumentException("snh: Column index " + column + " not expected!");
    }
    if (modelChanged)
    {
      // This goes through the override below, so the edited list is also written back to the panel
      // model.
      fireModelChanged();
    }
  }


  @Override
  public void insertRow(int row, Object value)
  {
    // A new row starts open-ended at the current instant and is sorted at once, so it does not
    // necessarily stay at the requested index.
    wrappers.add(row, new PermissionHolderWrapper((IdentifiableView)value, UTC_Interval.valueOf(UTC.now(), UTC.LAST), false));
    sortWrappers();
    fireModelChanged();
  }



  @Override
  public void propertyChange(PropertyChangeEvent evt)
    throws IllegalArgumentException
  {
    // This object registers only for propertyName, so any other property name is treated as an
    // illegal state.
    if( !evt.getPropertyName().equals(propertyName) )
      throw new IllegalStateException();

    reloadWrappers();
    // The superclass is called directly so that a change coming from the panel model is not
    // written back to it.
    super.fireModelChanged();
  }




  abstract @NotNull Data getMasterColumnLabel();
  abstract LNTableCellType getMasterCellType();
  abstract LNCellFormat getMasterCellFormat();


  /**
   * Returns the live list, not a copy; changes made through it reach the panel model only with the
   * next fireModelChanged.
   */
  protected final List<PermissionHolderWrapper> getList()
  {
    return wrappers;
  }

  // Writes the list back to the panel model before notifying
  @Override
  protected void fireModelChanged()
  {
    pushWrappersToModel();
    super.fireModelChanged();
  }



  private void sortWrappers()
  {
    // Boolean ordering puts false before true, so comparing on the negated isUserGroup places
    // groups first; ties are broken by comparing name data in the current locale's format context.
    wrappers.sort(
      // Show user groups first
      Comparator.comparing((PermissionHolderWrapper w) -> !w.isUserGroup()).
      // Then in alphabetical order of their name
      thenComparing( (w1,w2) -> w1.getIdentifiableView().getNameData().compareTo(w2.getIdentifiableView().getNameData(), BaseLocaleManager.getDataFormatContext())));
  }



  private void reloadWrappers()
  {
    wrappers.clear();
    // The property value is used as a raw Collection, so its elements must be
    // PermissionHolderWrapper instances or the typed comparator fails with a ClassCastException.
    wrappers.addAll((Collection) panelModel.getValue(propertyName));
    sortWrappers();
  }

  private void pushWrappersToModel()
  {
    // A new list is handed over, so the panel model never holds this editor's own list instance.
    panelModel.set(propertyName, new ArrayList<>(wrappers));

    panelModel.firePropertyChange(propertyName);

    super.fireModelChanged();
  }

  private UTC resolveStart(@NotNull UTC oldStartValue, @Nullable Data newValue)
  {
    // Null, NIL and values of any type other than Date, TimeOfDay or UTC keep the old point in
    // time.
    if ((newValue == null) ||
        (newValue.isNIL()))
      return oldStartValue;

    if (newValue instanceof Date)
    {
      // Date was edited
      return DateTime.valueOf((Date)newValue, oldStartValue.toLocalDateTime().getTimeOfDay()).toUTC();
    }

    if (newValue instanceof TimeOfDay)
    {
      // TimeOfDay was edited
      return DateTime.valueOf(oldStartValue.toLocalDateTime().getDate(), (TimeOfDay)newValue).toUTC();
    }

    if (newValue instanceof UTC)
    {
      // Entire value was edited
      return (UTC)newValue;
    }

    return oldStartValue;
  }

  private UTC_Interval withStart(@NotNull UTC_Interval oldInterval, @Nullable Data newValue)
  {
    // Clearing a start cell yields UTC.now(), which resolveStart takes as a complete UTC value, so
    // the interval then begins at the current instant.
    if (newValue == null)
      // Wipe
      newValue = UTC.now();

    UTC newStart = resolveStart(oldInterval.getStart(), newValue);

    // An edit that would put the start at or after the end is ignored by returning the old
    // interval unchanged, so an interval from this method keeps its start before its end.
    if (!oldInterval.getEnd().isAfter(newStart))
      return oldInterval;

    return UTC_Interval.valueOf(newStart, oldInterval.getEnd());
  }


  private UTC_Interval withEnd(@NotNull UTC_Interval oldInterval, @Nullable Data newValue)
  {
    // Clearing an end cell sets the end to UTC.LAST, which makes the row open-ended.
    if (newValue == null)
      // Wipe
      newValue = UTC.LAST;

    // resolveStart works on any point in time, so here it merges the edited date or time into the
    // old end.
    UTC newEnd = resolveStart(oldInterval.getEnd(), newValue);

    // An end at or before the start is rejected the same way, by returning the old interval.
    if (!oldInterval.getStart().isBefore(newEnd))
      return oldInterval;

    return UTC_Interval.valueOf(oldInterval.getStart(), newEnd);
  }

}
