/*
 * A list selection field that allows null and offers each calendar year touched by a time level
 * that is not closed. getYearPeriods joins the month ranges of all open time levels into one range
 * and splits it into calendar-year periods. getYearList turns each period into an Int16 holding
 * the year of its first day. The model is filled in the constructor and refilled by
 * dataModelListener whenever the time level data model changes. That listener is registered only
 * between activate and deactivate, so those calls must come in pairs. The renderer shows each
 * item's encoded text.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import ln.base_data.Data;
import ln.base_data.num.Int16;

/**
 * ListSelectionField for years of all time levels.<br>
 * 
 */
public class YearsOfAllTimeLevelSelectionField extends ListSelectionField {

  private DefaultLNComboBoxModel comboBoxModel = new DefaultLNComboBoxModel();

  /**
   * The event is ignored, so every change to the data model rebuilds the whole year list.
   */
  private final DataModelListener dataModelListener = event -> comboBoxModel.setItemList(getYearList());

  public YearsOfAllTimeLevelSelectionField() {
    super();
    setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeYearsOfAllTimeLevels", getUIScaleContext()));
    setModel(comboBoxModel);
    comboBoxModel.setItemList(getYearList());
    setNullAllowed(true);
    setRenderer(new YearCellRenderer());
  }

  /**
   * @return List of years of all time levels. Can be empty
   */
  public static List<Data> getYearList() {

    // The list is a raw type so that the Int16 values can be returned as a List<Data>.
    List yearList = new ArrayList();

    Period[] yearPeriods = getYearPeriods();

    for (Period yearPeriod : yearPeriods) {
      // For example, if the joined range yields calendar-year periods starting in 2021 and 2022,
      // the list holds 2021 and 2022 in that order.
      yearList.add(Int16.valueOf((short) yearPeriod.getFirstDay().getYear()));
    }

    return yearList;
  }

  public void activate() {
    super.activate();
    // The listener is added after super.activate and removed after super.deactivate, and both
    // calls use the same listener instance.
    DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getTimeLevelDataModel(), dataModelListener);
  }

  public void deactivate() {
    super.deactivate();
    DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getTimeLevelDataModel(), dataModelListener);
  }


  private static String toEncodedText(Object object) {
    // Anything that is not Data, including null, is shown as empty text.
    return object instanceof Data ? ((Data) object).encode() : "";
  }

  /**
   * @return All calendar years covered by the time levels that are not closed
   */
  private static Period[] getYearPeriods() {
    MonthRange monthRange = null;
    List<TimeLevelTreeDataNode> timeLevels = (List<TimeLevelTreeDataNode>) (List) DimensionAccess.getInstance().getTimeLevelDataModel().getAllTimeLevelTDNList();
    for (TimeLevelTreeDataNode timeLevel : timeLevels) {
      // Closed time levels add nothing to the range.
      if (!timeLevel.isClosed()) {
        final MonthRange timeLevelMonthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevel);
        // The first open level starts the range, and each later one is merged in with join.
        if (monthRange == null) {
          monthRange = timeLevelMonthRange;
        } else {
          monthRange = monthRange.join(timeLevelMonthRange);
        }
      }
    }
    // If no time level is open, the array is empty and so is the year list.
    return monthRange == null ? new Period[0] : monthRange.toYearRange(DeviantYear.calendarYear).getPeriods();
  }

  private static final class YearCellRenderer extends DefaultListCellRenderer {

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      // The default renderer keeps its colors and selection look; only the text is replaced.
      label.setText(toEncodedText(value));
      return label;
    }

  }

}
