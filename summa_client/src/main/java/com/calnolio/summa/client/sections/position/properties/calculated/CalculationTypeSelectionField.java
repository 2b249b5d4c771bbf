/*
 * Provides a combo-box field for choosing how a calculated position is computed. The constructor
 * takes a prepared model and installs one shared renderer. The static createCalculationTypes
 * builds the candidate list for a given month range. The renderer shows a German prompt for the
 * empty selection and the type's name for TimeSeriesCalculationType values. setSelectedItem
 * commits the edit only when the requested item really became the selection.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.combobox.LNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.summa.shared.container.calculatedposition.CalendarDaysCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.MonthsInYearCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.UserDefinedCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.WorkingDaysCalculationType;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.Util;

class CalculationTypeSelectionField extends ListSelectionField {

  /**
   * A single static renderer serves every instance; this works because each call sets the text
   * anew before returning itself.
   */
  private static ListCellRenderer calculationTypeRenderer = new DefaultListCellRenderer() {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // The super call sets colours and the default text; the branches below only replace that
      // text.
      super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
      // Null stands for "nothing chosen yet" and is shown as a localized prompt.
      if (value == null) {
        setText(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("bitte wählen")));
      } else if (value instanceof TimeSeriesCalculationType) {
        setText(DisplayDataFormatContextManager.toDisplayString((Data) ((TimeSeriesCalculationType)value).getName()));
      } else {
        // Other classes still paint, showing their class name, and the mismatch is logged as fatal
        // instead of throwing.
        setText("Wrong class = " + value.getClass().getName());
        Logger.fatal((Data) Text.valueOf(this.getText()));
      }
      return this;
    }
  };

  CalculationTypeSelectionField(LNComboBoxModel dataSetSelectionModel) {
    super(dataSetSelectionModel);
    setRenderer(calculationTypeRenderer);
  }

  /**
   * The order of the adds is the display order, so the working-days codes appear as listed here,
   * not sorted (103 before 101). Each call creates new instances, and only the user-defined type
   * uses monthRange.
   */
  static List createCalculationTypes(MonthRange monthRange) {
    List types = new ArrayList();
    types.add(new UserDefinedCalculationType(monthRange));
    types.add(new CalendarDaysCalculationType());
    types.add(new MonthsInYearCalculationType());
    types.add(new WorkingDaysCalculationType(100));
    types.add(new WorkingDaysCalculationType(103));
    types.add(new WorkingDaysCalculationType(104));
    types.add(new WorkingDaysCalculationType(101));
    types.add(new WorkingDaysCalculationType(102));
    types.add(new WorkingDaysCalculationType(105));
    types.add(new WorkingDaysCalculationType(107));
    types.add(new WorkingDaysCalculationType(106));
    types.add(new WorkingDaysCalculationType(108));
    types.add(new WorkingDaysCalculationType(110));
    types.add(new WorkingDaysCalculationType(109));
    types.add(new WorkingDaysCalculationType(111));
    types.add(new WorkingDaysCalculationType(114));
    types.add(new WorkingDaysCalculationType(115));
    types.add(new WorkingDaysCalculationType(112));
    types.add(new WorkingDaysCalculationType(113));
    types.add(new WorkingDaysCalculationType(116));
    types.add(new WorkingDaysCalculationType(200));
    types.add(new WorkingDaysCalculationType(300));
    types.add(new WorkingDaysCalculationType(500));
    types.add(new WorkingDaysCalculationType(400));
    return types;
  }

  @Override
  public void setSelectedItem(Object item) {
    super.setSelectedItem(item);
    // Nur übernehmen, wenn das übergebene Element tatsächlich ausgewählt wurde
    final boolean matchesInputParam = Util.equals(getSelectedItem(), item);
    if (matchesInputParam) commitEditing();
  }
}
