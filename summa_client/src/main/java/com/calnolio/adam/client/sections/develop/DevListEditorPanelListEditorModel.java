/*
 * A table model whose columns are built by ColumnCatalog.fromIdentifiers from an identifier list
 * stored in the panel model. Each value, cell format, cell type, reference and footer sum is
 * delegated to the ListColumn at that column index, with rows taken from getList(). Rows cannot be
 * inserted or removed here. Columns are rebuilt at construction, on activate and refresh, and on
 * each "devBackLogViewFilter" change while active, and every rebuild fires a model change.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.shared.develop.BackLogEntryContainer;
import com.calnolio.adam.shared.develop.FilterType;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

public class DevListEditorPanelListEditorModel extends AbstractPanelModelListEditorModel<BackLogEntryContainer> {

  private final PanelModel panel;
  private final boolean backLog;
  /**
   * Despite its name, this holds the column-identifier key passed as columnsKey; the row-list key
   * goes only to the superclass.
   */
  private final String listKey;

  public DevListEditorPanelListEditorModel(PanelModel panelModel, String key, String columnsKey, boolean backLog) {
    super(panelModel, 0, key);
    this.panel = panelModel;
    this.backLog = backLog;
    this.listKey = columnsKey;
    setHasFooterRow(true);
    rebuildColumns();
  }

  private final List<ColumnCatalog.ListColumn> columns = new ArrayList<>();

  public void insertRow(int i, Object o) {

  }

  public boolean isRowRemovable(int rowIndex) {
    return false;
  }

  @Override
  public Object getValue(int row, int column) {
    return columns.get(column).getValue(getList().get(row), row);
  }

  @Override
  public void setValue(int row, int column, Object value) {
    // A model change is fired only when the column reports that it accepted and applied the value.
    if (columns.get(column).setValue(getList().get(row), value)) {
      fireModelChanged();
    }
  }

  public LNCellFormat getCellFormat(int row, int column) {
    return columns.get(column).getCellFormat();
  }

  public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
    return null;
  }

  public LNTableCellType getCellType(int row, int column) {
    return columns.get(column).getCellType();
  }

  @NotNull
  @Override
  public Data getColumnLabel(int rowIndex, int columnIndex) {
    return columns.get(rowIndex).getColumnLabel();
  }

  public int getColumnCount() {
    return columns.size();
  }

  public String getReference(int row, int column) {
    return columns.get(column).getReference(getList().get(row));
  }

  /**
   * The footer value is computed by the column over the whole row list, not over a selection.
   */
  public Object getFooterValue(int i) {
    return columns.get(i).getSumRowValue(getList());
  }

  public LNCellFormat getFooterCellFormat(int i) {
    return LNCellFormatFactory.FORMAT_ROW_SUM_RIGHT.cloneFormat();
  }

  public int getNonScrollableColumnCount() {
    return 0;
  }

  /**
   * activate and deactivate add and remove this same instance, which is what lets removal find the
   * listener again.
   */
  PropertyChangeListener refreshListener = event -> {
    rebuildColumns();
  };

  public void activate() {
    panel.getPropertyChangeFacade().addPropertyChangeListener("devBackLogViewFilter", refreshListener);
    rebuildColumns();
  }

  public void deactivate() {
    panel.getPropertyChangeFacade().removePropertyChangeListener("devBackLogViewFilter", refreshListener);
  }

  void refresh() {
    rebuildColumns();
  }

  /**
   * The list is cleared and refilled in place, so the columns field keeps the same object across
   * rebuilds.
   */
  private void rebuildColumns() {
    List<ColumnCatalog.ListColumn> listColumns = ColumnCatalog
        .fromIdentifiers(loadIdentifiers());
    columns.clear();
    columns.addAll(listColumns);
    fireModelChanged();
  }

  @SuppressWarnings("unchecked")
  private List<String> loadIdentifiers() {
    List<String> result = (List<String>) panel.get(listKey);
    // An empty stored list is replaced by the catalog's default ids for the current filter and
    // saved back. Later loads, and the column dialog's copy, then start from those defaults.
    if (result.isEmpty()) {
      List<String> idList = ColumnCatalog.forFilter(
          backLog ? (FilterType) panel.get("devBackLogFilter") : FilterType.DEV_ORDERS,
          backLog
      );
      panel.set(listKey, idList);
      return idList;
    } else {
      return result;
    }
  }

}
