package com.calnolio.summa.client.sections.sectionconfiguration.listeditor;

import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.List;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A version of the SimpleListEditorModel for String elements which forces value
 * entries in UpperCase.
 *
 * @see SimpleListEditorModel
 *
 */
public class OnlyUppercaseStringListEditorModel extends SimpleListEditorModel<String> {

  public OnlyUppercaseStringListEditorModel(List<String> listData, @NotNull Data masterColumnHeadName,
      LNCellFormat masterColumnFormat, LNTableCellType masterColumnMappedCellType) {
    super(listData, masterColumnHeadName, masterColumnFormat, masterColumnMappedCellType);
  }

  @Override
  public void insertRow(int rowIndex, Object value) {
    // The value is uppercased before the insertable check, so the check sees the stored form; null
    // becomes an empty string.
    String masterColumnValue = toUpperCaseString(value);
    if (isMasterColumnValueInsertable(masterColumnValue)) {
      super.insertRow(rowIndex, masterColumnValue);
    }
  }

  @Override
  public void setValue(int rowIndex, int columnIndex, Object value) {
    // Edits are uppercased too, but unlike insertRow they are not passed through
    // isMasterColumnValueInsertable.
    super.setValue(rowIndex, columnIndex, toUpperCaseString(value));
  }

  /**
   * Appends at the end through insertRow, so uppercasing and the insertable check apply.
   */
  public void addRow(String masterColumnValue) {
    int rowCount = getRowCount();
    insertRow(rowCount, masterColumnValue);
  }

  /**
   * @param value may be a String or an Object and returns a new String instance
   *        that is an upper case version of String.valueOf(value).<br/>
   *        eg: "My Name & The App test" will be returns in "MY NAME & THE APP
   *        TEST"
   * @return the UpperCase String value from the passed Object
   */
  private String toUpperCaseString(Object value) {
    if (value instanceof String) {
      // Uses the default locale, so results can differ by locale, for example "i" in Turkish.
      return ((String) value).toUpperCase();
    } else {
      return (value != null) ? value.toString().toUpperCase() : "";
    }
  }
}
